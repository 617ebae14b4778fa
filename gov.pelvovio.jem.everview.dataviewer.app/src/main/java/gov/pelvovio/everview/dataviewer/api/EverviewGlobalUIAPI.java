/*
 * Singleton entry point that reads and changes Everview UI state on behalf of callers. Getters
 * read the active workbench part's section ID, the stored scale bar units and the multi-globe
 * layout map. Menu enablement is routed to one of three state managers, chosen by the runtime type
 * of the menu type argument. The UI-choice setters write boolean preferences, either one global
 * key, eight per-section keys, or both, and notify WorkbenchManager observers after each write.
 * Layout changes replace entries in the perspective's layout map, or restore defaults, and then
 * mark the multi-globe perspective for reset.
 */
package gov.pelvovio.everview.dataviewer.api;

import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.menu.FileMenuCommandState;
import gov.pelvovio.everview.dataviewer.menu.HelpMenuCommandState;
import gov.pelvovio.everview.dataviewer.menu.IMenuState;
import gov.pelvovio.everview.dataviewer.menu.MenuState;
import gov.pelvovio.everview.internal.application.ApplicationActionBarAdvisor;
import gov.pelvovio.everview.internal.application.MultiGlobePerspective;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewGlobalUIAPI;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileMenuCommandType;
import gov.pelvovio.jem.everview.dataviewer.api.util.HelpMenuCommandType;
import gov.pelvovio.jem.everview.dataviewer.api.util.IMenuType;
import gov.pelvovio.jem.everview.dataviewer.api.util.MenuType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.MultiGlobeLayout;
import gov.pelvovio.jem.everview.dataviewer.util.classes.MultiGlobePlaceholder;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ScaleBarUnits;

import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.application.ActionBarAdvisor;

/**
 * Implementation of the {@link IEverviewGlobalUIAPI} interface class.
 * <br /><br />
 * @see IEverviewGlobalUIAPI
 *
 */
class EverviewGlobalUIAPI implements IEverviewGlobalUIAPI {

	/**
	 * Created eagerly when the class is initialized, before the static log field below is
	 * assigned, so the constructor must not use log; if the constructor throws, class
	 * initialization fails and every later access fails too.
	 */
	private static EverviewGlobalUIAPI INSTANCE = new EverviewGlobalUIAPI();
	private final static Logger log = Logger.getLogger(EverviewGlobalUIAPI.class);
	/**
	 * Instance field, so it is assigned before the constructor body runs and is available to the
	 * advisor check.
	 */
	private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();
	
	private EverviewGlobalUIAPI() {
		// The advisor is only checked here and not kept; if it is missing or of another type,
		// construction fails.
		ActionBarAdvisor aAdvisor = m_WorkbenchManager.getActionBarAdvisor();
		if (!(aAdvisor instanceof ApplicationActionBarAdvisor)) {
			throw new RuntimeException("Couldn't get Application Action Bar Advisor.");
		}
	}

