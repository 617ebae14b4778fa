/*
 * Builds the Lambert conformal conic transform for a projected NetCDF grid. The base constructor
 * first sets the factory, the unit converters and m_Params, and then calls
 * copyProjectionParameters to fill the group. Afterwards it writes the semi-major and semi-minor
 * axes into the group and creates the forward transform and its inverse. Any parameter the grid
 * does not give keeps the GeoTools default.
 */
package gov.pelvovio.everview.common.coordinates;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.opengis.util.NoSuchIdentifierException;
import org.opengis.referencing.datum.Ellipsoid;

import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.util.Parameter;

public class LambertConformalCoordinateTransformer extends CoordinateTransformer {
	public LambertConformalCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits);
	}
	/**
	 * The ellipsoid passed here matters only when the grid gives no semi-major axis; without
	 * either, the base class falls back to GRS80.
	 */
	public LambertConformalCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits, Ellipsoid p_Ellipsoid) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits, p_Ellipsoid);
	}

	/**
	 * Copies the NetCDF Lambert conformal parameters into a Lambert_Conformal_Conic_2SP group. A
	 * single standard parallel is the tangent cone, which is the two-parallel cone with both
	 * parallels equal.
	 */
	@Override
	protected void copyProjectionParameters() {
		try {
			m_ParameterValueGroup = m_MtFactory.getDefaultParameters("Lambert_Conformal_Conic_2SP");
		} catch (NoSuchIdentifierException e) {
			e.printStackTrace();
		}
		// Names are compared ignoring case, so names such as STANDARD_PARALLEL also match;
		// unrecognised parameters are ignored. A later duplicate overwrites an earlier one.
		for (Parameter parameter : m_Params) {
			if (parameter.getName().equalsIgnoreCase(NC_LONGITUDE_OF_CENTRAL_MERIDIAN)) {
				m_ParameterValueGroup.parameter("central_meridian").setValue(parameter.getNumericValue());
			} else if (parameter.getName().equalsIgnoreCase(NC_LATITUDE_OF_PROJECTION_ORIGIN)) {
				m_ParameterValueGroup.parameter("latitude_of_origin").setValue(parameter.getNumericValue());
			} else if (parameter.getName().equalsIgnoreCase(NC_STANDARD_PARALLEL)) {
				// Example: standard_parallel 25 sets both parallels to 25, while the pair 33, 45
				// sets 33 and 45. Values beyond the second are ignored, and an empty parameter
				// sets neither parallel, so both keep their defaults.
				if (parameter.getLength() == 1) {
					m_ParameterValueGroup.parameter("standard_parallel_1").setValue(parameter.getNumericValue());
					m_ParameterValueGroup.parameter("standard_parallel_2").setValue(parameter.getNumericValue());
				} else if (parameter.getLength() > 1) {
					m_ParameterValueGroup.parameter("standard_parallel_1").setValue(parameter.getNumericValue(0));
					m_ParameterValueGroup.parameter("standard_parallel_2").setValue(parameter.getNumericValue(1));
				}
			} else if (parameter.getName().equalsIgnoreCase(NC_FALSE_EASTING)) {
				// False easting and northing are converted from kilometres into the grid's own x
				// and y units, as for the other projections.
				m_ParameterValueGroup.parameter("false_easting").setValue(m_XUnitConverter.convert(parameter.getNumericValue()));
			} else if (parameter.getName().equalsIgnoreCase(NC_FALSE_NORTHING)) {
				// Example: a false northing of 500 km on a grid measured in metres is stored as
				// 500000.
				m_ParameterValueGroup.parameter("false_northing").setValue(m_YUnitConverter.convert(parameter.getNumericValue()));
			}
		}
	}
}
