/*
 * Reemplazo de la biblioteca de documentos XML (no servida por ningun registro): un contenedor
 * de items, sobre un elemento DOM real.
 */
package ProcesadorDocumentos.XMLHelpers;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttrContainer {

    private Element elemento;
    private String itemName;

    public AttrContainer(Element elemento, String itemName) {
        this.elemento = elemento;
        this.itemName = itemName;
    }

    private Vector items() {
        Vector v = new Vector();
        for (Node n = elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) v.add(new ContainerItem((Element) n));
        }
        return v;
    }

    public int size() {
        return items().size();
    }

    public ContainerItem getItem(int i) {
        return (ContainerItem) items().get(i);
    }

    public Enumeration getItems() {
        return items().elements();
    }

    public ContainerItem addItem() {
        Element e = elemento.getOwnerDocument().createElement(itemName);
        elemento.appendChild(e);
        return new ContainerItem(e);
    }
}
