package ru.seltevo.common;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static DOM and XPath helpers.
 */
public class XMLUtils {

    /**
     * Value of the attribute, or def when the node is not an element or has no such attribute.
     */
    public static String getAttributeValue(Node node, String name, String def) {
        if (node instanceof Element && ((Element) node).hasAttribute(name)) {
            return ((Element) node).getAttribute(name);
        }
        return def;
    }

    public static String getAttribute(Element element, String name, String def) {
        return getAttributeValue(element, name, def);
    }

    /**
     * First element with the tag name, or null.
     */
    public static Node getNode(Document doc, String tag) {
        return doc.getElementsByTagName(tag).item(0);
    }

    public static Element getElement(Document doc, String tag) {
        return (Element) getNode(doc, tag);
    }

    /**
     * First element the XPath selects from ctx, or null.
     */
    public static Element selectElement(Node ctx, String xpath) {
        return (Element) evaluate(ctx, xpath, XPathConstants.NODE);
    }

    public static NodeList selectNodes(Node ctx, String xpath) {
        return (NodeList) evaluate(ctx, xpath, XPathConstants.NODESET);
    }

    /**
     * String value of the XPath from ctx; "" when it selects nothing.
     */
    public static String selectText(Node ctx, String xpath) {
        return (String) evaluate(ctx, xpath, XPathConstants.STRING);
    }

    private static Object evaluate(Node ctx, String xpath, javax.xml.namespace.QName type) {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, ctx, type);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad XPath: " + xpath, e);
        }
    }

    public static Document newDocument() {
        return newBuilder().newDocument();
    }

    /**
     * Creates a child element and appends it to parent.
     */
    public static Element newElement(Element parent, String name) {
        Element child = parent.getOwnerDocument().createElement(name);
        parent.appendChild(child);
        return child;
    }

    public static Document parseDocument(InputSource source) throws Exception {
        return newBuilder().parse(source);
    }

    private static DocumentBuilder newBuilder() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
