/*
 * Parses XML bytes once into a DOM and answers XPath queries against it. Each public method goes
 * through nodes(), which returns null both when the document failed to parse and when a query
 * fails to evaluate, so every method answers null in those cases. A valid query with no matches
 * gives an empty list or dictionary instead, or null from stringFromQuery.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * XPath queries over an XML document (parsed without namespaces). Malformed data, or a query
 * that fails, gives null answers.
 */
public class XMLDOMParser {
    /**
     * Stays null when the bytes fail to parse, and nodes() turns that into null answers.
     */
    private Document document;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XMLDOMParser(byte[] data) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            PPLog.Log("XMLDOMParser: %s", e.toString());
        }
    }

    /**
     * The context is either the document or one matched node, so the same helper serves
     * whole-document queries and queries relative to a single match.
     */
    private NodeList nodes(Object context, String query) {
        try {
            return context != null ? (NodeList) xpath.evaluate(query, context, XPathConstants.NODESET) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the first match ("" for an empty element), or null when nothing matches. */
    public String stringFromQuery(String query) {
        NodeList nodes = nodes(document, query);
        return nodes != null && nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    public ArrayList<String> stringsFromXPath(String query) {
        NodeList nodes = nodes(document, query);
        if (nodes == null) {
            return null;
        }
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            strings.add(nodes.item(i).getTextContent());
        }
        return strings;
    }

    /** For each match: the key that keyQuery finds in it, and its text. */
    public Dictionary dictionaryFromQuery(String query, String keyQuery) {
        NodeList nodes = nodes(document, query);
        if (nodes == null) {
            return null;
        }
        Dictionary dictionary = new Dictionary();
        for (int i = 0; i < nodes.getLength(); i++) {
            // keyQuery runs relative to each match. For example, for <item id="a">x</item>, the
            // query //item with keyQuery @id stores "x" under "a". Matches without a key are
            // skipped, and a repeated key keeps the last text.
            NodeList keys = nodes(nodes.item(i), keyQuery);
            if (keys != null && keys.getLength() > 0) {
                dictionary.setObject(nodes.item(i).getTextContent(), keys.item(0).getTextContent());
            }
        }
        return dictionary;
    }

    /** Atom category elements: each scheme with the list of its terms. */
    @SuppressWarnings("unchecked")
    public Dictionary categoriesFromQuery(String query) {
        NodeList nodes = nodes(document, query);
        if (nodes == null) {
            return null;
        }
        Dictionary categories = new Dictionary();
        for (int i = 0; i < nodes.getLength(); i++) {
            // The cast requires the query to select elements; an attribute or text node would
            // throw ClassCastException.
            Element category = (Element) nodes.item(i);
            // Categories that lack a scheme attribute all share one entry, since getAttribute
            // gives the same empty value for each of them.
            String scheme = category.getAttribute("scheme");
            // For example, two categories with scheme S and terms a and b give S mapped to [a, b];
            // the list is stored when the scheme first appears and then filled in place.
            ArrayList<String> terms = (ArrayList<String>) categories.objectForKey(scheme);
            if (terms == null) {
                categories.setObject(terms = new ArrayList<>(), scheme);
            }
            terms.add(category.getAttribute("term"));
        }
        return categories;
    }
}
