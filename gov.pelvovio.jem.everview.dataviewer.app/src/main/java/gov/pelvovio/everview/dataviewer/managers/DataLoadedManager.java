/*
 * Turns a freshly loaded or re-tiled data model into map layers and keeps its legend current. A
 * DATA_LOADED or DATA_TILING_CHANGED event from the data model starts a background job. That job
 * works out the bounding sector and tiling depth, builds the legend, creates one tiled or untiled
 * overlay per date index and, if enabled, the analytic surface parameters. When the job completes,
 * the overlays are grouped, an image cache builder is created and the group is handed to the
 * WorldWind model. A later FEATURED_LAYER_CHANGED event runs the first cache build step, may focus
 * the view and queues the remaining build. The cache name, the cache builder and the cached-date
 * flags are shared between these steps, so the load must run before either later handler.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.AbstractLayer;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.models.classes.ImageCacheBuildModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IImageCacheBuildModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Sectors;
import gov.pelvovio.everview.dataviewer.util.layers.AnalyticSurfaceParams;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayFactory;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayGroup;
import gov.pelvovio.everview.dataviewer.util.layers.TiledOverlay;
import gov.pelvovio.everview.dataviewer.util.worldwind.WorldWindUtil;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ILegendConfig;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Legend;
import gov.pelvovio.jem.everview.dataviewer.colorramp.LegendConfig;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoadSource;
import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.spatial.model.DataAccess;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

import worldwind.contrib.layers.GroundOverlayLayer;
import worldwind.contrib.layers.ScreenOverlayLayer;
import worldwind.contrib.layers.loop.GroundOverlayGroup;

/**
	This class manages event handling at the start of the data visualization
	pipeline. It is responsible for generating tiled/non-tiled image files
	and openGL analytic surface data model, along with their corresponding
	layers, and adding these layers to the WorldWind globe.
*/
class DataLoadedManager extends AbstractManager
{
	/**
		A reference to the image cache build model, which is used
		to update image layers.
	*/
	private IImageCacheBuildModel m_CacheBuilder;

	/**
		This is the base of names used in caching for file URIs and event
		handling.
	*/
	private String m_CacheName;

	/**
		A reference to the underlying data model behind this data
		visualization.
	*/
	private IDataModel m_DataModel;

	/**
		Flag indicates which elements in the full list of date indices are
		already cached (all created) prior to image layer generation.
	*/
	private boolean[] m_DateIndicesUntiledCached;

	/**
		Holds the data model event type of the load so we can handle the
		initial map view focus.
	*/
	private DataModelEvent m_LoadEvent;

	/**
		A reference to the WorldWind model, which houses the globe object
		and manages all the layers (including the data visualization
		layer).
	*/
	private IWorldWindModel m_WorldWindModel;


	/**
		Create an DataLoadManager instance and initialize its model fields.
		@param p_DataModel A reference to the underlying data model behind this data
		visualization.
		@param p_WorldWindModel A reference to the WorldWind model, which houses the
		globe object and manages all the layers (including the data visualization
		layer).
	*/
	DataLoadedManager(IDataModel p_DataModel, IWorldWindModel p_WorldWindModel)
	{
		// The same model references go both to the base class and to this class's own fields,
		// which the handlers below read.
		super(p_DataModel, p_WorldWindModel);
		m_DataModel = p_DataModel;
		m_WorldWindModel = p_WorldWindModel;
	}

	/** {@inheritDoc} */
	@Override
	public void dispose()
	{
		super.dispose();
		// Clearing the references means any handler that runs after disposal would reach a null
		// model.
		m_DataModel = null;
		m_WorldWindModel = null;
	}
	/**
		@see {@link PrefKey#UI_LEGEND_SERIES_NAME}
		@return The user-specified legend title, if one exists, otherwise the alias or
		name of the data variable. All such names are abbreviated as a user preference.
	*/
	private String getLegendSeriesName()
	{
		// The preference key is the key name with the section ID appended, so each section keeps
		// its own custom title.
		String customValue = Pref.getStore().getString(PrefKey.UI_LEGEND_SERIES_NAME.toString() + m_DataModel.getSectionID());
		String returnedValue = m_DataModel.getDataVariableAlias().orElse(m_DataModel.getDataVariableName());
		// A stored value equal to the literal "NULL" keeps the alias, or the variable name when
		// there is no alias; any other stored value replaces it.
		if (!Objects.equal(customValue, "NULL"))
		{
			returnedValue = customValue;
		}
		// Abbreviation is applied after the choice, so a custom title is shortened in the same way
		// as a variable name.
		return Abbreviation.of(returnedValue, Pref.ABBREVIATE_LEGEND_VARIABLE);
	}

