/*
 * Parses XML strings or streams into DOM documents with one shared parser and answers XPath
 * queries and child-element lookups on the result. The static initialiser turns off external
 * entities, external DTD loading, XInclude and entity expansion before building the single
 * DocumentBuilder. Each parse locks on that builder, so concurrent callers take turns. Each query
 * gets a new XPath from a shared factory, and the child helpers look only at direct children,
 * returning null when nothing matches.
 */
package com.zenmevex.privateapi.regex;

import com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLHelper {

    /**
     * Instantiates the JDK's internal Xerces factory class directly rather than going through
     * DocumentBuilderFactory.newInstance.
     */
    private static DocumentBuilderFactory dbf = new DocumentBuilderFactoryImpl();
    private static DocumentBuilder db = null;


    static {
        // keep external entities and DTDs from being resolved
        try {
            // If setting any feature fails, the error is printed and the remaining features in
            // this block are skipped; the builder is still created below.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    public Document parseDOM(String content) throws UnsupportedEncodingException, SAXException, IOException {
        // the parser is shared by all instances: one parse at a time
        synchronized (db) {
            return db.parse(new InputSource(new StringReader(content)));
        }
    }

    public Document parseDOM(InputStream is) throws SAXException, IOException {
        synchronized (db) {
            return db.parse(is);
        }
    }

    public static XPathFactory factory = XPathFactory.newInstance();

    /**
     * Evaluates the query as a string, so a missing node yields an empty string rather than null;
     * for example, "count(//job)" on a document with two job elements yields "2".
     */
    public String findXPathValue(Object node, String query) throws XPathExpressionException {
        XPath xpath = factory.newXPath();
        Object result = xpath.evaluate(query, node);
        return result.toString();
    }

    public Node findXPathNode(Document node, String query) throws XPathExpressionException {
        return findXPathNode((Object)node, query);
    }

    public Node findXPathNode(Node node, String query) throws XPathExpressionException {
        return findXPathNode((Object)node, query);
    }

    /**
     * Both public overloads land here; returns the first matching node in document order, or null
     * when none match.
     */
    private Node findXPathNode(Object node, String query) throws XPathExpressionException {
        XPath xpath = factory.newXPath();
        return (Node) xpath.evaluate(query, node, XPathConstants.NODE);
    }

    /**
     * Returns an empty NodeList, not null, when nothing matches.
     */
    public NodeList findXPathNodes(Object node, String query) throws XPathExpressionException {
        XPath xpath = factory.newXPath();
        return (NodeList) xpath.evaluate(query, node, XPathConstants.NODESET);
    }

    /**
     * Returns null when the attribute is absent; currentNode must be an element, because
     * getAttributes returns null for other node types.
     */
    public String getAttribute(Node currentNode, String attrName) {
        Node attr = currentNode.getAttributes().getNamedItem(attrName);
        return attr != null ? attr.getNodeValue() : null;
    }

    /**
     * Returns the first direct child with that name and, when attrName is given, with that
     * attribute value. Example: ("resource", "id", "7") skips <resource id="3"/> and returns
     * <resource id="7"/>. attrValue must be non-null whenever attrName is.
     */
    public Node getChildNode(Node currentNode, String childNodeName, String attrName, String attrValue) {
        NodeList childNodes = currentNode.getChildNodes();
        if (childNodes != null) {
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                if (childNodeName.equals(child.getNodeName())) {
                    if (attrName == null) {
                        return child;
                    } else if (attrValue.equals(getAttribute(child, attrName))) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Trimmed text of the matching child, or null when there is none.
     */
    public String getChildValue(Node currentNode, String childNodeName, String attrName, String attrValue) {
        Node child = getChildNode(currentNode, childNodeName, attrName, attrValue);
        return getContent(child);
    }

    /**
     * getTextContent joins the text of all descendants, so the text of nested elements is included
     * before trimming.
     */
    public String getContent(Node child) {
        if (child != null) {
            String result = child.getTextContent();
            if (result != null) {
                return result.trim();
            }
        }
        return null;
    }
}
