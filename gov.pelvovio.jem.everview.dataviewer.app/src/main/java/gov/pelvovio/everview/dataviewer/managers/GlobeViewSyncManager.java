/*
 * Keeps the globe cameras of registered world wind models in step when they share a sync channel.
 * Models are added and removed through the package methods, and their property events arrive in
 * propertyChange. A channel change copies a peer's view into the model and attaches that channel's
 * shared view listener. From then on, each camera change in one view is copied into every other
 * view on the same channel. Focus events center and zoom peers on the sender's bounding sector.
 * The real-time flag, read from preferences at construction and on preference change, decides
 * whether camera changes are propagated while the source view is still animating.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.nasa.worldwind.View;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

/**
 * Manager class responsible for managing synchronized views in world wind panels.
 * 
 */
class GlobeViewSyncManager extends AbstractManager
{
	// --- Private Static Methods ---------------------------------------------

	/**
	 * Copy properties from one view to another.
	 * 
	 * @param p_SourceView
	 * @param p_Destination
	 */
	private static void copyView(final BasicOrbitView p_SourceView, final BasicOrbitView p_Destination)
	{
		p_Destination.setEyePosition(p_SourceView.getCurrentEyePosition());
		// Center, pitch, zoom, heading and roll are applied after the eye position, so the
		// destination ends with the source's own values for each of them.
		p_Destination.setCenterPosition(p_SourceView.getCenterPosition());
		p_Destination.setPitch(p_SourceView.getPitch());
		p_Destination.setZoom(p_SourceView.getZoom());
		p_Destination.setHeading(p_SourceView.getHeading());
		p_Destination.setRoll(p_SourceView.getRoll());
	}



	// --- Fields -------------------------------------------------------------

	/** Singleton instance reference. **/
	private static final GlobeViewSyncManager INSTANCE = new GlobeViewSyncManager();

	/** Property determines if the manager should update synced views in realtime. **/
	private boolean m_SyncRealTime;

	/** List of registered wwmodels. **/
	private final List<IWorldWindModel> m_WorldWindModelList = Lists.newArrayList();

	/** Map of view listeners for each channel. **/
	private final Map<SyncChannel, PropertyChangeListener> m_ViewListeners;



	// --- Methods ------------------------------------------------------------

	/**
	 * Singleton accessor.
	 * 
	 * @return shared instance of view sync manager.
	 */
	static synchronized GlobeViewSyncManager getInstance()
	{
		// The instance is built when the class loads, so every caller shares one model list and
		// one set of channel listeners.
		return INSTANCE;
	}

	/**
	 * Hidden constructor.
	 */
	private GlobeViewSyncManager()
	{
		// The map must exist before listeners are put into it. Only CHANNEL_A and CHANNEL_B get a
		// listener, so a lookup for any other channel yields null.
		m_ViewListeners = Maps.newHashMap();
		setupViewListenerForChannel(m_ViewListeners, SyncChannel.CHANNEL_A);
		setupViewListenerForChannel(m_ViewListeners, SyncChannel.CHANNEL_B);

		// Read real time preference
		m_SyncRealTime = Pref.GLOBE_VIEW_SYNCHRONIZATION_REAL_TIME.getBoolean();
	}

	/**
	 * Add a wwmodel to the view sync manager so it can be managed.
	 * 
	 * @param p_WorldWindModel
	 */
	void addWorldWindModel(final IWorldWindModel p_WorldWindModel)
	{
		// startListening runs on every call; the contains check only keeps the model list free of
		// duplicates.
		startListening(p_WorldWindModel);

		if (!m_WorldWindModelList.contains(p_WorldWindModel)) {
			m_WorldWindModelList.add(p_WorldWindModel);
		}
	}

	@Override
	public void handlePreferenceChange(final PrefKey p_Key, final Object p_OldValue, final Object p_NewValue)
	{
		// The base class handles the change first. The flag is then read again from Pref rather
		// than taken from p_NewValue.
		super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);

