package gov.pelvovio.everview.dataviewer.util.layers;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.AnnotationLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.RenderableLayer;

import java.util.Optional;

/**
 * The Interface IShapefileLayer.
 *
 * Container for renderable layer and annotations layer for a shapefile.
 *
 */
public interface IShapefileLayer extends Comparable<IShapefileLayer> {

	/**
	 * Gets the annotations.
	 *
	 * @return the annotations, or empty if there are none
	 */
	Optional<? extends AnnotationLayer> getAnnotations();

	/**
	 * Gets the bounding sector.
	 *
	 * @return the bounding sector
	 */
	Sector getBoundingSector();

	/**
	 * Gets the legend.
	 *
	 * @return the legend, or empty if there is none
	 */
	Optional<? extends Layer> getLegend();

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Gets the shapes layer.
	 *
	 * @return the shapes layer
	 */
	RenderableLayer getShapesLayer();
}
