/*
 * Builds a table layer for a data model, hands it to a table view, and keeps the view in step with
 * model events and preference changes. On DATA_READY, updateTableLayer creates the table data
 * access proxy and the grid layer. It then schedules a UI job that gives the layer and its style
 * to the view and sets m_ConfigSet. Events that identify or centre on locations convert native
 * grid indices into table row and column indices through the proxy, then call updateTableCenterOn.
 * That method waits for m_ConfigSet and selects the cells on the UI thread. Table size preference
 * changes are merged by a flag into one delayed rebuild.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy;
import gov.pelvovio.everview.dataviewer.models.dataaccess.TableDataAccess;
import gov.pelvovio.everview.dataviewer.models.interfaces.ICenterOnData;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.AnimationAwareUIJob;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjects;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.TemporaryIdentifyObject;
import gov.pelvovio.everview.dataviewer.util.nattable.CustomGridLayer;
import gov.pelvovio.everview.dataviewer.util.nattable.CustomGridLayerImpl;
import gov.pelvovio.everview.dataviewer.util.nattable.CustomGridLayerParams;
import gov.pelvovio.everview.dataviewer.util.nattable.LazyCellUpdater;
import gov.pelvovio.everview.dataviewer.util.nattable.TableStyleConfiguration;
import gov.pelvovio.everview.dataviewer.util.schedulingrule.DataLoadSchedulingRule;
import gov.pelvovio.everview.dataviewer.util.schedulingrule.ViewRestoreSchedulingRule;
import gov.pelvovio.everview.dataviewer.views.interfaces.ITableViewPart;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.spatial.model.CoordinateIndexPair;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.UIJob;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * 1. Create the underlying CustomGridLayer.
 * 2. Attach a CustomGridLayer instance to the view.
 *
 */
public class TablePresenter extends AbstractEverVIEWPresenter<IDataModel, ITableViewPart>
{
	/**
	 * Starts false and becomes true only when the configuration job in updateTableLayer has passed
	 * the grid layer to the view. updateTableCenterOn polls it before touching the view. Nothing
	 * in this class sets it back to false.
	 */
	private final AtomicBoolean m_ConfigSet;
	/**
	 * Becomes true when the configuration job in updateTableLayer fails, so updateTableCenterOn
	 * stops waiting for m_ConfigSet.
	 */
	private final AtomicBoolean m_ConfigFailed = new AtomicBoolean(false);
	/**
	 * Null until updateTableLayer runs, and null again after DATA_RESET. handleDataReady builds a
	 * layer only while this is null.
	 */
	private CustomGridLayer m_GridLayer;
	/**
	 * Maps native grid indices and identify objects to table cell indices. updateTableLayer
	 * replaces it on every rebuild, and dispose drops it.
	 */
	private ITableDataAccessProxy m_TableDataAccessProxy;
	// NOTE: the timer does not have to be global
	// because it will immediately execute a task
	// resetting the task flag.
	private boolean m_TableUpdateTaskFlag = false;

	public TablePresenter(IDataModel p_Model, ITableViewPart p_View)
		throws Exception
	{
		super(p_Model, p_View);
		// Starting false keeps any centre-on selection from reaching the view before the table is
		// configured.
		m_ConfigSet = new AtomicBoolean(false);
	}

	@Override
	public void dispose()
	{
		// The superclass is disposed first, then the grid layer if one was ever built.
		super.dispose();
		if(m_GridLayer != null) 
			m_GridLayer.dispose();
		m_TableDataAccessProxy = null;
	}

	/**
	 * Builds the table only on the first DATA_READY, or on the first one after a DATA_RESET. Later
	 * DATA_READY events keep the existing layer.
	 */
	private void handleDataReady()
	{
		if(m_GridLayer != null)
		{
			return;
		}

		updateTableLayer();
	}

