/*
 * Builds the Lambert azimuthal equal area transform for a projected NetCDF grid. The base
 * constructor calls copyProjectionParameters only after it has set the math transform factory, the
 * unit converters and m_Params. It then adds the ellipsoid axes to the group filled here and
 * creates the lat/lon-to-native transform and its inverse from that group.
 */
package gov.pelvovio.everview.common.coordinates;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.opengis.util.NoSuchIdentifierException;
import org.opengis.referencing.datum.Ellipsoid;

import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.util.Parameter;

public class LambertAzimuthalEqualAreaCoordinateTransformer extends CoordinateTransformer {
	public LambertAzimuthalEqualAreaCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits);
	}
	/**
	 * The ellipsoid passed here is used only when the grid's parameters hold no semi-major axis;
	 * if neither is present, GRS80 is used.
	 */
	public LambertAzimuthalEqualAreaCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits, Ellipsoid p_Ellipsoid) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits, p_Ellipsoid);
	}

	/**
	 * Copies the NetCDF Lambert azimuthal equal area parameters into a Lambert_Azimuthal_Equal_Area
	 * group, whose centre is the projection origin.
	 */
	@Override
	protected void copyProjectionParameters() {
		try {
			m_ParameterValueGroup = m_MtFactory.getDefaultParameters("Lambert_Azimuthal_Equal_Area");
		} catch (NoSuchIdentifierException e) {
			e.printStackTrace();
		}
		// Names are matched ignoring case and other parameters are skipped. A value that is not
		// given keeps the group's default, and a repeated name overwrites the earlier value.
		for (Parameter parameter : m_Params) {
			if (parameter.getName().equalsIgnoreCase(NC_LATITUDE_OF_PROJECTION_ORIGIN)) {
				m_ParameterValueGroup.parameter("latitude_of_center").setValue(parameter.getNumericValue());
			} else if (parameter.getName().equalsIgnoreCase(NC_LONGITUDE_OF_PROJECTION_ORIGIN)) {
				m_ParameterValueGroup.parameter("longitude_of_center").setValue(parameter.getNumericValue());
			} else if (parameter.getName().equalsIgnoreCase(NC_FALSE_EASTING)) {
				// False easting and northing are converted from kilometres into the grid's own x
				// and y units, as for the other projections.
				m_ParameterValueGroup.parameter("false_easting").setValue(m_XUnitConverter.convert(parameter.getNumericValue()));
			} else if (parameter.getName().equalsIgnoreCase(NC_FALSE_NORTHING)) {
				// Example: a false northing of 200 km on a grid whose y unit is metres is set as
				// 200000.
				m_ParameterValueGroup.parameter("false_northing").setValue(m_YUnitConverter.convert(parameter.getNumericValue()));
			}
		}
	}
}
