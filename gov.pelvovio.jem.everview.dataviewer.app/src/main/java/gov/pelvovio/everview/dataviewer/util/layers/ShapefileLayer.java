/*
 * Groups the layers that make up one shapefile: a required shapes layer and bounding sector, plus
 * an optional annotation layer and legend. Instances are made only through Builder, whose values
 * are checked in the private constructor when build runs. Equality, hashing and ordering all rest
 * on the name alone, so two instances with the same name count as the same entry in sets and
 * sorted collections.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.AnnotationLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.pelvovio.jem.internal.model.interfaces.IBuilder;

import java.util.Optional;

/**
 * {@link ShapefileLayer}
 * 
 *
 */
public class ShapefileLayer implements IShapefileLayer
{
	/**
	 * {@link Builder} pattern.
	 * 
	 */
	public static class Builder implements IBuilder<IShapefileLayer>
	{
		/**
		 * Values gathered until build; all start as null and only the shapes layer is checked when
		 * set.
		 */
		private AnnotationLayer m_bAnnotationLayer;
		private Sector m_bBoundingSector;
		private Layer m_bLegendLayer;
		private String m_bName;
		private RenderableLayer m_bShapeLayer;

		/**
		 * Private so that instances are started through builder().
		 */
		private Builder()
		{
			m_bName = null;
			m_bShapeLayer = null;
			m_bAnnotationLayer = null;
			m_bBoundingSector = null;
			m_bLegendLayer = null;
		}

		@Override
		public IShapefileLayer build() throws Exception
		{
			// Throws NullPointerException when the shapes layer or bounding sector was never set.
			return new ShapefileLayer(this);
		}

		public Builder withAnnotationLayer(AnnotationLayer annotationLayer)
		{
			m_bAnnotationLayer = annotationLayer;
			return this;
		}

		public Builder withBoundingSector(Sector sector)
		{
			m_bBoundingSector = sector;
			return this;
		}

		/** Optional. */
		public Builder withLegendLayer(Layer legend)
		{
			m_bLegendLayer = legend;
			return this;
		}

		/** Optional. Defaults to shapes layer. */
		public Builder withName(String name)
		{
			m_bName = name;
			return this;
		}

		public Builder withShapesLayer(RenderableLayer shapesLayer)
		{
			// A null shapes layer is rejected here, at the call, instead of at build.
			m_bShapeLayer = Preconditions.checkNotNull(shapesLayer, "Shapes layer cannot be null.");

			return this;
		}
	}

	public static Builder builder()
	{
		return new Builder();
	}

	private final AnnotationLayer m_AnnotationLayer;

	private final Sector m_BoundingSector;

	/**
	 * The only field that is not final; setLegend can replace it after build.
	 */
	private Layer m_LegendLayer;
	private final String m_Name;
	private final RenderableLayer m_ShapeLayer;

	private ShapefileLayer(Builder builder)
	{
		m_ShapeLayer = Preconditions.checkNotNull(builder.m_bShapeLayer, "Shape layer cannot be null.");
		m_BoundingSector = Preconditions.checkNotNull(builder.m_bBoundingSector, "Bounding sector for shapes layer required.");

		// Name order: the builder's name, else the shapes layer's name, else the shapes layer's
		// toString. A shapes layer named "roads" with no builder name gives "roads".
		m_Name = MoreObjects.firstNonNull(builder.m_bName, MoreObjects.firstNonNull(m_ShapeLayer.getName(), m_ShapeLayer.toString()));

		m_AnnotationLayer = builder.m_bAnnotationLayer;
		m_LegendLayer = builder.m_bLegendLayer;
	}

	@Override
	public int compareTo(IShapefileLayer other)
	{
		// Orders by name only, matching equals.
		return ComparisonChain.start().compare(this.getName(), other.getName()).result();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		// Any IShapefileLayer implementation can be equal to this one when the names match.
		if (!(obj instanceof IShapefileLayer))
		{
			return false;
		}

		IShapefileLayer other = IShapefileLayer.class.cast(obj);
		return Objects.equal(this.getName(), other.getName());
	}

	@Override
	public Optional<? extends AnnotationLayer> getAnnotations()
	{
		return Optional.ofNullable(m_AnnotationLayer);
	}

	@Override
	public Sector getBoundingSector()
	{
		return m_BoundingSector;
	}

	@Override
	public Optional<? extends Layer> getLegend()
	{
		return Optional.ofNullable(m_LegendLayer);
	}

	@Override
	public String getName()
	{
		return m_Name;
	}

	@Override
	public RenderableLayer getShapesLayer()
	{
		return m_ShapeLayer;
	}

	@Override
	public int hashCode()
	{
		// Hashes the name so that it agrees with equals.
		return Objects.hashCode(this.getName());
	}

	/**
	 * Changing the legend does not affect equality, hashing or ordering, since those use only the
	 * name.
	 */
	public void setLegend(Layer legend)
	{
		m_LegendLayer = legend;
	}

	@Override
	public String toString()
	{
		// The annotations layer name is added only when an annotation layer is present.
		MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this).add("shapes", this.getShapesLayer().getName());

		if (this.getAnnotations().isPresent())
		{
			builder.add("annotations", this.getAnnotations().get().getName());
		}

		return builder.toString();
	}
}
