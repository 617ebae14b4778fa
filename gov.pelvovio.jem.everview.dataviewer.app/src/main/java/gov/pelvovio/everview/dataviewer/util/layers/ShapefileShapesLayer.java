/*
 * Makes a layer's opacity mean the interior opacity of its surface shapes, so reading or setting
 * it acts on the fill of every SurfaceShape in the layer.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.render.SurfaceShape;

/**
 * Wraps {@link RenderableLayer} Consolidates {@link Renderable} types for given layer {@link
 * ShapefileShapesLayer} allowing for simplified interaction.
 * 
 *
 */
public class ShapefileShapesLayer extends RenderableLayer
{
	@Override
	public double getOpacity()
	{
		// Returns the interior opacity of the first SurfaceShape; renderables of other types are
		// skipped, and with no surface shape the layer's own opacity is returned.
		for (Renderable renderable : getRenderables())
		{
			if (renderable instanceof SurfaceShape)
			{
				SurfaceShape shape = SurfaceShape.class.cast(renderable);
				return shape.getAttributes().getInteriorOpacity();
			}
		}

		return super.getOpacity();
	}

	@Override
	public void setOpacity(double opacity)
	{
		super.setOpacity(opacity);

		// Only SurfaceShape renderables are updated, and only their interior opacity.
		for (Renderable renderable : getRenderables())
		{
			if (renderable instanceof SurfaceShape)
			{
				SurfaceShape shape = SurfaceShape.class.cast(renderable);
				shape.getAttributes().setInteriorOpacity(opacity);
			}
		}
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
