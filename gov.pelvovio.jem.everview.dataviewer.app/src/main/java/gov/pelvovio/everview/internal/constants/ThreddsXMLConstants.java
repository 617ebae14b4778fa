/*
 * Names the THREDDS server and history files and the element and attribute strings used to read
 * and write them. Servers and datasets each have a list element and an entry element.
 */
package gov.pelvovio.everview.internal.constants;

public final class ThreddsXMLConstants
{

    /*
     * Default XML File Name
     */
    public static final String XML_FILE = "data/thredds.xml";

    public static final String XML_HISTORY_FILE = "data/thredds_history.xml";

    /*
     * XML Elements
     */
    public static final String XMLELEMENT_THREDDS_SERVERS = "ThreddsServers";

    public static final String XMLELEMENT_THREDDS_SERVER = "Server";

    public static final String XMLELEMENT_THREDDS_DATASETS = "ThreddsDatasets";

    public static final String XMLELEMENT_THREDDS_DATASET = "Dataset";

    /*
     * XML Attributes
     */
    public static final String XMLATTR_THREDDS_SERVER_URL = "url";

    public static final String XMLATTR_THREDDS_CATALOG_URL = "catalog-url";

    public static final String XMLATTR_THREDDS_DATASET_NAME = "name";

    /**
     * Same "url" string as XMLATTR_THREDDS_SERVER_URL; only the Server or Dataset element around
     * it tells them apart.
     */
    public static final String XMLATTR_THREDDS_DATASET_URL = "url";

    /*
     * Enforces Static
     */
    private ThreddsXMLConstants()
    {
        // NOOP
    }
}
