/*
 * Makes a layer's opacity mean the opacity of its annotations, so that reading or setting it acts
 * on every annotation in the layer.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import gov.nasa.worldwind.layers.AnnotationLayer;
import gov.nasa.worldwind.render.Annotation;

/**
 * Wraps {@link AnnotationLayer} Consolidates the annotations for given layer allowing for simpler
 * interactions.
 * 
 *
 */
public class ShapefileAnnotationsLayer extends AnnotationLayer
{

	@Override
	public double getOpacity()
	{
		for (Annotation annot : getAnnotations())
		{
			// The value comes from the first annotation; an empty layer falls back to the layer's
			// own opacity.
			return annot.getAttributes().getOpacity();
		} // returns first if it exists

		return super.getOpacity();
	}

	@Override
	public void setOpacity(double opacity)
	{
		super.setOpacity(opacity);

		// Each annotation's own attributes get the new value, which keeps later reads in
		// getOpacity in step.
		for (Annotation annotation : getAnnotations())
		{
			annotation.getAttributes().setOpacity(opacity);
		}
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