		// Handle preference change
		switch (p_Key) {
			case GLOBE_VIEW_SYNCHRONIZATION_REAL_TIME:
				m_SyncRealTime = Pref.GLOBE_VIEW_SYNCHRONIZATION_REAL_TIME.getBoolean();
				break;
			default:
				break;
		}
	}

	/**
	 * Helper method to handle focus events sent from wwmodel objects. Currently this only handles
	 * center and snap style focus, not sweep zoom style focuses.
	 * 
	 * @param p_Model model that sent the focus.
	 * @param p_FocusType focus type requested.
	 */
	private void handleWWModelFocus(final IWorldWindModel p_Model, final FocusType p_FocusType)
	{
		Preconditions.checkNotNull(p_Model, "Model argument required.");
		Preconditions.checkNotNull(p_FocusType, "Focus type argument required.");

		// Sync based on channels and focus type.
		// Currently centers on extents so there is only fitZoom sync.
		SyncChannel channel = p_Model.getViewSyncChannel();
		// Models on NO_CHANNEL are never synced, and a NONE focus requests nothing, so both leave
		// the peers untouched.
		if (Objects.equal(channel, SyncChannel.NO_CHANNEL)) return;
		if (Objects.equal(p_FocusType, FocusType.NONE)) return;

		// Smoothing requires zooming in and out to focus. This makes it difficult to fit zoom, so if
		// enabled, just skip the rest of this method.
		if (Pref.GLOBE_VIEW_ENABLE_SMOOTHING.getBoolean()) return;

		// Center and zoom to sector of wwmodel that sent the focus.
		Sector sector = p_Model.getDataLayer().getOverlayGroup().getBoundingSector();

		// Sync all wwmodels on the same channel with this center and zoom.
		for (IWorldWindModel m : m_WorldWindModelList) {
			// The sender is skipped because it already handles its own focus. Every other model on
			// the channel is centered and zoomed to the same sector.
			if (m.getViewSyncChannel().equals(channel) && !m.equals(p_Model)) {
				m.setCenterOn(sector);
				m.setZoomTo(sector);
			}
		}
	}

	/**
	 * Helper method to handle when a given wwmodel is set to a channel. This will attempt to sync
	 * views if there is already a wwmodel on the given channel.
	 * 
	 * @param p_WWModel model that has had it's channel changed
	 * @param p_OldViewSyncChannel old sync channel (may be null for unset)
	 * @param p_NewViewSyncChannel new sync channel (cannot be null)
	 */
	private void handleWWModelViewSyncChannel(final IWorldWindModel p_WWModel, final SyncChannel p_OldViewSyncChannel,
			final SyncChannel p_NewViewSyncChannel)
	{
		SyncChannel prevChannel = p_OldViewSyncChannel;
		SyncChannel channel = Preconditions.checkNotNull(p_NewViewSyncChannel, "Sync channel cannot be null.");
		IWorldWindModel model = Preconditions.checkNotNull(p_WWModel, "World wind model cannot be null.");
		View view = model.getView();

		// Remove previous listener if it exists
		if (prevChannel != null && prevChannel != SyncChannel.NO_CHANNEL) {
			// Detaching the old channel's listener stops this view from driving the cameras of its
			// former peers.
			PropertyChangeListener listener = m_ViewListeners.get(prevChannel);
			view.removePropertyChangeListener(listener);
		}

		// Sync the view with the first instance of a matching channel.
		for (IWorldWindModel m : m_WorldWindModelList) {
			if (channel != SyncChannel.NO_CHANNEL && m.getViewSyncChannel().equals(channel) && !m.equals(model)) {
				copyView((BasicOrbitView) m.getView(), (BasicOrbitView) view);
				break;
			}
		}

		// Also add a new property change listener to keep the view synced.
		if (channel != SyncChannel.NO_CHANNEL) {
			PropertyChangeListener listener = m_ViewListeners.get(channel);
			// Removing before adding means that setting the same channel again does not register
			// the listener twice on this view.
			view.removePropertyChangeListener(listener);
			view.addPropertyChangeListener(listener);
		}

		model.refresh();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent p_Event)
	{
		// Only events from world wind models are handled. The property name is mapped to a
		// WorldWindModelEvent by name, and a name with no matching constant makes valueOf throw,
		// which leaves event null. Such events are only logged when debugging is on.
		Object s = p_Event.getSource();
		if (s instanceof IWorldWindModel) {
			WorldWindModelEvent event = null;
			try {
				event = WorldWindModelEvent.valueOf(p_Event.getPropertyName());
			}
			catch (IllegalArgumentException e) {
				if (Debug.debug()) log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
			}
			if (event != null) {
				switch (event) {
					// Layer events don't effect the camera view
					case FEATURED_LAYER_CHANGED:
					// These layer events do not move the camera, so they are deliberately ignored.
					case FEATURED_LAYER_TILING_CHANGED:
					case SHAPEFILE_CHECKED:
					case SHAPEFILE_LAYER_CHECKED:
					case SHAPEFILE_LAYER_SELECTED:
					case SHAPEFILE_LAYERS_CHANGED:
					case SUPPORTING_LAYER_VISIBILITY_CHANGED:
					case WMS_ENTRIES_ADDED:
					case WMS_ENTRIES_REMOVED:
					case WMS_ENTRIES_VISIBILITY_CHANGED:
						break;
					case FOCUS_ON_DATASET:
						handleWWModelFocus(IWorldWindModel.class.cast(p_Event.getSource()),
								FocusType.class.cast(p_Event.getNewValue()));
						break;
					case VIEW_SYNC_CHANNEL_CHANGED:
						// The old value is null when the model had no channel before, which
						// handleWWModelViewSyncChannel accepts.
						handleWWModelViewSyncChannel(IWorldWindModel.class.cast(p_Event.getSource()),
								SyncChannel.class.cast(p_Event.getOldValue()),
								SyncChannel.class.cast(p_Event.getNewValue()));
						break;
					default:
						// Any enum constant not listed above reaches this case and is logged as a
						// warning.
						log.warn(String.format("Unhandled event type: %s", event));
						break;
				}
			}
		}
	}

	/**
	 * Stop managing the view for a wwmodel.
	 * 
	 * @param p_WorldWindModel
	 */
	void removeWorldWindModel(final IWorldWindModel p_WorldWindModel)
	{
		// This mirrors addWorldWindModel. stopListening runs even if the model was never added.
		stopListening(p_WorldWindModel);

		if (m_WorldWindModelList.contains(p_WorldWindModel)) {
			m_WorldWindModelList.remove(p_WorldWindModel);
		}
	}

	/**
	 * Helper method to setup view listeners.
	 * 
	 * @param p_ViewListeners
	 * @param p_Channel
	 */
	private void setupViewListenerForChannel(final Map<SyncChannel, PropertyChangeListener> p_ViewListeners,
			final SyncChannel p_Channel)
	{
		// One listener object serves every view on a channel. It reads m_SyncRealTime and the
		// model list when each event fires, so later preference changes and registrations take
		// effect without rebuilding it.
		p_ViewListeners.put(p_Channel, new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent p_Event)
			{
				// WW view cam update logic is contained in this event block.
				if (p_Event.getNewValue() instanceof BasicOrbitView) {
					// Only events whose new value is an orbit view are treated as camera updates;
					// all other view events are ignored.
					BasicOrbitView newValue = (BasicOrbitView) p_Event.getNewValue();

					// check preference for realtime sync; skip while the source view is still animating.
					if (!m_SyncRealTime && newValue.isAnimating()) return;

					// For example, with real-time sync off, events that arrive while the source is
					// animating return above, so peers follow only on events fired once the source
					// view has stopped animating.
					for (IWorldWindModel model : m_WorldWindModelList) {
						BasicOrbitView view = (BasicOrbitView) model.getView();

						// sync model view if
						// 1. has a view
						// 2. has the same channel
						// 3. views are different references
						if (view != null && model.getViewSyncChannel().equals(p_Channel)
								&& !model.getView().equals(newValue)) {
							// Any animation running on the target is stopped first so it cannot
							// move the camera away from the copied state.
							if (view.isAnimating()) {
								view.stopAnimations();
							}
							copyView(newValue, view);
							// The model is refreshed after each copy so the updated camera is
							// shown.
							model.refresh();
						}
					}
				}
			}
		});
	}
}
