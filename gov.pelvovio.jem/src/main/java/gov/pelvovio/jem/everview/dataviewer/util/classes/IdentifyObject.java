package gov.pelvovio.jem.everview.dataviewer.util.classes;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.locationtech.jts.algorithm.ConvexHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * A Java bean class that encapsulates all attributes and functionality required
 * by the identify mechanism.
 *
 */
public class IdentifyObject {
	/**
	 * Enumeration that defines an identify object label format.
	 */
	public enum Format {
		/**
		 * Represents a rule for a centroid's longitude. Default; "%CX".
		 */
		CENTROID_X("%CX"),

		/**
		 * Represents a rule for a centroid's latitude. Default; "%CY".
		 */
		CENTROID_Y("%CY"),

		/**
		 * Represents a rule for the value. Default; "%V" or "=".
		 */
		VALUE("%V", "=");

		private final Set<String> m_Codes;

		Format(final String... p_Codes) {
			// A linked set drops repeated codes but keeps their declared order, so replacements
			// run in that order.
			m_Codes = Sets.newLinkedHashSet(Lists.newArrayList(p_Codes));
		}

		/**
		 * Gets an immutable <code>List</code> of format codes.
		 *
		 * @return
		 */
		public List<String> getFormatCodes() {
			return ImmutableList.copyOf(m_Codes);
		}
	}

	private static final Logger log = Logger
			.getLogger(IdentifyObject.class);

	/**
	 * A one-entry cache keyed on TRUE memoizes the coordinate list; the geometry is final, so the
	 * list never goes stale.
	 */
	private final Cache<Boolean, ImmutableList<Coordinate>> m_Coordinates = CacheBuilder.newBuilder()
			.maximumSize(1L).build();
	private final ImmutableList<LatLon> m_CoordinatesLatLon;
	private final CerpCRS m_CRS;
	private final Geometry m_Geometry;
	private AbstractLabelProvider m_LabelProvider;
	private String m_NameFormat;
	private String m_NameValue;
	private final List<Coordinate> m_SnappedCoordinates;
	private final List<DimSpec> m_SnappedIndices;
	private final GeometryType m_Type;
	private Optional<Number> m_Value;
	private ValueAggregationMethod m_ValueAggregationMethod;
	private String m_ValueFormatted;

	/**
	 * Create a new identify object.
	 *
	 * @param p_NativeCRS
	 * @param p_NamedGeometry
	 * @param p_LatLons
	 *            A list of at least one lat/lon that defines the path the
	 *            {@link IdentifyObject#m_Geometry} was created from. Unless it
	 *            holds a single lat/lon, the list must be the number of
	 *            geometry coordinates plus 1. For example, given a line string
	 *            with 8 nodes, then the number of lat/lons must be 9.
	 */
	public IdentifyObject(final CerpCRS p_NativeCRS, final NamedGeometry p_NamedGeometry, final List<LatLon> p_LatLons) {
		checkNotNull(p_NativeCRS, "CRS cannot be null.");
		checkNotNull(p_NamedGeometry, "Named geometry cannot be null.");
		checkArgument(p_NamedGeometry.isValid(), "Named geometry is not valid.");
		checkNotNull(p_LatLons, "LatLons must be specified.");
		checkArgument(p_LatLons.size() > 0, "LatLons must be specified.");
		// A single lat/lon is always accepted; otherwise the path carries one more point than the
		// geometry, e.g. 8 nodes need 9 lat/lons.
		checkArgument(p_LatLons.size() == 1
				|| p_NamedGeometry.getGeometry().getCoordinates().length + 1 == p_LatLons.size(),
				"Provided latlons array is not the correct length.");

		m_CRS = p_NativeCRS;
		m_Geometry = p_NamedGeometry.getGeometry();
		m_Type = GeometryType.getType(m_Geometry);
		m_ValueAggregationMethod = ValueAggregationMethod.AVERAGE;
		m_Value = Optional.empty();
		m_ValueFormatted = "";
		m_SnappedIndices = Lists.newArrayList();
		m_SnappedCoordinates = Lists.newArrayList();
		m_CoordinatesLatLon = ImmutableList.copyOf(p_LatLons);

		// Runs after every field is set, and leaves the resolved name empty until first asked for.
		setName(p_NamedGeometry.getName());
		setLabelProvider(new StandardIdentifyObjectLabelProvider());
	}

