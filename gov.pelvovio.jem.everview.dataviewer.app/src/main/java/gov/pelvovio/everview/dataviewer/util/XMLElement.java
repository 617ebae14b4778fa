/*
 * Static entry points that turn a data model, an array of IdentifyObject or a WorkbenchManager
 * into DOM elements of the given document. Each one creates a fresh XML helper and delegates to
 * that helper's of method.
 */
package gov.pelvovio.everview.dataviewer.util;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.xml.classes.DataModelXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.WorkbenchManagerXML;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.xml.IdentifyObjectsXML;
import gov.pelvovio.jem.internal.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLElement {

    /**
     * This method is used to get a data model as an XML object
     * @param p_Document is the XML document to contain the XML object
     * @param p_DataModel is the data model to translate into an XML element
     * @return an XML element representing the data model
     */
    public static Element of(Document p_Document, IDataModel p_DataModel) {
        // A new DataModelXML is created for every call, so no helper state carries over between
        // calls. Writing of(document, null) does not compile, because null fits both this overload
        // and the array one.
        return new DataModelXML().of(p_Document, p_DataModel);
    }

    /**
     * This method is used to get the an array of Identifyable objects as an XML object
     * @param p_Document is the XML document to contain the XML object
     * @param p_IdentifyObjects is an array of Identifyable objects to translate into an XML element
     * @return an XML element representing an array of Identifyable objects
     */
    public static Element of(Document p_Document, IdentifyObject[] p_IdentifyObjects) {
		return new IdentifyObjectsXML().of(p_Document, p_IdentifyObjects);
	}

    /**
     * This method is used to get the globe section manager as an XML object
     * @param p_Document is the XML document to contain the XML object
     * @param p_GlobeSectionManager is the globe section manager to translate into an XML element
     * @param p_SectionID is the section ID for the globe section manager
     * @return an XML element representing a globe section manager
     */
    public static Element of(Document p_Document, WorkbenchManager p_GlobeSectionManager, Integer p_SectionID) {
		// The section id reaches the helper inside a Properties built from the array of
		// "SectionID" and the id, not as a separate argument.
		return new WorkbenchManagerXML().of(p_Document, p_GlobeSectionManager, new Properties(new Object[]{"SectionID", p_SectionID}));
	}

}
