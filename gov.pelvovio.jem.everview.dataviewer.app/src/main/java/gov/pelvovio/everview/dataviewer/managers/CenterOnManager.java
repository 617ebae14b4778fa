/*
 * Sends each data model's center-on request to its paired globe model, then on to every other data
 * model on the same view-sync channel. add pairs a data model with a world wind model and
 * subscribes to both. propertyChange receives all their events, but only LOCATION_CENTERED from a
 * data model leads to any work. Two short-lived caches hold back repeats: one drops an identical
 * center coordinate re-sent by the same model within 100 ms. The other remembers for 5 s which
 * models were already centered for a given center-on payload, so synced models don't keep
 * re-centering each other; remove unsubscribes and drops the pairing.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Callables;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.ICenterOnData;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.locationtech.jts.geom.Coordinate;

class CenterOnManager extends AbstractManager {
	/**
	 * Created eagerly at class load; getInstance only hands back this one object.
	 */
	private final static CenterOnManager INSTANCE = new CenterOnManager();
	synchronized static CenterOnManager getInstance() {
		return INSTANCE;
	}
	
	/** Keeps track of the last center coordinates of each model. */
	private final Cache<IDataModel, Coordinate> m_LastCenterCoords;
	/** Model list. */
	private final List<IDataModel> m_DataModelList = Lists.newArrayList();
	/** Keeps track of models that have recently been centered on. */
	private final Cache<Integer, Set<IDataModel>> m_RecentCenterOns;
	/** Map of data models to world wind models. */
	private final Map<IDataModel, IWorldWindModel> m_WWModels =
		Maps.newConcurrentMap();
	
	/**
	 * Private constructor for the singleton class. Limits construction to
	 * within this class.
	 */
	private CenterOnManager() {
		super();
		// Expiry is counted from the write, so the same coordinate sent again more than 100 ms
		// later is handled again instead of being ignored.
		m_LastCenterCoords =
			CacheBuilder.newBuilder()
				.expireAfterWrite(100, TimeUnit.MILLISECONDS)
				.build();
		// Keyed by the payload's hashCode, so payloads with equal hashes share one set; the set is
		// changed in place without being put back, so it expires 5 s after it was first created.
		m_RecentCenterOns =
			CacheBuilder.newBuilder()
				.expireAfterWrite(5, TimeUnit.SECONDS)
				.build();
	}
	
	/**
	 * Add a pair of data model/world wind model to the manager.
	 * 
	 * @param p_DataModel Data model to add.
	 * @param p_WWModel World wind model to add.
	 * @precondition two non-null parameters, data model not already added.
	 * @postcondition both {@link #m_WWModels} and {@link #m_DataModelList}
	 *     will contain the provided models. This manager will begin listening to property changes
	 *     from both models.
	 */
	void add(final IDataModel p_DataModel,
			 final IWorldWindModel p_WWModel) {
		// Listening starts on every call, but the pairing is stored only on the first add of a
		// data model, so a later add with another world wind model keeps the original pairing.
		this.startListening(p_DataModel);
		this.startListening(p_WWModel);
		if (!m_DataModelList.contains(p_DataModel)) {
			m_DataModelList.add(p_DataModel);
			m_WWModels.put(p_DataModel, p_WWModel);
		}
	}

	/**
	 * Handles all model {@link DataModelEvent#LOCATION_CENTERED} events.
	 *
	 * @param p_Source Data model sending the event.
	 * @param p_CenterOnData Appropriate data.
	 */
	private void handleDataModelLocationCenteredOn(final IDataModel p_Source,
												   final ICenterOnData p_CenterOnData) {
		// Only the first location is used; an empty location list makes get(0) throw.
		final Coordinate coords = p_CenterOnData.getLocations().get(0);

		/* Only handle actual changes in center coordinates. */
		final Coordinate toCompare = m_LastCenterCoords.getIfPresent(p_Source);
		// A null result means this model has no entry yet or its last entry expired after 100 ms,
		// so the event goes ahead.
		if (toCompare != null && Objects.equals(toCompare, coords))
			return;
		else
			m_LastCenterCoords.put(p_Source, coords);

		// The lookup succeeds only for a data model registered through add.
		final IWorldWindModel wwModel = m_WWModels.get(p_Source);
		wwModel.setCenterLocation(coords);
		if (p_CenterOnData.getBoundingSector().isPresent()) {
			final Rectangle viewport = wwModel.getView().getViewport();
			// Width over height of the viewport, e.g. 800 by 600 gives about 1.333, passed with
			// the sector so the zoom fits the view shape.
			final double scale = viewport.getWidth() / viewport.getHeight();
			wwModel.setZoomTo(p_CenterOnData.getBoundingSector().get(), scale);
		}

		/* Handle view sync. */
		final SyncChannel channel = p_Source.getViewSyncChannel();
		// A model on NO_CHANNEL updates only its own globe and centers no other models.
		if (!channel.equals(SyncChannel.NO_CHANNEL)) {
			for (final IDataModel model : m_DataModelList) {
				/* Skip models already contained within the recent center-on cache.
				 * This prevents the loop problem of having updates propagate throughout the app. */
				Set<IDataModel> recentCenterOnModels = Sets.newHashSet();
				try {
					// The loader stores an empty set on the first lookup for this payload; later
					// iterations and nested calls within 5 s get that same set and see what was
					// added to it.
					recentCenterOnModels =
						m_RecentCenterOns.get(
							p_CenterOnData.hashCode(),
							Callables.<Set<IDataModel>>returning(
								new HashSet<IDataModel>()));
				} catch (final ExecutionException e) {
					final String message =
						"Unable to get recent model list.";
					log.error("Unable to get recent model list.", e);
					// A failed lookup stops propagation to all remaining models, not just this
					// one.
					return;
				}

				// Skips the sender, the payload's own source, models on other channels, and models
				// already centered for this payload. Adding the model to the set before
				// setCenterOn matters because that call can make the model fire LOCATION_CENTERED
				// again, and the nested call must then skip it.
				if ( !model.equals(p_Source) &&
					 !model.equals(p_CenterOnData.getSource()) &&
					 model.getViewSyncChannel().equals(channel) &&
					 !recentCenterOnModels.contains(model)) {
					if (Debug.debug())
						log.debug(MoreObjects.toStringHelper("setCenterOn")
							.add("model", model)
							.toString());
					/* Record the model before centering it. */
					recentCenterOnModels.add(model);
					
					/* Center as close as possible to the given location. */
					model.setCenterOn(p_CenterOnData);
				}
			}
		}
	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent p_Event) {
		final Object source = p_Event.getSource();
		/* Verify that the sender is a handled class. */
		if (source instanceof IDataModel) {

			/* Sender is IDataModel. */
			DataModelEvent event = null;
			try {
				// valueOf throws for property names that aren't enum constants; event then stays
				// null and the event is ignored.
				event = DataModelEvent.valueOf(p_Event.getPropertyName());
			} catch (final IllegalArgumentException e) {
				if (Debug.debug())
					log.debug(String.format(
						"%s is not a handled property.",
						p_Event.getPropertyName()));
			}
			
			if (event != null) {
				switch (event) {
					case LOCATION_CENTERED:
						handleDataModelLocationCenteredOn(
							IDataModel.class.cast(p_Event.getSource()),
							ICenterOnData.class.cast(p_Event.getNewValue())
						);
						break;

					// Known data model events that need no action here; default warns only for
					// constants not listed.
					case CACHE_OVERRIDE:
					case DATA_LOADED:
					case DATA_READY:
					case DATA_RESET:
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
					case MODE_CHANGED:
					case SHAPEFILE_MODEL_SELECTED:
					case SHAPEFILE_MODELS_ADDED:
					case SHAPEFILE_MODELS_REMOVED:
					case VIEW_SYNC_CHANNEL_CHANGED:
						break;

					default:
						log.warn(String.format(
							"Unhandled event type: %s", event));
				}
			}
		} else if (source instanceof IWorldWindModel) {
			
			/* Sender is IWorldWindModel. */
			WorldWindModelEvent event = null;
			try {
				event = WorldWindModelEvent.valueOf(p_Event.getPropertyName());
			} catch (final IllegalArgumentException e) {
				if (Debug.debug())
					log.debug(String.format(
						"%s is not a handled property.",
						p_Event.getPropertyName()));
			}
			
			if (event != null) {
				// No world wind model event leads to any action; these are listed so that only
				// unknown constants log a warning.
				switch (event) {
					case FEATURED_LAYER_CHANGED:
					case FEATURED_LAYER_TILING_CHANGED:
					case FOCUS_ON_DATASET:
					case SHAPEFILE_CHECKED:
					case SHAPEFILE_LAYER_CHECKED:
					case SHAPEFILE_LAYER_SELECTED:
					case SHAPEFILE_LAYERS_CHANGED:
					case SUPPORTING_LAYER_VISIBILITY_CHANGED:
					case VIEW_SYNC_CHANNEL_CHANGED:
					case WMS_ENTRIES_ADDED:
					case WMS_ENTRIES_REMOVED:
					case WMS_ENTRIES_VISIBILITY_CHANGED:
						break;
	
					default:
						log.warn(String.format(
							"Unhandled event type: %s", event));
				}
			}
		}
	}

	/**
	 * Remove a data model and its associated WW model from this manager.
	 * 
	 * @param p_DataModel Data model to remove.
	 * @precondition p_DataModel is listed within the manager.
	 * @postcondition p_DataModel and its associated WW model are removed, no longer listening
	 *     to it.
	 */
	void remove(final IDataModel p_DataModel) {
		// An unregistered model throws; both listeners are removed before the maps are changed.
		if (m_DataModelList.contains(p_DataModel)) {
			stopListening(m_WWModels.get(p_DataModel));
			stopListening(p_DataModel);

			m_WWModels.remove(p_DataModel);
			m_DataModelList.remove(p_DataModel);
		} else {
			throw new IllegalArgumentException(
				"Provided data model not managed by this manager.");
		}
	}

	@Override
	public String toString() {
		// Lists only the managed data models.
		return MoreObjects.toStringHelper(this)
			.add("dataModels", Arrays.toString(MoreObjects
				.firstNonNull(m_DataModelList, Lists.newArrayList()).toArray()))
		.toString();
	}
}
