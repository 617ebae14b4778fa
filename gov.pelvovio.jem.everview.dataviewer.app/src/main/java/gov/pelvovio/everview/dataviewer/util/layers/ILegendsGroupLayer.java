package gov.pelvovio.everview.dataviewer.util.layers;

import gov.nasa.worldwind.layers.Layer;

import java.util.Optional;

/**
 * The interface Legends group layer.
 */
public interface ILegendsGroupLayer extends Layer {
	/**
	 * Add supporting legend layer.
	 *
	 * @param p_Layer
	 *            the layer
	 */
	void addSupportingLegendLayer(Layer p_Layer);

	/**
	 * Remove supporting legend layer.
	 *
	 * @param p_Layer
	 *            the layer
	 */
	void removeSupportingLegendLayer(Layer p_Layer);

	/**
	 * Sets data legend layer.
	 *
	 * @param p_Layer
	 *            the layer
	 */
	void setDataLegendLayer(Optional<Layer> p_Layer);
}
