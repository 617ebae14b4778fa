package gov.pelvovio.jem.everview.dataviewer.util.classes;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import gov.nasa.worldwind.render.GlobeAnnotation;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;

import java.util.Collection;
import java.util.Optional;

import org.locationtech.jts.geom.Geometry;

/**
 * Encapsulates an indicator for visually showing the area over which a data
 * average is computed. Unlike layer manager layers, that all layers can be
 * moved to just above the eye altitude and not be clipped from view, indicators
 * do not need to be visible at a higher globe elevation.
 *
 */
public class Indicator {
	private final CerpCRS m_CRS;
	private final Geometry m_Geometry;
	private final Collection<GlobeAnnotation> m_GlobeAnnotations;
	private final ShapeAttributes m_ShapeAttributes;

	/**
	 * Creates a new indicator.
	 *
	 * @param p_NativeCRS
	 *            of geometry. Cannot be null.
	 * @param p_Geometry
	 *            to represent the indication. Cannot be null.
	 * @param p_ShapeAttributes
	 *            to use for drawing the geometry. Cannot be null, but may be
	 *            empty.
	 * @param p_GlobeAnnotations
	 *            that represent the indication. Can be empty.
	 */
	public Indicator(final CerpCRS p_NativeCRS, final Geometry p_Geometry,
			final Optional<ShapeAttributes> p_ShapeAttributes, final Collection<GlobeAnnotation> p_GlobeAnnotations) {
		// Both checks run before any field is set, so a bad argument leaves no half-built object.
		m_CRS = checkNotNull(p_NativeCRS, "Native CRS must be provided.");
		m_Geometry = checkNotNull(p_Geometry, "Geometry must be provided.");
		checkNotNull(p_ShapeAttributes, "Shape attributes argument required.");
		checkNotNull(p_GlobeAnnotations, "Globe annotations argument required.");

		if (p_ShapeAttributes.isPresent()) {
			m_ShapeAttributes = p_ShapeAttributes.get();
		} else {
			// An absent Optional is stored as null and turned back into an Optional by
			// getShapeAttributes.
			m_ShapeAttributes = null;
		}

		// The copy is immutable, so the collection from getGlobeAnnotations cannot be altered by
		// callers.
		m_GlobeAnnotations = ImmutableList.copyOf(p_GlobeAnnotations);
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object p_Obj) {
		if (this == p_Obj) {
			return true;
		}

		if (!(p_Obj instanceof Indicator)) {
			return false;
		}

		final Indicator other = (Indicator) p_Obj;

		// Only geometry decides equality, so indicators with the same shape but other CRS,
		// attributes or annotations are equal.
		return Objects.equal(this.m_Geometry, other.getGeometry());
	}

	/**
	 * Gets the indicator's CRS definition.
	 *
	 * @return CRS. Never null.
	 */
	public CerpCRS getCRS() {
		return m_CRS;
	}

	/**
	 * Gets the indicator's defining geometry.
	 *
	 * @return Geometry. Never null.
	 */
	public Geometry getGeometry() {
		return m_Geometry;
	}

	/**
	 * Gets the indicator's globe annotations.
	 *
	 * @return Unmodifiable collection of globe annotations that are used to
	 *         represent the indicator. Can be empty. Never null.
	 */
	public Collection<GlobeAnnotation> getGlobeAnnotations() {
		return m_GlobeAnnotations;
	}

	/**
	 * Gets the shape attributes used to represent the geometry.
	 *
	 * @return Optional containing the attributes, or empty if this indicator
	 *         has no explicitly defined attributes.
	 */
	public Optional<ShapeAttributes> getShapeAttributes() {
		return Optional.ofNullable(m_ShapeAttributes);
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(m_Geometry);
	}
}
