/*
 * Presenter for the layer manager dialog: it collects each globe section's WorldWind layer manager
 * into the model, opens the view with one tab of layers per section, and turns view events into
 * changes on those managers. The constructor must run initializeModel before initializeView,
 * because the view is filled from the model's section map. View events arrive through
 * propertyChange, are mapped by property name to LayerManagerViewEvent, and are sent to the drag,
 * selection or opacity handlers. Every handler finds its target through the selected tab's section
 * ID and refreshes that section's manager afterwards.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.layers.Layer;
import gov.pelvovio.everview.dataviewer.eventproperty.LayerManagerViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.ILayerManagerModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.ILayerManagerView;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindLayerManager;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.swt.graphics.Point;

public class LayerManagerPresenter
		extends AbstractEverVIEWPresenter<ILayerManagerModel, ILayerManagerView>
{
	public LayerManagerPresenter(final Callable<ILayerManagerModel> p_ModelCallable,
	        final Callable<ILayerManagerView> p_ViewCallable) throws Exception
	{
		super(p_ModelCallable, p_ViewCallable);

		initializeModel();
		initializeView();
	}

	@Override
	public void handlePreferenceChange(final PrefKey p_Key, final Object p_OldValue,
	        final Object p_NewValue)
	{
		// Only delegates to the base null check; this presenter takes no action on preferences.
		super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);
	}

	private void handleViewEvent(final PropertyChangeEvent p_Event)
	{
		LayerManagerViewEvent event = null;
		try {
			// Property names that are not LayerManagerViewEvent constants throw here. They are
			// logged in debug mode and then ignored.
			event = LayerManagerViewEvent.valueOf(p_Event.getPropertyName());
		} catch (final IllegalArgumentException e) {
			if (Debug.debug())
				log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
		}

		if (event == null)
			return;

		switch (event) {
		case LAYER_DRAGGED:
			// For LAYER_DRAGGED the event's new value must be a Map.Entry of the dragged layer and
			// its offset in the view.
			handleViewLayerDragged((Map.Entry<Layer, Integer>)p_Event.getNewValue());
			break;
		case LAYER_SELECTION_CHANGED:
			handleViewLayerSelectionChanged();
			break;
		case OPACITY_VALUE_CHANGED:
			handleViewOpacityValueChanged();
			break;
		default:
			break;
		}
	}

	private void handleViewLayerDragged(final Map.Entry<Layer, Integer> p_LayerEntry)
	{
		final int sectionID = m_View.getSelectedTabID();
		final Layer layer = p_LayerEntry.getKey();
		// The view lists layers in reverse of the manager's order (see initializeView), so the
		// offset is negated: a view offset of 2 becomes move(layer, -2).
		final int netChange = -p_LayerEntry.getValue();

		// Does nothing when no tab is selected, no layer is given, or the offset is zero.
		final boolean isValid = sectionID >= 0 && layer != null && netChange != 0;
		if (!isValid)
			return;

		final WorldWindLayerManager worldWindLayerManager = m_Model.getSectionLayerManagers().get(
		        sectionID);
		worldWindLayerManager.move(layer, netChange);
		// Refreshes after the move so the section's globe shows the new layer order.
		worldWindLayerManager.refresh();
	}

	private void handleViewLayerSelectionChanged()
	{
		final Layer layer = m_View.getSelectedLayer();

		// The opacity scale is enabled only while a layer is selected, and then set to that
		// layer's current opacity.
		m_View.setOpacityScaleEnabled(layer != null);

		if (layer == null)
			return;

		m_View.setOpacityScaleValue(layer.getOpacity());
	}

	private void handleViewOpacityValueChanged()
	{
		final int sectionID = m_View.getSelectedTabID();
		final Layer layer = m_View.getSelectedLayer();
		final double opacity = m_View.getOpacityScaleValue();

		if (sectionID < 0 || layer == null)
			return;

		// The opacity is applied to the layer object first. The view selection and then the
		// section's manager are refreshed so both show the new value.
		layer.setOpacity(opacity);
		m_View.refreshSelection();
		final WorldWindLayerManager worldWindLayerManager =
				m_Model.getSectionLayerManagers().get(sectionID);
		worldWindLayerManager.refresh();
	}

	private void initializeModel()
	{
		final WorkbenchManager workbenchManager = WorkbenchManager.getInstance();
		final ImmutableMap.Builder<Integer, WorldWindLayerManager> layerManagers =
		        ImmutableMap.builder();

		// Only models that are IWorldWindModel contribute. A section holding two such models would
		// put a duplicate key and make build() throw.
		for (final Integer sectionID : workbenchManager.getSectionIDsInUse()) {
			for (final IModel model : workbenchManager.getModels(sectionID)) {
				if (!(model instanceof IWorldWindModel))
					continue;

				final IWorldWindModel wwModel = IWorldWindModel.class.cast(model);
				final WorldWindLayerManager worldWindLayerManager = wwModel.getLayerManager();

				layerManagers.put(sectionID, worldWindLayerManager);
			}
		}

		m_Model.setSectionLayerManagers(layerManagers.build());
	}

	private void initializeView()
	{
		// The view is sized, titled, created and opened before any tabs are filled with layers.
		m_View.setInitialSize(new Point(640, 480));
		m_View.setTitle("Layer Manager");
		m_View.createView();

		m_View.open();

		final WorkbenchManager workbenchManager = WorkbenchManager.getInstance();
		int selectedID = workbenchManager.getActiveSectionID();

		final ImmutableMap<Integer, WorldWindLayerManager> sectionLayerManagers =
		        m_Model.getSectionLayerManagers();
		// Sections are visited in ascending ID order. When no section is active (negative ID), the
		// lowest one is selected: active -1 with sections {3, 1} selects 1.
		for (final Integer sectionID : Sets.newTreeSet(sectionLayerManagers.keySet())) {
			if (selectedID < 0)
				selectedID = sectionID;

			final WorldWindLayerManager layerManager = sectionLayerManagers.get(sectionID);
			final List<Layer> layers = Lists.newArrayList(layerManager.getLayers());
			// Layers are shown reversed relative to the manager's order, which
			// handleViewLayerDragged undoes by negating the offset.
			Collections.reverse(layers);
			m_View.setLayers(sectionID, ImmutableList.copyOf(layers));
		}

		m_View.setSelectedTabID(selectedID);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent p_Event)
	{
		final Object s = p_Event.getSource();
		// Only events coming from an ILayerManagerView are handled; events from any other source
		// are ignored.
		if (s instanceof ILayerManagerView) {
			handleViewEvent(p_Event);
		}
	}
}
