/*
 * Applies UI settings and screen overlays to one globe section of the workbench, identified by its
 * section ID. The constructor picks the section's world-wind model from the workbench manager, and
 * the overlay, viewport and identify-annotation methods act on that model. Most setters write a
 * value into the preference store under the key's string followed by the section ID, then notify
 * the manager's observers of the key. View lookups scan the manager's views for the section on
 * every call, except the globe view, which is cached once found. createFloatingContribution clears
 * and reuses the generic bottom floating composite of a chart, globe or table view.
 */
package gov.pelvovio.everview.dataviewer.api;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.layers.LayerList;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IChartViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IFloatingCompositeInternal;
import gov.pelvovio.everview.dataviewer.views.interfaces.IFloatingCompositeInternal.FloatingCompositeType;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGenericBottomFloatingView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.ITableViewPart;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewGlobeSectionUIAPI;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFloatingComposite;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.awt.Rectangle;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;

import worldwind.contrib.layers.ScreenOverlayLayer;

/**
 * UI API for a single globe section.
 * @see IEverviewGlobeSectionUIAPI
 *
 */
class EverviewGlobeSectionUIAPI implements IEverviewGlobeSectionUIAPI {
	
	private static final Logger log = Logger.getLogger(EverviewGlobeSectionUIAPI.class);
	
	/**
	 * Static, so every instance in every section shares this table, and entries are keyed by
	 * section ID and overlay name; removeScreenOverlayLayer finds layers only through it.
	 */
	private static Hashtable<String, ScreenOverlayLayer> s_Overlays = new Hashtable<String, ScreenOverlayLayer>();

	/**
	 * Filled lazily by getGlobeView on the first call that finds a globe view, and reused
	 * afterwards.
	 */
	private IGlobeViewPart m_GlobeView;
	private final Integer m_SectionID;
	private final WorkbenchManager m_WorkbenchManager;
	/**
	 * Stays null if the section has no matching model; addScreenOverlayLayer,
	 * removeScreenOverlayLayer, getViewport and setIdentifyAnnotationsEnabled all dereference it.
	 */
	private IWorldWindModel m_WorldWindModel;

	/**
	 * Reads the section's models once, so a world-wind model added to the section later is not
	 * picked up by this instance.
	 */
	EverviewGlobeSectionUIAPI(WorkbenchManager p_Manager, Integer p_SectionID) {
		if (Debug.debug()) {
			log.debug(this.getClass().getSimpleName() + " created for section #" + p_SectionID);
		}
		m_WorkbenchManager = p_Manager;
		m_SectionID = p_SectionID;
		List<IModel> models = m_WorkbenchManager.getModels(p_SectionID);
		for (IModel model : models) {
			// Data models are skipped even if they are also world-wind models; if several models
			// qualify, the last one in the list is kept.
			if (!(model instanceof IDataModel) && model instanceof IWorldWindModel) {
				m_WorldWindModel = (IWorldWindModel)model;
			}
		}
	}