	/**
	 * Copy constructor: lists are copied so snapping changes on the copy leave the source alone,
	 * while geometry, CRS and label provider are shared.
	 */
	public IdentifyObject(final IdentifyObject p_IdentifyObject) {
		m_SnappedIndices = Lists.newArrayList(p_IdentifyObject.m_SnappedIndices);
		m_SnappedCoordinates = Lists.newArrayList(p_IdentifyObject.m_SnappedCoordinates);
		m_CoordinatesLatLon = ImmutableList.copyOf(p_IdentifyObject.m_CoordinatesLatLon);
		m_Geometry = p_IdentifyObject.m_Geometry;
		m_Type = checkNotNull(p_IdentifyObject.m_Type, "Type not specified.");
		m_ValueAggregationMethod = checkNotNull(p_IdentifyObject.m_ValueAggregationMethod,
				"Value calculation method not specified.");
		setLabelProvider(p_IdentifyObject.m_LabelProvider);
		m_CRS = p_IdentifyObject.m_CRS;

		// Routing through the setters reapplies their null checks and clears the cached resolved
		// name.
		setValue(p_IdentifyObject.m_Value, p_IdentifyObject.m_ValueFormatted);
		setName(p_IdentifyObject.m_NameFormat);
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object p_Obj) {
		if (this == p_Obj) {
			return true;
		}

		if (!(p_Obj instanceof IdentifyObject)) {
			return false;
		}

		final IdentifyObject other = (IdentifyObject) p_Obj;

		// Equality uses only type and lat/lon path, matching hashCode; name, value and snapping
		// are ignored.
		if (this.m_Type == other.getType()) {
			if (Objects.deepEquals(this.m_CoordinatesLatLon, other.m_CoordinatesLatLon)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Get a list of convex hull coordinates. If the geometry is a point, then
	 * the single coordinate is returned.
	 *
	 * @return A list of coordinates. Never null or empty.
	 */
	public List<Coordinate> getConvexHullCoordinates() {
		if (m_Type == GeometryType.POINT) {
			return getCoordinates();
		}

		// The list passed in includes the centroid first, which lies inside the shape and so does
		// not change the hull.
		final ConvexHull convexHull = new ConvexHull(this.getCoordinates().toArray(new Coordinate[0]),
				new GeometryFactory());
		final List<Coordinate> coordinates = Lists.newArrayList(convexHull.getConvexHull().getCoordinates());

		return Collections.unmodifiableList(coordinates);
	}

	/**
	 * Gets the coordinates that comprise the geometry. For non-point
	 * geometries the centroid is included as the first coordinate.
	 *
	 * @return List of coordinates in this identify object's CRS.
	 */
	public List<Coordinate> getCoordinates() {
		try {
			// The callable runs only on a cache miss; a failure is logged and turned into
			// IllegalStateException below.
			return m_Coordinates.get(Boolean.TRUE, new Callable<ImmutableList<Coordinate>>() {
				/*
				 * @see java.util.concurrent.Callable#call()
				 */
				@Override
				public ImmutableList<Coordinate> call() throws Exception {
					final ImmutableList.Builder<Coordinate> builder = ImmutableList.builder();

					// Put the centroid first for non-point geometries.
					if (!Objects.equals(m_Type, GeometryType.POINT)) {
						builder.add(getGeometry().getCentroid().getCoordinate());
					}

					builder.addAll(Lists.newArrayList(m_Geometry.getCoordinates()));

					return builder.build();
				}
			});
		} catch (final ExecutionException e) {
			final String message = String.format("Unable to produce coordinates");
			log.error(message, e);
		}

		// Reached only when the catch ran, since a successful get returns above.
		throw new IllegalStateException("Unable to produce coordinates");
	}

	/**
	 * Gets the coordinates as a list of {@link LatLon}'s. The coordinates
	 * define the path used to make a geometry.
	 *
	 * @return A list of lat/lons. Will never be empty.
	 */
	public List<LatLon> getCoordinatesAsLatLon() {
		return m_CoordinatesLatLon;
	}

	public CerpCRS getCRS() {
		return m_CRS;
	}

	/**
	 * Gets a new <code>CRSTransformer</code> for this identify object's CRS.
	 *
	 * @return Transformer, or null if it could not be created.
	 */
	public CRSTransformer getCRSTransformer() {
		// Every call builds a new transformer; any Throwable, including errors, is logged and
		// gives null.
		try {
			return new CRSTransformer(m_CRS);
		} catch (final Throwable t) {
			log.error("Unable to create transformer.", t);
		}

		return null;
	}

	public Geometry getGeometry() {
		return m_Geometry;
	}

	public AbstractLabelProvider getLabelProvider() {
		return m_LabelProvider;
	}

	/**
	 * Returns the unresolved format text with codes such as "%V" still in it.
	 */
	public synchronized String getName() {
		return m_NameFormat;
	}

	public synchronized String getNameValue() {
		// Null means the resolved name is stale; setName and setValue reset it.
		if (m_NameValue == null) {
			prepareNameValue();
		}

		return m_NameValue;
	}

	public List<Coordinate> getSnappedCoordinates() {
		return Collections.unmodifiableList(m_SnappedCoordinates);
	}

	public List<DimSpec> getSnappedIndices() {
		return Collections.unmodifiableList(m_SnappedIndices);
	}

	public GeometryType getType() {
		return m_Type;
	}

	public synchronized String getValue() {
		return m_ValueFormatted;
	}

	public ValueAggregationMethod getValueAggregationMethod() {
		return m_ValueAggregationMethod;
	}

	public Optional<Number> getValueNumber() {
		return m_Value;
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hash(m_CoordinatesLatLon, m_Type);
	}

	/**
	 * False when empty, and false if any index is negative or of another type; all indices must
	 * pass.
	 */
	public boolean hasValidSnappedIndices() {
		if (m_SnappedIndices.isEmpty()) {
			return false;
		}

		for (final DimSpec index : m_SnappedIndices) {
			switch (index.getType()) {
			case STRUCTURED_GRID: {
				if (index.x() < 0 || index.y() < 0) {
					return false;
				}
				break;
			}

			case UNSTRUCTURED_GRID: {
				if (index.cell() < 0) {
					return false;
				}
				break;
			}

			default: {
				return false;
			}
			}
		}

		return true;
	}

	/**
	 * True as soon as one index lies in the grid; a structured index counts only with both x
	 * and y at zero or above.
	 */
	public boolean isInGrid() {
		for (final DimSpec index : m_SnappedIndices) {
			switch (index.getType()) {
			case STRUCTURED_GRID: {
				if (index.x() >= 0 && index.y() >= 0) {
					return true;
				}
				break;
			}

			case UNSTRUCTURED_GRID: {
				if (index.cell() >= 0) {
					return true;
				}
				break;
			}

			default: {
				// An index of another type ends the scan with false even if later ones lie in the
				// grid.
				return false;
			}
			}
		}

		return false;
	}

	/**
	 * Callers hold the object lock, via getNameValue, so the format, value and resolved name are
	 * read together.
	 */
	private void prepareNameValue() {
		m_NameValue = m_NameFormat;

		/*
		 * Populate the value format codes.
		 */

		final String value = MoreObjects.firstNonNull(this.getValue(), "");

		// Both "%V" and "=" become the formatted value, so a name containing a bare "=" is also
		// replaced.
		for (final String format : Format.VALUE.getFormatCodes()) {
			m_NameValue = m_NameValue.replace(format, value);
		}

		final Coordinate centroid = m_Geometry.getCentroid().getCoordinate();

		final String latLonFormat = "%.5f";
		final String otherFormat = "%.2f";

		for (final String format : Format.CENTROID_X.getFormatCodes()) {
			// Lat/long CRS coordinates get 5 decimals, e.g. -80.12345; projected ones get 2, e.g.
			// 512345.67.
			if (m_CRS.isLatLong()) {
				m_NameValue = m_NameValue.replace(format, String.format("%.5f", centroid.x));
			} else {
				m_NameValue = m_NameValue.replace(format, String.format("%.2f", centroid.x));
			}
		}

		for (final String format : Format.CENTROID_Y.getFormatCodes()) {
			if (m_CRS.isLatLong()) {
				m_NameValue = m_NameValue.replace(format, String.format("%.5f", centroid.y));
			} else {
				m_NameValue = m_NameValue.replace(format, String.format("%.2f", centroid.y));
			}
		}
	}

	/**
	 * Sets the new label provider.
	 *
	 * @param p_LabelProvider
	 *            New label provider. Cannot be null.
	 * @return Self pointer.
	 */
	public IdentifyObject setLabelProvider(final AbstractLabelProvider p_LabelProvider) {
		m_LabelProvider = checkNotNull(p_LabelProvider, "argument cannot be null.");

		return this;
	}

	/**
	 * Sets the <code>IdentifyObject.m_NameFormat</code> and
	 * <code>IdentifyObject.m_NameValue</code> values.
	 *
	 * @param p_NewName
	 *            New name. Cannot be null.
	 *
	 * @return Self pointer.
	 */
	public synchronized IdentifyObject setName(final String p_NewName) {
		checkNotNull(p_NewName, "argument cannot be null.");

		// The name is trimmed, so surrounding spaces never reach the label.
		m_NameFormat = p_NewName.trim();
		m_NameValue = null;

		return this;
	}

	/**
	 * Sets the <code>IdentifyObject.m_SnappedCoordinates</code> values.
	 *
	 * @param p_ClosestInterpolatedCoordinates
	 *            Cannot be null.
	 *
	 * @return Self pointer.
	 */
	public IdentifyObject setSnappedCoordinates(final List<Coordinate> p_ClosestInterpolatedCoordinates) {
		// Clears and refills in place so the unmodifiable views handed out earlier show the new
		// contents; a null list fails after the clear.
		m_SnappedCoordinates.clear();
		m_SnappedCoordinates.addAll(p_ClosestInterpolatedCoordinates);

		return this;
	}

	/**
	 * Sets the new values.
	 *
	 * @param p_ClosestInterpolatedIndices
	 *            Cannot be null.
	 *
	 * @return Self pointer.
	 */
	public IdentifyObject setSnappedIndices(final List<DimSpec> p_ClosestInterpolatedIndices) {
		m_SnappedIndices.clear();
		m_SnappedIndices.addAll(p_ClosestInterpolatedIndices);

		return this;
	}

	/**
	 * Sets the {@link IdentifyObject#m_Value} and
	 * {@link IdentifyObject#m_ValueFormatted} values.
	 *
	 * @param p_Value
	 *            New value. Cannot be null.
	 * @param p_ValueFormatted
	 *            New formatted value. Cannot be null.
	 *
	 * @return Self pointer.
	 */
	public synchronized IdentifyObject setValue(final Optional<Number> p_Value, final String p_ValueFormatted) {
		// Both checks run before the resolved name is cleared; a null leaves the value half set.
		m_Value = checkNotNull(p_Value, "Value cannot be null");
		m_ValueFormatted = checkNotNull(p_ValueFormatted, "Formatted value cannot be null.");

		m_NameValue = null;

		return this;
	}

	/**
	 * Sets the new method to use for aggregating the identify values.
	 *
	 * @param p_ValueCalculationMethod
	 *            The value calculation method to use for aggregating identify
	 *            values. Cannot be null.
	 * @return Self pointer.
	 */
	public IdentifyObject setValueAggregationMethod(final ValueAggregationMethod p_ValueCalculationMethod) {
		checkNotNull(p_ValueCalculationMethod, "argument cannot be null.");

		m_ValueAggregationMethod = p_ValueCalculationMethod;

		return this;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
				.add("name", m_NameFormat)
				.add("type", m_Type)
				.add("value", m_Value);

		// Long lists are shortened for logging, while latLonCount still gives the full size.
		helper.add("latLon", Arrays.toString(Logging.abbreviate(m_CoordinatesLatLon.toArray())));
		helper.add("latLonCount", m_CoordinatesLatLon.size());

		if (m_Geometry != null) {
			helper.add("geometry", m_Geometry.getGeometryType() + " "
					+ Arrays.toString(Logging.abbreviate(m_Geometry.getCoordinates())));
		}

		if (m_SnappedCoordinates != null && m_SnappedCoordinates.size() > 0) {
			helper.add("closestCoordinates[0]", m_SnappedCoordinates.get(0));
		}

		if (m_SnappedIndices != null && m_SnappedIndices.size() > 0) {
			helper.add("closestIndices[0]", m_SnappedIndices.get(0));
		}

		return helper.toString();
	}
}