	/**
		@see {@link PrefKey#UI_LEGEND_UNITS}
		@return The user-specified legend units, if one exists, otherwise the units from
		the underlying data file, formatted with the section's units format.
	*/
	private String getLegendUnits()
	{
		// The units preference is also stored per section, under the key name plus the section ID.
		String customValue = Pref.getStore().getString(PrefKey.UI_LEGEND_UNITS.toString() + m_DataModel.getSectionID());
		String returnedValue = m_DataModel.getDataAccess().getUnits();
		if (!Objects.equal(customValue, "NULL"))
		{
			returnedValue = customValue;
		}
		// The chosen units are inserted into the section's format string; for example, a format of
		// "(%s)" with units "m" gives "(m)".
		return String.format(DataLoadedManagerUtil.getLegendUnitsFormat(m_DataModel.getSectionID()), returnedValue);
	}

	/**
		Run a Job on a background thread that uses the underlying
		data model to create the source data layers (image layers
		(tiled/untiled) and analytic surface), then makes calls to
		various class util methods to create legends, and then
		hands off the newly generated layers to the {@link OverlayGroup} object,
		which manages them on the WorldWind globe.
	*/
	private void handleModelDataLoaded()
	{
		// Animation stays disabled while layers are rebuilt; in this class it is turned back on
		// only when the load job terminates.
		AnimationManager.getInstance().setAnimationMode(AnimationMode.DISABLED);

		final DataAccess dataAccess = m_DataModel.getDataAccess();
		final List<Integer> dateList = dataAccess.getDateIndexList();
		// The cache name must be set here, before the job starts, because the legend step in
		// updateDataLegend returns an error while it is null.
		m_CacheName = WorldWindUtil.getDataCacheName(m_DataModel);
		final GroundOverlayGroup dataLayerGroup = new GroundOverlayGroup(new File(m_DataModel.getFilePath()).getName(), dateList.size());
		// The one-element arrays let the anonymous job and listener store results (sector, surface
		// parameters) in effectively final locals, which the completion listener reads later.
		final AnalyticSurfaceParams[] analyticSurfaceParams = new AnalyticSurfaceParams[1];

		final boolean tilingEnabled = m_DataModel.isTilingEnabled();
		final Sector[] sector = new Sector[1];

		if (!tilingEnabled)
		{
			// Per-date flags are allocated only for untiled loads; the loop below fills them, and
			// they are then passed on to the cache builder.
			m_DateIndicesUntiledCached = new boolean[dateList.size()];
		}

		log.info("Tiling enabled: " + tilingEnabled);

		Job layersCreateJob = new Job("Creating image layers")
		{
			/** {@inheritDoc} */
			@Override
			public boolean belongsTo(Object p_Family)
			{
				// Tagging the job with the DATA_LOAD family lets Eclipse job manager calls that
				// take a family, such as cancel or join, find it.
				return Objects.equal(p_Family, JobFamily.DATA_LOAD);
			}

			/** {@inheritDoc} */
			@Override
			public IStatus run(IProgressMonitor p_Monitor)
			{
				final Boolean analyticSurface = Pref.ANALYTIC_SURFACE_ENABLE.getBoolean();

				//Let the progress monitor know how much work to do.
				String message = "";
				message = "Preparing Data Overlay(s)...";
				// There is one work unit for the bounds and tiling step, one for the legend, one
				// per date and one more for the analytic surface when it is enabled; for example,
				// 10 dates with the surface enabled give 13 units.
				Logging.beginTask(p_Monitor, message, dateList.size() + 2 + (analyticSurface ? 1 : 0));

				//Get the bounding box.
				message = "Getting bounding envelope";
				Logging.subTask(p_Monitor, message);
				// The bounding envelope is converted to a Sector once and shared by the group, the
				// untiled overlays and the analytic surface.
				sector[0] = Sectors.toSector(dataAccess.getBoundingEnvelopeLatLon());
				dataLayerGroup.setBoundingSector(sector[0]);

				final double deltaLatDegrees = Math.abs(sector[0].getDeltaLatDegrees());
				final double deltaLonDegrees = Math.abs(sector[0].getDeltaLonDegrees());
				final double maxDelta = Math.max(deltaLatDegrees, deltaLonDegrees);
				// The top tile level spans the dataset's larger side but never more than 45
				// degrees.
				final Double levelZeroDelta = Math.min(maxDelta, 45d);

				final Double quality = Pref.TILING_QUALITY.getDouble();
				// This equals 2 raised to the tiling quality, since 10^(q·log10 2) = 2^q.
				final Double qualityScaled = Math.pow(10d, quality * Math.log10(2));

				// Compute the number of levels required.
				// Each successive level halves the delta.
				Double levelNDelta = Math.min(levelZeroDelta, 1d) / qualityScaled;
				// The deepest level spans at most 1 degree divided by 2^quality, and the level
				// count is log2 of the top-to-deepest ratio. For example, a 10 by 4 degree dataset
				// at quality 3 gives 10 / (1/8) = 80, log2 80 ≈ 6.32, which rounds to 6 levels.
				final int calculatedNumLevels = (int)Math.round(Math.log10(levelZeroDelta / levelNDelta) / Math.log10(2));
				// The count is capped at 15 levels whatever the quality or extent.
				int numLevels = Math.min(calculatedNumLevels, 15);

				if (tilingEnabled)
				{
					if (dateList.size() > 5000)
					{
						// reduce the number of levels for very large numbers of dates
						int adjustment = (int)Math.ceil(dateList.size() / 5000.0);
						// Integer division cuts the depth in proportion; for example, 12000 dates
						// give ceil(2.4) = 3, so 6 levels become 2.
						numLevels = numLevels / adjustment;
					}

					log.info(MoreObjects.toStringHelper("Tiling params: ")
						.add("levelZeroDelta", levelZeroDelta)
						.add("numLevels", numLevels)
						.add("datasetMaxDelta", maxDelta).toString());
				}

				// Each cancellation check comes after a unit of work and before progress is
				// reported, so a cancelled job returns before any layers are handed to the group.
				if (p_Monitor.isCanceled())
				{
					log.info("Cancelled.");
					return Status.CANCEL_STATUS;
				}
				p_Monitor.worked(1);

				message = "Creating legend";
				Logging.subTask(p_Monitor, message);
				AbstractLayer[] legend = new AbstractLayer[1];
				// A legend failure ends the whole job with the legend's error status; no overlays
				// are created in that case.
				IStatus status = updateDataLegend(legend);
				if (!status.isOK())
				{
					return status;
				}
				dataLayerGroup.setLegend(legend[0]);

				if (p_Monitor.isCanceled())
				{
					log.info("Cancelled.");
					return Status.CANCEL_STATUS;
				}
				p_Monitor.worked(1);

				// Allocate the grid with all the layers
				message = "Preparing " + (tilingEnabled ? "tiled " : "") + "layers..." + dateList.size() + " items.";
				Logging.subTask(p_Monitor, message);
				AbstractLayer[] layers = new AbstractLayer[dateList.size()];

				for(int i = 0 ; i < dateList.size(); ++i)
				{
					final int currentIndex = i;
					//Pick the current date to process.
					int date = dateList.get(currentIndex);

					//Get a name for the current date.
					String dateString = dataAccess.getDateAsString(currentIndex);
					// Colons and spaces are stripped to make a file-name fragment; for example,
					// "2001-01-01 12:00" becomes "2001-01-011200".
					String datePart = dateString.replace(":", "").replace(" ", "");

					if (tilingEnabled)
					{
						// A tiled layer's cache path is the cache name, the date fragment and a
						// fixed 128 px tile size, for example name + "2001-01-011200_128px".
						TiledOverlay tgol = OverlayFactory.createTiledGroundOverlayLayer(datePart,
							String.format("%s%s_%spx", m_CacheName, datePart, 128),
							m_DataModel, date, numLevels, levelZeroDelta);
						layers[i] = tgol;
					}
					else
					{
						//Create the name of the untiled ground overlay layer
						String imageName = m_CacheName + datePart + DataLoadedManagerUtil.getImageExtension();
						// The file store is searched first, so an image already cached by an
						// earlier load is reused rather than regenerated.
						URL frame = WorldWind.getDataFileStore().findFile(imageName, false);
						URL url = null;
						try
						{
							// The flag records whether the image existed before this load; newFile
							// below only reserves a path for an image still to be written.
							m_DateIndicesUntiledCached[i] = (frame != null);
							if (frame == null)
							{
								frame = WorldWind.getDataFileStore().newFile(imageName).toURI().toURL();
							}
							// Spaces in the file URL are escaped as %20 so the URL still points to
							// the cached file.
							url = new URL(frame.toString().replaceAll(" ", "%20"));
						}
						catch (MalformedURLException e)
						{
							message = MoreObjects.toStringHelper("Unable to create URL to image file. ")
								.add("imageName", imageName)
								.add("type", DataLoadedManagerUtil.getImageType()).toString();
							log.error(message);
							// One bad image path aborts the whole job with an error status instead
							// of skipping that date.
							return new Status(IStatus.ERROR, "worldwind.contrib", message);
						}
						final GroundOverlayLayer gol = new GroundOverlayLayer(dateString,
							sector[0], url, DataLoadedManagerUtil.getImageExtension());
						// Overlays whose image is not yet on disk are created with rendering
						// disallowed.
						gol.setAllowRender(m_DateIndicesUntiledCached[i]);
						layers[i] = gol;
					}

					if (p_Monitor.isCanceled())
					{
						log.info("Cancelled.");
						return Status.CANCEL_STATUS;
					}
					p_Monitor.worked(1);
				}
				// Set the layers.
				dataLayerGroup.setOverlays(Arrays.asList(layers));

				if (analyticSurface)
				{
					message = "Preparing analytic surface parameters...";
					Logging.subTask(p_Monitor, message);
					// The analytic surface uses the same sector and tiling mode as the image
					// overlays.
					analyticSurfaceParams[0] = initializeAnalyticSurfaceParams(sector[0], tilingEnabled);
					if (p_Monitor.isCanceled())
					{
						log.info("Cancelled.");
						return Status.CANCEL_STATUS;
					}
					p_Monitor.worked(1);
				}

				p_Monitor.done();
				return Status.OK_STATUS;
			}

		};

		layersCreateJob.addJobChangeListener(new JobCompleteListener()
		{
			/** {@inheritDoc} */
			@Override
			public void completedNormal(IStatus p_Status)
			{
				log.info("Finished creating layers.");

				// The completion listener reads the sector, overlays and surface parameters that
				// the job stored in the shared locals.
				OverlayGroup overlayGroup = new OverlayGroup(dataLayerGroup, tilingEnabled); // overlayGroup - grouping dataLayerGroup's components.

				// build the image set
				m_CacheBuilder = new ImageCacheBuildModel(m_DataModel, m_WorldWindModel, dateList, m_DateIndicesUntiledCached, overlayGroup, m_CacheName,
					DataLoadedManagerUtil.getImageExtension(), DataLoadedManagerUtil.getImageType());

				// set the layer data
				m_WorldWindModel.setDataLayer(overlayGroup, analyticSurfaceParams[0]);

			}

			/** {@inheritDoc} */
			@Override
			public void terminated(IStatus p_Status)
			{
				// On termination the data model is reset and animation is re-enabled, undoing the
				// start of handleModelDataLoaded.
				String message = "Data load terminated.";
				log.warn(message, p_Status.getException());
				fireInfoMessage(message);
				m_DataModel.reset();
				AnimationManager.getInstance().setAnimationMode(AnimationMode.ENABLED);
			}
		});

		// As a user job with SHORT priority, it is shown to the user and scheduled ahead of longer
		// jobs.
		layersCreateJob.setUser(true);
		layersCreateJob.setPriority(Job.SHORT);
		layersCreateJob.schedule();
	}

