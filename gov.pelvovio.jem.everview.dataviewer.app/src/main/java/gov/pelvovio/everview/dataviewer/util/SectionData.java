/*
 * Carries one section's state between components in one of two modes: either live objects
 * (workbench manager, data model, orbit view, WMS groups, shapefile layers) or their XML
 * counterparts. Both modes also hold a section id, a sync channel and a date sync channel. Both
 * public constructors feed the private one, which fixes the mode flag and leaves the other mode's
 * five fields null, so callers check hasXMLData before choosing which getters to read. Every field
 * is final and there are no setters, so an instance never changes once built, though the objects
 * it references are shared, not copied.
 */
package gov.pelvovio.everview.dataviewer.util;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import gov.nasa.worldwind.view.orbit.BasicOrbitView;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWebMapServiceExportable;
import gov.pelvovio.everview.dataviewer.models.xml.classes.BasicOrbitViewXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.DataModelXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.ShapefileLayersXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.WebMapServiceExportablesXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.WorkbenchManagerXML;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.internal.util.Properties;

/**
 * This class is used to hold/pass around a large amount of 
 * section-specific data
 *
 */
public class SectionData {
    // Private Data
    private final BasicOrbitView m_BasicOrbitView;
    /**
     * The fields come in live/XML pairs (orbit view, data model, WMS groups, shapefile layers,
     * workbench manager), and for any instance one member of each pair is always null, depending
     * on which public constructor built it.
     */
    private final BasicOrbitViewXML m_BasicOrbitViewXML;
    private final IDataModel m_DataModel;
    private final DataModelXML m_DataModelXML;
    private final DateSyncChannel m_DateSyncChannel;
    /**
     * True only when the XML constructor built this instance, and never null, because both callers
     * of the private constructor pass a literal.
     */
    private final Boolean m_HasXMLData;
    private final Integer m_SectionID;
    private final ShapefileLayersXML m_ShapefileLayersXML;
    /**
     * A Guava immutable map, so no entry can be added or removed through this class or its getter;
     * the key models and Properties values are held by reference.
     */
    private final ImmutableMap<IShapefileModel, Properties> m_ShapefileLayers;
    private final SyncChannel m_SyncChannel;
    /**
     * A Guava immutable list, so callers of getWMSGroups cannot change its size or order.
     */
    private final ImmutableList<IWebMapServiceExportable> m_WMSGroups;
    private final WebMapServiceExportablesXML m_WMSGroupsXML;
    private final WorkbenchManager m_WorkbenchManager;
    private final WorkbenchManagerXML m_WorkbenchManagerXML;

    /**
     * SectionData Constructor.
     * @param p_InitiallyUsingXMLData is {@code true} if XML data is supplied
     * @param p_SectionID is the section identifier
     * @param p_SyncChannel is the sync channel object
     * @param p_DateSyncChannel is the date sync channel object
     * @param p_GlobeSectionManager is the {@code WorkbenchManager} to use
     * @param p_GlobeSectionManagerXML is the {@code WorkbenchManagerXML} to use 
     * @param p_DataModel is the data model to use
     * @param p_DataModelXML is the data model XML to use
     * @param p_BasicOrbitView is the {@code BasicOrbitView} to use
     * @param p_BasicOrbitViewXML is the {@code BasicOrbitViewXML} to use
     * @param p_WMSGroups is an immutable list of WMS export groups
     * @param p_WMSGroupsXML is the WMS export group XML data
     * @param p_ShapefileLayers is an immutable map of shapefile/properties pairs
     * @param p_ShapefileLayersXML is the shapefile layers XML data
     */
    private SectionData(Boolean p_InitiallyUsingXMLData, 
                        Integer p_SectionID,
                        SyncChannel p_SyncChannel,
                        DateSyncChannel p_DateSyncChannel,
                        WorkbenchManager p_GlobeSectionManager,
                        WorkbenchManagerXML p_GlobeSectionManagerXML,
                        IDataModel p_DataModel,
                        DataModelXML p_DataModelXML,
                        BasicOrbitView p_BasicOrbitView,
                        BasicOrbitViewXML p_BasicOrbitViewXML,
                        ImmutableList<IWebMapServiceExportable> p_WMSGroups,
                        WebMapServiceExportablesXML p_WMSGroupsXML,
                        ImmutableMap<IShapefileModel, Properties> p_ShapefileLayers,
                        ShapefileLayersXML p_ShapefileLayersXML) {
        // Plain reference assignments with no checks or copies: whatever the public constructors
        // pass, nulls included, is stored as is.
        m_HasXMLData = p_InitiallyUsingXMLData;
        m_SectionID = p_SectionID;
        m_SyncChannel = p_SyncChannel;
        m_DateSyncChannel = p_DateSyncChannel;
        m_WorkbenchManager = p_GlobeSectionManager;
        m_WorkbenchManagerXML = p_GlobeSectionManagerXML;
        m_DataModel = p_DataModel;
        m_DataModelXML = p_DataModelXML;
        m_BasicOrbitView = p_BasicOrbitView;
        m_BasicOrbitViewXML = p_BasicOrbitViewXML;
        m_WMSGroups = p_WMSGroups;
        m_WMSGroupsXML = p_WMSGroupsXML;
        m_ShapefileLayers = p_ShapefileLayers;
        m_ShapefileLayersXML = p_ShapefileLayersXML;
    }
    