	/**
	 * The new index is not read. The view is only told to refresh, from the UI thread.
	 */
	private void handleModelDateIndexChanged(Integer p_NewIndex)
	{
		new AnimationAwareUIJob("Triggering table update...", 10)
		{
			@Override
			public IStatus executeInUIThread(IProgressMonitor p_Monitor)
			{
				try
				{
					// The view can be gone by the time the job runs, so the job cancels instead of
					// using it.
					if(m_View == null)
						return Status.CANCEL_STATUS;

					m_View.triggerUpdate();
				}
				catch(Exception e)
				{
					// Failures are logged with the model and reported as a cancel status, never
					// rethrown.
					log.warn(
						(MoreObjects.toStringHelper("Unable to trigger table update."))
							.add("model", m_Model).toString(),
						e);
					return Status.CANCEL_STATUS;
				}

				return Status.OK_STATUS;
			}
		}.schedule();
	}

	private void handleModelLocationCenteredOn(final ICenterOnData p_CenterOnData)
	{
		// The index lookups run off the UI thread as a short, user-visible job. tableCenterOn can
		// block inside updateTableCenterOn while it waits for configuration and for animation
		// jobs.
		Job tableFocusJob = new Job("Centering table on identify object")
		{
			@Override
			protected IStatus run(IProgressMonitor p_Monitor)
			{
				// The total work is unknown here. updateTableCenterOn restarts the task with the
				// cell count once it knows how many cells to select.
				beginTask(p_Monitor, "Determining table cells to highlight...", IProgressMonitor.UNKNOWN);
				tableCenterOn(p_CenterOnData, p_Monitor);
				return Status.OK_STATUS;
			}
		};
		tableFocusJob.setPriority(Job.SHORT);
		tableFocusJob.setUser(true);
		tableFocusJob.schedule();
	}

	/**
	 * Turns a temporary identify object into a table selection. Line-like geometry with at least
	 * two coordinates is snapped to the grid again. Anything else uses its stored native indices.
	 * Invalid indices are dropped, the rest are mapped to table indices, and the table centres on
	 * the last valid native index.
	 */
	private void handleModelTemporaryIdentifyObjectChanged(
		final TemporaryIdentifyObject p_TempIdentifyObject)
	{
		TemporaryIdentifyObject tmpIdObj = p_TempIdentifyObject;
		GeometryType type = tmpIdObj.getType();
		// This default centre is used only when none of the native indices pass hasValidIndices.
		DimSpec centerOn = DimSpec.xy(0, 0);
		List<DimSpec> savedIndices = Lists.newArrayList();
		List<Coordinate> savedCoords = Lists.newArrayList();

		// Polygons are handled as multi lines here.
		if(type == GeometryType.POLYGON)
			type = GeometryType.MULTILINE;

		// Recalculate the indices for lines with at least two coordinates;
		// otherwise use the stored native indices.
		if(type == GeometryType.MULTILINE && tmpIdObj.getCoordinates().size() >= 2)
		{
			try
			{
				// No progress monitor is passed, so this lookup cannot be cancelled.
				Optional<? extends IProgressMonitor> monitor = Optional.empty();
				Geometry lineStringGeometry = Geometries.createLineString(tmpIdObj.getCoordinates());

				// savedIndices and savedCoords are empty output lists that this call fills.
				IdentifyObjects.setCoordinateIndexPairs(m_Model.getDataAccess(),
					lineStringGeometry, type, monitor, savedIndices, savedCoords);
			}
			catch(Exception e)
			{
				log.error((MoreObjects.toStringHelper("Unable to set closest coordinates and indices."))
						.add("model", m_Model)
						.add("tmpIdObj", tmpIdObj)
						.add("type", type).toString(), e
				);
				m_View.setInfoMessage(
					new StringBuilder("Couldn't show selection on table: ").append(e.getMessage()).toString());
				// On failure the message goes to the view's info line and nothing is selected.
				return;
			}
		}
		else
		{
			// For example, a point with one native index yields a list of one index.
			for(DimSpec index : tmpIdObj.getNativeIndices())
				savedIndices.add(index);
		}

		// Remove all indices that are not valid for their grid type.
		savedIndices = Lists.newArrayList(Iterables.filter(
			savedIndices, new Predicate<DimSpec>()
		{
			@Override
			public boolean apply(DimSpec p_Input)
			{
				// Examples: a structured index (3, -1) fails, an unstructured cell -1 fails, and
				// an index of any other grid type always fails.
				switch(p_Input.getType())
				{
					case STRUCTURED_GRID:
						if(p_Input.x() < 0 || p_Input.y() < 0)
							return false;
						break;
					case UNSTRUCTURED_GRID:
						if(p_Input.cell() < 0)
							return false;
						break;
					default:
						return false;
				}

				return true;
			}
		}));

		// Map all indices to the table.
		for(int i = 0; i < savedIndices.size(); i++)
		{
			CoordinateIndexPair ccai = new CoordinateIndexPair();
			ccai.setIndex(savedIndices.get(i));
			// Each entry is replaced in place, so the list keeps its length and order.
			savedIndices.set(i, m_TableDataAccessProxy.getTableIndices(ccai));
		}

		// With no native indices, nothing is selected, even when the line lookup above produced
		// indices.
		if(tmpIdObj.getNativeIndices().size() > 0)
		{
			// For native indices [A valid, B invalid], the backwards scan skips B and centres on
			// A.
			CoordinateIndexPair ccai = new CoordinateIndexPair();
			// Center on the last item in the list that has valid indices.
			for(int i = tmpIdObj.getNativeIndices().size() - 1; i >= 0; i--)
			{
				ccai.setIndex(tmpIdObj.getNativeIndices().get(i));
				if(ccai.hasValidIndices())
				{
					centerOn = m_TableDataAccessProxy.getTableIndices(ccai);
					break;
				}
			}
			// The null monitor means no progress is reported. An empty filtered list skips the
			// update entirely.
			if(savedIndices.size() > 0)
				updateTableCenterOn(centerOn, savedIndices, null);
			return;
		}
	}

