/*
 * Gives one extension access to EverVIEW's globe sections, web map service catalog, animation
 * state, preferences and workbench advisor, passing most calls on to the shared WorkbenchManager
 * singleton. It observes WorkbenchManager for section add and remove events and listens for global
 * property change events, then re-fires both to its own listeners as property changes. Per-section
 * API objects are built on first request, cached by section ID, and dropped when their section is
 * removed or the section API fires API_DISPOSE. After dispose it no longer observes
 * WorkbenchManager and its cache is empty.
 */
package gov.pelvovio.everview.dataviewer.api;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.events.WorkbenchManagerEvent;
import gov.pelvovio.everview.dataviewer.managers.AnimationManager;
import gov.pelvovio.everview.dataviewer.managers.ImageCacheBuildManager;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.classes.AbstractEverVIEWModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.presenters.DataLoaderPresenterUtil;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.application.ApplicationWorkbenchAdvisor;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.events.GlobalEvent;
import gov.pelvovio.jem.everview.dataviewer.api.events.GlobeSectionEvent;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewExtension;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewGlobalAPI;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewGlobalUIAPI;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewGlobeSectionAPI;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadConverter;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IUtilAPI;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.GlobePerspectiveType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.preferences.IPreference;
import gov.pelvovio.jem.internal.util.IDisposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Provides access to Everview objects and functionality for the specified Extension.
 */
public class EverviewGlobalAPI extends AbstractEverVIEWModel implements IEverviewGlobalAPI, Observer, PropertyChangeListener, IDisposable {

	//	**********************************************************************************************
	//	Member variables
	//	**********************************************************************************************

	private final IEverviewExtension m_Extension;
	/**
	 * Cache of section APIs keyed by section ID, filled only by getGlobeSectionAPI. Entries are
	 * removed on SECTION_REMOVED, on a section API's API_DISPOSE event, and in dispose. Hashtable
	 * accepts no null keys or values.
	 */
	private final Map<Integer, EverviewGlobeSectionAPI> m_GlobeSectionAPIs;
	private final WorkbenchManager m_WorkbenchManager;

	//	**********************************************************************************************
	//	Constructor
	//	**********************************************************************************************

	/**
	 * Constructs an IEverviewGlobalAPI for the specified Extension.
	 * 
	 * @param p_Extension The calling extension.
	 */
	public EverviewGlobalAPI(final IEverviewExtension p_Extension) {
		super();
		
		// Throws NullPointerException before any listener is registered, so a null extension
		// leaves nothing subscribed.
		Preconditions.checkNotNull(p_Extension, "%s %s", "Extension", "argument cannot be null.");

		m_Extension = p_Extension;
		
		if (Debug.debug()) {
			log.debug(this.getClass().getSimpleName() + " created for " + m_Extension.getIdentifier());
		}

		// The observer feeds update with section events, and the Events listener feeds
		// propertyChange with global events.
		m_WorkbenchManager = WorkbenchManager.getInstance();
		m_WorkbenchManager.addObserver(this);
		Events.addPropertyChangeListener(this);
		m_GlobeSectionAPIs = new Hashtable<Integer, EverviewGlobeSectionAPI>();
	}

	//	**********************************************************************************************
	//	Public functions
	//	**********************************************************************************************

	@Override
	public void addDataLoadConverter(final Callable<IFeaturedDataLoadConverter> p_DataConverter) {
		DataLoaderPresenterUtil.addDataLoadConverter(m_Extension, p_DataConverter);
	}

	@Override
	public boolean addNewGlobeSection() {
		// Returns false without attempting the add when the manager reports it cannot add a
		// section; otherwise returns addSection's own result.
		if(!m_WorkbenchManager.canAddSection())
			return false;
		return m_WorkbenchManager.addSection();
	}

	@Override
	public boolean addNewGlobeSection(final int p_SectionID) {
		// Same guard as the no-argument overload, applied to the requested section ID.
		boolean canAddSection = m_WorkbenchManager.canAddSection(p_SectionID);
		
		if(!canAddSection)
			return false;
		
		boolean addedSection = m_WorkbenchManager.addSection(p_SectionID);

		return addedSection;
		
		
	}

	@Override
	public boolean addWebMapServices(final Collection<IWebMapService> p_Entry) {
		return m_WorkbenchManager.getWMSCatalogManager().getModel().addWebMapServices(p_Entry);
	}
	
	@Override
	public boolean canAddGlobeSection() {
		return m_WorkbenchManager.canAddSection();
	}
	
	@Override
	public boolean canAddGlobeSection(final int p_SectionID) {
		return m_WorkbenchManager.canAddSection(p_SectionID);
	}

	@Override
	public List<IWebMapService> createWebMapServices(final String... p_URIs) {
		return m_WorkbenchManager.getWMSCatalogManager().getModel().createWebMapServices(p_URIs);
	}

	@Override
	public void dispose() {
		super.dispose();

		// Stops section events from reaching update once this API is disposed.
		m_WorkbenchManager.removeObserver(this);

		ImageCacheBuildManager.getInstance().removePropertyChangeListener(this);
		Events.removePropertyChangeListener(this);

		m_GlobeSectionAPIs.clear();
	}