	/**
	 * Only returns the instance that was already built at class initialization; nothing is created
	 * lazily here.
	 */
	static synchronized EverviewGlobalUIAPI getInstance() {
		return INSTANCE;
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#getActiveGlobeSection()
	 */
	@Override
	public int getActiveGlobeSection() {
		IWorkbenchPage wbp = m_WorkbenchManager.getWorkbenchWindow().getActivePage();
		// The active part can be null when no part has focus, which gives -1 below.
		IWorkbenchPart part = wbp.getActivePart();
		if (part != null) {
			if (part instanceof ICommonViewPart) {
				ICommonViewPart commonView = (ICommonViewPart)part;
				return commonView.getSectionID();
			}
		}
		// -1 means no active part, or an active part that is not an ICommonViewPart.
		return -1;
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#getGlobeScaleBarUnits()
	 */
	@Override
	public ScaleBarUnits getGlobeScaleBarUnits() {
		// Enum valueOf needs the stored string to match a constant name exactly, and throws
		// IllegalArgumentException otherwise, for example when the stored value is "null" after a
		// null was passed to setGlobeScalebarUnits.
		return ScaleBarUnits.valueOf(Pref.GLOBE_VIEW_SCALE_BAR_UNITS.getString());
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#getMenuState(IMenuType)
	 */
	@Override
	public boolean getMenuState(IMenuType p_Type) {
		// Dispatch is by runtime type, and each branch has its own state manager. The cast result
		// cannot be null once instanceof has passed. A null argument fails every instanceof test
		// and reaches the else branch, where getClass() throws NullPointerException.
		if (p_Type instanceof MenuType) {
			IMenuState<MenuType> menuState = Preconditions.checkNotNull(
				MenuState.getInstance(), "Unable to retrieve menu state manager."
			);
			MenuType menuType = Preconditions.checkNotNull(
				MenuType.class.cast(p_Type), "%s %s", "Menu type", "argument cannot be null."
			);
			
			return menuState.isEnabled(menuType);
		}
		else if (p_Type instanceof FileMenuCommandType) {
			IMenuState<FileMenuCommandType> menuState = Preconditions.checkNotNull(
				FileMenuCommandState.getInstance(), "Unable to retrieve menu state manager."
			);
			FileMenuCommandType menuType = Preconditions.checkNotNull(
				FileMenuCommandType.class.cast(p_Type), "%s %s", "Menu type", "argument cannot be null."
			);
			
			return menuState.isEnabled(menuType);
		}
		else if (p_Type instanceof HelpMenuCommandType) {
			IMenuState<HelpMenuCommandType> menuState = Preconditions.checkNotNull(
				HelpMenuCommandState.getInstance(), "Unable to retrieve menu state manager."
			);
			HelpMenuCommandType menuType = Preconditions.checkNotNull(
				HelpMenuCommandType.class.cast(p_Type), "%s %s", "Menu type", "argument cannot be null."
			);
			
			return menuState.isEnabled(menuType);
		}
		else {
			// Any new IMenuType implementation needs a branch here and a matching one in
			// setMenuState, or it ends up here.
			throw new IllegalArgumentException(
				String.format("%s is not a handled type.", p_Type.getClass().getCanonicalName())
			);
		}
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#getMultiGlobeLayout(MultiGlobePlaceholder)
	 */
	@Override
	public MultiGlobeLayout getMultiGlobeLayout(MultiGlobePlaceholder p_Placeholder) {
		// Note: These are the MultiGlobe perspective layout parameters.
		Map<MultiGlobePlaceholder, MultiGlobeLayout> layouts = MultiGlobePerspective.getMultiGlobeLayouts();
		// Returns null when the placeholder has no entry in the map.
		return layouts.get(p_Placeholder);
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setAddGlobeSectionChoiceEnabled(boolean)
	 */
	@Override
	public void setAddGlobeSectionChoiceEnabled(boolean p_Enabled) {
		log.info("Enabled: " + p_Enabled);
		// Only the single global preference is written; no per-section keys are touched.
		setPreferenceChange(Pref.UI_CHOICE_ADD_GLOBE_SECTION, p_Enabled);
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setCloseGlobeSectionChoiceEnabled(boolean)
	 */
	@Override
	public void setCloseGlobeSectionChoiceEnabled(boolean p_Enabled) {
		log.info("Enabled: " + p_Enabled);
		
		Pref uiChoiceCloseGlobeSection = Pref.UI_CHOICE_CLOSE_GLOBE_SECTION;
		setPreferenceChange(uiChoiceCloseGlobeSection, p_Enabled);
		// This choice is written both as the global preference and as the eight per-section
		// preferences, so observers are notified twice, once per key.
		setPreferenceChangePerSection(uiChoiceCloseGlobeSection.getKey(), p_Enabled);
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setDateSynchronizationChoiceEnabled(boolean)
	 */
	@Override
	public void setDateSynchronizationChoiceEnabled(boolean p_Enabled) {
		log.info("Enabled: " + p_Enabled);
		// Only the per-section preferences are written; there is no global preference for this
		// choice.
		setPreferenceChangePerSection(PrefKey.UI_CHOICE_CHANGE_DATE_SYNCHRONIZATION, p_Enabled);
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setGlobeScalebarUnits(ScaleBarUnits)
	 */
	@Override
	public void setGlobeScalebarUnits(ScaleBarUnits p_Units) {
		log.info("Units: " + p_Units);
		// String.valueOf on a null argument stores the text "null", which getGlobeScaleBarUnits
		// cannot turn back into a constant.
		Pref.GLOBE_VIEW_SCALE_BAR_UNITS.setString(String.valueOf(p_Units));
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setGlobeSynchronizationChoiceEnabled(boolean)
	 */
	public void setGlobeSynchronizationChoiceEnabled(boolean p_Enabled) {
		// Like date synchronization, this choice is per-section only.
		log.info("Enabled: " + p_Enabled);
		setPreferenceChangePerSection(PrefKey.UI_CHOICE_CHANGE_GLOBE_SYNCHRONIZATION, p_Enabled);
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setMenuState(IMenuType, boolean) 
	 */
	@Override
	public void setMenuState(IMenuType p_Type, boolean p_IsEnabled) {
		// Same dispatch as getMenuState, so the two methods must be changed together.
		if (p_Type instanceof MenuType) {
			IMenuState<MenuType> menuState = Preconditions.checkNotNull(
				MenuState.getInstance(), "Unable to retrieve menu state manager."
			);
			MenuType menuType = Preconditions.checkNotNull(
				MenuType.class.cast(p_Type), "%s %s", "Menu type", "argument cannot be null."
			);
			
			menuState.setEnabled(menuType, p_IsEnabled);
		}
		else if (p_Type instanceof FileMenuCommandType) {
			IMenuState<FileMenuCommandType> menuState = Preconditions.checkNotNull(
				FileMenuCommandState.getInstance(), "Unable to retrieve menu state manager."
			);
			FileMenuCommandType menuType = Preconditions.checkNotNull(
				FileMenuCommandType.class.cast(p_Type), "%s %s", "Menu type", "argument cannot be null."
			);
			
			menuState.setEnabled(menuType, p_IsEnabled);
		}
		else if (p_Type instanceof HelpMenuCommandType) {
			IMenuState<HelpMenuCommandType> menuState = Preconditions.checkNotNull(
				HelpMenuCommandState.getInstance(), "Unable to retrieve menu state manager."
			);
			HelpMenuCommandType menuType = Preconditions.checkNotNull(
				HelpMenuCommandType.class.cast(p_Type), "%s %s", "Menu type", "argument cannot be null."
			);
			
			menuState.setEnabled(menuType, p_IsEnabled);
		}
		else {
			throw new IllegalArgumentException(
				String.format("%s is not a handled type.", p_Type.getClass().getCanonicalName())
			);
		}
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setMultiGlobePerspectiveLayout(Map)
	 */
	@Override
	public void setMultiGlobePerspectiveLayout(
		Map<MultiGlobePlaceholder, MultiGlobeLayout> p_LayoutData
	) {
		// With enum keys, a size equal to values().length means every placeholder is present. For
		// example, with four placeholders a map of three entries is rejected. A null map throws
		// NullPointerException at size().
		Preconditions.checkArgument(p_LayoutData.size() == 0 || 
			p_LayoutData.size() == MultiGlobePlaceholder.values().length,
			"Invalid map parameter. Must either be empty or contain a layout for every placeholder."
		);
		
		if (!p_LayoutData.isEmpty()) {
			// Have layout data. Update the current layouts map.
			Map<MultiGlobePlaceholder, MultiGlobeLayout> layouts = MultiGlobePerspective.getMultiGlobeLayouts();
			
			for (Map.Entry<MultiGlobePlaceholder, MultiGlobeLayout> entry : p_LayoutData.entrySet()) {
				MultiGlobePlaceholder placeholder = entry.getKey();
				
				// Only placeholders already in the current map are replaced, so new keys are never
				// added to it.
				if (layouts.containsKey(placeholder)) {
					MultiGlobeLayout layout = entry.getValue();
					layouts.put(placeholder, layout);
				}
			}
		}
		else {
			// Layout data map is empty which indicates the default layout should be set.
			MultiGlobePerspective.setDefaultLayout();
		}
		
		// Mark the MultiGlobe perspective for reset.
		m_WorkbenchManager.setMultiPerspectiveReset();
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setOpenBatchFeaturedDataChoiceEnabled(boolean)
	 */
	@Override
	public void setOpenBatchFeaturedDataChoiceEnabled(boolean p_Enabled) {
		log.info("Enabled: " + p_Enabled);
		setPreferenceChange(Pref.UI_CHOICE_OPEN_BATCH_FEATURED_DATA_FILES, p_Enabled);
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setOpenEverVIEWStateChoiceEnabled(boolean)
	 */
	@Override
	public void setOpenEverVIEWStateChoiceEnabled(boolean p_Enabled) {
		log.info("Enabled: " + p_Enabled);
		setPreferenceChange(Pref.UI_CHOICE_OPEN_EVERVIEW_STATE_FILE, p_Enabled);
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setPerspectiveChangeChoiceEnabled(boolean)
	 */
	@Override
	public void setPerspectiveChangeChoiceEnabled(boolean p_Enabled) {
		log.info("Enabled: " + p_Enabled);
		
		Pref uiChoiceChangePerspectives = Pref.UI_CHOICE_CHANGE_PERSPECTIVES;
		setPreferenceChange(uiChoiceChangePerspectives, p_Enabled);
		setPreferenceChangePerSection(uiChoiceChangePerspectives.getKey(), p_Enabled);
    }
	
	/**
	 * Sets a Boolean preference and notifies the observers.
	 * <br /><br />
	 * @param p_Pref a preference.
	 * @param p_Enabled the state of the choice.
	 */
	private void setPreferenceChange(Pref p_Pref, Boolean p_Enabled) {
		// The value is written before observers are notified, so they read the new value when they
		// receive the key.
		p_Pref.setBoolean(p_Enabled);
		m_WorkbenchManager.notifyObserversOfPreferenceChange(p_Pref.getKey());
	}
	
	/**
	 * Sets all the preferences with the given preference key prefix with the given value. This
	 * method is used when a global preference change is needed for the individual Globe sections.
	 * <br /><br />
	 * @param p_Key the prefix for a unique preference key.
	 * @param p_Enabled the state of the change dialogs.
	 */
	private void setPreferenceChangePerSection(PrefKey p_Key, Boolean p_Enabled) {
		// One preference per Globe section, keyed by prefix plus section index.
		for (int i = 0; i < 8; i++) {
			// Each key is the prefix's string form followed by a section index from 0 to 7. For
			// example, a prefix rendering as "K" gives keys "K0" through "K7". These keys are
			// written straight to the store rather than through a Pref constant.
			Pref.getStore().setValue(p_Key.toString() + i, p_Enabled);
		}
		// Observers receive only the bare prefix key, never the indexed section keys, so they must
		// re-read every section themselves.
		m_WorkbenchManager.notifyObserversOfPreferenceChange(p_Key);
	}
	
	/**
	 * @see IEverviewGlobalUIAPI#setSaveEverVIEWStateChoiceEnabled(boolean)
	 */
	@Override
	public void setSaveEverVIEWStateChoiceEnabled(boolean p_Enabled) {
		log.info("Enabled: " + p_Enabled);
		// Same single-preference path as the other open and save choices.
		setPreferenceChange(Pref.UI_CHOICE_SAVE_EVERVIEW_STATE_FILE, p_Enabled);
	}
}