	/**
	 * Only the six cell size, header size and unstructured division keys rebuild the table. A
	 * burst of such changes becomes one rebuild through scheduleTableUpdateTask.
	 */
	@Override
	public void handlePreferenceChange(PrefKey p_Key, Object p_OldValue, Object p_NewValue)
	{
		super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);
		switch(p_Key)
		{
			case TABLE_VIEW_CELL_HEIGHT:
				scheduleTableUpdateTask();
				break;
			case TABLE_VIEW_CELL_WIDTH:
				scheduleTableUpdateTask();
				break;
			case TABLE_VIEW_COLUMN_HEADER_HEIGHT:
				scheduleTableUpdateTask();
				break;
			case TABLE_VIEW_ROW_HEADER_WIDTH:
				scheduleTableUpdateTask();
				break;
			case UNSTRUCTURED_GRID_TABLEVIEW_HORIZONTAL_DIVISIONS:
				scheduleTableUpdateTask();
				break;
			case UNSTRUCTURED_GRID_TABLEVIEW_VERTICAL_DIVISIONS:
				scheduleTableUpdateTask();
				break;
			default:
				break;
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent p_Event)
	{
		// Events whose source is not an IDataModel are ignored.
		Object source = p_Event.getSource();
		if(source instanceof IDataModel)
		{
			DataModelEvent event = null;
			try
			{
				// Property names that are not DataModelEvent constants make valueOf throw. That is
				// logged at debug level only, and the event is then dropped.
				event = DataModelEvent.valueOf(p_Event.getPropertyName());	
			}
			catch(IllegalArgumentException e) {
				if(Debug.debug())
					log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
			}

			if(event == null)
				return;

			switch(event)
			{
				case DATA_READY:
					handleDataReady();
					break;
				case DATA_RESET:
					// Clearing the layer lets the next DATA_READY build a fresh table.
					m_GridLayer = null;
					break;
				case DATE_INDEX_CHANGED:
					handleModelDateIndexChanged(Integer.class.cast(p_Event.getNewValue()));
					break;
				case IDENTIFY_OBJECT_TEMP_CHANGED:
					handleModelTemporaryIdentifyObjectChanged(
						TemporaryIdentifyObject.class.cast(p_Event.getNewValue()));
					break;
				case LOCATION_CENTERED:
					handleModelLocationCenteredOn(
						ICenterOnData.class.cast(p_Event.getNewValue()));
					break;
				// These events need no table action. Only events outside this list reach the
				// warning below.
				case MODE_CHANGED:
				case INDICATOR_ADDED:
				case INDICATOR_REMOVED:
				case INDICATOR_LIST_CHANGED:
				case IDENTIFY_OBJECTS_ADDED:
				case IDENTIFY_OBJECTS_SET:
				case IDENTIFY_LIST_CHANGED:
				case IDENTIFY_LIST_SYNC:
				case DATE_SYNC_CHANNEL:
				case VIEW_SYNC_CHANNEL_CHANGED:
				case SHAPEFILE_MODEL_SELECTED:
				case SHAPEFILE_MODELS_ADDED:
				case SHAPEFILE_MODELS_REMOVED:
				case DATA_TILING_CHANGED:
				case DATA_LOADED:
					break;
				default:
					log.warn(String.format("Unhandled event type: %s", event));
					break;
			}
		}
	}

