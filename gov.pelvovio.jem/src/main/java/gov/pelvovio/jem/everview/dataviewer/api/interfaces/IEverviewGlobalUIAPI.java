package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import gov.pelvovio.jem.everview.dataviewer.api.util.IMenuType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.MultiGlobeLayout;
import gov.pelvovio.jem.everview.dataviewer.util.classes.MultiGlobePlaceholder;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ScaleBarUnits;

import java.util.Map;

/**
 * The handle to the viewer's global user interface: menus, tool bar choices, the multi-globe
 * layout and the scale bar units.
 */
public interface IEverviewGlobalUIAPI {

	/** The ID of the globe section whose view is active, or -1. */
	int getActiveGlobeSection();

	/** The units of the globes' scale bars. */
	ScaleBarUnits getGlobeScaleBarUnits();

	/** Whether the menu or menu command is enabled. */
	boolean getMenuState(IMenuType p_Type);

	/** The layout of a placeholder of the multi-globe perspective. */
	MultiGlobeLayout getMultiGlobeLayout(MultiGlobePlaceholder p_Placeholder);

	void setAddGlobeSectionChoiceEnabled(boolean p_Enabled);

	void setCloseGlobeSectionChoiceEnabled(boolean p_Enabled);

	void setDateSynchronizationChoiceEnabled(boolean p_Enabled);

	void setGlobeScalebarUnits(ScaleBarUnits p_Units);

	/** Enables or disables the menu or menu command. */
	void setMenuState(IMenuType p_Type, boolean p_IsEnabled);

	/** Sets the layout of the placeholders of the multi-globe perspective. */
	void setMultiGlobePerspectiveLayout(Map<MultiGlobePlaceholder, MultiGlobeLayout> p_LayoutData);

	void setOpenBatchFeaturedDataChoiceEnabled(boolean p_Enabled);

	void setOpenEverVIEWStateChoiceEnabled(boolean p_Enabled);

	void setPerspectiveChangeChoiceEnabled(boolean p_Enabled);

	void setSaveEverVIEWStateChoiceEnabled(boolean p_Enabled);
}