	@Override
	public AnimationMode getAnimationState() {
		return AnimationManager.getInstance().getAnimationMode();
	}

	@Override
	public Optional<GlobePerspectiveType> getGlobePerspectiveType() {
		// An empty value means the manager cannot say which layout is in use, so no perspective
		// type is reported.
		Optional<Boolean> multiPerspectiveInUse = m_WorkbenchManager.isMultiPerspectiveInUse();
		
		if(!multiPerspectiveInUse.isPresent()) {
			return Optional.empty();
		}
		
		// return true = MULTI_GLOBE, false = SINGLE_GLOBE
		return Optional.of(multiPerspectiveInUse.get() ? GlobePerspectiveType.MULTI_GLOBE : GlobePerspectiveType.SINGLE_GLOBE);
		
	}
	
	@Override
	public IEverviewGlobeSectionAPI getGlobeSectionAPI(final int p_SectionID) {
		// Negative IDs throw IllegalArgumentException before any lookup.
		Preconditions.checkArgument(p_SectionID >= 0, "Invalid section ID.");

		// Only sections currently in use get an API; for any other ID the method returns null and
		// caches nothing.
		boolean isOpen = m_WorkbenchManager.getSectionIDsInUse().contains(p_SectionID);
		if (isOpen) {
			if (m_GlobeSectionAPIs.containsKey(p_SectionID)) {
				return m_GlobeSectionAPIs.get(p_SectionID);
			}
			// The first request for an open section builds its API and listens to it, so its
			// API_DISPOSE event evicts it from the cache. Later calls return the same cached
			// instance.
			EverviewGlobeSectionAPI gsAPI = new EverviewGlobeSectionAPI(m_WorkbenchManager, p_SectionID);
			gsAPI.addPropertyChangeListener(this);
			m_GlobeSectionAPIs.put(p_SectionID, gsAPI);
			return m_GlobeSectionAPIs.get(p_SectionID);
		} else {
			return null;
		}
	}

	@Override
	public int getNumberOpenGlobeSections() {
		return m_WorkbenchManager.getNumberOfOpenSections();
	}

	@Override
	public List<Integer> getOpenGlobeSections() {
		return m_WorkbenchManager.getSectionIDsInUse();
	}
	
	/**
	 * Gets the open globe sections that have valid data. Helper method used to facilitate the
	 * retrieval of information through the API.
	 */
	@Override
	public List<Integer> getOpenGlobeSectionsWithValidData() {
		List<Integer> ids = Lists.newArrayList();
		
		// Each index of the in-use flag list is treated as a section ID. For example, with flags
		// [true, false, true] and valid data models in sections 0 and 2, the result is [0, 2]. The
		// list size is read again on every pass.
		for(Integer i = 0; i < m_WorkbenchManager.getSectionsInUse().size(); i++) {	
			List<IModel> models = m_WorkbenchManager.getModels(i);
			IDataModel dataModel = null;
			
			// Check the models that we have.
			for(IModel model : models) {
				
				// We only want data models.
				if(model instanceof IDataModel) {
					dataModel = IDataModel.class.cast(model);
				}
			}
			
			// We have a valid section.
			if(m_WorkbenchManager.getSectionsInUse().get(i) && dataModel != null && dataModel.isValid()) {
				ids.add(i);
			}
		}
		
		// Callers get an immutable copy and cannot change the result.
		return ImmutableList.copyOf(ids);
	}

	@Override
	public IPreference getPreference(final PrefKey p_PrefKey) {
		return Pref.get(p_PrefKey);
	}
	
	@Override
	public IEverviewGlobalUIAPI getUIAPI() {
		return EverviewGlobalUIAPI.getInstance();
	}

	@Override
	public IUtilAPI getUtilAPI() {
		// Each call builds a new UtilAPI bound to this extension; nothing is cached.
		return new UtilAPI(m_Extension);
	}

	@Override
	public List<IEverviewGlobeSectionAPI> getValidDataSections() {
		List<IEverviewGlobeSectionAPI> apis = new ArrayList<IEverviewGlobeSectionAPI>();
		for (Integer id : getOpenGlobeSectionsWithValidData()) {
			// A section that closes between the ID lookup and this call yields null and is
			// skipped.
			IEverviewGlobeSectionAPI gsapi = getGlobeSectionAPI(id);
			if (gsapi != null) {
				apis.add(gsapi);
			}
		}
		return ImmutableList.copyOf(apis);
	}

	@Override
	public Map<IEverviewGlobeSectionAPI, List<IdentifyObject>> getValidIdentifyObjects(final List<IEverviewGlobeSectionAPI> p_APIs) {
		Map<IEverviewGlobeSectionAPI, List<IdentifyObject>> validIDObjects = Maps.newHashMap();
		for (IEverviewGlobeSectionAPI gsapi : p_APIs) {
			// Section APIs that are invalid or lack valid data are left out of the map rather than
			// mapped to an empty list.
			if (gsapi.isValid() && gsapi.hasValidData()) {
				List<IdentifyObject> idObjects = gsapi.getIdentifyList();
				validIDObjects.put(gsapi, idObjects);
			}
		}		
		return ImmutableMap.copyOf(validIDObjects);
	}

