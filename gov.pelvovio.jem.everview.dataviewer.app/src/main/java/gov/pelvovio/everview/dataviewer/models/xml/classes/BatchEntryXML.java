/*
 * Captures one batch entry (dataset file, selected variable, date range, color ramp, palette and
 * view state) into a Section XML element. Only the writing direction works: of(Document,
 * IBatchEntry, Properties) copies values from the entry, fills nested ColorRampXML, PaletteXML and
 * BatchViewStateXML helpers, and element then assembles them under a NetCDFGlobeState child
 * followed by the view state. Reading from XML throws UnsupportedOperationException. On capture
 * the sync channels are always reset to NO_CHANNEL and the date index to 0. equals and hashCode
 * use the same twelve fields.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampXML;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.PaletteXML;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * {@code BatchEntryXML} represents a globe entry in the face of a globe
 * perspective pane state.
 * <p>
 */
public class BatchEntryXML extends XMLData<IBatchEntry,
                                            BatchEntryXML> {
    /**
     * Nested helper whose element and isAutoGen are used when writing; null until of has run.
     */
    private ColorRampXML m_ColorRamp;
    /**
     * Taken from the entry's color ramp and decides whether the MIN_MAX hint is passed to the
     * color ramp helper.
     */
    private Boolean      m_HasAutoGenColorRamp;
    private String       m_DatasetAlias;
    /**
     * Start and end dates are formatted UTC timestamps for temporal data, or the atemporal
     * preference name otherwise.
     */
    private String       m_DateEnd;
    /**
     * Closed range of date indices, written as "low-high"; atemporal entries use [0, 0].
     */
    private Range<Integer>   m_DateRange;
    private String           m_DateStart;
    /**
     * Joined with commas into the AvailableVariables text, so names a and b become "a,b".
     */
    private ImmutableList<String> m_DataVariableNames;
    private String           m_FilePath;
    /**
     * Written as the text attribute of SelectedVariable; capture sets it to the variable name
     * itself.
     */
    private String           m_VariableDisplayString;
    private Integer          m_SectionID;
    private PaletteXML       m_Palette;
    private BatchViewStateXML m_ViewState;
    private SyncChannel      m_SyncChannel;
    private DateSyncChannel      m_DateSyncChannel;
    private Integer          m_DateIndex;
    private String           m_Variable;
    /**
     * Primitive, so it reads false until capture sets it.
     */
    private boolean          m_TilingEnabled;

    /**
     * {@inheritDoc}
     *
     * <p>
     */
    @Override
    public Element element(Document document) {
        // element depends on of having run first: the color ramp, palette, date range and view
        // state are all dereferenced below.
        Element root = super.createRoot(document);
        {
            // String.valueOf writes the text "null" for an unset section id and the channels'
            // toString form otherwise.
            root.setAttribute("id", String.valueOf(m_SectionID));
            root.setAttribute("channel", String.valueOf(m_SyncChannel));
            root.setAttribute("dateChannel", String.valueOf(m_DateSyncChannel));
        }
        Element filePath          = document.createElement("FilePath");
        Element selectedVariable  = document.createElement("SelectedVariable");
        Element availableVariable = document.createElement(
            "AvailableVariables");
        Element dateRange           = document.createElement("DateRange");
        Element autoGenerateColorRamp = document.createElement(
            "AutoGenerateColorRamp");
        // Helper elements are created here but appended only later, in a fixed child order.
        Element colorRamp = m_ColorRamp.element(document);
        Element palette   = m_Palette.element(document);
        filePath.setTextContent(m_FilePath);
        // The alias attribute is omitted when the alias is null or empty; capture stores an empty
        // string for entries without an alias, so those get no attribute.
        if (!Strings.isNullOrEmpty(m_DatasetAlias)) {
            filePath.setAttribute("alias", m_DatasetAlias);
        }
        selectedVariable.setTextContent(m_Variable);
        selectedVariable.setAttribute("text", m_VariableDisplayString);
        // Guava's Joiner throws NullPointerException if any variable name is null.
        availableVariable.setTextContent(Joiner.on(",").join(m_DataVariableNames));
        {
            // A date range of Range.closed(3, 10) is written as the text "3-10".
            dateRange.setTextContent(m_DateRange.lowerEndpoint() + "-"
                                     + m_DateRange.upperEndpoint());
            dateRange.setAttribute("startDate", m_DateStart);
            dateRange.setAttribute("endDate", m_DateEnd);
            dateRange.setAttribute("dateIndex", String.valueOf(m_DateIndex));
        }
        // Written as "1" or "0" from the color ramp helper's own isAutoGen, not from
        // m_HasAutoGenColorRamp.
        autoGenerateColorRamp.setTextContent(m_ColorRamp.isAutoGen() ? "1" : "0");
        // Children are appended in a fixed order: FilePath, SelectedVariable, AvailableVariables,
        // DateRange, AutoGenerateColorRamp, then the color ramp and palette elements.
        Element netCDFGlobeState = document.createElement("NetCDFGlobeState");
        netCDFGlobeState.setAttribute("tiled", String.valueOf(m_TilingEnabled));
        netCDFGlobeState.appendChild(filePath);
        netCDFGlobeState.appendChild(selectedVariable);
        netCDFGlobeState.appendChild(availableVariable);
        netCDFGlobeState.appendChild(dateRange);
        netCDFGlobeState.appendChild(autoGenerateColorRamp);
        netCDFGlobeState.appendChild(colorRamp);
        netCDFGlobeState.appendChild(palette);
        root.appendChild(netCDFGlobeState);
        // The view state element becomes a sibling after NetCDFGlobeState under the Section root.
        Element command = m_ViewState.element(document);
        root.appendChild(command);
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BatchEntryXML)) {
            return false;
        }

        BatchEntryXML other = (BatchEntryXML) obj;

        // Compares twelve fields null-safely; start and end date strings, the variable list, the
        // display string and the auto-generate flag are not part of equality, matching hashCode.
        if (Objects.equal(m_FilePath, other.m_FilePath)
            && Objects.equal(m_DatasetAlias, other.m_DatasetAlias)
            && Objects.equal(m_Variable, other.m_Variable)
            && Objects.equal(m_DateRange, other.m_DateRange)
            && Objects.equal(m_DateIndex, other.m_DateIndex)
            && Objects.equal(m_ColorRamp, other.m_ColorRamp)
            && Objects.equal(m_Palette, other.m_Palette)
            && Objects.equal(m_SectionID, other.m_SectionID)
            && Objects.equal(m_SyncChannel, other.m_SyncChannel)
            && Objects.equal(m_DateSyncChannel, other.m_DateSyncChannel)
            && Objects.equal(m_TilingEnabled, other.m_TilingEnabled)
            && Objects.equal(m_ViewState, other.m_ViewState)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the BatchViewStateXML built during capture; null before of has run.
     */
    public BatchViewStateXML getGlobeSectionManager() {
        return m_ViewState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRootName() {
        return "Section";
    }

    public Integer getSectionID() {
        return m_SectionID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals.
        return Objects.hashCode(m_FilePath, m_DatasetAlias, m_Variable,
                                m_DateRange, m_DateIndex,
                                m_ColorRamp, m_Palette,
                                m_SectionID, m_SyncChannel, m_DateSyncChannel,
                                m_TilingEnabled, m_ViewState);
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     */
    @Override
    public Element of(Document document, IBatchEntry item,
                      Properties properties) {
        checkArgumentOf(document, item);
        m_TilingEnabled = item.isTilingEnabled();
        m_SectionID     = item.getSectionID();
        // Channels are reset rather than read from the entry, so every captured entry is written
        // unsynchronized.
        m_SyncChannel       = SyncChannel.NO_CHANNEL;
        m_DateSyncChannel = DateSyncChannel.NO_CHANNEL;
        m_FilePath          = item.getFilePath();
        // An absent alias becomes an empty string, which element treats as no alias.
        m_DatasetAlias      = item.getDatasetAlias().orElse("");
        m_Variable          = item.getDataVariableName();
        m_VariableDisplayString = m_Variable;
        m_DataVariableNames = item.getDataVariableNames();
        if (item.hasTemporalData()) {
            // Closed range from the entry's start to end date index.
            m_DateRange = Range.closed(item.getDateIndexStart(),
                                       item.getDateIndexEnd());
            DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss'Z'");
            // Formatting in UTC makes the written dates independent of the machine's zone; get(0)
            // throws IndexOutOfBoundsException if the date list is empty.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            m_DateStart = dateFormat.format(item.getDateList().get(0));
            m_DateEnd   = dateFormat.format(Iterables.getLast(
                                                item.getDateList()));
        } else {
            // Atemporal entries use a single index 0 and the preference's placeholder name for
            // both dates.
            m_DateRange = Range.closed(0, 0);
            m_DateStart = Pref.ATEMPORAL_DATE_NAME.getString();
            m_DateEnd   = Pref.ATEMPORAL_DATE_NAME.getString();
        }
        m_DateIndex           = 0;
        // The entry must have a color ramp, since get is called without a presence check here and
        // again below.
        m_HasAutoGenColorRamp = item.getColorRamp().get().isAutoColorRamp();
        m_ColorRamp           = new ColorRampXML();
        m_Palette             = new PaletteXML();
        m_ViewState           = new BatchViewStateXML();
        Properties props = new Properties(
            ColorRampXML.Hint.VARIABLE_NAME, item.getDataVariableName()
        );
        if (m_HasAutoGenColorRamp) {
            props.put(ColorRampXML.Hint.MIN_MAX, item.getColorRamp().get().getRange());
        }
        // The elements returned by these helper calls are discarded; element calls each helper's
        // element again to build the nodes it appends.
        m_ColorRamp.of(document, item.getColorRamp().get(), props);
        m_Palette.of(document, item.getColorRamp().get().getPalette());
        // View state is taken from the workbench singleton with this entry's section id and an
        // active section id of 0.
        m_ViewState.of(document, WorkbenchManager.getInstance(),
                 new Properties("SectionID", m_SectionID,
                                BatchViewStateXML.ACTIVE_SECTION_ID_KEY, 0));
        return (element(document));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchEntryXML of(Element element, Properties properties) {
        // Only writing is supported; loading a batch entry from XML always throws.
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Fields are listed only when isValid reports true.
        if (isValid()) {
            helper.add("sectionID", m_SectionID)
            .add("file", m_FilePath)
            .add("alias", m_DatasetAlias)
            .add("var", m_Variable)
            .add("dateRange", m_DateRange)
            .add("dateIndex", m_DateIndex)
            .add("syncChannel", m_SyncChannel)
            .add("dateSyncChannel", m_DateSyncChannel)
            .add("isTiled", m_TilingEnabled)
            .add("viewState", m_ViewState);
        }
        return helper.toString();
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     */
    @Override
    public void validateModel() throws Exception  {
        // Only section id, file path and variable are required; each check throws
        // NullPointerException when its field is null.
        Preconditions.checkNotNull(m_SectionID);
        Preconditions.checkNotNull(m_FilePath);
        Preconditions.checkNotNull(m_Variable);
    }
}
