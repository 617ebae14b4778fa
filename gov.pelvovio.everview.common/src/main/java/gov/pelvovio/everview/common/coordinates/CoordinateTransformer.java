/*
 * Converts coordinates between a grid's native projected system and latitude/longitude, using
 * GeoTools math transforms built from a netCDF projection's parameters. The constructor runs a
 * fixed order: unit converters and parameters are read, the subclass's copyProjectionParameters
 * fills m_ParameterValueGroup, createTransform adds the ellipsoid axes and builds the forward
 * transform, and its inverse is taken. For lat-lon grids none of this runs, and conversion is a
 * longitude wrap plus a swap of axis order. Points travel as two-row, one-column double arrays or
 * as two-element Comparable arrays, with static helpers converting between them.
 */
package gov.pelvovio.everview.common.coordinates;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;

import java.util.List;

import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.UnitConverter;

import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.ReferencingFactoryFinder;
import org.geotools.referencing.datum.DefaultEllipsoid;
import org.locationtech.jts.geom.Coordinate;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.util.FactoryException;
import org.opengis.referencing.datum.Ellipsoid;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.MathTransformFactory;
import org.opengis.referencing.operation.NoninvertibleTransformException;
import org.opengis.referencing.operation.TransformException;

import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.util.Parameter;

public abstract class CoordinateTransformer {
	protected final String NC_STANDARD_PARALLEL = "standard_parallel";
	protected final String NC_FALSE_EASTING = "false_easting";
	protected final String NC_FALSE_NORTHING = "false_northing";
	protected final String NC_LONGITUDE_OF_CENTRAL_MERIDIAN = "longitude_of_central_meridian";
	protected final String NC_LATITUDE_OF_PROJECTION_ORIGIN = "latitude_of_projection_origin";
	protected final String NC_LONGITUDE_OF_PROJECTION_ORIGIN = "longitude_of_projection_origin";
	protected final String NC_SCALE_FACTOR_AT_CENTRAL_MERIDIAN = "scale_factor_at_central_meridian";
	protected final String NC_SCALE_FACTOR_AT_PROJECTION_ORIGIN = "scale_factor_at_projection_origin";
	protected final String NC_SEMI_MAJOR_AXIS = "semi_major_axis";
	protected final String NC_SEMI_MINOR_AXIS = "semi_minor_axis";
	protected final String NC_INVERSE_FLATTENING = "inverse_flattening";
	protected Boolean m_IsLatLon;
	protected ProjectionImpl m_ProjectionImpl;
	protected MathTransformFactory m_MtFactory;
	/**
	 * Stays null until a subclass's copyProjectionParameters sets it; createTransform returns null
	 * while it is null.
	 */
	protected ParameterValueGroup m_ParameterValueGroup = null;
	protected MathTransform m_LatLonToNativeTransform;
	protected MathTransform m_NativeToLatLonTransform;
	protected Ellipsoid m_Ellipsoid;
	protected List<Parameter> m_Params;
	protected UnitConverter m_XUnitConverter;
	protected UnitConverter m_YUnitConverter;
	
