/*
 * Keeps a single shared, ordered list of recently used datasets and mirrors it to an XML file
 * found in the application bundle. Saving a dataset updates the in-memory list, moving a repeated
 * entry to the end and dropping the oldest ones beyond the preference count. It then rewrites the
 * whole file from that list. Refreshing rereads the file only when its modification time differs
 * from the one last read or written, and replaces the list's contents. Both public entry points
 * catch failures, log them and report false.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.xml.classes.DataModelXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.DatasetHistoryXML;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DatasetHistoryManager extends AbstractManager
{
    /**
     * Eagerly built singleton; the constructor is private, so this is the only instance.
     */
    private static final DatasetHistoryManager INSTANCE = new DatasetHistoryManager();

    public static synchronized DatasetHistoryManager getInstance()
    {
        return INSTANCE;
    }

    /* Private fields */
    final private List<DataModelXML> m_DatasetHistory = Lists.newArrayList();
    /**
     * Modification time of the history file as last read or written, 0 until then. It is compared
     * against the file to skip reparsing unchanged contents, including a file this class just
     * wrote.
     */
    private long m_DatasetHistoryLastModified = 0L;

    private DatasetHistoryManager()
    {
        super();
    }

    /**
     * Adds a data model to the dataset history and saves it to the XML file.
     *
     * @param p_Model The data model to be saved.
     */
    public boolean add(IDataModel p_Model)
    {
        try
        {
            // A bundle path that cannot be resolved makes checkNotNull throw NullPointerException,
            // which the catch below turns into a false result.
            File datasetHistoryFile =
                    new File(
                             Preconditions.checkNotNull(FileUtil.getBundleFilePath("gov.pelvovio.jem.everview.dataviewer.app",
                                                                                   "data/dataset_history.xml"),
                                                        "History file does not exist."));

            // An invalid model is skipped inside this call without an exception, so add still
            // returns true for it.
            this.saveDatasetInHistory(p_Model, datasetHistoryFile.getAbsolutePath());
            return true;
        }
        catch (Exception e)
        {
            log.error("Unable to save dataset in history.", e);
        }

        return false;
    }

    /**
     * Retrieves the datasets in history.
     *
     * @return Immutable list of datasets.
     */
    public ImmutableList<DataModelXML> getDatasets()
    {
        // Returns a snapshot copy, so later saves or refreshes do not change a list already handed
        // out.
        return ImmutableList.copyOf(m_DatasetHistory);
    }

    /**
     * Loads datasets from the default dataset history file into memory.
     *
     * @throws Exception Unable to read file, or unable to parse.
     */
    private void loadHistoricalDatasets() throws Exception
    {
        File datasetHistoryFile =
                new File(
                         Preconditions.checkNotNull(FileUtil.getBundleFilePath("gov.pelvovio.jem.everview.dataviewer.app",
                                                                               "data/dataset_history.xml")));

        // A missing file leaves the in-memory list as it is and counts as a successful refresh.
        if (!datasetHistoryFile.exists())
        {
            return;
        }

        // Don't parse if no changes occurred
        long lastModified = datasetHistoryFile.lastModified();

        if (m_DatasetHistoryLastModified == lastModified
                || !XMLUtil.isDocType(datasetHistoryFile.getAbsolutePath(), "Datasets"))
        {
            return;
        }

        // Recorded before parsing, so a later refresh of the same file version returns early at
        // the check above.
        m_DatasetHistoryLastModified = lastModified;

        // Attempt to load document
        Document document =
                Preconditions.checkNotNull(XMLUtil.getDocument(datasetHistoryFile.getAbsolutePath()));

        // If there are no child nodes, just return
        if (document.getChildNodes().getLength() == 0)
        {
            return;
        }

        // Datasets history object
        DatasetHistoryXML datasetHistoryXML = new DatasetHistoryXML();

        // Retrieve the history node list
        NodeList nodeList = document.getElementsByTagName(datasetHistoryXML.getRootName());
        // Add each dataset to the history
        m_DatasetHistory.clear();

        // The list is cleared just before this loop, so the file's contents replace the in-memory
        // history rather than merging with it. Every element with the history root name adds its
        // data models in document order.
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            m_DatasetHistory.addAll(datasetHistoryXML.of((Element) nodeList.item(i)).getDataModels());
        }
    }

    /**
     * Rereads the dataset history if the history file has been modified
     * since it was last read.
     *
     * @return Whether the refresh succeeded.
     */
    public boolean refresh()
    {
        // Failures from reading or parsing are logged and reported as false rather than thrown.
        try
        {
            this.loadHistoricalDatasets();
            return true;
        }
        catch (Exception e)
        {
            log.error("Unable to restore dataset history from file.", e);
        }
        return false;
    }

    /**
     * Saves a data model to the dataset history.
     *
     * @param p_Model The data model to save.
     * @param p_FilePath The filepath to save the data model to.
     * @throws Exception If file cannot be found or there is a problem while encoding.
     */
    private void saveDatasetInHistory(IDataModel p_Model, String p_FilePath) throws Exception
    {
        // An invalid model changes neither the list nor the file.
        if (!p_Model.isValid())
        {
            log.info("Data model not valid, skipping.");
            return;
        }

        Document document =
                Preconditions.checkNotNull(XMLUtil.newDocument(), "Couldn't create XML document.");
        DataModelXML dataModelXML = new DataModelXML();
        dataModelXML.of(document, p_Model);

        // Remove from history in case it exists (so it goes to the end)
        int index = m_DatasetHistory.indexOf(dataModelXML);

        // Finding an earlier entry relies on DataModelXML equality. Removing it lets the re-added
        // entry land at the end, so the list runs oldest to newest: with A, B, C, saving B gives
        // A, C, B.
        if (index >= 0)
        {
            m_DatasetHistory.remove(index);
        }

        // Trims from the front, the oldest end, until the size is within the preference count;
        // this happens before the new entry is appended.
        while (m_DatasetHistory.size() > Pref.DATASET_HISTORY_COUNT.getInteger().intValue())
        {
            m_DatasetHistory.remove(0);
        }

        m_DatasetHistory.add(dataModelXML);

        // The whole list, not just the new entry, is encoded into a fresh document, so the file is
        // rewritten in full each time.
        Element rootElement =
                new DatasetHistoryXML().of(document,
                                           m_DatasetHistory.toArray(new DataModelXML[0]));
        document.appendChild(rootElement);

        /* Save the XML document */
        Preconditions.checkState(XMLUtil.saveXMLDocument(p_FilePath, document),
                                 "An error occurred while saving the XML file!");
        // Taking the saved file's time means the next refresh sees no change and does not reparse
        // what was just written.
        m_DatasetHistoryLastModified = new File(p_FilePath).lastModified();
    }
}
