package sms.soap.util;

/**
 * Tipo de un documento, el atributo tipo de su raiz (GA, BL, GTIME, MFTOA...).
 */
public class TipoDocumento {

    private String codigo;

    public TipoDocumento(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
}