	@Override
	public void addScreenOverlayLayer(String p_Name,
			URL p_ImageURL, String p_CacheKey,
			String p_DefaultLocation, Integer[] p_LocationCenter) {
		log.info("Name: " + p_Name + " URL: " + p_ImageURL + " CacheKey: " + p_CacheKey);

		// Only these four corner positions are accepted; null or any other string falls back to
		// the south-east corner.
		List<String> availableLocations = Arrays.asList(new String[]{
				"gov.nasa.worldwind.CompassLayer.NorthEast",
				"gov.nasa.worldwind.CompassLayer.NorthWest",
				"gov.nasa.worldwind.CompassLayer.SouthEast",
				"gov.nasa.worldwind.CompassLayer.SouthWest"});

		String defaultLocation = "gov.nasa.worldwind.CompassLayer.SouthEast";
		if (p_DefaultLocation != null && availableLocations.contains(p_DefaultLocation)) {
			defaultLocation = p_DefaultLocation;
		}

		// The layer name gets the prefix "Earth/Extensions/", so a name "logo" becomes
		// "Earth/Extensions/logo", while the table below keys it by the section ID and bare name.
		ScreenOverlayLayer overlay = new ScreenOverlayLayer(
				"Earth/Extensions/" + p_Name,
				p_ImageURL,
				defaultLocation);
		overlay.setResizeBehavior("gov.nasa.worldwind.CompassLayer.ResizeKeepFixedSize");
		overlay.setIconScale(1.0);
		overlay.setEnabled(false);
		overlay.setEnabled(true);

		// When given, the array must hold at least three elements with no nulls, since indexes 0
		// to 2 are unboxed; for example {100, 50, 0} becomes Vec4(100, 50, 0).
		if (p_LocationCenter != null) {
			Vec4 vec = new Vec4(
					p_LocationCenter[0].intValue(),
					p_LocationCenter[1].intValue(),
					p_LocationCenter[2].intValue());
			overlay.setLocationCenter(vec);
			log.info("Location Center: (" + p_LocationCenter[0] + "," + p_LocationCenter[1] + "," + p_LocationCenter[2] + ")");
		}

		// A second add under the same name in this section replaces the earlier layer, so only the
		// newest layer stays in the model and reachable by removeScreenOverlayLayer.
		ScreenOverlayLayer previous = s_Overlays.put(m_SectionID + "/" + p_Name, overlay);
		if (previous != null) {
			m_WorldWindModel.getModel().getLayers().remove(previous);
		}
		m_WorldWindModel.getModel().getLayers().add(overlay);
	}

