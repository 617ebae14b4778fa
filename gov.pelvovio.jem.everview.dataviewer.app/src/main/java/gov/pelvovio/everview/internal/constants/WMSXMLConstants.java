/*
 * Names a base and a user WMS XML file, plus the element and attribute strings for WMS entries,
 * groups and the layers within a group.
 */
package gov.pelvovio.everview.internal.constants;

public final class WMSXMLConstants
{

    /*
     * Default XML File Name
     */
    public static final String XML_BASE_FILE = "data/wms_base.xml";

    public static final String XML_USER_FILE = "data/wms.xml";

    /*
     * XML Elements
     */
    public static final String XMLELEMENT_ENTRY_LIST = "WMSEntries";

    public static final String XMLELEMENT_ENTRY = "WMS";

    public static final String XMLELEMENT_GROUP_LIST = "WMSGroups";

    public static final String XMLELEMENT_GROUP = "WMSGroup";

    public static final String XMLELEMENT_GROUP_LAYER = "Layer";

    /*
     * XML Attributes
     */
    public static final String XMLATTR_ENTRY_URI = "uri";

    /**
     * Same "uri" string as XMLATTR_ENTRY_URI; the WMS or WMSGroup element decides which one
     * applies.
     */
    public static final String XMLATTR_GROUP_URI = "uri";

    public static final String XMLATTR_GROUP_LAYER_IDENTIFIER = "id";

    public static final String XMLATTR_OLD_GROUP_LAYER_NAME = "name";

    public static final String XMLATTR_OLD_GROUP_LAYER_VISIBLE = "isVisible";

    /*
     * Enforces Static
     */
    private WMSXMLConstants()
    {
        // NOOP
    }
}
