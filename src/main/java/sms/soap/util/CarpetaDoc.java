package sms.soap.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Una carpeta de documentos: mensajes, pendientes, terminados, rechazados...
 */
public class CarpetaDoc {

    private File carpeta;

    /**
     * El nombre solo describe la carpeta; la ruta se crea si no existe.
     */
    public CarpetaDoc(String nombre, String ruta) {
        this.carpeta = new File(ruta);
        carpeta.mkdirs();
    }

    /**
     * Los documentos de la carpeta, ordenados por nombre de archivo.
     */
    public Documento[] getDocumentos() {
        File[] archivos = carpeta.listFiles();
        if (archivos == null) return new Documento[0];
        Arrays.sort(archivos);
        int n = 0;
        Documento[] docs = new Documento[archivos.length];
        for (int i = 0; i < archivos.length; i++) {
            if (archivos[i].isFile()) docs[n++] = new Documento(archivos[i], this);
        }
        return Arrays.copyOf(docs, n);
    }

    public void mueveDocumento(Documento documento) throws Exception {
        mueveDocumento(documento, true);
    }

    /**
     * Con conXML escribe aqui el XML actual del documento y borra el archivo anterior; sin el,
     * mueve el archivo tal como esta. Un archivo del mismo nombre se reemplaza.
     */
    public void mueveDocumento(Documento documento, boolean conXML) throws Exception {
        File origen = documento.getArchivoOrigen();
        File destino = new File(carpeta, documento.getFileSrc());
        if (conXML) {
            documento.getDocXML().saveToFile(destino);
            if (!origen.getCanonicalFile().equals(destino.getCanonicalFile())) origen.delete();
        } else {
            Files.move(origen.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        documento.setUbicacion(destino, this);
    }
}
