package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

import java.awt.Rectangle;
import java.net.URL;
import java.util.Optional;

/**
 * The handle to the user interface of one globe section: its views, tool bar actions, legend,
 * widgets and screen overlays.
 */
public interface IEverviewGlobeSectionUIAPI {

	/**
	 * Shows an image over the globe.
	 *
	 * @param p_DefaultLocation a WorldWind position name such as "SouthEast", used when no center
	 *            is given
	 * @param p_LocationCenter the x and y of the image center in pixels, or null
	 */
	void addScreenOverlayLayer(String p_Name, URL p_ImageURL, String p_CacheKey, String p_DefaultLocation,
			Integer[] p_LocationCenter);

	/**
	 * The panel of the view named by the view ID key that an extension may fill, or empty when the
	 * view is not open.
	 */
	Optional<IFloatingComposite> createFloatingContribution(PrefKey p_ViewID, int p_Style);

	/** The globe's viewport in pixels. */
	Rectangle getViewport();

	/** Removes the image shown with addScreenOverlayLayer under the name. */
	void removeScreenOverlayLayer(String p_Name);

	void setAnimationModeActionVisible(boolean p_Visible);

	void setChartViewActionVisible(boolean p_Visible);

	void setCloseGlobeSectionActionVisible(boolean p_Visible);

	void setDateSynchronizationActionVisible(boolean p_Visible);

	void setFeaturedDataWidgetShown(boolean p_IsShown);

	void setFeaturedDataWidgetVisible(boolean p_IsVisible);

	void setFocusDataActionVisible(boolean p_Visible);

	void setGlobeSynchronizationActionVisible(boolean p_Visible);

	void setIdentifyAnnotationsEnabled(boolean p_Enabled);

	void setIdentifyModeActionVisible(boolean p_Visible);

	void setIdentifyModeChoiceEnabled(boolean p_Enabled);

	void setLayerListWidgetShown(boolean p_IsShown);

	void setLayerListWidgetVisible(boolean p_IsVisible);

	void setLegendSeriesName(String p_Name);

	void setLegendTrailingDigitsHint(int p_NumTrailingDigits);

	void setLegendUnits(String p_Units);

	void setLegendUnitsFormat(String p_FormatString);

	void setLegendValueFontSizeHint(int p_SizeHint);

	void setLegendValueGroupingEnabled(boolean p_Enabled);

	void setLoadSupportingDataChoiceEnabled(boolean p_Enabled);

	void setOpenFeaturedDataChoiceEnabled(boolean p_Enabled);

	void setOpenStateFileChoiceEnabled(boolean p_Enabled);

	void setPerspectiveChangeActionVisible(boolean p_Visible);

	void setSaveStateFileChoiceEnabled(boolean p_Enabled);

	void setStatusBarVisible(boolean p_Visible);

	void setTableViewActionVisible(boolean p_Visible);

	void setTitleChartView(String p_Title);

	void setTitleGlobeView(String p_Title);

	void setTitleTableView(String p_Title);
}
