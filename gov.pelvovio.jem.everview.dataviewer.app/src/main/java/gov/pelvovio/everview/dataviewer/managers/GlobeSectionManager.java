/*
 * Coordinates one globe section: it reacts to property changes whose source is a section view, a
 * data model or a WorldWind model, and to Observer notifications from the shared workbench
 * manager. When data becomes ready or is reset, it schedules UI jobs that enable or disable the
 * globe view's open-chart and open-table actions. A sync channel change travels from the data
 * model into the WorldWind model, and a WorldWind model change travels to the globe view. View
 * activation requests bring an existing section view forward or ask the workbench manager to add
 * one. dispose must be called to undo the listener and observer registrations made in the
 * constructor.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.Objects;

import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.events.WorkbenchManagerEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.AnimationAwareUIJob;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.schedulingrule.DataLoadSchedulingRule;
import gov.pelvovio.everview.dataviewer.views.classes.ChartView;
import gov.pelvovio.everview.dataviewer.views.classes.GlobeView;
import gov.pelvovio.everview.dataviewer.views.classes.TableView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IChartViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataInfoView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.ITableViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.progress.UIJob;

/* This class manages component interactions in a single globe section.
 * The class uses the data and WorldWind models to facilitate communication between
 * the viewparts and supported models.
 * */
class GlobeSectionManager extends AbstractManager implements Observer {
	private final IDataModel m_DataModel;
	/**
	 * Set true on every DATA_RESET and cleared by the first data-ready UI job that runs after it,
	 * so the open actions are enabled once per reset; it starts false, so a DATA_READY arriving
	 * before any reset leaves the actions as they are.
	 */
	private boolean m_FirstDataReady;
	private final IGlobeViewPart m_GlobeView;
	private final int m_SectionID; // The section number for this manager.
	/**
	 * The shared singleton is registered twice, as a property-change source and as an Observable,
	 * and dispose removes both registrations.
	 */
	private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

	private final IWorldWindModel m_WorldWindModel;

	/* Constructor. */
	GlobeSectionManager (final IDataModel p_DataModel, final IWorldWindModel p_WorldWindModel,
			final IGlobeViewPart p_GlobeView) {
		super(p_DataModel, p_WorldWindModel);

		// The section ID is read once here; later code also reads it again from the data model or
		// the globe view.
		m_SectionID = p_DataModel.getSectionID();

		m_DataModel = p_DataModel;
		m_WorldWindModel = p_WorldWindModel;
		m_GlobeView = p_GlobeView;

		// Listen for events in the viewpart and the workbench manager:

		startListening(m_GlobeView);
		startListening(m_WorkbenchManager);
		// Observer registration is separate from startListening; it is what routes notifications
		// to update().
		m_WorkbenchManager.addObserver(this);
	}

	/**
	 * Matches only interfaces declared directly on the view's own class, since getInterfaces
	 * ignores superclasses and superinterfaces. It activates the first match and returns true, or
	 * returns false so the caller can create the view.
	 */
	private boolean activateView (final Class<? extends ICommonViewPart> p_ViewClass) {
		for (final IViewPart view : m_WorkbenchManager.getViews(m_SectionID)) {
			if (Arrays.asList(view.getClass().getInterfaces()).contains(p_ViewClass)) {
				m_WorkbenchManager.getWorkbenchWindow().getActivePage().activate(view);
				return true;
			}
		}

		return false;
	}

	@Override
	public void dispose () {
		// The superclass is disposed first, then this manager's own registrations are undone.
		super.dispose();

		stopListening(m_GlobeView);
		stopListening(m_WorkbenchManager);
		m_WorkbenchManager.removeObserver(this);
	}

	private void handleDataModelDataReady () {

		// Bail out if data model is invalid.
		if (!m_DataModel.isValid()) {
			return;
		}

		final AnimationAwareUIJob j = new AnimationAwareUIJob("Data ready", 10) {
			@Override
			public IStatus executeInUIThread (final IProgressMonitor p_Monitor) {

				// All globe views are refreshed on every valid data-ready event, not only on the
				// first one after a reset.
				m_WorkbenchManager.updateGlobeViews();

				// Enable the open chart and table view actions if this is the first valid data
				// model for the current GlobeViewPart.
				if (m_FirstDataReady) {
					m_FirstDataReady = false;
					m_GlobeView.setOpenChartViewActionEnabled(true);
					m_GlobeView.setOpenTableViewActionEnabled(true);
				}

				return Status.OK_STATUS;
			}
		};

		// Uses a rule built from the same section ID as the reset job, so Eclipse job scheduling
		// can keep the two jobs for one section from running concurrently.
		j.setRule(new DataLoadSchedulingRule(m_GlobeView.getSectionID()));
		j.schedule();

	}

	private void handleDataModelDataReset () {
		// The flag is set on the calling thread before the job is scheduled, so a data-ready job
		// that runs later already sees it as true.
		m_FirstDataReady = true;

		final AnimationAwareUIJob j = new AnimationAwareUIJob("Data reset", 10) {
			@Override
			public IStatus executeInUIThread (final IProgressMonitor p_Monitor) {

				m_GlobeView.setOpenChartViewActionEnabled(false);
				m_GlobeView.setOpenTableViewActionEnabled(false);

				return Status.OK_STATUS;
			}
		};

		j.setRule(new DataLoadSchedulingRule(m_GlobeView.getSectionID()));
		j.schedule();
	}

