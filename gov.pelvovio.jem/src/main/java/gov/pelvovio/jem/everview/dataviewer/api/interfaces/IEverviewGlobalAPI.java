package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.GlobePerspectiveType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.internal.preferences.IPreference;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The handle an extension gets to the whole viewer: globe sections, web map services,
 * preferences, data converters and the perspective.
 */
public interface IEverviewGlobalAPI {

	/** Registers a factory of a data converter offered when featured data are opened. */
	void addDataLoadConverter(Callable<IFeaturedDataLoadConverter> p_DataConverter);

	/** Opens a globe section with the next free ID; false when none can be added. */
	boolean addNewGlobeSection();

	/** Opens the globe section with the given ID; false when it cannot be added. */
	boolean addNewGlobeSection(int p_SectionID);

	/** Adds web map services to every globe section. */
	boolean addWebMapServices(Collection<IWebMapService> p_Entry);

	/** Whether another globe section can be opened. */
	boolean canAddGlobeSection();

	/** Whether the globe section with the given ID can be opened. */
	boolean canAddGlobeSection(int p_SectionID);

	/** Creates web map services for the given URIs without adding them. */
	List<IWebMapService> createWebMapServices(String... p_URIs);

	/** The current animation mode. */
	AnimationMode getAnimationState();

	/** The perspective shown, when it is a globe perspective. */
	Optional<GlobePerspectiveType> getGlobePerspectiveType();

	/** The handle to the globe section with the given ID. */
	IEverviewGlobeSectionAPI getGlobeSectionAPI(int p_SectionID);

	/** The number of open globe sections. */
	int getNumberOpenGlobeSections();

	/** The IDs of the open globe sections. */
	List<Integer> getOpenGlobeSections();

	/** The IDs of the open globe sections that hold valid data. */
	List<Integer> getOpenGlobeSectionsWithValidData();

	/** The preference stored under the key. */
	IPreference getPreference(PrefKey p_PrefKey);

	/** The handle to the viewer's global user interface. */
	IEverviewGlobalUIAPI getUIAPI();

	/** The handle to the utility services. */
	IUtilAPI getUtilAPI();

	/** The handles of the globe sections that hold valid data. */
	List<IEverviewGlobeSectionAPI> getValidDataSections();

	/** The identify objects of each given section that hold valid data. */
	Map<IEverviewGlobeSectionAPI, List<IdentifyObject>> getValidIdentifyObjects(List<IEverviewGlobeSectionAPI> p_APIs);

	/** The web map service with the given URI, or null. */
	IWebMapService getWebMapService(String p_URI);

	/** The web map services added. */
	Collection<IWebMapService> getWebMapServices();

	/** Closes the globe section with the given ID. */
	void removeGlobeSection(int p_SectionID);

	/** Removes web map services from every globe section. */
	boolean removeWebMapServices(Collection<IWebMapService> p_Entries);

	/** Shows an error message to the user. */
	void setErrorMessage(String p_Message);

	/** The window advisor the next workbench window is opened with. */
	void setNextWorkbenchWindowAdvisor(Class<? extends WorkbenchWindowAdvisor> p_Advisor);

	/** Shows the globe perspective of the given type for the section. */
	void showGlobePerspective(GlobePerspectiveType p_Type, int p_SectionID);
}
