/*
 * Saves and loads the user's THREDDS dataset and server lists as small XML files through XMLUtil.
 * The persist methods build a root element with one child element per entry and write it to disk.
 * The restore methods check the document type, read each child element back into an entry, and
 * skip any element that fails. Both directions use the same element and attribute names, so a file
 * written here can be read back here.
 */
package gov.pelvovio.everview.dataviewer.util.thredds;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Thredds
{
    private static final Logger log = Logger.getLogger(Thredds.class);

    public static void persistThreddsDatasets(final List<ThreddsDatasetEntry> p_Entries, final String filePath) throws Exception {
        // A null document means XMLUtil could not create one, and the method throws before writing
        // anything.
        Document document = XMLUtil.newDocument();
        if (document == null)
            throw new Exception("Could not save file.");

        Element elementThreddsDatasets = document.createElement("ThreddsDatasets");
        document.appendChild(elementThreddsDatasets);
        // Each entry becomes one Dataset element with url, catalog-url and name attributes,
        // appended in list order.
        for (ThreddsDatasetEntry entry : p_Entries)
        {
            Element elementThreddsDataset = document.createElement("Dataset");
            elementThreddsDataset.setAttribute("url", entry.getDatasetURL());
            elementThreddsDataset.setAttribute("catalog-url", entry.getCatalogURL());
            elementThreddsDataset.setAttribute("name", entry.getName());
            elementThreddsDatasets.appendChild(elementThreddsDataset);
        }

        // A failed save is reported only through the boolean result, which is turned into an
        // exception here.
        if (!XMLUtil.saveXMLDocument(filePath, document))
            throw new Exception("An error occurred while saving the xml file!");
    }
    
    public static void persistThreddsServers(final ImmutableList<ThreddsServerEntry> p_Entries, final String filePath) throws Exception {
        Document document = XMLUtil.newDocument();
        if (document == null)
            throw new Exception("Could not save file.");

        Element elementThreddsServers = document.createElement("ThreddsServers");
        document.appendChild(elementThreddsServers);
        // Servers keep only their url, written in the list's iteration order.
        for (ThreddsServerEntry entry : p_Entries)
        {
            Element elementThreddsServer = document.createElement("Server");
            elementThreddsServer.setAttribute("url", entry.getURL());
            elementThreddsServers.appendChild(elementThreddsServer);
        }

        if (!XMLUtil.saveXMLDocument(filePath, document))
            throw new Exception("An error occurred while saving the xml file!");
    }

    public static ThreddsDatasetEntry[] restoreThreddsDatasets(String p_FilePath) throws Exception
    {
        Document document = XMLUtil.getDocument(p_FilePath);

        if (document == null)
            throw new Exception("Could not open the file: " + p_FilePath);

        // XMLUtil must recognise the document as type ThreddsDatasets, the root name that
        // persistThreddsDatasets writes. Otherwise nothing is read.
        if (!XMLUtil.isDocType(document, "ThreddsDatasets"))
            throw new Exception("Invalid xml file, not of type: " + "ThreddsDatasets");

        // Extract dataset entries.
        NodeList datasetList = document.getElementsByTagName("Dataset");
        if(datasetList == null)
            throw new Exception("An error occurred. No entries found in the xml file.");
        List<ThreddsDatasetEntry> entries = new ArrayList<ThreddsDatasetEntry>();
        // getElementsByTagName matches Dataset elements at any depth, in document order. An empty
        // list just skips the loop, so a file with no entries gives an empty array rather than an
        // exception.
        for(int i = 0; i < datasetList.getLength() ; i++)
        {
            try
            {
                // Each element is read inside its own try, so one bad entry is logged with its
                // index and skipped while the rest still load. For example, three Dataset elements
                // where the second lacks catalog-url give a two-entry result.
                Element elemThreddsDataset = (Element)datasetList.item(i);
                String datasetUrl = "";
                String catalogUrl = "";
                String name = "";
                if(!elemThreddsDataset.hasAttribute("url"))
                    throw new Exception("Dataset entry missing required attribute: " + "url");
                datasetUrl = elemThreddsDataset.getAttribute("url");
                if(!elemThreddsDataset.hasAttribute("catalog-url"))
                    throw new Exception("Dataset entry missing required attribute: " + "catalog-url");
                catalogUrl = elemThreddsDataset.getAttribute("catalog-url");
                // name is optional: when it is absent, the dataset url doubles as the display
                // name.
                if(elemThreddsDataset.hasAttribute("name"))
                    name = elemThreddsDataset.getAttribute("name");
                else
                    name = datasetUrl;
                
                entries.add(new ThreddsDatasetEntry(datasetUrl, catalogUrl, name));
            }
            catch(Exception ex)
            {
                log.error("Unable to restore THREDDS dataset entries from XML file {path="+p_FilePath+",elemindex="+i+"}", ex);
            }
        }
        return entries.toArray(new ThreddsDatasetEntry[0]);
    }
    
    
    public static ThreddsServerEntry[] restoreThreddsServers(String p_FilePath) throws Exception
    {
        Document document = XMLUtil.getDocument(p_FilePath);

        if (document == null)
            throw new Exception("Could not open the file: " + p_FilePath);

        if (!XMLUtil.isDocType(document, "ThreddsServers"))
            throw new Exception("Invalid xml file, not of type: " + "ThreddsServers");

        // Extract server entries.
        NodeList serversList = document.getElementsByTagName("Server");
        if(serversList == null)
            throw new Exception("An error occurred. No entries found in the xml file.");
        List<ThreddsServerEntry> entries = new ArrayList<ThreddsServerEntry>();
        for(int i = 0; i < serversList.getLength() ; i++)
        {
            try
            {
                // As with datasets, a Server element without a url is logged with its index and
                // skipped instead of aborting the whole restore.
                Element elemThreddsServer = (Element)serversList.item(i);
                String serverUrl = "";
                if(!elemThreddsServer.hasAttribute("url"))
                    throw new Exception("Server entry missing required attribute: " + "url");
                serverUrl = elemThreddsServer.getAttribute("url");

                
                entries.add(new ThreddsServerEntry(serverUrl));
            }
            catch(Exception ex)
            {
                log.error("Unable to restore THREDDS server entries from XML file {path="+p_FilePath+",elemindex="+i+"}", ex);
            }
        }
        return entries.toArray(new ThreddsServerEntry[0]);
    }

    /**
     * The private constructor keeps this holder of static helpers from ever being instantiated.
     */
    private Thredds()
    {
    }
}
