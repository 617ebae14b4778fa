/*
 * Builds the image cache for a data model one date at a time: each runNext call picks one
 * unprocessed date index, preferring those at or after the model's current date. For tiled groups
 * it generates textures for the date's top tiles plus a set number of subtile levels. For untiled
 * groups it renders the date's image to a file in the WorldWind data file store and then lets the
 * matching ground overlay render. A BitSet records finished dates and drives the progress counts
 * and isFinished. The build becomes invalid once the data model resets or changes tiling, which
 * property-change events report, or once its data access object changes, which a stored hash code
 * detects.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.layers.AbstractLayer;
import gov.nasa.worldwind.layers.TextureTile;
import gov.nasa.worldwind.util.LevelSet;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IImageCacheBuildModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.layers.ImageReprojectionType;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayConfig;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayFactory;
import gov.pelvovio.everview.dataviewer.util.layers.OverlayGroup;
import gov.pelvovio.everview.dataviewer.util.layers.TiledOverlay;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.internal.util.Logging;

import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.BitSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.geotools.coverage.processing.CannotReprojectException;

import worldwind.contrib.layers.GroundOverlayLayer;

public class ImageCacheBuildModel extends AbstractEverVIEWModel
		implements IImageCacheBuildModel, PropertyChangeListener {

	private final IDataModel m_DataModel;
	private final IWorldWindModel m_WorldWindModel;
	/**
	 * One entry per date index; its size bounds every BitSet search, since nextClearBit can return
	 * indices past the last date.
	 */
	private final List<Integer> m_DateList;
	private final OverlayGroup m_DataLayerGroup;
	private final String m_CacheName;
	private final String m_ImageExtension;
	private final String m_ImageType;

	/**
	 * A set bit marks a finished date index; the shown code only sets bits and never clears them.
	 */
	private final BitSet m_DateIndicesToProcess;
	/**
	 * For untiled groups, a true entry marks a date whose image is already cached, so runNext
	 * skips rendering it; null for tiled groups.
	 */
	private final boolean[] m_DateIndicesUntiledCached;
	
	/**
	 * Assigned only for untiled groups, where it is passed to every getLayerImage call.
	 */
	private OverlayConfig m_OverlayConfig;

	/**
	 * Set by DATA_RESET or DATA_TILING_CHANGED and never cleared, so isValid stays false from then
	 * on.
	 */
	private boolean m_IsReset;

	/**
	 * Captured at construction; isValid compares it with the current data access hash to detect a
	 * replaced data access object.
	 */
	private final int m_DataAccessHashCode;

	/**
	 * Always true for untiled groups; tiled groups follow the preload preference.
	 */
	private final boolean m_PreloadEnabled;

	/**
	 * Starts from the preference and is replaced by its fallback after the first
	 * CannotReprojectException.
	 */
	private ImageReprojectionType m_ReprojectionType;

	/**
	 * Limits the fallback switch and warning to once per instance; later reprojection failures are
	 * rethrown.
	 */
	private boolean m_CannotReprojectErrorOccurred;


	public ImageCacheBuildModel(
			IDataModel p_DataModel,
			IWorldWindModel p_WorldWindModel,
			List<Integer> p_DateList,
			boolean[] p_DateIndicesUntiledCached,
			OverlayGroup p_DataLayerGroup,
			String p_CacheName,
			String p_ImageExtension,
			String p_ImageType
	) {
		m_DataModel = p_DataModel;
		// Registered so reset and tiling events can invalidate this build; the listener is removed
		// again when either arrives or when every date has been built.
		m_DataModel.addPropertyChangeListener(this);
		m_WorldWindModel = p_WorldWindModel;
		m_DateList = p_DateList;
		m_DataLayerGroup = p_DataLayerGroup;

		// The size is only an initial capacity hint; all bits start clear, meaning no date is
		// processed yet.
		m_DateIndicesToProcess = new BitSet(m_DateList.size());
		
		// The cached-date flags are only used for untiled layers.
		m_DateIndicesUntiledCached = m_DataLayerGroup.isTiled()? null : p_DateIndicesUntiledCached;

		m_CacheName = p_CacheName;
		m_ImageExtension = p_ImageExtension;
		m_ImageType = p_ImageType;

		final Integer reprojectionTypeValue = Pref.REPROJECTION_TYPE.getInteger();
		// Default used when the stored preference value matches no ImageReprojectionType value.
		m_ReprojectionType = ImageReprojectionType.GRID_COVERAGE_RESAMPLE;
		for (final ImageReprojectionType imageReprojectionType : ImageReprojectionType.values()) {
			if (reprojectionTypeValue.equals(imageReprojectionType.getValue())) {
				m_ReprojectionType = imageReprojectionType;
				break;
			}
		}

		m_PreloadEnabled = !m_DataLayerGroup.isTiled() || Pref.TILING_PRELOAD_ENABLED.getBoolean();

		if (!m_DataLayerGroup.isTiled()) {
			// Only untiled rendering uses this config; tiled builds leave it null.
			m_OverlayConfig = OverlayFactory.getLayerImageConfig(m_DataModel);
		}

		m_IsReset = false;

		m_DataAccessHashCode = m_DataModel.getDataAccess().hashCode();

		m_CannotReprojectErrorOccurred = false;

		log.info(String.format("%s created", this));
	}


	/**
	 * Creates sub-tiles for specified tiles, and then recursively calls itself
	 * with each of the sub-tiles to create additional levels as requested.
	 *
	 * @param p_TopTiles
	 *            The tiles for which to create subtiles.
	 * @param p_AdditionalLevels
	 *            The number of subtile levels to create.
	 * @param p_LevelSet
	 *            The global levels object.
	 *
	 * @return The created sub-tiles.
	 */
	private List<TextureTile> createSubTiles(
			List<TextureTile> p_TopTiles,
			int p_AdditionalLevels,
			LevelSet p_LevelSet
	) {
		final List<TextureTile> subTiles = Lists.newArrayList();

		if (p_AdditionalLevels > 0) {
			for (final TextureTile tile : p_TopTiles) {
				// Children always sit one level below their parent, e.g. a level-0 tile yields
				// level-1 subtiles.
				final int currentLevelNumber = tile.getLevelNumber() + 1;

				final List<TextureTile> tiles = Lists.newArrayList(tile.createSubTiles(p_LevelSet.getLevel(
						currentLevelNumber)));
				subTiles.addAll(tiles);

				// Recurses only while more levels are requested and the next level exists, e.g.
				// with two additional levels a level-0 tile adds its level-1 children, then each
				// child's level-2 children, in one flat list.
				if (p_AdditionalLevels > 1 && currentLevelNumber + 1 < p_LevelSet.getNumLevels()) {
					subTiles.addAll(createSubTiles(tiles, p_AdditionalLevels - 1, p_LevelSet));
				}
			}
		}

		return subTiles;
	}


	@Override
	public int getWorkUnitsCompleted() {
		// get returns a copy of the bits in [0, size), so only dates within the list are counted.
		return m_DateIndicesToProcess.get(0, m_DateList.size()).cardinality();
	}


	@Override
	public int getWorkUnitsTotal() {
		return m_DateList.size();
	}


	@Override
	public synchronized boolean isFinished() {
		// Finished once invalid or when no clear bit lies below the date count, e.g. with 3 dates
		// and bits 0 to 2 set this returns 3, which is not below 3.
		final int nextClearBitFromSet = m_DateIndicesToProcess.nextClearBit(0);
		if (isValid() && nextClearBitFromSet != -1 && nextClearBitFromSet < m_DateList.size()) {
			return false;
		}

		return true;
	}


	@Override
	public Boolean isValid() {
		// Valid only if never reset, the model itself is valid, and its data access hash still
		// matches the one captured at construction.
		if (!m_IsReset && m_DataModel.isValid() && m_DataAccessHashCode == m_DataModel.getDataAccess().hashCode()) {
			return true;
		}

		return false;
	}


	@Override
	public void propertyChange(PropertyChangeEvent p_Event) {
		Object source = p_Event.getSource();
		if (source instanceof IDataModel) {
			DataModelEvent event = null;
			try {
				// valueOf throws for names outside DataModelEvent; event then stays null and the
				// change is ignored.
				event = DataModelEvent.valueOf(p_Event.getPropertyName());
			} catch (IllegalArgumentException e) {
				if (Debug.debug())
					log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
			}

			if (event != null) {
				switch (event) {
					// Model is being replaced or is otherwise no
					// longer being used.
					case DATA_RESET:
						m_DataModel.removePropertyChangeListener(this);
						m_IsReset = true;
						break;

					// Handled like a reset because the tiled or untiled choice and its settings
					// were fixed at construction.
					case DATA_TILING_CHANGED:
						m_DataModel.removePropertyChangeListener(this);
						m_IsReset = true;
						break;

					// Data is ready for use
					case DATA_READY:
						// This and the remaining listed events need no action; only reset and
						// tiling changes affect a build.
						break;

					// Cache data has been selected
					case CACHE_OVERRIDE:
						break;

					// Data has been loaded and is available for use
					case DATA_LOADED:
						break;

					// An indicator is being added or is otherwise done loading
					case INDICATOR_ADDED:
						break;

					// An indicator has been removed
					case INDICATOR_REMOVED:
						break;

					// A new date index has been set
					case DATE_INDEX_CHANGED:
						break;

					case LOCATION_CENTERED:
						break;

					case MODE_CHANGED:
						break;

					case VIEW_SYNC_CHANNEL_CHANGED:
						break;

					case DATE_SYNC_CHANNEL:
						break;

					case IDENTIFY_OBJECT_TEMP_CHANGED:
						break;

					case IDENTIFY_LIST_SYNC:
						break;

					case IDENTIFY_LIST_CHANGED:
						break;

					case IDENTIFY_OBJECTS_SET:
						break;

					case IDENTIFY_OBJECTS_ADDED:
						break;

					case INDICATOR_LIST_CHANGED:
						break;

					case SHAPEFILE_MODEL_SELECTED:
						break;

					case SHAPEFILE_MODELS_ADDED:
						break;

					case SHAPEFILE_MODELS_REMOVED:
						break;

					default:
						// Reached only for DataModelEvent constants not listed above.
						log.warn(String.format("Unhandled event type: %s", event));
						break;
				}
			}
		}
	}


	@Override
	public IStatus runNext(
			IProgressMonitor p_Monitor,
			IImageCacheBuildModel.ProgressType p_ProgressType
	) {
		// The search starts at the model's current date so nearby dates are built first, wrapping
		// to 0 when needed, e.g. with 5 dates, current index 3 and bits 3 and 4 set, the first
		// search gives 5, so it restarts from 0.
		int nextClearBitFromCurrentDateIndex = m_DateIndicesToProcess.nextClearBit(m_DataModel.getCurrentDateIndex());
		if (nextClearBitFromCurrentDateIndex == -1 || nextClearBitFromCurrentDateIndex >= m_DateList.size()) {
			nextClearBitFromCurrentDateIndex = m_DateIndicesToProcess.nextClearBit(0);
		}

		// When every date is done, falls through to return OK without any work.
		if (nextClearBitFromCurrentDateIndex != -1 && nextClearBitFromCurrentDateIndex < m_DateList.size()) {
			if (p_Monitor != null && p_Monitor.isCanceled()) {
				log.info("Cancelled.");
				return Status.CANCEL_STATUS;
			}

			final int currentIndex = nextClearBitFromCurrentDateIndex;

			try {
				if (m_DataLayerGroup.isTiled()) {
					// The first overlay in the date's overlay list is expected to be the
					// TiledOverlay.
					final TiledOverlay tgol = (TiledOverlay)m_DataLayerGroup.getOverlayGroup().getOverlays().get(
							currentIndex).get(0);

					final List<TextureTile> tiles = Lists.newArrayList(tgol.getTopLevels());
					// The preload depth is capped at 15 levels whatever the preference holds.
					tiles.addAll(createSubTiles(
							tiles,
							Math.min(Pref.TILING_PRELOAD_LEVELS.getInteger(), 15),
							tgol.getLevels()));

					// Progress is reported only in SHOW_PROGRESS mode, one unit per tile.
					final boolean showProgress = ProgressType.SHOW_PROGRESS.equals(p_ProgressType);
					if (showProgress) {
						Logging.beginTask(
								p_Monitor,
								"Generating initial image layer(s)...",
								tiles.size());
					}

					for (final TextureTile tile : tiles) {

						// Generate each tile's texture directly.
						tgol.generateTexture(tile);

						if (p_Monitor != null) {
							// Cancelling returns before the date's bit is set, so a later call
							// retries the same date.
							if (p_Monitor.isCanceled()) {
								log.info("Cancelled.");
								return Status.CANCEL_STATUS;
							}

							if (showProgress) {
								p_Monitor.worked(1);
							}
						}
					}
				} else if (!m_DateIndicesUntiledCached[nextClearBitFromCurrentDateIndex]) {

					final int date = m_DateList.get(currentIndex);
					final String dateString = m_DataModel.getDataAccess().getDateAsString(currentIndex);
					// Colons and spaces are stripped from the date string; the file name is cache
					// name, then date part, then extension.
					final String datePart = dateString.replace(":", "").replace(" ", "");
					final String imageName = m_CacheName + datePart + m_ImageExtension;

					final File imageFile = WorldWind.getDataFileStore().newFile(imageName);

					try {
						RenderedImage image = null;

						// Loop through reprojection options until we find a
						// working one.
						do {
							try {
								image = OverlayFactory.getLayerImage(
										m_DataModel,
										date,
										m_OverlayConfig,
										m_ReprojectionType);
							} catch (final Throwable t) {
								// If we have a cannot reproject exception,
								// fallback on our reprojection options.
								if (!m_CannotReprojectErrorOccurred && t instanceof CannotReprojectException) {
									// The first reprojection failure is logged, raised as a
									// warning event, and switches to the fallback type; the loop
									// then retries with it.
									final String message = String.format(
											"Spatial overlay may be inaccurately positioned! " + "Now using alternate method..."
											+ "%n%n" + "Cause: %s",
											t.getMessage());

									log.error(message, t);

									m_CannotReprojectErrorOccurred = true;
									MessageEvent.WARN.fire(new Exception(message, t));
									m_ReprojectionType = m_ReprojectionType.getFallback();
								}

								// This error wasn't handled with a fallback, so
								// throw it higher to be handled normally.
								else if (m_DataModel.isValid()) {
									// Rethrown to the catch below, which returns an error status
									// for this date.
									throw t;
								}
								else {
									// A failure after the data model became invalid ends the run
									// quietly as cancelled.
									return Status.CANCEL_STATUS;
								}
							}
						} while (image == null && !ImageReprojectionType.NONE
								.equals(m_ReprojectionType));

						if (p_Monitor != null && p_Monitor.isCanceled()) {
							log.info("Cancelled.");
							return Status.CANCEL_STATUS;
						}

						// Written in the format named by m_ImageType to the data file store file
						// created above.
						ImageIO.write(image, m_ImageType, imageFile);
					} catch (final Exception e) {
						// On failure the date stays unmarked and an error status is returned.
						final String message = MoreObjects.toStringHelper("Unable to write image file to disk. ")
								.add("file", imageFile.getAbsolutePath())
								.add("type", m_ImageType)
								.add("dateIndex", date)
								.add("model", m_DataModel).toString();

						log.error(message, e);
						return new Status(IStatus.ERROR, "worldwind.contrib", message, e);
					}

					final List<List<AbstractLayer>> allOverlays = m_DataLayerGroup.getOverlayGroup().getOverlays();
					
					final List<AbstractLayer> dateOverlays = allOverlays.get(currentIndex);
					final GroundOverlayLayer gol2 = (GroundOverlayLayer)dateOverlays.get(0);
					// The date's ground overlay may render now that its image file exists.
					gol2.setAllowRender(true);
				}

				if (p_Monitor != null && p_Monitor.isCanceled()) {
					log.info("Cancelled.");
					return Status.CANCEL_STATUS;
				}

				// Prefetch failures are only logged and do not stop the date from being marked
				// done.
				if (m_PreloadEnabled) {
					try {
						m_WorldWindModel.prefetchDataFrame(m_DataLayerGroup.getOverlayGroup().getOverlays().get(
								currentIndex));
					} catch (final Exception e) {
						if (!Strings.isNullOrEmpty(e.getMessage())) {
							log.info(e.getMessage());
						}
					}

					// Pause while the view is animating.
					try {
						if (m_WorldWindModel.getView().isAnimating()) {
							// Waits once for 500 ms if the view is animating, delaying the next
							// date's work.
							Thread.sleep(500);
						}
					} catch (final InterruptedException e) {
						log.error("Sleep interrupted while waiting for animation to end.", e);
					}
				}
			} catch (final Exception e) {
				// Any other failure leaves the date unmarked and reports its index in an error
				// status.
				final String message = MoreObjects.toStringHelper("Unable to create images for date. ")
						.add("index", nextClearBitFromCurrentDateIndex)
						.toString();

				log.error(message, e);
				return new Status(IStatus.ERROR, "worldwind.contrib", message, e);
			}

			// Reached only after success; cancellations and errors never set the bit.
			m_DateIndicesToProcess.set(nextClearBitFromCurrentDateIndex);
			if (m_DateIndicesToProcess.nextClearBit(0) >= m_DateList.size()) {
				m_DataModel.removePropertyChangeListener(this);
			}

			return Status.OK_STATUS;
		}

		return Status.OK_STATUS;
	}


	@Override
	public String toString() {
		final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
		// Guards the field lookups below.
		if (m_DataModel != null) {
			helper.add("model", m_DataModel)
					.add("tiling", m_DataLayerGroup.isTiled())
					.add("cacheName", m_CacheName)
					.add("nextIndex", m_DateIndicesToProcess.nextClearBit(0));
		}

		return helper.toString();
	}
}