	/**
		Handle date index changed.
		@param p_Model The model that fired the event.
		@param p_NewIndex The new index value.
	*/
	private void handleModelDateIndexChanged(IDataModel p_Model, int p_NewIndex)
	{
		// Both parameters are ignored; a date change only moves this data set's cache builder up
		// in the build manager's priority.
		ImageCacheBuildManager.getInstance().setPriority(m_CacheBuilder);
	}

	/**
		Method handles and updates the data legend action whenever
		one of the legend related preferences, such as
		{@link PrefKey#ABBREVIATE_LEGEND_VARIABLE}, is changed.
		@param p_Key The preference key that was changed.
		@param p_OldValue The old preference value.
		@param p_NewValue The new preference value.
	*/
	@Override
	public void handlePreferenceChange(PrefKey p_Key, Object p_OldValue, Object p_NewValue)
	{
		// The base class handles the preference first; this switch only adds a legend rebuild for
		// legend-related keys and ignores all others.
		super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);

		switch (p_Key)
		{
			case ABBREVIATE_LEGEND_VARIABLE:
			case ABBREVIATE_LEGEND_VARIABLE_LENGTH:
			case COLOR_RAMP_LEGEND_MIN_FONT_SIZE:
			case COLOR_RAMP_LEGEND_SHOW_GAPS:
			case COLOR_RAMP_NUM_AUTOMATIC_INTERVAL_LABELS:
			case LEGEND_BACKGROUND_FONT_COLOR:
			case LEGEND_FOREGROUND_FONT_COLOR:
			case LEGEND_HEIGHT:
			case LEGEND_LABEL_ORIENTATION:
			case LEGEND_MAX_HEIGHT:
			case LEGEND_MAX_WIDTH:
			case LEGEND_TRAILING_DIGITS:
			case LEGEND_VALUE_GROUPING_ENABLED:
			case LEGEND_WIDTH:
			case SHOW_COLOR_RAMP_CLASS_NAMES:
			case UI_LEGEND_SERIES_NAME:
			case UI_LEGEND_UNITS:
			case UI_LEGEND_UNITS_FORMAT:
			case UI_LEGEND_VALUES_FONT_SIZE:
				handleUpdateDataLegend();
				break;
			default:
				break;
		}
	}

	/**
	 * Update the legend whenever data legend preference settings are changed.
	 */
	private void handleUpdateDataLegend()
	{
		// Without a valid model and an existing data layer there is no legend layer to replace, so
		// nothing is done.
		if (m_DataModel.isValid() &&
			m_WorldWindModel.getDataLayer() != null)
		{
			AbstractLayer[] legend = new AbstractLayer[1];
			IStatus status = updateDataLegend(legend);
			// A failed rebuild keeps the current legend layer; updateDataLegend has already logged
			// the reason.
			if (status.isOK())
			{
				m_WorldWindModel.updateDataLegendLayer(legend[0]);
			}
		}
	}

	/**
		Once the data layer has been set on the WorldWind model, generates the
		initial image layers, optionally focuses on the data, queues the rest
		of the image cache build and marks the data model as ready.
		@param p_Layer The new featured layer from {@link WorldWindModelEvent#FEATURED_LAYER_CHANGED}
	*/
	private void handleWorldWindModelFeaturedLayerChanged(final OverlayGroup p_Layer)
	{
		// A null featured layer means nothing is shown, so no image generation starts.
		if (p_Layer == null)
		{
			return;
		}

		Job initialLayerImagesJob = new Job("Generating initial image layers")
		{
			/** {@inheritDoc} */
			@Override
			protected IStatus run(IProgressMonitor p_Monitor)
			{
				// Only the first cache build step runs here, with visible progress; the rest of
				// the build is queued on completion.
				return m_CacheBuilder.runNext(p_Monitor, IImageCacheBuildModel.ProgressType.SHOW_PROGRESS);
			}
		};

		initialLayerImagesJob.setPriority(Job.SHORT);
		initialLayerImagesJob.setUser(true);
		initialLayerImagesJob.addJobChangeListener(new JobCompleteListener()
		{
			/** {@inheritDoc} */
			@Override
			public void completedNormal(IStatus p_Status)
			{
				log.info("Continuing with rest of image cache build.");

				// Focusing happens only for loads that came from the loader dialog, when the focus
				// preference is on and the last load event was DATA_LOADED, so a tiling change
				// never moves the view.
				boolean fromLoaderDialog = Objects.equal((m_DataModel.getLoadSource().orElse(null)), LoadSource.LOADER_DIALOG);
				boolean zoomAndFocus = Pref.DATA_LOAD_FOCUS_DATA_ENABLE.getBoolean();
				if (fromLoaderDialog && zoomAndFocus &&
					Objects.equal(m_LoadEvent, DataModelEvent.DATA_LOADED))
				{
					// The focus call runs through the workbench display's asyncExec, off the job
					// thread, and any exception it throws is only logged.
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								m_WorldWindModel.focusOnData(m_WorldWindModel.getFocusType());
							}
							catch (Exception e)
							{
								log.error("Unable to focus on dataset.", e);
							}
						}
					});
				}

				//Queue the rest of the image cache build.
				ImageCacheBuildManager.getInstance().add(m_CacheBuilder);
			}

			/** {@inheritDoc} */
			@Override
			public void terminated(IStatus p_Status)
			{
			}
		});

		initialLayerImagesJob.schedule();
		// The model is marked ready as soon as the job is scheduled, without waiting for the first
		// images.
		m_DataModel.dataReady();
	}

	/**
		Create and return a new analytic surface layer.
		@param p_Sector The underlying sector geometry with bounding data.
		@param p_TilingEnabled True for enabled.
		@return The newly initialized AnalyticSurfaceParams instance.
	*/
	private AnalyticSurfaceParams initializeAnalyticSurfaceParams(Sector p_Sector, Boolean p_TilingEnabled)
	{
		final Dimension dimension = AnalyticSurfaceParams.getLayerDimension(m_DataModel, p_TilingEnabled);
		// Guava's Range endpoint getters throw when a bound is missing, so the color ramp range
		// must be bounded at both ends.
		final Range<Double> colorRampMinMax = m_DataModel.getColorRamp().getRange();

		// The color ramp's lower and upper bounds become the two-element min/max array, and the
		// grid data is read at the dimension chosen for the tiling mode.
		AnalyticSurfaceParams params = new AnalyticSurfaceParams(
				AnalyticSurfaceParams.createGridDataIterable(m_DataModel, dimension, Pref.ANALYTIC_SURFACE_INVERTED.getBoolean()),
				new double[] { colorRampMinMax.lowerEndpoint(), colorRampMinMax.upperEndpoint() },
				dimension,
				p_Sector,
				Pref.ANALYTIC_SURFACE_HEIGHT.getDouble(),
				Pref.ANALYTIC_SURFACE_HEIGHT_SCALE_FACTOR.getDouble()
		);
		return params;
	}

	/**
		Handle events from {@code IDataModel} and {@code IWorldWindModel}.
		<ul>
			<li>DATA_LOADED / DATA_TILING_CHANGED: handleModelDataLoaded</li>
			<li>DATE_INDEX_CHANGED: handleModelDateIndexChanged</li>
			<li>FEATURED_LAYER_CHANGED: handleWorldWindModelFeaturedLayerChanged</li>
		</ul>
		@see {@link DataModelEvent}
	*/
	@Override
	public void propertyChange(PropertyChangeEvent p_Event)
	{
		Object source = p_Event.getSource();

		if (source instanceof IDataModel)
		{
			DataModelEvent event = null;

			try
			{
				// Property names that are not DataModelEvent constants make valueOf throw; the
				// event then stays null and is skipped.
				event = DataModelEvent.valueOf(p_Event.getPropertyName());
			}
			catch (IllegalArgumentException e)
			{
				if (Debug.debug())
				{
					log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
				}
			}

			if (event != null)
			{
				switch (event)
				{
					case DATA_LOADED:
						// Both load events record the event type, which later decides whether to
						// focus on the data, and rebuild every layer.
						m_LoadEvent = event;
						handleModelDataLoaded();
						break;
					case DATA_TILING_CHANGED:
						m_LoadEvent = event;
						handleModelDataLoaded();
						break;
					case DATE_INDEX_CHANGED:
						handleModelDateIndexChanged(IDataModel.class.cast(source), Integer.class.cast(p_Event.getNewValue()));
						break;
					case CACHE_OVERRIDE:
						// The listed events are known but need no action here; only event types
						// missing from this list reach the warning.
						break;

					//Intentional fall through:
					case IDENTIFY_LIST_CHANGED:
					case VIEW_SYNC_CHANNEL_CHANGED:
					case MODE_CHANGED:
					case DATA_READY:
					case SHAPEFILE_MODEL_SELECTED:
					case INDICATOR_LIST_CHANGED:
					case LOCATION_CENTERED:
					case INDICATOR_REMOVED:
					case IDENTIFY_OBJECT_TEMP_CHANGED:
					case IDENTIFY_OBJECTS_ADDED:
					case IDENTIFY_LIST_SYNC:
					case DATE_SYNC_CHANNEL:
					case IDENTIFY_OBJECTS_SET:
					case SHAPEFILE_MODELS_ADDED:
					case DATA_RESET:
					case INDICATOR_ADDED:
					case SHAPEFILE_MODELS_REMOVED:
							break;
					default:
						log.warn(String.format("Unhandled event type: %s", event));
						break;
				}
			}
		}

		// The source may be a WorldWind model instance or the WorldWindModelEvent class object
		// itself.
		if (source instanceof IWorldWindModel
			|| source.equals(WorldWindModelEvent.class))
		{
			WorldWindModelEvent event = null;

			try
			{
				event = WorldWindModelEvent.valueOf(p_Event.getPropertyName());
			}
			catch (IllegalArgumentException e)
			{
				if (Debug.debug())
				{
					log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
				}
			}

			if (event != null)
			{
				switch (event)
				{
					case FEATURED_LAYER_CHANGED:
						// Only FEATURED_LAYER_CHANGED is acted on; its new value must be an
						// OverlayGroup or null, or the cast throws.
						handleWorldWindModelFeaturedLayerChanged(OverlayGroup.class.cast(p_Event.getNewValue()));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
		Create a legend image for the data layer.
		@param p_Layer Single-element array that receives the legend layer.
		@return The status of the legend creation.
	*/
	private IStatus updateDataLegend(AbstractLayer[] p_Layer)
	{
		RenderedImage legend = null;
		final ColorRamp colorRamp = m_DataModel.getColorRamp();

		// The legend settings are collected into a config whose hash names the cached legend file,
		// so every distinct set of settings gets its own image.
		final ILegendConfig config = LegendConfig.builder()
			.withColorRamp(colorRamp)
			.withForeground(Pref.LEGEND_FOREGROUND_FONT_COLOR.getColor())
			.withBackground(Pref.LEGEND_BACKGROUND_FONT_COLOR.getColor())
			.withAutomaticIntervalLabelCount(colorRamp.getColorItems().size() <= 1 ? 1 :
				Pref.COLOR_RAMP_NUM_AUTOMATIC_INTERVAL_LABELS.getInteger())
			.withColorItemClassNamesShown(Pref.SHOW_COLOR_RAMP_CLASS_NAMES.getBoolean())
			.withValueGroupingEnabled(DataLoadedManagerUtil.getLegendValueGroupingEnabled(m_DataModel.getSectionID()))
			.withDimensions(Pref.LEGEND_WIDTH.getInteger(), Pref.LEGEND_HEIGHT.getInteger())
			.withDimensionsMax(Pref.LEGEND_MAX_WIDTH.getInteger(), Pref.LEGEND_MAX_HEIGHT.getInteger())
			.withFontSizeHint(Math.max(Pref.COLOR_RAMP_LEGEND_MIN_FONT_SIZE.getInteger(),
				DataLoadedManagerUtil.getLegendValuesFontSize(m_DataModel.getSectionID())))
			.withFontStyle(Font.BOLD)
			.withFontName("Helvetica")
			.withTrailingDigitsHint(DataLoadedManagerUtil.getLegendTrailingDigits(m_DataModel.getSectionID()))
			.withLabelPosition(Pref.LEGEND_LABEL_ORIENTATION.getInteger())
			.withSeriesLabels(new String[] { getLegendSeriesName(), getLegendUnits() })
			.withGapsVisible(Pref.COLOR_RAMP_LEGEND_SHOW_GAPS.getBoolean())
			.build();

		final String legendExtension = String.format(DataLoadedManagerUtil.getLegendFilenameFormat(),
			WorldWindUtil.getHashString(config));

		// The cache name is set only by handleModelDataLoaded, so a call before any load returns
		// an error.
		if (m_CacheName == null)
		{
			String message = "Cache name not initialized.";
			log.error(message);
			return new Status(IStatus.ERROR, "worldwind.contrib", message);
		}

		// The result is passed back through element 0 of the array, so a null or empty array is
		// refused.
		if (p_Layer == null || p_Layer.length < 1)
		{
			String message = "Data layer group not initialized.";
			log.error(message);
			return new Status(IStatus.ERROR, "worldwind.contrib", message);
		}

		boolean legendFileExists = WorldWind.getDataFileStore().findFile(m_CacheName
			+ legendExtension, false) != null;
		if (Debug.debug()) log.debug(String.format("%s, exists=%s", legendExtension, legendFileExists));

		// The image is rendered and written only when no file for this config hash exists;
		// otherwise the cached file is read back below.
		if (!legendFileExists)
		{
			final File legendFile = WorldWind.getDataFileStore().newFile(m_CacheName
				+ legendExtension);

			legend = Legend.create(config);
			try
			{
				// A null image or file makes checkNotNull throw, and that is caught below like any
				// write failure and returned as an error status.
				ImageIO.write(Preconditions.checkNotNull(legend, "Legend image could not be generated."),
					DataLoadedManagerUtil.getImageType(),
					Preconditions.checkNotNull(legendFile, "Legend file could not be created in cache."));
			}
			catch (Throwable t)
			{
				String message = MoreObjects.toStringHelper("Unable to write legend image to disk. ")
					.add("file", legendFile)
					.add("type", DataLoadedManagerUtil.getImageType())
					.add("legend", legend)
					.toString();
				log.error(message, t);
				return new Status(IStatus.ERROR, "worldwind.contrib", "Unable to write legend image to disk. ",
					new Exception(MoreObjects.toStringHelper(t)
						.add("file", legendFile)
						.add("type", DataLoadedManagerUtil.getImageType())
						.add("legend", legend)
						.toString(), t));
			}
		}

		// The file store is searched again to get a URL for the legend, whether it was just
		// written or already cached.
		URL legendURL = WorldWind.getDataFileStore().findFile(m_CacheName + legendExtension, false);
		if (legendURL == null)
		{
			String message = "Unable to get URL to legend image.";
			log.error(message);
			return new Status(IStatus.ERROR, "worldwind.contrib", message);
		}

		// A legend rendered in this call is reused as is; only a cached one is read from disk to
		// get its size.
		if (legend == null)
		{
			try
			{
				legend = ImageIO.read(legendURL);
			}
			catch (IOException e)
			{
				String message = "Unable to retrieve legend from file.";
				log.error(message);
				return new Status(IStatus.ERROR, "worldwind.contrib", message);
			}
		}

		if (legend == null)
		{
			String message = "Unable to set legend image.";
			log.error(message);
			return new Status(IStatus.ERROR, "worldwind.contrib", message);
		}

		// The screen overlay is sized from the image's own width and height.
		final ScreenOverlayLayer legendLayer = DataLoadedManagerUtil.setupLegend(legendURL, legend.getWidth(), legend.getHeight());
		p_Layer[0] = legendLayer;

		return Status.OK_STATUS;
	}

}
