package sms.soap.util;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Un archivo de documento XML dentro de una carpeta. El XML se lee una sola vez, la primera vez
 * que se pide.
 */
public class Documento {

    private File archivo;
    private CarpetaDoc carpeta;
    private documentWrapper docXML = null;

    public Documento(File archivo, CarpetaDoc carpeta) {
        this.archivo = archivo;
        this.carpeta = carpeta;
    }

    public String getFileSrc() {
        return archivo.getName();
    }

    public String getNombreArchivo() {
        return getFileSrc();
    }

    public File getArchivoOrigen() {
        return archivo;
    }

    public CarpetaDoc getCarpeta() {
        return carpeta;
    }

    // Lo usa CarpetaDoc al mover el documento
    void setUbicacion(File archivo, CarpetaDoc carpeta) {
        this.archivo = archivo;
        this.carpeta = carpeta;
    }

    public documentWrapper getDocXML() throws Exception {
        if (docXML == null) docXML = new documentWrapper(archivo);
        return docXML;
    }

    public TipoDocumento getTipoDocumento() throws Exception {
        return new TipoDocumento(getDocXML().getTipo());
    }

    public String getVersionTipoDocumento() throws Exception {
        return getDocXML().getVersion();
    }

    /**
     * Agrega una nota de control fechada y devuelve el contenedor de sus detalles.
     */
    public AttrContainer agregaItemControl(String descripcion, String estado) throws Exception {
        AttrContainer control = getDocXML().getContainer(documentWrapper.CONTROL);
        if (control == null) control = getDocXML().addContainer(documentWrapper.CONTROL, "item");
        ContainerItem item = control.addItem();
        item.setAttribute("fecha", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
        item.setAttribute("descripcion", descripcion);
        if (estado != null) item.setAttribute("estado", estado);
        return item.addContainer("Detalles", "detalle");
    }
}
