/*
 * Helpers over the W3C DOM. They find the first element or node with a given name, test whether a
 * node list holds a name, or a name with given text, and set a node's text. They also build
 * one-element markup, either through a DOM and a Transformer with escaping or by plain
 * concatenation without it. DOM and transform failures are logged under STAG and become empty
 * strings or false.
 */
package imm.utils.data;

import android.util.Log;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlHandler {

    // Methods - Static
    public static final String STAG = "XmlHandler";

    // Implementations
    public static Element getFirstNode(Document pDocument, String pName) {
        // getElementsByTagName searches all descendants in document order, so the first hit may be
        // deeply nested rather than a direct child; its results are elements, which is why the
        // cast holds.
        if( pDocument == null || pName == null ) return null;
        NodeList nl = pDocument.getElementsByTagName(pName);
        if( nl.getLength() > 0 ) return (Element)nl.item(0);
        else                     return null;
    }
    public static Element getFirstNode(Element pElement, String pName) {
        if( pElement == null || pName == null ) return null;
        NodeList nl = pElement.getElementsByTagName(pName);
        if( nl.getLength() > 0 ) return (Element)nl.item(0);
        else                     return null;
    }
    public static Node getFirstNode(NodeList pNodeList, String pName) {
        if( pNodeList == null || pName == null ) return null;
        // Unlike the Element overloads, this checks only the list's own nodes by exact node name
        // and does not descend into children.
        for(int i=0; i<pNodeList.getLength(); ++i) {
            if( pName.equals(pNodeList.item(i).getNodeName()) ) return pNodeList.item(i);
        }
        return null;
    }
    public static boolean hasNode(NodeList pNodeList, String pName) {
        if( pNodeList == null || pName == null ) return false;
        for(int i=0; i<pNodeList.getLength(); ++i) {
            if( pName.equals(pNodeList.item(i).getNodeName()) ) return true;
        }
        return false;
    }
    public static boolean hasNode(NodeList pNodeList, String pNodeName, String pTextContent) {
        if( pNodeList == null || pNodeName == null || pTextContent == null ) return false;
        for(int i=0; i<pNodeList.getLength(); ++i) {
            Node n = pNodeList.item(i);
            // getTextContent joins the text of all descendants, and the comparison is exact, so
            // any surrounding whitespace makes it fail.
            if( pNodeName.equals(n.getNodeName()) && pTextContent.equals(n.getTextContent()) ) return true;
        }
        return false;
    }

    // Builds a single element with escaped text content and serializes it without XML declaration
    public static String getMarkup(String pTagName, String pValue) {
        Element rootElement;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();
            // createElement throws DOMException for a tag name that is not a legal XML name; only
            // ParserConfigurationException is handled below.
            rootElement = doc.createElement(pTagName);
            rootElement.appendChild(doc.createTextNode(pValue));
        } catch (ParserConfigurationException ex) {
            Log.w(STAG, "getMarkup(): " + ex);
            return "";
        }
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter sw = new StringWriter();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            // Tag note with value a & b serializes to <note>a &amp; b</note>.
            transformer.transform(new DOMSource(rootElement), new StreamResult(sw));
            return sw.toString();
        } catch (TransformerException ex) {
            Log.w(STAG, "getMarkup(): " + ex);
            return "";
        }
    }

    public static String enclose(String pData, String pTag) {
        // Nothing is escaped: enclose("a<b", "t") gives <t>a<b</t>, so callers must pass text that
        // is already safe as markup.
        return "<" + pTag + ">" + pData + "</" + pTag + ">";
    }

    public static boolean setTextContent(Node pNode, String pContent) {
        try {
            // Under DOM rules this removes all children of the node and puts one text node in
            // their place; a read-only node raises DOMException, which is reported as false.
            pNode.setTextContent(pContent);
            return true;
        }
        catch (DOMException ex) {
            Log.w(STAG, "setTextContent(): " + ex);
            return false;
        }
    }
}
