/*
 * Reemplazo del servidor de documentos SOAP, que no se puede obtener: un servidor HTTP en
 * 127.0.0.1 que atiende las llamadas RPC de sms.soap.ServidorSOAP. Usuarios, datos de emisor y
 * versiones publicadas vienen de datos.properties; los documentos recibidos se guardan en memoria
 * por tipo y referencia y se aprueban o rechazan al consultarlos.
 */
package servidor;

import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.soap.Constants;
import org.apache.soap.Fault;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServidorDocumentos implements HttpHandler {

    private Properties datos = new Properties();
    private Hashtable recibidos = new Hashtable();     // clave -> documento por decidir
    private Hashtable respuestas = new Hashtable();    // clave -> ultima respuesta
    private Hashtable aprobados = new Hashtable();     // clave -> copia del servidor
    private Hashtable correlativos = new Hashtable();  // manifiesto -> ultimo correlativo
    private long ultimoId = 1000;

    public static HttpServer inicia(int puerto, String archivoDatos) throws Exception {
        ServidorDocumentos servidor = new ServidorDocumentos();
        FileInputStream entrada = new FileInputStream(archivoDatos);
        servidor.datos.load(entrada);
        entrada.close();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/", servidor);
        http.start();
        return http;
    }

    /** Argumentos: puerto [archivo de datos]. */
    public static void main(String[] args) throws Exception {
        inicia(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/servidor/datos.properties");
        System.out.println("Servidor de documentos (reemplazo) en http://127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange ex) {
        String uri = "", metodo = "";
        Response resp;
        int codigo = 200;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element body = (Element) dbf.newDocumentBuilder().parse(ex.getRequestBody())
                    .getElementsByTagNameNS(Constants.NS_URI_SOAP_ENV, "Body").item(0);
            Element llamada = primerElemento(body.getFirstChild());
            uri = llamada.getNamespaceURI();
            metodo = llamada.getLocalName();
            Vector p = new Vector();
            for (Element e = primerElemento(llamada.getFirstChild()); e != null; e = primerElemento(e.getNextSibling())) {
                boolean nulo = "true".equals(e.getAttributeNS(Constants.NS_URI_2001_SCHEMA_XSI, "nil"))
                        || "true".equals(e.getAttributeNS(Constants.NS_URI_2001_SCHEMA_XSI, "null"));
                p.add(nulo ? null : e.getTextContent());
            }
            Object valor = atiende(metodo, p);
            resp = new Response(uri, metodo, new Parameter("return", valor.getClass(), valor, null), null, null, Constants.NS_URI_SOAP_ENC, new SOAPContext());
        } catch (Exception e) {
            Fault fault = new Fault();
            fault.setFaultCode(Constants.FAULT_CODE_SERVER);
            fault.setFaultString(e.getMessage());
            resp = new Response(uri, metodo, fault, null, null, Constants.NS_URI_SOAP_ENC, new SOAPContext());
            codigo = 500;
        }
        try {
            StringWriter sobre = new StringWriter();
            resp.buildEnvelope().marshall(sobre, new SOAPMappingRegistry(), new SOAPContext());
            byte[] bytes = sobre.toString().getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(codigo, bytes.length);
            OutputStream salida = ex.getResponseBody();
            salida.write(bytes);
            salida.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Element primerElemento(Node n) {
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private boolean valido(String usuario, String password) {
        return password != null && password.equals(datos.getProperty("usuario." + usuario));
    }

    private Object atiende(String metodo, Vector p) throws Exception {
        String usuario = (String) p.get(0), password = (String) p.get(1);
        if (metodo.equals("isUserValido")) return Integer.valueOf(valido(usuario, password) ? 1 : 0);
        if (metodo.equals("getDatosSoftware")) {
            Vector v = new Vector();
            String version = datos.getProperty("software." + p.get(2) + "." + p.get(3));
            v.add(Boolean.valueOf(valido(usuario, password) && version != null));
            if (v.get(0).equals(Boolean.TRUE)) {
                String[] partes = version.split("\\.");
                Hashtable ht = new Hashtable();
                ht.put("nivel", partes[0]);
                ht.put("modificaciones", partes[1]);
                ht.put("correcciones", partes[2]);
                v.add(ht);
            }
            return v;
        }
        if (metodo.equals("getDatosEmisor")) {
            Vector v = new Vector();
            v.add(Boolean.valueOf(valido(usuario, password) && datos.getProperty("emisor." + usuario + ".nombre") != null));
            if (v.get(0).equals(Boolean.TRUE)) {
                Hashtable ht = new Hashtable();
                String[] claves = {"cdPais", "direccion", "nacionalidad", "nombre", "tpId", "valorId"};
                for (int i = 0; i < claves.length; i++)
                    ht.put(claves[i], datos.getProperty("emisor." + usuario + "." + claves[i], ""));
                v.add(ht);
            }
            return v;
        }
        if (!metodo.equals("consultaDocumento") && !valido(usuario, password))
            throw new Exception("Usuario o password incorrecto");
        if (metodo.equals("enviaDocumento")) {
            documentWrapper doc = new documentWrapper((String) p.get(2));
            String clave = doc.getTipo() + "|" + doc.getAttribute("numero-referencia");
            recibidos.put(clave, doc);
            respuestas.remove(clave);
            return Boolean.TRUE;
        }
        if (metodo.equals("getXMLDocumento")) {
            documentWrapper doc = (documentWrapper) aprobados.get(p.get(2) + "|" + p.get(3));
            if (doc == null) throw new Exception("Documento no encontrado");
            return doc.toString();
        }
        if (metodo.equals("consultaDocumento")) return consulta(p);
        throw new Exception("Metodo desconocido: " + metodo);
    }

    // Parametros: docType, nroReferencia, usuario, password, versionTpDoc, nroEnc, idDoc
    private String consulta(Vector p) throws Exception {
        String docType = (String) p.get(0), nroEnc = String.valueOf(p.get(5)), idDoc = (String) p.get(6);
        String clave = docType + "|" + p.get(1);
        documentWrapper resp = new documentWrapper("respuesta", "1.0");
        if (!valido((String) p.get(2), (String) p.get(3))) {
            resp.setAttribute("Estado", "Error");
            resp.setAttribute("Mensaje", "Usuario o password incorrecto");
            return resp.toString();
        }
        documentWrapper doc = (documentWrapper) recibidos.remove(clave);
        if (doc == null) {
            if (respuestas.containsKey(clave)) return (String) respuestas.get(clave);
            resp.setAttribute("Estado", "Desconocido");
            return resp.toString();
        }
        String accion = doc.getAttribute("tipo-accion");
        documentWrapper vigente = vigente(clave);
        String motivo = null;
        if ("I".equals(accion) && vigente != null)
            motivo = "La referencia ya fue aprobada";
        else if (!"I".equals(accion) && vigente == null)
            motivo = "La referencia no ha sido aprobada";
        else if ("N".equals(accion) && idDoc != null && !idDoc.equals(vigente.getAttribute("id-documento-servidor")))
            motivo = "El id-documento-servidor no corresponde";
        else if (!"N".equals(accion) && manifiesto(docType) != null && vigente(manifiesto(docType) + "|" + nroEnc) == null)
            motivo = "El manifiesto " + nroEnc + " no ha sido aprobado";
        ContainerItem detalle = resp.addContainer("Detalles", "detalle").addItem();
        if (motivo == null) {
            Integer corr = (Integer) correlativos.get(nroEnc);
            corr = Integer.valueOf(corr == null ? 1 : corr.intValue() + 1);
            correlativos.put(nroEnc, corr);
            doc.setLongAttribute("id-documento-servidor", Long.valueOf(++ultimoId));
            doc.setAttribute("correlativo-parcial", corr.toString());
            aprobados.put(clave, doc);
            resp.setAttribute("Estado", "Aprobado");
            resp.setAttribute("id-documento-servidor", String.valueOf(ultimoId));
            resp.setAttribute("correlativo-parcial", corr.toString());
            detalle.setAttribute("tipo", "Instruccion");
            detalle.setAttribute("valor", "tipo:bajar-documento");
        } else {
            resp.setAttribute("Estado", "Rechazado");
            resp.setAttribute("Mensaje", motivo);
            detalle.setAttribute("tipo", "Motivo");
            detalle.setAttribute("valor", motivo);
        }
        respuestas.put(clave, resp.toString());
        return resp.toString();
    }

    // La copia aprobada de la referencia, si no fue anulada
    private documentWrapper vigente(String clave) {
        documentWrapper doc = (documentWrapper) aprobados.get(clave);
        return doc == null || "N".equals(doc.getAttribute("tipo-accion")) ? null : doc;
    }

    // El manifiesto que nombra un BL, GA o GTIME
    private static String manifiesto(String docType) {
        if (docType.equals("BL")) return "MFTO";
        if (docType.equals("GA")) return "MFTOA";
        if (docType.equals("GTIME")) return "MFTOC";
        return null;
    }
}