	@Override
	public IWebMapService getWebMapService(final String p_URI) {
		return m_WorkbenchManager.getWMSCatalogManager().getModel().getWebMapService(p_URI);
	}

	@Override
	public Collection<IWebMapService> getWebMapServices() {
		return m_WorkbenchManager.getWMSCatalogManager().getModel().getWebMapServices();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent p_Event) {
		Object s = p_Event.getSource();
		String prop = p_Event.getPropertyName();
		Object oldVal = p_Event.getOldValue();
		Object newVal = p_Event.getNewValue();

		// Global events use the GlobalEvent class itself as their source. The property name is
		// parsed into the enum, and names that match no constant throw IllegalArgumentException,
		// which is swallowed so the event is ignored.
		if (GlobalEvent.class.equals(s)) {
			GlobalEvent event = null;
			try {
				event = GlobalEvent.valueOf(prop);
			} catch (IllegalArgumentException e) {
			}

			if (event != null) {
				// Every recognised constant is re-fired with the same name and old and new values,
				// so this API's listeners see global events unchanged.
				switch (event) {
				case CACHE_BUILD_COMPLETED:
					firePropertyChange(prop, oldVal, newVal);
					break;
				case GLOBE_SECTION:
					firePropertyChange(prop, oldVal, newVal);
					break;
				case IDENTIFY_OBJECT_SYNC:
					firePropertyChange(prop, oldVal, newVal);
					break;
				default:
					firePropertyChange(prop, oldVal, newVal);
					break;
				}
			}
		}
		else if (s instanceof IEverviewGlobeSectionAPI 
			&& Objects.equal(prop, String.valueOf(GlobeSectionEvent.API_DISPOSE))) {
			
				// When a section API disposes itself, its cache entry is removed, so the next
				// getGlobeSectionAPI call for that ID builds a new one.
				m_GlobeSectionAPIs.remove(IEverviewGlobeSectionAPI.class.cast(s).getSectionID());
		}
	}

	@Override
	public void removeGlobeSection(final int p_SectionID) {
		// IDs that are not open are ignored silently rather than passed to the manager.
		if (getOpenGlobeSections().contains(p_SectionID)) {
			m_WorkbenchManager.removeSection(p_SectionID);
		}
	}

	@Override
	public boolean removeWebMapServices(final Collection<IWebMapService> p_Entries) {
		return m_WorkbenchManager.getWMSCatalogManager().getModel().removeWebMapServices(p_Entries);
	}
	
	@Override
	public void setErrorMessage(final String p_Message) {
		// Reports the message by firing an ERROR message event; nothing is returned to the caller.
		MessageEvent.ERROR.fire(p_Message);
	}
	
	@Override
	public void setNextWorkbenchWindowAdvisor(final Class<? extends WorkbenchWindowAdvisor> p_Advisor) {
		WorkbenchAdvisor advisor = m_WorkbenchManager.getWorkbenchAdvisor();
		
		// instanceof is also false for null, so both a missing advisor and an advisor of another
		// type throw RuntimeException.
		if (!(advisor instanceof ApplicationWorkbenchAdvisor)) {
			throw new RuntimeException("Application Workbench Advisor is null.");
		}
		
		ApplicationWorkbenchAdvisor appWorkbenchAdvisor = ApplicationWorkbenchAdvisor.class.cast(advisor);
		appWorkbenchAdvisor.setNextWorkbenchWindowAdvisor(p_Advisor);
	}
	
	@Override
	public void showGlobePerspective(final GlobePerspectiveType p_Type, final int p_SectionID) {
		// Perspective requests for sections that are not open are ignored silently.
		if (getOpenGlobeSections().contains(p_SectionID)) {
			m_WorkbenchManager.showPerspective(p_Type, p_SectionID);
		}
	}

	@Override
	public void update(final Observable p_Observable, final Object p_Arg) {
		// Notifications whose argument is not a WorkbenchManagerEvent are ignored.
		if (p_Arg != null && p_Arg instanceof WorkbenchManagerEvent) {
			WorkbenchManagerEvent evt = WorkbenchManagerEvent.class.cast(p_Arg);

			switch (evt.getType()) {
			case SECTION_ADDED:
				// -1 marks the absent side of the change: adding section 3 fires old -1, new 3,
				// and removing it fires old 3, new -1. Listeners can tell the direction from which
				// value is -1.
				firePropertyChange(GlobalEvent.GLOBE_SECTION, Integer.valueOf(-1), evt.getSectionID());
				break;
			case SECTION_REMOVED:
				// The cached API is dropped before the event fires, so a listener reacting to the
				// removal cannot get the stale instance from the cache.
				m_GlobeSectionAPIs.remove(evt.getSectionID());
				firePropertyChange(GlobalEvent.GLOBE_SECTION, evt.getSectionID(), Integer.valueOf(-1));
				break;
			default:
				break;
			}
		}
	}

}