	private void handleDataModelViewSyncChannel (final SyncChannel p_ViewSyncChannel) {
		// Only the WorldWind model is updated here; the globe view is updated when that model
		// reports VIEW_SYNC_CHANNEL_CHANGED, in handleWWModelViewSyncChannel.
		m_WorldWindModel.setViewSyncChannel(p_ViewSyncChannel);
	}

	/**
	 * For example, the chart base ID calls activateView(IChartViewPart.class), and if that returns
	 * false a chart view is added to this section; an ID matching none of the three base IDs does
	 * nothing.
	 */
	private void handleViewActivate (final String p_ViewID) {
		if (Objects.equal(p_ViewID, ChartView.getBaseViewID())) {
			if (!activateView(IChartViewPart.class)) {
				m_WorkbenchManager.addSectionView(m_DataModel.getSectionID(), ChartView.getBaseViewID());
			}
		}
		else if (Objects.equal(p_ViewID, TableView.getBaseViewID())) {
			if (!activateView(ITableViewPart.class)) {
				m_WorkbenchManager.addSectionView(m_DataModel.getSectionID(), TableView.getBaseViewID());
			}
		}
		else if (Objects.equal(p_ViewID, GlobeView.getBaseViewID())) {
			if (!activateView(IGlobeViewPart.class)) {
				m_WorkbenchManager.addSectionView(m_DataModel.getSectionID(), GlobeView.getBaseViewID());
			}
		}
	}

	private void handleWWModelViewSyncChannel (final SyncChannel p_ViewSyncChannel) {
		/*
		 * Update the globe view's sync channel on the UI thread.
		 */
		(new UIJob("Channel changed, updating globe view.") {
			// This is a plain UIJob with no scheduling rule, unlike the data-ready and data-reset
			// jobs.
			public IStatus runInUIThread (final IProgressMonitor p_Monitor) {
				m_GlobeView.setViewSyncChannel(p_ViewSyncChannel);
				return Status.OK_STATUS;
			}
		}).schedule();
	}

	/* Property change handler. */
	@Override
	public void propertyChange (final PropertyChangeEvent p_Event) {
		// The source type is checked in this order, so a source implementing both a view interface
		// and IDataModel is treated only as a view.
		final Object s = p_Event.getSource();

		// Check for source (Either IDataViewPart, IDataInfoView, DataModel, and WorldWindModel)
		if ((s instanceof IDataViewPart) || (s instanceof IDataInfoView)) {

			// Switch for event-type (See DataViewEvent.java)
			DataViewEvent event = null;

			try {
				// Enum.valueOf throws IllegalArgumentException for names outside the enum, which
				// leaves event null so the property is skipped; a null property name throws
				// NullPointerException instead, which is not caught.
				event = DataViewEvent.valueOf(p_Event.getPropertyName());
			}
			catch (final IllegalArgumentException e) {
				if (Debug.debug()) {
					this.log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
				}
			}

			if (event != null) {
				switch (event) {
				// The following types are not handled here:
				case ANIMATION_MODE_ENABLED:
				case DATE_INDEX:
				case DATE_SYNC_CHANNEL:
				case FOCUS_DATASET:
				case IDENTIFY_MODE_ENABLED:
				case IDENTIFY_OBJECT_COORDS_ADDED:
				case IDENTIFY_OBJECT_RENAMED:
				case IDENTIFY_OBJECT_TYPE_SELECTED:
				case IDENTIFY_OBJECTS_FOCUSED:
				case IDENTIFY_OBJECTS_REMOVED:
				case IDENTIFY_OBJECTS_SELECTION:
				case IDENTIFY_OBJECTS_SET:
				case OPEN_IDENTIFY_OBJECT_FILE:
				case SAVE_IDENTIFY_OBJECT_FILE:
				case VIEW_SYNC_CHANNEL:
					break;

				case SECTION_CLOSE:
					m_WorkbenchManager.removeSection(m_DataModel.getSectionID());
					break;

				case VIEW_ACTIVATE:
					// Handle request for specific view activation
					handleViewActivate(String.valueOf(p_Event.getNewValue()));
					break;

				default:
					this.log.warn(String.format("Unhandled event type: %s", event));
					break;
				}
			}

			// Else if source is the data model.
		} else if (s instanceof IDataModel) {

			// Switch for event-type (See DataModelEvent.java)
			DataModelEvent event = null;

			try {
				event = DataModelEvent.valueOf(p_Event.getPropertyName());
			}
			catch (final IllegalArgumentException e) {
				if (Debug.debug()) {
					this.log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
				}
			}

			if (event != null) {
				switch (event) {
				// The following types are not handled here:
				case CACHE_OVERRIDE:
				case DATA_LOADED:
				case DATA_TILING_CHANGED:
				case DATE_INDEX_CHANGED:
				case DATE_SYNC_CHANNEL:
				case IDENTIFY_LIST_CHANGED:
				case IDENTIFY_LIST_SYNC:
				case IDENTIFY_OBJECT_TEMP_CHANGED:
				case IDENTIFY_OBJECTS_ADDED:
				case IDENTIFY_OBJECTS_SET:
				case INDICATOR_ADDED:
				case INDICATOR_LIST_CHANGED:
				case INDICATOR_REMOVED:
				case LOCATION_CENTERED:
				case MODE_CHANGED:
				case SHAPEFILE_MODEL_SELECTED:
				case SHAPEFILE_MODELS_ADDED:
				case SHAPEFILE_MODELS_REMOVED:
					break;

				case DATA_READY:
					// Handle the change in model readiness.
					handleDataModelDataReady();
					break;

				case DATA_RESET:
					handleDataModelDataReset();
					break;

				case VIEW_SYNC_CHANNEL_CHANGED:
					// Class.cast throws ClassCastException if the new value is not a SyncChannel
					// and passes null through unchanged.
					handleDataModelViewSyncChannel(SyncChannel.class.cast((p_Event.getNewValue())));
					break;

				default:
					this.log.warn(String.format("Unhandled event type: %s", event));
					break;
				}
			}

			// Else if source is the WW model.
		} else if (s instanceof IWorldWindModel) {

			// Switch for event-type (See WorldWindModelEvent.java)
			WorldWindModelEvent event = null;

			try {
				event = WorldWindModelEvent.valueOf(p_Event.getPropertyName());
			}
			catch (final IllegalArgumentException e) {
				if (Debug.debug()) {
					this.log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
				}
			}

			if (event != null) {
				switch (event) {
				// The following types are not handled here:
				case FEATURED_LAYER_CHANGED:
				case FEATURED_LAYER_TILING_CHANGED:
				case FOCUS_ON_DATASET:
				case SHAPEFILE_CHECKED:
				case SHAPEFILE_LAYER_CHECKED:
				case SHAPEFILE_LAYER_SELECTED:
				case SHAPEFILE_LAYERS_CHANGED:
				case SUPPORTING_LAYER_VISIBILITY_CHANGED:
				case WMS_ENTRIES_ADDED:
				case WMS_ENTRIES_REMOVED:
				case WMS_ENTRIES_VISIBILITY_CHANGED:
					break;


				case VIEW_SYNC_CHANNEL_CHANGED:
					// Pass the new sync channel on to the globe view.
					handleWWModelViewSyncChannel(SyncChannel.class.cast(p_Event.getNewValue()));
					break;

				default:
					this.log.warn(String.format("Unhandled event type: %s", event));
					break;
				}
			}
		}
	}

