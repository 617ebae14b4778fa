/*
 * Checks XMLUtil. A document with attributes, escaped characters and text is saved into a folder
 * that does not exist yet and read back unchanged. A malformed or missing file gives null rather
 * than an exception. Lookups by several tag names return elements at any depth in document order,
 * and hasOneNode and hasNodes count the results.
 */
package gov.pelvovio.jem.internal.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtilTest {

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    @Test
    public void savedDocumentReadsBackWithRootAttributesAndText() throws Exception {
        Document document = XMLUtil.newDocument();
        Element root = document.createElement("MinMaxes");
        root.setAttribute("version", "1");
        document.appendChild(root);
        Element entry = document.createElement("MinMax");
        entry.setAttribute("min", "0.5");
        // The name holds <, &, quotes and an accented letter. The save must escape them and the
        // read must restore them.
        entry.setAttribute("name", "a < b & \"c\" \u00e9");
        entry.setTextContent("25.1,-80.5 26,-81");
        root.appendChild(entry);

        // The parent directory does not exist yet and is created by the save.
        String path = new File(m_Folder.getRoot(), "sub/state.xml").getPath();
        // saveXMLDocument reports success as a boolean.
        assertTrue(XMLUtil.saveXMLDocument(path, document));

        Document read = XMLUtil.getDocument(path);
        assertNotNull(read);
        assertTrue(XMLUtil.isDocType(read, "MinMaxes"));
        // isDocType accepts either a parsed Document or a file path.
        assertTrue(XMLUtil.isDocType(path, "MinMaxes"));
        assertFalse(XMLUtil.isDocType(path, "Datasets"));
        // Callers read the root as the document's first child.
        Element readRoot = (Element) read.getFirstChild();
        assertEquals("1", readRoot.getAttribute("version"));

        NodeList entries = readRoot.getElementsByTagName("MinMax");
        // hasOneNode is true only when the list holds exactly one node.
        assertTrue(XMLUtil.hasOneNode(entries));
        Element readEntry = (Element) entries.item(0);
        assertEquals("0.5", readEntry.getAttribute("min"));
        assertEquals("a < b & \"c\" \u00e9", readEntry.getAttribute("name"));
        assertEquals("25.1,-80.5 26,-81", readEntry.getTextContent());
    }

    @Test
    public void missingOrMalformedFileGivesNoDocument() throws Exception {
        File broken = m_Folder.newFile("broken.xml");
        // The extension element is never closed, so the file is not well-formed XML.
        java.nio.file.Files.write(broken.toPath(), "<plugin><extension></plugin>".getBytes("UTF-8"));

        // A malformed file and an absent file both give null, so callers must check for it.
        assertNull(XMLUtil.getDocument(broken.getPath()));
        assertNull(XMLUtil.getDocument(new File(m_Folder.getRoot(), "absent.xml").getPath()));
        // Even though the root is named plugin, a file that cannot be parsed is not of that type.
        assertFalse(XMLUtil.isDocType(broken.getPath(), "plugin"));
    }

    @Test
    public void elementsByAnyOfTheNamesComeInDocumentOrderAtAnyDepth() throws Exception {
        File file = m_Folder.newFile("plugin.xml");
        java.nio.file.Files.write(file.toPath(), ("<?xml version=\"1.0\"?><plugin>"
                + "<extension point=\"p\"><page id=\"1\"/><command id=\"2\"/></extension>"
                + "<extension point=\"q\"><group><page id=\"3\"/></group></extension>"
                + "</plugin>").getBytes("UTF-8"));
        Document document = XMLUtil.getDocument(file.getPath(), false);

        NodeList extensions = XMLUtil.getElementsByTagName(document, new String[] {"extension"});
        assertEquals(2, extensions.getLength());
        // With two extensions, hasOneNode is false while hasNodes is true.
        assertFalse(XMLUtil.hasOneNode(extensions));
        assertTrue(XMLUtil.hasNodes(extensions));

        // The results mix both names in document order: page 1, command 2, then the page 3 nested
        // inside group.
        NodeList nodes = XMLUtil.getElementsByTagName(document, new String[] {"page", "command"});
        assertEquals(3, nodes.getLength());
        assertEquals("1", ((Element) nodes.item(0)).getAttribute("id"));
        assertEquals("2", ((Element) nodes.item(1)).getAttribute("id"));
        assertEquals("3", ((Element) nodes.item(2)).getAttribute("id"));

        // Passing a node limits the search to that node's descendants, so only the nested page 3
        // is found.
        NodeList inSecond = XMLUtil.getElementsByTagName(extensions.item(1), new String[] {"page"});
        assertTrue(XMLUtil.hasOneNode(inSecond));
        // No menu element exists, so the list is empty and hasNodes is false.
        assertFalse(XMLUtil.hasNodes(XMLUtil.getElementsByTagName(document, new String[] {"menu"})));
    }
}
