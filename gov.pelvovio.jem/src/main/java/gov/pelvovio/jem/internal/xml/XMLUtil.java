package gov.pelvovio.jem.internal.xml;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads and writes XML files as W3C DOM documents. Failures are logged and reported as null or
 * false, so callers decide how to react.
 */
public final class XMLUtil {

    private static final Logger s_Log = Logger.getLogger(XMLUtil.class);

    private XMLUtil() {
    }

    private static DocumentBuilder newDocumentBuilder(boolean p_NamespaceAware) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(p_NamespaceAware);
        factory.setValidating(false);
        factory.setExpandEntityReferences(false);
        factory.setXIncludeAware(false);
        // Files are read locally; a DOCTYPE must not make the parser fetch anything.
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            s_Log.debug("XML parser does not support a hardening feature.", e);
        }
        try {
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            s_Log.debug("XML parser does not support restricting external DTD access.", e);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Parse errors are thrown and logged by the caller, not printed to stderr.
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException p_Exception) {
                s_Log.debug("XML warning: " + p_Exception.getMessage());
            }

            @Override
            public void error(SAXParseException p_Exception) throws SAXException {
                throw p_Exception;
            }

            @Override
            public void fatalError(SAXParseException p_Exception) throws SAXException {
                throw p_Exception;
            }
        });
        return builder;
    }

    /**
     * A new empty document, or null when no XML parser can be created.
     */
    public static Document newDocument() {
        try {
            return newDocumentBuilder(true).newDocument();
        } catch (ParserConfigurationException e) {
            s_Log.error("Unable to create an XML document.", e);
            return null;
        }
    }

    /**
     * The parsed document of an XML file, namespace aware; null when the file is missing or is
     * not well-formed XML.
     */
    public static Document getDocument(String p_FilePath) {
        return getDocument(p_FilePath, true);
    }

    /**
     * The parsed document of an XML file; null when the file is missing or is not well-formed XML.
     *
     * @param p_NamespaceAware whether element names are read with their namespaces
     */
    public static Document getDocument(String p_FilePath, boolean p_NamespaceAware) {
        if (p_FilePath == null) {
            s_Log.warn("No XML file path given.");
            return null;
        }
        File file = new File(p_FilePath);
        if (!file.isFile()) {
            s_Log.warn("XML file does not exist: " + p_FilePath);
            return null;
        }
        try {
            Document document = newDocumentBuilder(p_NamespaceAware).parse(file);
            document.getDocumentElement().normalize();
            return document;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            s_Log.warn("Unable to read XML file: " + p_FilePath, e);
            return null;
        }
    }

    /**
     * Whether the document's root element has the given name.
     */
    public static boolean isDocType(Document p_Document, String p_Type) {
        if (p_Document == null || p_Document.getDocumentElement() == null) {
            return false;
        }
        return p_Document.getDocumentElement().getNodeName().equals(p_Type);
    }

    /**
     * Whether the file is an XML file whose root element has the given name.
     */
    public static boolean isDocType(String p_FilePath, String p_Type) {
        return isDocType(getDocument(p_FilePath), p_Type);
    }

    /**
     * Whether the list holds exactly one node.
     */
    public static boolean hasOneNode(NodeList p_NodeList) {
        return p_NodeList != null && p_NodeList.getLength() == 1;
    }

    /**
     * Whether the list holds at least one node.
     */
    public static boolean hasNodes(NodeList p_NodeList) {
        return p_NodeList != null && p_NodeList.getLength() > 0;
    }

    /**
     * All elements below the node (a document or an element) whose name is one of the given
     * names, in document order.
     */
    public static NodeList getElementsByTagName(Node p_Node, String[] p_TagNames) {
        checkNotNull(p_Node, "Node cannot be null.");
        checkNotNull(p_TagNames, "Tag names cannot be null.");
        Set<String> names = new HashSet<>(Arrays.asList(p_TagNames));
        List<Node> found = new ArrayList<>();
        collectElements(p_Node, names, found);
        return new NodeList() {
            @Override
            public Node item(int p_Index) {
                return p_Index >= 0 && p_Index < found.size() ? found.get(p_Index) : null;
            }

            @Override
            public int getLength() {
                return found.size();
            }
        };
    }

    private static void collectElements(Node p_Parent, Set<String> p_Names, List<Node> p_Found) {
        NodeList children = p_Parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                if (p_Names.contains(child.getNodeName())) {
                    p_Found.add(child);
                }
                collectElements(child, p_Names, p_Found);
            }
        }
    }

    /**
     * Writes the document as indented UTF-8 XML, creating missing parent directories; an existing
     * file is replaced. Returns whether the file was written.
     */
    public static boolean saveXMLDocument(String p_FilePath, Document p_Document) {
        if (p_FilePath == null || p_Document == null) {
            s_Log.warn("No XML file path or document given.");
            return false;
        }
        File file = new File(p_FilePath);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            s_Log.warn("Unable to create directory: " + parent);
            return false;
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(p_Document), new StreamResult(stream));
            return true;
        } catch (IOException | TransformerException e) {
            s_Log.error("Unable to write XML file: " + p_FilePath, e);
            return false;
        }
    }
}