    /**
     * SectionData constructor using non-XML data
     * @param p_SectionID is the section identifier
     * @param p_SyncChannel is the sync channel object
     * @param p_DateSyncChannel is the date sync channel object
     * @param p_GlobeSectionManager is the {@code WorkbenchManager} to use
     * @param p_DataModel is the data model to use
     * @param p_BasicOrbitView is the {@code BasicOrbitView} to use
     * @param p_WMSGroups is an immutable list of WMS export groups
     * @param p_ShapefileLayers is an immutable map of shapefile/properties pairs
     */
    public SectionData(Integer p_SectionID,
                       SyncChannel p_SyncChannel,
                       DateSyncChannel p_DateSyncChannel,
                       WorkbenchManager p_GlobeSectionManager,
                       IDataModel p_DataModel,
                       BasicOrbitView p_BasicOrbitView,
                       ImmutableList<IWebMapServiceExportable> p_WMSGroups,
                       ImmutableMap<IShapefileModel, Properties> p_ShapefileLayers) {
        // Non-XML mode: the flag is false and the five XML slots are null, so every get...XML
        // getter returns null for this instance.
        this(false,
             p_SectionID,
             p_SyncChannel,
             p_DateSyncChannel,
             p_GlobeSectionManager,
             null,
             p_DataModel,
             null,
             p_BasicOrbitView,
             null,
             p_WMSGroups,
             null,
             p_ShapefileLayers,
             null);
    }
    
    /**
     * SectionData constructor using XML data
     * @param p_SectionID is the section identifier
     * @param p_SyncChannel is the sync channel object
     * @param p_DateSyncChannel is the date sync channel object
     * @param p_GlobeSectionManagerXML is the {@code WorkbenchManagerXML} to use 
     * @param p_DataModelXML is the data model XML to use
     * @param p_BasicOrbitViewXML is the {@code BasicOrbitViewXML} to use
     * @param p_WMSEntriesXML is the WMS export group XML data
     * @param p_ShapefileLayersXML is the shapefile layers XML data
     */
    public SectionData(Integer p_SectionID,
                       SyncChannel p_SyncChannel,
                       DateSyncChannel p_DateSyncChannel,
                       WorkbenchManagerXML p_GlobeSectionManagerXML,
                       DataModelXML p_DataModelXML,
                       BasicOrbitViewXML p_BasicOrbitViewXML,
                       WebMapServiceExportablesXML p_WMSEntriesXML,
                       ShapefileLayersXML p_ShapefileLayersXML) {
        // XML mode mirrors the other constructor, with the flag true and the live-object slots
        // null. The two public constructors both take eight parameters and differ only in type, so
        // Java picks one by static type; a call with a bare null in each of the fourth to eighth
        // positions is ambiguous and does not compile.
        this(true,
             p_SectionID,
             p_SyncChannel,
             p_DateSyncChannel,
             null,
             p_GlobeSectionManagerXML,
             null,
             p_DataModelXML,
             null,
             p_BasicOrbitViewXML,
             null,
             p_WMSEntriesXML,
             null,
             p_ShapefileLayersXML);
    }
    