	/* Observable update handler. */
	@Override
	public void update (final Observable p_Observable, final Object p_Arg) {
		// This runs on every notification, including ones whose argument is not a
		// WorkbenchManagerEvent.
		updateChannelChangeButtons();

		/* Bail out here unless we have a valid WorkbenchManagerEvent. */
		if ((p_Arg == null) || !(p_Arg instanceof WorkbenchManagerEvent)) {
			return;
		}
		final WorkbenchManagerEvent evt = (WorkbenchManagerEvent) p_Arg;
		final Integer eventSectionID = evt.getSectionID();

		// Perspective changes are handled before the section check because they apply to every
		// section.
		if (Objects.equal(evt.getType(), WorkbenchManagerEvent.WorkbenchManagerEventType.PERSPECTIVE_CHANGED)) {
			/* If the preference is not present, use multi-perspective layout as the default. */
			final boolean isSinglePerspective = !m_WorkbenchManager.isMultiPerspectiveInUse().orElse(true);

			m_GlobeView.setPerspectiveChangeActionChecked(isSinglePerspective);
			return;
		}

		/* If no section ID is found, or if the section ID is not valid, return here. */
		if ((eventSectionID == null) || (eventSectionID < 0)) {
			return;
		}

		final int globeSectionID = m_GlobeView.getSectionID();

		// Events for other sections are ignored; the comparison uses the globe view's section ID.
		if (eventSectionID.equals(globeSectionID)) {
			if (evt.isTableViewType()) {
				switch (evt.getType()) {
				case TABLE_VIEW_REMOVED:
					// When a table view is closed, the open action is re-enabled only if the data
					// model reports ready; for example, a table closed while data is loaded gives
					// true.
					m_GlobeView.setOpenTableViewActionEnabled(m_DataModel.isReady());
					break;
				default:
					break;
				}
			} else if (evt.isChartViewType()) {
				switch (evt.getType()) {
				case CHART_VIEW_REMOVED:
					m_GlobeView.setOpenChartViewActionEnabled(m_DataModel.isReady());
					break;
				default:
					break;
				}
			} else if (evt.isGlobeSectionType()) {
				// Globe section events need no handling here.
			}
		}
	}

	private void updateChannelChangeButtons () {
		if (m_GlobeView != null) {
			// The view object itself is the lock, so this update is serialized with any other code
			// that synchronizes on the same view.
			synchronized (m_GlobeView) {
				m_GlobeView.setViewSyncChannelChangeActionsEnabled(true);
			}
		}
	}
}
