/*
 * Splits a batch of documents into structurally complete ones and rejects. The constructor runs
 * revisa on each document. Complete documents are kept in memory for getValidos. Incomplete ones
 * are moved, unchanged, to the invalid folder, and a line names the first missing element.
 */
package sms.validador;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.util.Vector;

import sms.soap.Start;
import sms.soap.util.CarpetaDoc;
import sms.soap.util.Documento;

/**
 * Revisa la estructura de los documentos antes del envio. Los que no la cumplen se mueven tal
 * como estan a xml/invalidos bajo path.
 */
public class ValidadorEstructural {

    /**
     * Holds the accepted documents in input order and is filled only by the constructor.
     */
    private Vector validos = new Vector();

    public ValidadorEstructural(String path, Documento[] documentos) throws Exception {
        CarpetaDoc invalidos = new CarpetaDoc("invalidos", path + "/xml/invalidos");
        // A null array or null entries are skipped, giving an empty or shorter result.
        for (int i = 0; documentos != null && i < documentos.length; i++) {
            if (documentos[i] == null) continue;
            String falta = revisa(documentos[i]);
            if (falta == null) {
                validos.add(documentos[i]);
            } else {
                // The name is read before the move, which changes the document's location.
                String archivo = documentos[i].getFileSrc();
                // The false flag moves the file as it is, without rewriting its XML.
                invalidos.mueveDocumento(documentos[i], false);
                Start.p("\tDocumento " + archivo + " movido desde Mensajes a Invalidos: falta " + falta);
            }
        }
    }

    // Devuelve lo que falta en el documento, o null si esta completo
    private String revisa(Documento documento) {
        documentWrapper doc;
        try {
            doc = documento.getDocXML();
        } catch (Exception e) {
            return "un XML legible";
        }
        // Tipo and version are checked before the header fields, so a document lacking both
        // reports only this.
        if (doc.getTipo().equals("") || doc.getVersion().equals("")) return "tipo o version del documento";
        String accion = doc.getAttribute("tipo-accion");
        // Exactly one letter among I, N, M and A: for example "X" or "IN" fails. The length check
        // also stops an empty string, which indexOf would otherwise find at position 0.
        if (accion == null || accion.length() != 1 || "INMA".indexOf(accion) < 0) return "tipo-accion (I, N, M o A)";
        String referencia = doc.getAttribute("numero-referencia");
        // A whitespace-only reference counts as missing.
        if (referencia == null || referencia.trim().equals("")) return "numero-referencia";
        return null;
    }

    public Documento[] getValidos() {
        return (Documento[]) validos.toArray(new Documento[validos.size()]);
    }
}