    /**
     * Gets the basic orbit view value
     * @return the basic orbit view
     */
    public BasicOrbitView getBasicOrbitView() {
        // Null when hasXMLData() is true; in that mode getBasicOrbitViewXML() carries the view
        // instead.
        return m_BasicOrbitView;
    }
    
    /**
     * Gets the basic orbit view XML data
     * @return the basic orbit view XML data
     */
    public BasicOrbitViewXML getBasicOrbitViewXML() {
        // Null unless hasXMLData() is true.
        return m_BasicOrbitViewXML;
    }
    
    /**
     * Gets the data model
     * @return the data model
     */
    public IDataModel getDataModel() {
        // Null in XML mode, where getDataModelXML() holds the model instead.
        return m_DataModel;
    }
    
    /**
     * Gets the data model XML
     * @return the data model XML
     */
    public DataModelXML getDataModelXML() {
        return m_DataModelXML;
    }
    
    /**
     * Gets the date sync channel object
     * @return the date sync channel object
     */
    public DateSyncChannel getDateSyncChannel() {
        // Filled in both modes, as are the section id and the sync channel.
        return m_DateSyncChannel;
    }
    
    /**
     * Gets the globe section manager object
     * @return the globe section manager object
     */
    public WorkbenchManager getGlobeSectionManager() {
        // Returns the WorkbenchManager passed to the non-XML constructor; null for an instance
        // built from XML.
        return m_WorkbenchManager;
    }
    
     /**
     * Gets the globe section manager XML object
     * @return the globe section manager XML object
     */
    public WorkbenchManagerXML getGlobeSectionManagerXML() {
        // Returns the WorkbenchManagerXML from the XML constructor; null for the live-object mode.
        return m_WorkbenchManagerXML;
    }
    
    /**
     * Gets the section identifier
     * @return the section identifier
     */
    public Integer getSectionID() {
        return m_SectionID;
    }
    
    /**
     * Gets the shapefile layers
     * @return the shapefile layers
     */
    public ImmutableMap<IShapefileModel, Properties> getShapefileLayers() {
        // Null in XML mode; otherwise the same immutable map the constructor received, which may
        // be empty but cannot be altered.
        return m_ShapefileLayers;
    }
    
    /**
     * Gets the shapefile layers XML
     * @return the shapefile layers XML
     */
    public ShapefileLayersXML getShapefileLayersXML() {
        return m_ShapefileLayersXML;
    }
    
    /**
     * Gets the sync channel object
     * @return the sync channel object
     */
    public SyncChannel getSyncChannel() {
        return m_SyncChannel;
    }
    
    /**
     * Gets the WMS exportable entries
     * @return the WMS exportable entries
     */
    public ImmutableList<IWebMapServiceExportable> getWMSGroups() {
        // Null in XML mode; otherwise the immutable list given to the constructor.
        return m_WMSGroups;
    }
    
    /**
     * Gets the WMS exportable entries XML
     * @return the WMS exportable entries XML
     */
    public WebMapServiceExportablesXML getWMSGroupsXML() {
        return m_WMSGroupsXML;
    }
    
    /**
     * Returns whether or not this is using XML data
     * @return {@code true} if this is using XML data
     */
    public Boolean hasXMLData(){ 
        // Returns the flag fixed at construction: false from the live-object constructor, true
        // from the XML one.
        return m_HasXMLData; 
    }
    
    @Override
    public String toString() {
        // Built with Guava's toStringHelper, which by default prints absent values as null, so
        // whichever mode this instance is in, the entries for the other mode show null.
        return MoreObjects.toStringHelper(this)
                          .add("sectionID", m_SectionID)
                          .add("syncChannel", m_SyncChannel)
                          .add("dateSyncChannel", m_DateSyncChannel)
                          .add("dataModel", m_DataModel)
                          .add("dataModelXML", m_DataModelXML)
                          .add("basicOrbitView", m_BasicOrbitView)
                          .add("basicOrbitViewXML", m_BasicOrbitViewXML)
                          .add("wmsGroups", m_WMSGroups)
                          .add("wmsGroupsXML", m_WMSGroupsXML)
                          .add("globeSectionManager", m_WorkbenchManager)
                          .add("globeSectionManagerXML", m_WorkbenchManagerXML)
                          .toString();
    }
}
