/*
 * Builds a perspective of four globe sections, arranged by a shared, mutable table of placements
 * keyed by globe placeholder. The table is filled with a two-by-two grid when the class loads. It
 * can be changed through the returned live map, restored with setDefaultLayout, and is read each
 * time createInitialLayout runs. For each placeholder in sorted order, a folder is created at its
 * stored placement. The folder gets the globe, table and chart views of consecutive sections
 * counted from getStartSectionID, which subclasses override to lay out a different run of
 * sections.
 */
package gov.pelvovio.everview.internal.application;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.views.classes.ChartView;
import gov.pelvovio.everview.dataviewer.views.classes.GlobeView;
import gov.pelvovio.everview.dataviewer.views.classes.TableView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.MultiGlobeLayout;
import gov.pelvovio.jem.everview.dataviewer.util.classes.MultiGlobePlaceholder;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;
import org.eclipse.ui.IViewLayout;

public class MultiGlobePerspective implements IPerspectiveFactory {
	/**
	 * A linked map keeps insertion order; because it is static, edits apply to every later layout
	 * built by this class and its subclasses.
	 */
	private static final Map<MultiGlobePlaceholder, MultiGlobeLayout> s_MULTI_GLOBE_LAYOUTS =
			Maps.newLinkedHashMap();

	static {
		// Fills the default grid once at class load, before any layout is built. Because
		// setDefaultLayout uses put, calling it again resets the four entries: first right of the
		// editor area, second right of first, third below first, fourth below second, each split
		// at 0.5.
		setDefaultLayout();
	}

	/**
	 * 
	 * @return The map of the layouts associated with each globe placeholder
	 */
	public static Map<MultiGlobePlaceholder, MultiGlobeLayout>
	getMultiGlobeLayouts() {
		// Returns the live map, not a copy, so callers that change it change all future layouts.
		return s_MULTI_GLOBE_LAYOUTS;
	}

	/**
	 * Set the default layouts
	 */
	public static void setDefaultLayout() {

		// Set up globe one
		getMultiGlobeLayouts().put(MultiGlobePlaceholder.FIRST_ID,
				new MultiGlobeLayout(IPageLayout.RIGHT, 0.5f, IPageLayout.ID_EDITOR_AREA));

		// Set up globe two
		getMultiGlobeLayouts().put(MultiGlobePlaceholder.SECOND_ID,
				new MultiGlobeLayout(IPageLayout.RIGHT, 0.5f, MultiGlobePlaceholder.FIRST_ID));

		// Set up globe three
		getMultiGlobeLayouts().put(MultiGlobePlaceholder.THIRD_ID,
				new MultiGlobeLayout(IPageLayout.BOTTOM, 0.5f, MultiGlobePlaceholder.FIRST_ID));

		// Set up globe four
		getMultiGlobeLayouts().put(MultiGlobePlaceholder.FOURTH_ID,
				new MultiGlobeLayout(IPageLayout.BOTTOM, 0.5f, MultiGlobePlaceholder.SECOND_ID));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.
	 * ui.IPageLayout)
	 */
	@Override
	public void createInitialLayout(IPageLayout p_Layout) {

		// Get start ID
		int startID = getStartSectionID();

		// Log the layout
		Logger.getLogger(getClass()).info(
				"Creating multi-globe layout starting at globe section ID "
						+ startID);

		// Hide editor area
		p_Layout.setEditorAreaVisible(false);

		// Each folder is placed against the part named in its stored layout, so a placeholder that
		// others refer to must come earlier in valuesSorted. Every placeholder returned there must
		// also have an entry in the map.
		p_Layout.setFixed(false);

		// Iterate through the globe placeholders to set up the layout
		for (MultiGlobePlaceholder globePlaceholder : MultiGlobePlaceholder
				.valuesSorted()) {

			// Get the layout obj from the map
			MultiGlobeLayout globeLayout =
					getMultiGlobeLayouts().get(globePlaceholder);

			// Create folder layout
			IPlaceholderFolderLayout placeholderFolder =
					p_Layout.createPlaceholderFolder(globePlaceholder.toString(),
							globeLayout.getRelationship(),
							globeLayout.getRatio(), globeLayout.getRefID());

			// Create a list of the view placeholder names
			List<ViewPreference> viewPreferences =
					Lists.newArrayList();

			// Add the globe ID first
			viewPreferences.add(new ViewPreference(GlobeView.getBaseViewID()
					+ startID, false, false));

			// Add the table placeholder
			viewPreferences.add(new ViewPreference(TableView.getBaseViewID()
					+ startID, true, false));

			// Add the chart placeholder
			viewPreferences.add(new ViewPreference(ChartView.getBaseViewID()
					+ startID, true, false));

			// Increase the section ID for the next set
			startID++;

			// Iterate through the placeholders and move them to the folder
			for (ViewPreference viewPref : viewPreferences) {
				// Sections advance by one per folder: from a start of 0 the four folders hold
				// sections 0 to 3, and from 4 they hold 4 to 7. The globe view is neither
				// closeable nor movable, while the table and chart are closeable but not movable.
				placeholderFolder.addPlaceholder(viewPref.getID());

				IViewLayout viewLayout = p_Layout.getViewLayout(viewPref.getID());
				// Stops the layout with a NullPointerException that names the view ID if the
				// workbench returns no layout for a placeholder just added.
				Preconditions.checkNotNull(viewLayout,
						"Unable to get view layout for ID: %s", viewPref.getID());

				viewLayout.setCloseable(viewPref.isCloseable());
				viewLayout.setMoveable(viewPref.isMoveable());
			}
		}

		// Create the intro view placeholder folder
		p_Layout.createPlaceholderFolder(
				"org.eclipse.ui.internal.introview", IPageLayout.RIGHT, 0.3f, //$NON-NLS-1$
				IPageLayout.ID_EDITOR_AREA);
	}

	/**
	 * Return the section ID that the layout should start counting at
	 * 
	 * @return The ID that the section will start counting at
	 */
	protected int getStartSectionID() {
		// The base perspective starts at section 0, so its four folders hold sections 0 to 3.
		return 0;
	}
}
