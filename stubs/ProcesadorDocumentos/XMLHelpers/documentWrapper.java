/*
 * Reemplazo de la biblioteca de documentos XML (no servida por ningun registro): un documento
 * <Documento tipo=".." version=".."> sobre un DOM real. Sus datos son los hijos de la raiz; las
 * notas de control y las versiones guardadas van en el hijo "Control", que no es dato.
 */
package ProcesadorDocumentos.XMLHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class documentWrapper extends ContainerItem {

    public static final String CONTROL = "Control";
    private boolean versionar = false;

    public documentWrapper(String tipo, String version) throws Exception {
        super(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Documento"));
        elemento.getOwnerDocument().appendChild(elemento);
        elemento.setAttribute("tipo", tipo);
        elemento.setAttribute("version", version);
    }

    public documentWrapper(File archivo) throws Exception {
        super(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(archivo).getDocumentElement());
    }

    public documentWrapper(String xml) throws Exception {
        super(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    public String getTipo() {
        return elemento.getAttribute("tipo");
    }

    public String getVersion() {
        return elemento.getAttribute("version");
    }

    public void setAttribute(String nombre, String valor) {
        versiona();
        super.setAttribute(nombre, valor);
    }

    /** El proximo cambio de datos guarda antes una copia numerada de los datos en el control. */
    public void activateVersionning() {
        versionar = true;
    }

    private void versiona() {
        if (!versionar) return;
        versionar = false;
        Element control = hijo(CONTROL);
        if (control == null) control = (Element) elemento.appendChild(elemento.getOwnerDocument().createElement(CONTROL));
        Element copia = elemento.getOwnerDocument().createElement("version");
        copia.setAttribute("numero", String.valueOf(control.getElementsByTagName("version").getLength() + 1));
        for (Node n = elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n != control) copia.appendChild(n.cloneNode(true));
        }
        control.appendChild(copia);
    }

    /** El XML de los datos solos, o "" cuando el documento no tiene datos. */
    public String toXMLOnlyData() throws Exception {
        Element datos = (Element) elemento.cloneNode(true);
        Node control = new ContainerItem(datos).hijo(CONTROL);
        if (control != null) datos.removeChild(control);
        if (datos.getElementsByTagName("*").getLength() == 0) return "";
        StringWriter texto = new StringWriter();
        escribe(datos, new StreamResult(texto), true);
        return texto.toString();
    }

    /** Reemplaza los datos por los del otro documento y conserva el control de este. */
    public void setXMLOnlyData(documentWrapper otro) {
        versiona();
        Element control = hijo(CONTROL);
        for (Node n = elemento.getFirstChild(), sig; n != null; n = sig) {
            sig = n.getNextSibling();
            if (n != control) elemento.removeChild(n);
        }
        Element otroControl = otro.hijo(CONTROL);
        for (Node n = otro.elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n != otroControl) elemento.insertBefore(elemento.getOwnerDocument().importNode(n, true), control);
        }
    }

    public void saveToFile(File archivo) throws Exception {
        OutputStream salida = new FileOutputStream(archivo);
        try {
            escribe(elemento.getOwnerDocument(), new StreamResult(salida), false);
        } finally {
            salida.close();
        }
    }

    public String toString() {
        StringWriter texto = new StringWriter();
        try {
            escribe(elemento.getOwnerDocument(), new StreamResult(texto), false);
        } catch (Exception e) {
            return e.toString();
        }
        return texto.toString();
    }

    private static void escribe(Node nodo, StreamResult destino, boolean sinDeclaracion) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        if (sinDeclaracion) t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(nodo), destino);
    }
}
