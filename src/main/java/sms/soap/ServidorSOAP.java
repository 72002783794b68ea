/*
 * Wraps the document server's SOAP calls. Each public method builds parallel arrays of parameter
 * names and string values and passes them to llama. llama builds an Apache SOAP Call on the shared
 * connection, invokes it at the endpoint URL, and returns the unwrapped return value or throws
 * when the server answers with a fault. Proxy settings live on that one connection, so they affect
 * every later call made by the same instance. isUserValido and the datos helper turn any failure
 * into 0 or an empty Vector, while sending and lookups let exceptions reach the caller.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.net.URL;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;

import sms.soap.util.Documento;
import sms.util.Util;

/**
 * Cliente RPC del servidor de documentos. Cada metodo es una llamada SOAP del mismo nombre al
 * servicio url + Util.getServiceName(), objeto Util.getUri().
 */
public class ServidorSOAP {

    /**
     * Full endpoint, built once in the constructor and reused by every call.
     */
    private URL url;
    /**
     * Shared by every Call that llama creates, so proxy values set through the setters below must
     * be in place before the call that needs them.
     */
    private SOAPHTTPConnection conexion = new SOAPHTTPConnection();

    public ServidorSOAP(String url, boolean use_proxy) throws Exception {
        // Plain concatenation: the configured url must already end so that appending the service
        // name gives a valid endpoint, otherwise the URL constructor throws.
        this.url = new URL(url + Util.getServiceName());
    }

    public void setProxyHost(String host) { conexion.setProxyHost(host); }

    public void setProxyPort(int port) { conexion.setProxyPort(port); }

    public void setProxyUserName(String usuario) { conexion.setProxyUserName(usuario); }

    public void setProxyPassword(String password) { conexion.setProxyPassword(password); }

    // Una llamada con sus parametros de texto; un fault del servidor se lanza como excepcion
    private Object llama(String metodo, String[] nombres, String[] valores) throws Exception {
        // A fresh Call per request, so no parameters carry over between methods; nombres and
        // valores must have the same length, and valores is indexed by the position in nombres.
        Call call = new Call();
        call.setSOAPTransport(conexion);
        call.setTargetObjectURI(Util.getUri());
        call.setMethodName(metodo);
        call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
        Vector params = new Vector();
        for (int i = 0; i < nombres.length; i++) {
            // Every parameter is sent as a String; a null value, such as a missing idDoc, is still
            // added as a parameter.
            params.add(new Parameter(nombres[i], String.class, valores[i], null));
        }
        call.setParams(params);
        // The SOAPAction is empty; transport failures thrown by invoke propagate to the caller
        // just like faults.
        Response resp = call.invoke(url, "");
        // A fault becomes a plain Exception carrying only the server's fault string, which the
        // catching methods print to stderr.
        if (resp.generatedFault()) throw new Exception(resp.getFault().getFaultString());
        return resp.getReturnValue().getValue();
    }

    /**
     * 1 si el usuario es valido, 0 si no o si la llamada falla.
     */
    public int isUserValido(String usuario, String password) {
        try {
            // A reply that is not an Integer fails the cast and lands in the same catch, so it
            // also yields 0.
            return ((Integer) llama("isUserValido", new String[]{"usuario", "password"}, new String[]{usuario, password})).intValue();
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * El elemento 1 es un Hashtable con nivel, modificaciones y correcciones; falta si la llamada
     * falla.
     */
    public Vector getDatosSoftware(String usuario, String password, String codSoft, String estado) {
        return datos("getDatosSoftware", new String[]{"usuario", "password", "codSoft", "estado"}, new String[]{usuario, password, codSoft, estado});
    }

    public Vector getDatosEmisor(String usuario, String password) {
        return datos("getDatosEmisor", new String[]{"usuario", "password"}, new String[]{usuario, password});
    }

    /**
     * Shared by both data lookups: any failure is printed and an empty Vector is returned, so
     * callers check its size instead of handling null or exceptions.
     */
    private Vector datos(String metodo, String[] nombres, String[] valores) {
        try {
            return (Vector) llama(metodo, nombres, valores);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            return new Vector();
        }
    }

    /**
     * Sends the document's XML as data-only text together with its current file name; the return
     * value is ignored and faults reach the caller.
     */
    public void enviaDocumento(Documento documento, String usuario, String password) throws Exception {
        llama("enviaDocumento", new String[]{"usuario", "password", "documento", "nombreArchivo"},
                new String[]{usuario, password, documento.getDocXML().toXMLOnlyData(), documento.getFileSrc()});
    }

    public documentWrapper consultaDocumento(String docType, String nroReferencia, String usuario, String password, String versionTpDoc, String nroEnc) throws Exception {
        // Delegates with idDoc null, which is still sent as a seventh parameter.
        return consultaDocumento(docType, nroReferencia, usuario, password, versionTpDoc, nroEnc, null);
    }

    public documentWrapper consultaDocumento(String docType, String nroReferencia, String usuario, String password, String versionTpDoc, String nroEnc, String idDoc) throws Exception {
        // The server's reply must be XML text; it is parsed straight into a documentWrapper.
        return new documentWrapper((String) llama("consultaDocumento",
                new String[]{"docType", "nroReferencia", "usuario", "password", "versionTpDoc", "nroEnc", "idDoc"},
                new String[]{docType, nroReferencia, usuario, password, versionTpDoc, nroEnc, idDoc}));
    }

    /**
     * La copia que el servidor guarda del documento.
     */
    public documentWrapper getXMLDocumento(String usuario, String password, Documento documento) throws Exception {
        // Type code and reference come from the local XML, which is read from disk the first time
        // it is needed and can throw before any call is made.
        return new documentWrapper((String) llama("getXMLDocumento", new String[]{"usuario", "password", "docType", "nroReferencia"},
                new String[]{usuario, password, documento.getTipoDocumento().getCodigo(), documento.getDocXML().getAttribute("numero-referencia")}));
    }
}
