/*
 * Serializes one section's state into a Section element and rebuilds it from one. The section ID
 * and the two sync channels become attributes. The data model, orbit view, WMS groups, shapefile
 * layers and workbench manager are each delegated to their own XML helper, whose elements become
 * children. Both of overloads replace all five helpers with new instances before filling them, and
 * element() can only run once they are set.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.models.interfaces.IWebMapServiceExportable;
import gov.pelvovio.everview.dataviewer.util.SectionData;
import gov.pelvovio.everview.internal.constants.DataModelConstants;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SectionDataXML extends XMLData<SectionData, SectionDataXML> {
	
	private BasicOrbitViewXML m_BasicOrbitView;
	private DataModelXML m_DataModel;
	private Integer m_SectionID;
	private SyncChannel m_SyncChannel;
	private DateSyncChannel m_DateSyncChannel;
	private WebMapServiceExportablesXML m_WMSGroups;
	private ShapefileLayersXML m_ShapefileLayers;
	
	private WorkbenchManagerXML m_WorkbenchManager;
	
	public SectionDataXML() {
		
	}
	

	/**
	 * Every child helper must already be set by one of the of overloads, since each one is
	 * dereferenced. Children are appended in a fixed order: data model, orbit view, WMS groups,
	 * shapefiles, workbench manager. A null ID is written as the text null, which the reading path
	 * cannot parse as an integer.
	 */
	public Element element(Document p_Document) {
		Element rootElement = createRoot(p_Document);
		
		rootElement.setAttribute("id", String.valueOf(m_SectionID));
		// Channels are written with String.valueOf and read back with the valueOf method of their
		// types, so the written text must be something that valueOf accepts.
		rootElement.setAttribute("channel", String.valueOf(m_SyncChannel));
		rootElement.setAttribute("dateChannel", String.valueOf(m_DateSyncChannel));
		rootElement.appendChild(m_DataModel.element(p_Document));
		rootElement.appendChild(m_BasicOrbitView.element(p_Document));
		rootElement.appendChild(m_WMSGroups.element(p_Document));
		rootElement.appendChild(m_ShapefileLayers.element(p_Document));
		rootElement.appendChild(m_WorkbenchManager.element(p_Document));
		
		return rootElement;
	}
	
	@Override
	public boolean equals(Object p_Obj) {
		if (this == p_Obj)
			return true;
		
		if (!(p_Obj instanceof SectionDataXML))
			return false;
		
		SectionDataXML other = (SectionDataXML)p_Obj;
		// Objects.equal is null-safe, so two instances whose unset fields are null in the same
		// places can still compare equal.
		if (
												Objects.equal(this.m_BasicOrbitView, other.m_BasicOrbitView) && 
												Objects.equal(this.m_DataModel, other.m_DataModel) && 
												Objects.equal(this.m_SectionID, other.m_SectionID) && 
												Objects.equal(this.m_SyncChannel, other.m_SyncChannel) && 
												Objects.equal(this.m_DateSyncChannel, other.m_DateSyncChannel) && 
												Objects.equal(this.m_WMSGroups, other.m_WMSGroups) && 
												Objects.equal(this.m_ShapefileLayers, other.m_ShapefileLayers) && 
												Objects.equal(this.m_WorkbenchManager, other.m_WorkbenchManager) 
				 ) {
			return true;
		} else {
			return false;
		}
	}
	
	public BasicOrbitViewXML getBasicOrbitView() {
		return m_BasicOrbitView;
	}
	
	public DataModelXML getDataModel() {
		return m_DataModel;
	}
	
	public DateSyncChannel getDateSyncChannel() {
		return m_DateSyncChannel;
	}
	
	public WorkbenchManagerXML getGlobeSectionManager() {
		return m_WorkbenchManager;
	}
	
	public String getRootName() {
		return "Section";
	}
	
	public Integer getSectionID() {
		return m_SectionID;
	}
	
	public ShapefileLayersXML getShapefileLayers() {
		return m_ShapefileLayers;
	}
	
	public SyncChannel getSyncChannel() {
		return m_SyncChannel;
	}
	
	public WebMapServiceExportablesXML getWMSGroups() {
		return m_WMSGroups;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(
				m_BasicOrbitView, 
				m_DataModel, 
				m_SectionID,
				m_SyncChannel,
				m_DateSyncChannel, 
				m_WMSGroups, 
				m_ShapefileLayers,
				m_WorkbenchManager);
	}
	
	@Override
	public Element of(final Document p_Document, final SectionData p_Item, final Properties p_Properties) {
		checkArgumentOf(p_Document, p_Item);
		// Conversion goes ahead only when p_Item.hasXMLData() returns false; otherwise an
		// IllegalArgumentException carrying the item's text is thrown.
		Preconditions.checkArgument(
															!(p_Item.hasXMLData()),
															"Provided object does not have required fields initialized: " + p_Item);
		
		// Get all the info from the section 
		m_SectionID = p_Item.getSectionID();
		m_SyncChannel = p_Item.getSyncChannel();
		m_DateSyncChannel = p_Item.getDateSyncChannel();
		
		// Setup the xml objects 
		m_DataModel = new DataModelXML();
		m_WorkbenchManager = new WorkbenchManagerXML();
		m_BasicOrbitView = new BasicOrbitViewXML();
		m_WMSGroups = new WebMapServiceExportablesXML();
		m_ShapefileLayers = new ShapefileLayersXML();
		
		// Put the core data model stuff in 
		m_DataModel.of(p_Document, p_Item.getDataModel());
		
		// Put the Jem related data in 
		m_BasicOrbitView.of(p_Document, p_Item.getBasicOrbitView());
		
		// Put in all the of the wms data.
		m_WMSGroups.of(p_Document, p_Item.getWMSGroups().toArray(new IWebMapServiceExportable[0]));
		
		m_ShapefileLayers.of(p_Document, p_Item.getShapefileLayers());
		
		// The section ID is handed to the workbench manager through a Properties keyed SectionID.
		m_WorkbenchManager.of(
				p_Document, 
				p_Item.getGlobeSectionManager(),
				new Properties("SectionID", m_SectionID));
		
		// The Elements returned by the helper of calls above are not attached; instead, element()
		// asks each helper for its element again and builds the tree from those.
		return element(p_Document);
	}
	
	@Override
	public SectionDataXML of(final Element p_Element, final Properties p_Properties) {
		checkArgumentOf(p_Element);
		
		// The id attribute has no fallback: a missing or non-numeric value throws a
		// NumberFormatException out of this method.
		m_SectionID = Integer.parseInt(p_Element.getAttribute("id"));
		
		// The default is set first, so when the attribute is missing or unrecognised and valueOf
		// throws, the default stays in place and only a warning is logged.
		m_SyncChannel = DataModelConstants.DEFAULT_SYNC_CHANNEL;
		try {
			m_SyncChannel = SyncChannel.valueOf(p_Element.getAttribute("channel"));
		}
		catch(Throwable t) {
			log.warn("Could not retrieve sync channel.");
		}
		
		// The date channel uses the same default-then-override pattern.
		m_DateSyncChannel = DataModelConstants.DEFAULT_DATE_SYNC_CHANNEL;
		try {
			m_DateSyncChannel = DateSyncChannel.valueOf(p_Element.getAttribute("dateChannel"));
		}
		catch(Throwable t) {
			log.warn("Could not retrieve date sync channel.");
		}
		
		// Any helper whose element is not found stays as this newly constructed instance.
		m_DataModel = new DataModelXML();
		m_WorkbenchManager = new WorkbenchManagerXML();
		m_BasicOrbitView = new BasicOrbitViewXML();
		m_WMSGroups = new WebMapServiceExportablesXML();
		m_ShapefileLayers = new ShapefileLayersXML();
		
		// Take care of the data model 
		NodeList nodeList = Preconditions.checkNotNull(p_Element.getElementsByTagName(m_DataModel.getRootName()));
		// getElementsByTagName searches every descendant, not only direct children, so a
		// same-named element nested deeper also counts toward this exactly-one check.
		Preconditions.checkState(nodeList.getLength() == 1, "One and only one data model state element required.");
		m_DataModel.of((Element)nodeList.item(0));
		
		// Take care of the globe section manager 
		nodeList = Preconditions.checkNotNull(p_Element.getElementsByTagName(m_WorkbenchManager.getRootName()));
		// The workbench manager and orbit view elements may each be absent, but two or more of
		// either fail the state check.
		Preconditions.checkState(nodeList.getLength() <= 1, "One and only one globe section view state element required.");
		if(nodeList.getLength() == 1) {
			m_WorkbenchManager.of((Element)nodeList.item(0));
		}
		
		// Take care of the jem view parameters 
		nodeList = Preconditions.checkNotNull(p_Element.getElementsByTagName(m_BasicOrbitView.getRootName()));
		Preconditions.checkState(nodeList.getLength() <= 1, "One and only one world wind view element required.");
		if(nodeList.getLength() == 1) {
			m_BasicOrbitView.of((Element)nodeList.item(0));
		}
		
		// Take care of the wms 
		nodeList = Preconditions.checkNotNull(p_Element.getElementsByTagName(m_WMSGroups.getRootName()));
		// For WMS groups, and likewise for shapefiles below, only the first match is read and any
		// further matches are ignored.
		if(nodeList.getLength() > 0) {
			m_WMSGroups.of((Element)nodeList.item(0));
		}
		
		// Get the shapefiles if they're there 
		nodeList = Preconditions.checkNotNull(p_Element.getElementsByTagName(m_ShapefileLayers.getRootName()));
		if(nodeList.getLength() > 0) {
			m_ShapefileLayers.of((Element)nodeList.item(0));
		}
		
		return this;
	}
	
	@Override
	public String toString() {
		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		
		// Fields are listed only when isValid() returns true.
		if(isValid()) {
			helper.add("sectionID", m_SectionID)
				.add("syncChannel", m_SyncChannel)
				.add("dateSyncChannel", m_DateSyncChannel)
				.add("dataModelXML", m_DataModel)
				.add("basicOrbitViewXML", m_BasicOrbitView)
				.add("wmsGroups", m_WMSGroups)
				.add("shapefiles", m_ShapefileLayers)
				.add("globeSectionManagerXML", m_WorkbenchManager);
		}
		return helper.toString();
	}
	
	@Override
	public void validateModel() throws Exception {
		// Only the section ID is required to pass validation; the helpers are not checked here.
		Preconditions.checkNotNull(m_SectionID, "Section ID is null.");
	}
}