	/**
	 * Arguments are checked first: a null view ID throws NullPointerException, and a view outside
	 * chart, globe and table or a style other than exactly SWT.BOTTOM or SWT.NONE throws
	 * IllegalArgumentException, so combined styles such as SWT.BOTTOM | SWT.BORDER are rejected.
	 * The view's floating composites are then scanned for the GENERIC_BOTTOM type. SWT.NONE clears
	 * and hides every such composite and returns empty; SWT.BOTTOM clears the first one, makes it
	 * visible and returns a wrapper for it. The result is also empty when the view is not open or
	 * has no bottom composite.
	 */
	@Override
	public Optional<IFloatingComposite> createFloatingContribution(
			final PrefKey p_ViewID, final int p_Style) {
		final List<PrefKey> allowedViews =
				Lists.newArrayList(
						new PrefKey[] {
								PrefKey.VIEWID_CHART,
								PrefKey.VIEWID_GLOBE,
								PrefKey.VIEWID_TABLE });
		final List<Integer> allowedStyles =
				Lists.newArrayList(
						new Integer[] {
								SWT.BOTTOM,
								SWT.NONE});
		Preconditions.checkNotNull(p_ViewID, "%s %s", "View ID", "argument cannot be null.");
		Preconditions.checkArgument(allowedViews.contains(p_ViewID), "Invalid view.");
		Preconditions.checkArgument(allowedStyles.contains(p_Style), "Invalid style.");

		IDataViewPart viewPart = null;
		// The default branch cannot be reached after the allowed-views check, but leaves viewPart
		// null so an empty result follows.
		switch (p_ViewID) {
		case VIEWID_CHART:
			viewPart = (IDataViewPart) getChartView().orElse(null);
			break;
		case VIEWID_GLOBE:
			viewPart = getGlobeView();
			break;
		case VIEWID_TABLE:
			viewPart = (IDataViewPart) getTableView().orElse(null);
			break;
		default:
			break;
		}

		if (viewPart != null) {
			/** Get the floating composites to look for the existing bottom instance. **/
			final IFloatingCompositeInternal[] floatingComposites = viewPart.getFloatingComposites();
			// Exactly one of these two flags is true once the style check has passed.
			final boolean isHiddenStyle = (p_Style == SWT.NONE);
			final boolean isBottomStyle = (p_Style == SWT.BOTTOM);
			for (IFloatingCompositeInternal floatingCompositeInternal : floatingComposites) {
				final boolean isBottomType =
						Objects.equal(
								floatingCompositeInternal.getFloatingCompositeType(),
								FloatingCompositeType.GENERIC_BOTTOM);
				if ((isBottomStyle || isHiddenStyle) && isBottomType) {
					final IGenericBottomFloatingView view =
							IGenericBottomFloatingView.class.cast(floatingCompositeInternal);
					final Composite floatingComposite = view.getComposite();
					final Composite widgetComposite = view.getWidgetComposite();
					// Any widgets left by an earlier contribution are disposed before the
					// composite is reused, so each call starts from an empty widget composite.
					for (final Control child : widgetComposite.getChildren()) {
						child.dispose();
					}
					// The outer composite is shown for SWT.BOTTOM and hidden for SWT.NONE.
					floatingComposite.setVisible(isBottomStyle);
					/** If bottom then return a custom IFloatingComposite to change the visibility. **/
					if (isBottomStyle) {
						// The wrapper gives callers the inner widget composite to fill and
						// forwards shown state, size hints and layout to the bottom view. Creating
						// it only makes the outer composite visible and does not call setShown, so
						// callers set the shown state themselves. Its dispose clears the widgets,
						// hides the composite, marks the view not shown and relays out, which
						// leaves the composite ready to be handed out again.
						final IFloatingComposite lFloatingContribution =
								new IFloatingComposite() {

							@Override
							public void dispose() {
								for (final Control child : widgetComposite.getChildren()) {
									child.dispose();
								}
								floatingComposite.setVisible(false);
								view.setShown(false);
								view.refreshLayout();
							}

							@Override
							public Composite getComposite() {
								return widgetComposite;
							}

							@Override
							public boolean isShown() {
								return view.isShown();
							}

							@Override
							public void refreshLayout() {
								view.refreshLayout();
							}

							@Override
							public void setShown(final boolean p_Shown) {
								view.setShown(p_Shown);
							}

							@Override
							public void setSizeHint(int p_Width, int p_Height) {
								view.setSizeHint(p_Width, p_Height);
							}
						};
						return Optional.of(lFloatingContribution);
					}
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Scans the section's views on every call; if several chart views exist the last one wins, and
	 * the result is empty when none is open.
	 */
	private Optional<IChartViewPart> getChartView() {
		IChartViewPart chartView = null;
		List<IViewPart> views = m_WorkbenchManager.getViews(m_SectionID);
		for (IViewPart view : views) {
			if (view instanceof IChartViewPart) {
				chartView = (IChartViewPart)view;
			}
		}
		return Optional.ofNullable(chartView);
	}

	/**
	 * Collects FEATURED_DATA composites from every data view of the section, chart, table and
	 * globe alike, so one call affects them all; the result is an empty list when none exist.
	 */
	private Collection<IFloatingCompositeInternal> getFeaturedDataComposites() {
		List<IFloatingCompositeInternal> comps = Lists.newArrayList();
		List<IViewPart> views = m_WorkbenchManager.getViews(m_SectionID);
		for (IViewPart view : views) {
			if (view instanceof IDataViewPart) {
				IDataViewPart fview = (IDataViewPart)view;
				IFloatingCompositeInternal[] fcomps = fview.getFloatingComposites();
				for (IFloatingCompositeInternal comp : fcomps) {
					if (comp.getFloatingCompositeType().equals(FloatingCompositeType.FEATURED_DATA)) {
						comps.add(comp);
					}
				}
			}
		}
		return comps;
	}

	/**
	 * When no globe view is found the field stays null and the next call scans again;
	 * setStatusBarVisible and setTitleGlobeView dereference the result without a check.
	 */
	private IGlobeViewPart getGlobeView() {
		if (m_GlobeView == null) {
			List<IViewPart> views = m_WorkbenchManager.getViews(m_SectionID);
			for (IViewPart view : views) {
				if (view instanceof IGlobeViewPart) {
					m_GlobeView = ((IGlobeViewPart)view);
				}
			}
		}
		return m_GlobeView;
	}

	/**
	 * Same scan as getFeaturedDataComposites, but it keeps the LAYER_LIST composites instead.
	 */
	private Collection<IFloatingCompositeInternal> getLayerListComposites() {
		List<IFloatingCompositeInternal> comps = Lists.newArrayList();
		List<IViewPart> views = m_WorkbenchManager.getViews(m_SectionID);
		for (IViewPart view : views) {
			if (view instanceof IDataViewPart) {
				IDataViewPart fview = (IDataViewPart)view;
				IFloatingCompositeInternal[] fcomps = fview.getFloatingComposites();
				for (IFloatingCompositeInternal comp : fcomps) {
					if (comp.getFloatingCompositeType().equals(FloatingCompositeType.LAYER_LIST)) {
						comps.add(comp);
					}
				}
			}
		}
		return comps;
	}

	private Optional<ITableViewPart> getTableView() {
		ITableViewPart tableView = null;
		List<IViewPart> views = m_WorkbenchManager.getViews(m_SectionID);
		for (IViewPart view : views) {
			if (view instanceof ITableViewPart) {
				tableView = (ITableViewPart)view;
			}
		}
		return Optional.ofNullable(tableView);
	}

	@Override
	public Rectangle getViewport() {
		return m_WorldWindModel.getView().getViewport();
	}

	@Override
	public void removeScreenOverlayLayer(String p_Name) {
		log.info("Name: " + p_Name);
		String key = m_SectionID + "/" + p_Name;
		// Names unknown in this section are ignored apart from the log line.
		if (s_Overlays.containsKey(key)) {
			if (Debug.debug()) {
				log.debug("Overlay found.");
			}
			// Only layers added through this section are found, so the layer is removed from the
			// model it was added to.
			LayerList layerList = m_WorldWindModel.getModel().getLayers();

			int oldSize = layerList.size();
			layerList.remove(s_Overlays.get(key));
			int newSize = layerList.size();

			// The entry is dropped only after the layer removal, so a repeated call with the same
			// name does nothing.
			s_Overlays.remove(key);
		}
	}

	@Override
	public void setAnimationModeActionVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_ANIMATION_ACTION;
		log.info("Enabled/Visible: " + p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	@Override
	public void setChartViewActionVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_CHART_ACTION;
		log.info("Enabled/Visible: " + p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	@Override
	public void setCloseGlobeSectionActionVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_CLOSE_GLOBE_SECTION_ACTION;
		log.info("Enabled/Visible: " + p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	@Override
	public void setDateSynchronizationActionVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_DATE_SYNCHRONIZATION_ACTION;
		log.info("Enabled/Visible: " + p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	@Override
	public void setFeaturedDataWidgetShown(boolean p_IsShown) {
		// Shown state is changed directly on each composite; unlike the visible setter, this
		// neither writes a preference nor refreshes the globe views.
		final Collection<IFloatingCompositeInternal> comps = getFeaturedDataComposites();
		log.info("Shown: " + p_IsShown + " Count: " + comps.size());
		comps.forEach(comp -> comp.setShown(p_IsShown));
	}

	@Override
	public void setFeaturedDataWidgetVisible(boolean p_IsVisible) {
		final Collection<IFloatingCompositeInternal> comps = getFeaturedDataComposites();
		// The preference is stored per section, so section 3 writes under the key's string
		// followed by "3". The globe views are refreshed through updateGlobeViews instead of
		// observer notification.
		Pref.getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_FEATURED_DATA.toString()+m_SectionID, p_IsVisible);
		log.info("Visible: " + p_IsVisible + " Count: " + comps.size());
		comps.forEach(comp -> comp.setVisible(p_IsVisible));
		m_WorkbenchManager.updateGlobeViews();
	}

	@Override
	public void setFocusDataActionVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_FOCUSDATA_ACTION;
		log.info("Enabled/Visible: " + p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	@Override
	public void setGlobeSynchronizationActionVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_GLOBE_SYNCHRONIZATION_ACTION;
		log.info("Enabled/Visible: " + p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	@Override
	public void setIdentifyAnnotationsEnabled(boolean p_Enabled) {
		log.info("Enabled: " + p_Enabled);
		// Delegated to the world-wind model; no preference is stored, so the setting is not saved
		// with the other preferences.
		m_WorldWindModel.setIdentifyObjectAnnotationLayerEnabled(p_Enabled);
	}

	@Override
	public void setIdentifyModeActionVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_IDENTIFY_ACTION;
		log.info("Enabled/Visible: " + p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	@Override
	public void setIdentifyModeChoiceEnabled(boolean p_Enabled) {
		final PrefKey key = PrefKey.UI_CHOICE_CHANGE_IDENTIFY_MODE;
		log.info("Enabled: " + p_Enabled);
		setPreferenceChange(key, p_Enabled);
	}

	@Override
	public void setLayerListWidgetShown(boolean p_IsShown) {
		final Collection<IFloatingCompositeInternal> comps = getLayerListComposites();
		log.info("Shown: " + p_IsShown + " Count: " + comps.size());
		comps.forEach(comp -> comp.setShown(p_IsShown));
	}

	@Override
	public void setLayerListWidgetVisible(boolean p_IsVisible) {
		final Collection<IFloatingCompositeInternal> comps = getLayerListComposites();
		// Same order as the featured-data setter: store the per-section preference, apply it to
		// every layer-list composite, then refresh the globe views.
		Pref.getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_LAYER_LIST.toString()+m_SectionID, p_IsVisible);
		log.info("Visible: " + p_IsVisible + " Count: " + comps.size());
		comps.forEach(comp -> comp.setVisible(p_IsVisible));
		m_WorkbenchManager.updateGlobeViews();
	}

	@Override
	public void setLegendSeriesName(String p_Name) {
		// A null name throws NullPointerException before anything is stored or logged.
		Preconditions.checkNotNull(p_Name, "argument cannot be null.");

		final PrefKey key = PrefKey.UI_LEGEND_SERIES_NAME;
		log.info("New value: " + p_Name);

		setPreferenceChange(key, p_Name);
	}

	@Override
	public void setLegendTrailingDigitsHint(int p_NumTrailingDigits) {
		// Zero is allowed; a negative count throws IllegalArgumentException before the store is
		// touched.
		Preconditions.checkArgument(p_NumTrailingDigits >= 0, "Number of digits cannot be less than 0.");

		final PrefKey key = PrefKey.LEGEND_TRAILING_DIGITS;
		log.info("Digits: " + p_NumTrailingDigits);

		// Written with the store's integer setter directly, because setPreferenceChange has only
		// boolean and String overloads; the observers are then notified in the same way.
		Pref.getStore().setValue(key.toString()+m_SectionID, p_NumTrailingDigits);
		m_WorkbenchManager.notifyObserversOfPreferenceChange(key);
	}

	@Override
	public void setLegendUnits(String p_Units) {
		Preconditions.checkNotNull(p_Units, "argument cannot be null.");

		final PrefKey key = PrefKey.UI_LEGEND_UNITS;
		log.info("New value: " + p_Units);

		setPreferenceChange(key, p_Units);
	}

	@Override
	public void setLegendUnitsFormat(String p_FormatString) {
		Preconditions.checkNotNull(p_FormatString, "argument cannot be null.");

		final PrefKey key = PrefKey.UI_LEGEND_UNITS_FORMAT;
		log.info("New value: " + p_FormatString);

		setPreferenceChange(key, p_FormatString);
	}

	@Override
	public void setLegendValueFontSizeHint(int p_SizeHint) {
		Preconditions.checkArgument(p_SizeHint >= 0, "Size cannot be less than 0.");

		final PrefKey key = PrefKey.UI_LEGEND_VALUES_FONT_SIZE;
		log.info("Size hint: " + p_SizeHint);

		Pref.getStore().setValue(key.toString()+m_SectionID, p_SizeHint);
		m_WorkbenchManager.notifyObserversOfPreferenceChange(key);
	}

	@Override
	public void setLegendValueGroupingEnabled(boolean p_Enabled) {
		final PrefKey key = PrefKey.LEGEND_VALUE_GROUPING_ENABLED;
		log.info("Enabled: " + p_Enabled);

		// Stored as an integer rather than a boolean: 2 when enabled and 1 when disabled, so
		// readers of this key must compare against those numbers.
		Pref.getStore().setValue(key.toString()+m_SectionID, (p_Enabled) ? 2 : 1);
		m_WorkbenchManager.notifyObserversOfPreferenceChange(key);
	}

	@Override
	public void setLoadSupportingDataChoiceEnabled(boolean p_Enabled) {
		final PrefKey key = PrefKey.UI_CHOICE_LOAD_SUPPORTING_DATA;
		log.info("Enabled: " + p_Enabled);
		setPreferenceChange(key, p_Enabled);
	}

	@Override
	public void setOpenFeaturedDataChoiceEnabled(boolean p_Enabled) {
		final PrefKey key = PrefKey.UI_CHOICE_OPEN_FEATURED_DATA;
		log.info("Enabled: " + p_Enabled);
		setPreferenceChange(key, p_Enabled);
	}

	@Override
	public void setOpenStateFileChoiceEnabled(boolean p_Enabled) {
		final PrefKey key = PrefKey.UI_CHOICE_OPEN_STATE_FILE;
		log.info("Enabled: " + p_Enabled);
		setPreferenceChange(key, p_Enabled);
	}

	@Override
	public void setPerspectiveChangeActionVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_CHANGE_PERSPECTIVES_ACTION;
		log.info("Enabled/Visible: " + p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	/**
	 * Every boolean setter funnels through here. The section ID is appended to the key's string,
	 * so each section keeps its own value, but observers receive only the bare key and not the
	 * section ID.
	 */
	private void setPreferenceChange(PrefKey p_Key, boolean p_Enabled) {
		Pref.getStore().setValue(p_Key.toString()+m_SectionID, p_Enabled);
		m_WorkbenchManager.notifyObserversOfPreferenceChange(p_Key);
	}

	/**
	 * String counterpart of the boolean overload, used by the legend name, units and format
	 * setters; same per-section key and same notification.
	 */
	private void setPreferenceChange(PrefKey p_Key, String p_NewValue) {
		Pref.getStore().setValue(p_Key.toString()+m_SectionID, p_NewValue);
		m_WorkbenchManager.notifyObserversOfPreferenceChange(p_Key);
	}

	@Override
	public void setSaveStateFileChoiceEnabled(boolean p_Enabled) {
		final PrefKey key = PrefKey.UI_CHOICE_SAVE_STATE_FILE;
		log.info("Enabled: " + p_Enabled);
		setPreferenceChange(key, p_Enabled);
	}

	@Override
	public void setStatusBarVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_STATUS_BAR;
		log.info("Enabled/Disable" + p_Visible);
		// The globe view is updated directly before the preference is written and observers are
		// notified; this throws NullPointerException if the section has no globe view.
		getGlobeView().setStatusBarVisible(p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	@Override
	public void setTableViewActionVisible(boolean p_Visible) {
		final PrefKey key = PrefKey.UI_WIDGET_VISIBLE_TABLE_ACTION;
		log.info("Enabled/Visible: " + p_Visible);
		setPreferenceChange(key, p_Visible);
	}

	@Override
	public void setTitleChartView(final String p_Title) {
		// A missing chart view is logged as an error rather than thrown, so the call quietly has
		// no effect.
		final IChartViewPart chartView = getChartView().orElse(null);
		if (chartView != null) {
			chartView.setViewTitle(p_Title);
		} else {
			log.error("Can't set ChartView title because Chart is not open.");
		}
	}

	@Override
	public void setTitleGlobeView(final String p_Title) {
		// Unlike the chart and table title setters, this one has no null check and fails if the
		// section has no globe view.
		getGlobeView().setViewTitle(p_Title);
	}

	@Override
	public void setTitleTableView(final String p_Title) {
		// Same handling as the chart title: if no table view is open, an error is logged and
		// nothing changes.
		final ITableViewPart tableView = getTableView().orElse(null);
		if (tableView != null) {
			tableView.setViewTitle(p_Title);
		} else {
			log.error("Can't set TableView title because Table is not open.");
		}
	}
}