	/**
	 * Merges rebuild requests. The first caller sets the flag and schedules one timer task 25 ms
	 * later. Calls made while the flag is set return at once, so three preference changes within
	 * 25 ms cause one rebuild.
	 */
	private void scheduleTableUpdateTask()
	{
		// An invalid model schedules nothing, and the flag stays as it was.
		if(!m_Model.isValid())
			return;

		// The check and the set happen under one lock, so two threads cannot both schedule a task.
		synchronized(this)
		{
			if(m_TableUpdateTaskFlag)
				return;

			m_TableUpdateTaskFlag = true;
		}

		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				updateTableLayer();

				synchronized(TablePresenter.this)
				{
					// The flag is cleared only after the rebuild returns, so requests made during
					// the rebuild are dropped.
					m_TableUpdateTaskFlag = false;
				}
				timer.cancel();
			}
		};
		timer.schedule(timerTask, 25);
	}

	/**
	 * Only the first location is used. It is converted from lat/lon to the native CRS, snapped to
	 * the nearest grid cell, and that cell becomes the table centre. Nothing is selected unless
	 * that snap is valid.
	 */
	private void tableCenterOn(final ICenterOnData p_CenterOnData, IProgressMonitor p_Monitor)
	{
		Coordinate nativeCoord = m_Model.getDataAccess().getCRSTransformer().latLonToNative(
			p_CenterOnData.getLocations().get(0));
		CoordinateIndexPair ccai =
			m_TableDataAccessProxy.getClosestCoordinatesAndNativeIndices(nativeCoord);

		// Convert the needed native indices to table indices.
		DimSpec tableCenterIndices = m_TableDataAccessProxy.getTableIndices(ccai);
		// True only when the list is not empty and at least one object has valid snapped indices.
		Boolean hasOtherIndices =
			p_CenterOnData.getIdentifyObjects().size() > 0 &&
				Iterables.tryFind(p_CenterOnData.getIdentifyObjects(),
					new Predicate<IdentifyObject>()
			{
				@Override
				public boolean apply(IdentifyObject p_IdentifyObject)
				{
					return p_IdentifyObject.hasValidSnappedIndices();
				}
			}).isPresent();
		List<DimSpec> tableSurroundingIndices = Lists.newArrayList();

		if(hasOtherIndices)
		{
			List<IdentifyObject> centerOnIdentifyObjects = Lists.newArrayList();
			List<IdentifyObject> localIdentifyObjects = m_Model.getIdentifyObjects();

			// First attempt to find the identify objects from the local locations.
			for(IdentifyObject foreignIdentifyObject : p_CenterOnData.getIdentifyObjects())
			{
				// Matches by indexOf, that is by equals. The local copy is the one whose table
				// indices are used.
				int index = localIdentifyObjects.indexOf(foreignIdentifyObject);

				if(index >= 0)
					centerOnIdentifyObjects.add(localIdentifyObjects.get(index));
			}

			// All identify objects were found locally, so their table indices can be used directly.
			if(p_CenterOnData.getIdentifyObjects().size() == centerOnIdentifyObjects.size())
			{
				for(IdentifyObject identifyObject : centerOnIdentifyObjects)
				{
					List<DimSpec> tmpIndices = 
						m_TableDataAccessProxy.getTableIndices(identifyObject);
					tableSurroundingIndices.addAll(tmpIndices);
				}

				if(ccai.isValid())
					updateTableCenterOn(tableCenterIndices, tableSurroundingIndices, p_Monitor);

				return;
			}

			// In the recompute path, each object's lat/lon coordinates are projected to the native
			// CRS and snapped to the grid again.
			for(IdentifyObject identifyObject : p_CenterOnData.getIdentifyObjects())
			{
				List<Coordinate> nativeCoords = identifyObject.getCoordinates();
				List<LatLon> latLonCoords = Lists.newArrayList(identifyObject.getCoordinatesAsLatLon());
				List<DimSpec> nativeIndices = Lists.newArrayList();
				List<Coordinate> nativeClosestCoords = Lists.newArrayList();

				// The loop runs over getCoordinates but reads getCoordinatesAsLatLon, so the
				// lat/lon list must have at least as many entries.
				for(int i = 0; i < nativeCoords.size(); i++)
				{
					Coordinate tmpNative = WorldWindGeometry.latLonToNative(
						m_Model.getDataAccess().getCRSTransformer(),
						latLonCoords.get(i));
					nativeClosestCoords.add(tmpNative);
				}

				try
				{
					Optional<? extends IProgressMonitor> monitor = Optional.empty();

					IdentifyObjects.setCoordinateIndexPairs(m_Model.getDataAccess(),
						identifyObject.getGeometry(), identifyObject.getType(), monitor,
						nativeIndices, nativeClosestCoords);
				}
				catch(Exception e)
				{
					// After a failure, whatever indices were filled are still converted, and the
					// loop goes on to the next object.
					log.error("Unable to determine indices for coordinates to center on.", e);
				}

				// We may have to check a second monitor here: p_CenterOnData.getProgressMonitor()
				if(p_Monitor.isCanceled())
					return;

				// Convert the needed native indices to table indices.
				List<DimSpec> tmpIndices = m_TableDataAccessProxy.getTableIndices(nativeIndices, nativeClosestCoords);
				tableSurroundingIndices.addAll(tmpIndices);

				// We may have to check a second monitor here: p_CenterOnData.getProgressMonitor()
				if(p_Monitor.isCanceled())
					return;
			}

			if(ccai.isValid())
				updateTableCenterOn(tableCenterIndices, tableSurroundingIndices, p_Monitor);
			return;
		}

		// Without snapped indices, only the centre cell is selected, because null surrounding
		// indices select just the centre.
		if(ccai.isValid())
			updateTableCenterOn(tableCenterIndices, null, p_Monitor);
	}

	/**
	 * Blocks the calling thread until m_ConfigSet is true, and returns without selecting if the
	 * configuration failed first. It then schedules a UI job that clears
	 * the selection, sets the centre, and selects the surrounding cells in chunks, checking for
	 * cancellation between chunks. Finally it waits for all animation-family jobs to finish.
	 */
	private void updateTableCenterOn(final DimSpec p_TableCenterIndices, final List<DimSpec> p_TableSurroundingIndices, final IProgressMonitor p_Monitor)
	{
		while(!m_ConfigSet.get() && !m_ConfigFailed.get())
		{
			try
			{
				// Polls with a nominal 100 ns pause. An interrupt is logged and polling continues.
				Thread.sleep(0, 100);
			}
			catch (InterruptedException e) {
				String message = "readAndDispatch interrupted";
				log.warn(message);
			}
		}
		if(!m_ConfigSet.get())
			return;

		String jobName = "Clearing and centering table.";
		UIJob tableUIJob = new AnimationAwareUIJob(jobName, 10)
		{
			@Override
			public IStatus executeInUIThread(IProgressMonitor p_SubMonitor)
			{
				m_View.deselectAllCells();
				m_View.setCenterIndices(p_TableCenterIndices.x(), p_TableCenterIndices.y());
				if(p_TableSurroundingIndices != null)
				{
					if(p_Monitor != null)
						beginTask(p_Monitor, "Updating selected cells on table...", p_TableSurroundingIndices.size());

					// For example, 4500 cells are selected in chunks 0–1999, 2000–3999 and
					// 4000–4499, reporting 2000, 2000 and 500 units of work.
					int chunkSize = 2000;
					for(int i = 0; i < p_TableSurroundingIndices.size(); i += chunkSize)
					{
						int start = i;
						int end = (i + chunkSize > p_TableSurroundingIndices.size()) ? p_TableSurroundingIndices.size() : (i + chunkSize);
						for(int cellIndex = start; cellIndex < end; cellIndex++)
							m_View.selectCell(p_TableSurroundingIndices.get(cellIndex).x(), p_TableSurroundingIndices.get(cellIndex).y());

						// Either the caller's monitor or this UI job's own monitor can cancel.
						Boolean cancelled = (p_Monitor != null && p_Monitor.isCanceled()) || p_SubMonitor.isCanceled();
						if(cancelled)
						{	// On cancel, clear the selection and keep only the center cell set.
							m_View.deselectAllCells();
							m_View.setCenterIndices(p_TableCenterIndices.x(), p_TableCenterIndices.y());
							break;
						}

						if(p_Monitor != null)
							p_Monitor.worked(end - start);
					}
				}
				else
				{
					m_View.selectCell(p_TableCenterIndices.x(), p_TableCenterIndices.y());
				}

				return Status.OK_STATUS;
			}
		};
		tableUIJob.setRule(new ViewRestoreSchedulingRule());
		tableUIJob.schedule();
		try
		{
			// Waiting problems are logged rather than thrown, so the caller always continues.
			Job.getJobManager().join(JobFamily.ANIMATION, null);
		}
		catch(OperationCanceledException e)
		{
			log.error("Unable to wait for table selection job.", e);
		}
		catch(InterruptedException e)
		{
			log.error("Unable to wait for table selection job.", e);
		}
	}

	/**
	 * Does nothing for an invalid model. Otherwise it builds a new proxy and grid layer from the
	 * current size preferences. Remote sources get a LazyCellUpdater, and local ones get null.
	 */
	private void updateTableLayer()
	{
		if(!m_Model.isValid())
			return;

		// The proxy is replaced before the layer, so centre-on lookups use the new mapping.
		m_TableDataAccessProxy = TableDataAccess.createTableDataAccess(m_Model);

		Integer cellWidth = Pref.TABLE_VIEW_CELL_WIDTH.getInteger();
		Integer cellHeight = Pref.TABLE_VIEW_CELL_HEIGHT.getInteger();
		Integer columnHeaderHeight = Pref.TABLE_VIEW_COLUMN_HEADER_HEIGHT.getInteger();
		Integer rowHeaderWidth = Pref.TABLE_VIEW_ROW_HEADER_WIDTH.getInteger();

		m_GridLayer =
			new CustomGridLayerImpl(m_Model,
				new CustomGridLayerParams(cellWidth, cellHeight, columnHeaderHeight, rowHeaderWidth),
					m_Model.isLocalDataSource() ? null : new LazyCellUpdater());

		AnimationAwareUIJob configJob = new AnimationAwareUIJob("Data ready, updating table", 10)
		{
			@Override
			public IStatus executeInUIThread(IProgressMonitor p_Monitor)
			{
				try
				{
					// The cell styles come from the model's colour ramp items.
					final TableStyleConfiguration configuration = new TableStyleConfiguration(m_Model.getColorRamp().getColorItems());
					m_View.setConfiguration(m_GridLayer, configuration);
					// Set only after setConfiguration succeeds. A failed configuration leaves it
					// false.
					m_ConfigSet.set(true);
				}
				catch(Exception e)
				{
					m_ConfigFailed.set(true);
					log.warn(
						(MoreObjects.toStringHelper("Unable to set configuration info to table view."))
							.add("model", m_Model).toString(),
						e);
					return Status.CANCEL_STATUS;
				}

				return Status.OK_STATUS;
			}
		};
		// The rule is keyed on the model's section ID.
		configJob.setRule(new DataLoadSchedulingRule(m_Model.getSectionID()));
		configJob.schedule();
	}
}
