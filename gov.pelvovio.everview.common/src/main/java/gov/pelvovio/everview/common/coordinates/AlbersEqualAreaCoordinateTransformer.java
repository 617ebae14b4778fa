/*
 * Fills the GeoTools Albers conic equal-area parameter group from the netCDF projection's
 * parameters. The shared CoordinateTransformer constructor then adds the ellipsoid axes and builds
 * the lat-lon to native transform and its inverse.
 */
package gov.pelvovio.everview.common.coordinates;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.opengis.util.NoSuchIdentifierException;
import org.opengis.referencing.datum.Ellipsoid;

import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.util.Parameter;

public class AlbersEqualAreaCoordinateTransformer extends CoordinateTransformer {
	public AlbersEqualAreaCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits);
	}
	public AlbersEqualAreaCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits, Ellipsoid p_Ellipsoid) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits, p_Ellipsoid);
	}

	@Override
	protected void copyProjectionParameters() {
		try {
			// Starts from the factory's default Albers parameters, so any value not matched below
			// keeps its default.
			m_ParameterValueGroup = m_MtFactory.getDefaultParameters("Albers_Conic_Equal_Area");
		} catch (NoSuchIdentifierException e) {
			e.printStackTrace();
		}
        // Names are matched case-insensitively; other parameters, including the ellipsoid axes
        // that createTransform reads later, are skipped here.
        for (Parameter parameter : m_Params){
        	if (parameter.getName().equalsIgnoreCase( NC_LONGITUDE_OF_CENTRAL_MERIDIAN)) {
        		m_ParameterValueGroup.parameter("central_meridian").setValue(parameter.getNumericValue());
        	} else if (parameter.getName().equalsIgnoreCase( NC_LATITUDE_OF_PROJECTION_ORIGIN)) {
        		m_ParameterValueGroup.parameter("latitude_of_origin").setValue(parameter.getNumericValue());
        	} else if (parameter.getName().equalsIgnoreCase( NC_STANDARD_PARALLEL)) {
				// A single value sets only the first standard parallel; with two or more values
				// the first two are used and the rest ignored; an empty parameter sets neither.
				if (parameter.getLength() == 1) {
					m_ParameterValueGroup.parameter("standard_parallel_1").setValue(parameter.getNumericValue());
				} else if (parameter.getLength() > 1){
					m_ParameterValueGroup.parameter("standard_parallel_1").setValue(parameter.getNumericValue(0));
					m_ParameterValueGroup.parameter("standard_parallel_2").setValue(parameter.getNumericValue(1));
				}
			} else if (parameter.getName().equalsIgnoreCase(NC_FALSE_EASTING)) {
        		// False easting and northing are taken as kilometres and converted to the axis
        		// units, e.g. 500 with x in metres becomes 500000.
        		m_ParameterValueGroup.parameter("false_easting").setValue(m_XUnitConverter.convert(parameter.getNumericValue()));
        	} else if (parameter.getName().equalsIgnoreCase(NC_FALSE_NORTHING)) {
        		m_ParameterValueGroup.parameter("false_northing").setValue(m_YUnitConverter.convert(parameter.getNumericValue()));
        	}
        }		
	}
}
