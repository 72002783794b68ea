/*
 * Reemplazo de la biblioteca de documentos XML (no servida por ningun registro): solo los
 * miembros que usa SMS, sobre un DOM real. Un atributo es un elemento hijo con texto; un
 * contenedor es un elemento hijo cuyos hijos son items.
 */
package ProcesadorDocumentos.XMLHelpers;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContainerItem {

    protected Element elemento;

    public ContainerItem(Element elemento) {
        this.elemento = elemento;
    }

    protected Element hijo(String nombre) {
        for (Node n = elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(nombre)) return (Element) n;
        }
        return null;
    }

    public String getAttribute(String nombre) {
        Element e = hijo(nombre);
        return e == null ? null : e.getTextContent();
    }

    public void setAttribute(String nombre, String valor) {
        Element e = hijo(nombre);
        if (e == null) e = (Element) elemento.appendChild(elemento.getOwnerDocument().createElement(nombre));
        e.setTextContent(valor);
    }

    public Long getLongAttribute(String nombre) {
        String valor = getAttribute(nombre);
        return valor == null || valor.trim().equals("") ? null : Long.valueOf(valor.trim());
    }

    public void setLongAttribute(String nombre, Long valor) {
        setAttribute(nombre, valor == null ? null : valor.toString());
    }

    /** Los atributos de texto del item (los hijos sin elementos dentro). */
    public Properties getAttributes() {
        Properties prop = new Properties();
        for (Node n = elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getElementsByTagName("*").getLength() == 0)
                prop.setProperty(n.getNodeName(), n.getTextContent());
        }
        return prop;
    }

    public boolean existContainer(String nombre) {
        return hijo(nombre) != null;
    }

    public AttrContainer getContainer(String nombre) {
        Element e = hijo(nombre);
        return e == null ? null : new AttrContainer(e, "item");
    }

    public AttrContainer addContainer(String containerName, String itemName) {
        Element e = elemento.getOwnerDocument().createElement(containerName);
        elemento.appendChild(e);
        return new AttrContainer(e, itemName);
    }
}