	public CoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits) throws Exception {
		this(p_ProjectionImpl, p_XUnits, p_YUnits, null);
	}
	public CoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits, Ellipsoid p_Ellipsoid) throws Exception {
		// For lat-lon projections the transforms, converters and parameters all stay null, and the
		// conversion methods take their lat-lon branch instead.
		m_IsLatLon = p_ProjectionImpl.isLatLon();
		m_ProjectionImpl = p_ProjectionImpl;
		if (!m_IsLatLon) {
			m_Ellipsoid = p_Ellipsoid;
			m_MtFactory = ReferencingFactoryFinder.getMathTransformFactory(null);
			m_XUnitConverter = CerpNcConstants.KILOMETER.getConverterToAny(p_XUnits);
			m_YUnitConverter = CerpNcConstants.KILOMETER.getConverterToAny(p_YUnits);
			// m_Params and the converters must be set before copyProjectionParameters, which reads
			// them, and the group it fills must exist before createTransform runs.
			m_Params = p_ProjectionImpl.getProjectionParameters();
			copyProjectionParameters();
			m_LatLonToNativeTransform = createTransform();
			try {
				// A non-invertible transform is rethrown, so construction fails rather than
				// leaving the object without a native-to-lat-lon transform.
				m_NativeToLatLonTransform = m_LatLonToNativeTransform.inverse();
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	protected abstract void copyProjectionParameters();
	
	/**
	 * Writes the ellipsoid axes into m_ParameterValueGroup and asks the factory for the transform;
	 * returns null if there is no parameter group or the factory throws.
	 */
	private MathTransform createTransform() {
		if (m_ParameterValueGroup == null) {
			return null;
		}
		Double semiMajor = null, semiMinor = null, invFlattening = null;
        for (Parameter parameter : m_Params) {
        	if (parameter.getName().equalsIgnoreCase(NC_SEMI_MAJOR_AXIS)) {
				semiMajor = parameter.getNumericValue();
        	} else if (parameter.getName().equalsIgnoreCase(NC_SEMI_MINOR_AXIS)) {
        		semiMinor = parameter.getNumericValue();
        	} else if (parameter.getName().equalsIgnoreCase(NC_INVERSE_FLATTENING)) {
        		invFlattening = parameter.getNumericValue();
        	}
        }
        if (semiMajor != null) {
			Boolean isKm = false;
			String semiMajorString = semiMajor.toString();
			// Example: a semi-major axis of 6378.137 gives the integer part "6378", so both axes
			// are scaled to metres (6378137); 6378137.0 gives seven digits and is left as is.
			semiMajorString = semiMajorString.substring(0, semiMajorString.indexOf("."));
			UnitConverter uc = CerpNcConstants.KILOMETER.getConverterTo(CerpNcConstants.METER);
			// A four-digit integer part is taken to mean the axes are given in kilometres.
			if (semiMajorString.length() == 4) {
				isKm = true;
				semiMajor = uc.convert(semiMajor).doubleValue();
			}
			if (semiMinor != null) {
				if (isKm) {
					semiMinor = uc.convert(semiMinor).doubleValue();
				}
	        	// E.g. axes of 6378137 and 6356752.314 give an inverse flattening of about 298.26,
	        	// and equal axes give 0 for a sphere; only the two axes are written to the
	        	// parameter group.
	        	if (Double.compare(semiMajor, semiMinor) != 0) {
	        		invFlattening = semiMajor / (semiMajor - semiMinor);
	        	} else {
	        		invFlattening = 0.0;
	        	}
	        } else if (invFlattening != null) {
	        	// Without a semi-minor axis it comes from the inverse flattening: 298.257 gives f
	        	// of about 0.0033528 and b of about 6356752 for a 6378137 semi-major axis; zero
	        	// means a sphere, b equal to a.
	        	if (Double.compare(invFlattening, 0.0) == 0) {
	        		semiMinor = semiMajor;
	        	} else {
	        		double f = 1 / invFlattening;
	        		double b = (1 - f) * semiMajor;
	        		semiMinor = b;
	        	}
	        }
			m_ParameterValueGroup.parameter("semi_major").setValue(semiMajor);
			m_ParameterValueGroup.parameter("semi_minor").setValue(semiMinor);
		} else {
			// Without a semi-major axis the ellipsoid passed to the constructor is used, or GRS80
			// if none was passed.
			if (m_Ellipsoid == null) {
				m_Ellipsoid = DefaultEllipsoid.GRS80;
			}
			m_ParameterValueGroup.parameter("semi_major").setValue(m_Ellipsoid.getSemiMajorAxis());
			m_ParameterValueGroup.parameter("semi_minor").setValue(m_Ellipsoid.getSemiMinorAxis());
		}
		try {
			return m_MtFactory.createParameterizedTransform(m_ParameterValueGroup);
		} catch (FactoryException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Goes through latitude/longitude: the source's native-to-lat-lon result feeds the
	 * destination's lat-lon-to-native. Either step throws IllegalArgumentException if its
	 * transform fails.
	 */
	public static Comparable[] transformCoordinates(Comparable[] p_SourceCoordinates, CoordinateTransformer p_SourceCT, CoordinateTransformer p_DestinationCT) {
		double[][] latLonCoords = p_SourceCT.nativeToLatLon(coordinateDoubleToArray(p_SourceCoordinates));
		return coordinateArrayToComparables(p_DestinationCT.latLonToNative(latLonCoords));
	}
	
	public LatLonBoundingBox getLatLonBoundingBox(Double[] p_HorizontalCoords, Double[] p_VerticalCoords) {
		if (!m_IsLatLon) {
			
		}
		// Coordinates are cell centres and the gap between the first two gives the cell size, so
		// each array needs at least two values; the box is widened by half a cell on every side.
		// E.g. x of 0, 10, 20 gives size 10 and an x range of -5 to 25, in either order.
		Double horizontalGridSize = Math.abs(p_HorizontalCoords[0].doubleValue() - p_HorizontalCoords[1].doubleValue());
		Double verticalGridSize = Math.abs(p_VerticalCoords[0].doubleValue() - p_VerticalCoords[1].doubleValue());
		
		Coordinate upperLeftCoord = new Coordinate(p_HorizontalCoords[0].doubleValue(), p_VerticalCoords[0].doubleValue());
		Coordinate lowerRightCoord = new Coordinate(p_HorizontalCoords[p_HorizontalCoords.length - 1].doubleValue(), p_VerticalCoords[p_VerticalCoords.length - 1].doubleValue());
		if (upperLeftCoord.x > lowerRightCoord.x) {
			// i.e. lowerRight is left of upperLeft.
			upperLeftCoord.x += horizontalGridSize / 2D;
			lowerRightCoord.x -= horizontalGridSize / 2D;
		} else {
			upperLeftCoord.x -= horizontalGridSize / 2D;
			lowerRightCoord.x += horizontalGridSize / 2D;
		}
		if (upperLeftCoord.y > lowerRightCoord.y) {
			// i.e. lowerRight has the smaller y value.
			upperLeftCoord.y += verticalGridSize / 2D;
			lowerRightCoord.y -= verticalGridSize / 2D;
		} else {
			upperLeftCoord.y -= verticalGridSize / 2D;
			lowerRightCoord.y += verticalGridSize / 2D;
		}
		
		Coordinate upperLeftCoordLatLon = new Coordinate();
		Coordinate lowerRightCoordLatLon = new Coordinate();
		
		// Projected corners go through the inverse transform, and a failed transform gives null;
		// on lat-lon grids, where the transform is null, the widened native corners are used
		// directly.
		if (m_NativeToLatLonTransform != null) {
			try {
				upperLeftCoordLatLon = JTS.transform(upperLeftCoord, upperLeftCoordLatLon, m_NativeToLatLonTransform);
				lowerRightCoordLatLon = JTS.transform(lowerRightCoord, lowerRightCoordLatLon, m_NativeToLatLonTransform);
			} catch (MismatchedDimensionException e) {
				return null;
			} catch (TransformException e) {
				return null;
			}
		} else {
			upperLeftCoordLatLon = upperLeftCoord;
			lowerRightCoordLatLon = lowerRightCoord;
		}
		
		// Min and max are taken per axis over both corners, so the box does not depend on whether
		// the coordinate arrays ascend or descend.
		Double minLat = Math.min(lowerRightCoordLatLon.x, upperLeftCoordLatLon.x);
		Double minLon = Math.min(lowerRightCoordLatLon.y, upperLeftCoordLatLon.y);
		Double maxLat = Math.max(lowerRightCoordLatLon.x, upperLeftCoordLatLon.x);
		Double maxLon = Math.max(lowerRightCoordLatLon.y, upperLeftCoordLatLon.y);
		
		return new LatLonBoundingBox(minLon, minLat, maxLon, maxLat);
	}
	
	/**
	 * Row 0 holds the first value and row 1 the second. Values are parsed from toString, so any
	 * Comparable whose text is a number works; only the first two elements are read.
	 */
	public static double[][] coordinateDoubleToArray(Comparable[] p_Coordinates) {
		double[][] dest = new double[2][1];
		dest[0][0] = Double.parseDouble(p_Coordinates[0].toString());
		dest[1][0] = Double.parseDouble(p_Coordinates[1].toString());
		return dest;
	}
	
	public static Comparable[] coordinateArrayToComparables(double[][] p_Coordinates) {
		Double[] coordinates = new Double[2];
		coordinates[0] = new Double(p_Coordinates[0][0]);
		coordinates[1] = new Double(p_Coordinates[1][0]);
		return coordinates;
	}
	
	/**
	 * Throws an IllegalArgumentException on transform failure.
	 */
	private static double[][] transformCoord(double p_FromHorizontal, double p_FromVertical, MathTransform p_Transform) {
		Coordinate from = new Coordinate(p_FromHorizontal, p_FromVertical);
		Coordinate to = new Coordinate();
		try {
			to = JTS.transform(from, to, p_Transform);
		} catch (TransformException e) {
			e.printStackTrace();
			// The checked exception is wrapped as unchecked, so the public conversion methods
			// declare no exceptions.
			throw new IllegalArgumentException(e);
		}
		double[][] coord = new double[2][1];
		coord[0][0] = to.x;
		coord[1][0] = to.y;
		return coord;
	}

	public Boolean isNativeLatLon() {
		return m_IsLatLon;
	}
	
	public Comparable[] latLonToNative(Comparable[] p_From) {
		return coordinateArrayToComparables(latLonToNative(coordinateDoubleToArray(p_From)));
	}
	
	/**
	 * Input rows are latitude then longitude; output rows are native x then y. On lat-lon grids
	 * longitude is moved into 0 to 360 for inputs of -360 or more, e.g. -75 becomes 285.
	 */
	public double[][] latLonToNative(double[][] p_From) {
		if (m_IsLatLon) {
			Double newLon = (p_From[1][0] + 360) % 360;
			return new double[][]{{newLon}, {p_From[0][0]}};
		} else {
			return transformCoord(p_From[1][0], p_From[0][0], m_LatLonToNativeTransform);
		}
	}
	
	public Comparable[] nativeToLatLon(Comparable[] p_From) {
		return coordinateArrayToComparables(nativeToLatLon(coordinateDoubleToArray(p_From)));
	}
	
	/**
	 * Input rows are native x then y; output is latitude then longitude. On lat-lon grids
	 * longitude goes into -180 to 180 for x from -180 up to 540, e.g. 285 gives (465 % 360) - 180
	 * = -75.
	 */
	public double[][] nativeToLatLon(double[][] p_From) {
		if (m_IsLatLon) {
			Double newLon = (p_From[0][0] + 180) % 360 - 180;
			return new double[][]{{p_From[1][0]}, {newLon}};
		} else {
			double[][] latLonCoords = transformCoord(p_From[0][0], p_From[1][0], m_NativeToLatLonTransform);
			// The transform yields longitude in x and latitude in y, so they are swapped into lat,
			// lon order.
			return new double[][]{{latLonCoords[1][0]}, {latLonCoords[0][0]}};
		}
	}
}
