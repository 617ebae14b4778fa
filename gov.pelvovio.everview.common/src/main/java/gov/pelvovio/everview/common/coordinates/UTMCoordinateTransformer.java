package gov.pelvovio.everview.common.coordinates;

import java.util.ArrayList;
import java.util.List;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.opengis.util.NoSuchIdentifierException;
import org.opengis.referencing.datum.Ellipsoid;

import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.geoloc.projection.UtmProjection;
import ucar.unidata.util.Parameter;

public class UTMCoordinateTransformer extends CoordinateTransformer {
	public UTMCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits);
	}
	public UTMCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits, Ellipsoid p_Ellipsoid) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits, p_Ellipsoid);
	}

	/**
	 * A UTM zone is a transverse mercator with fixed parameters: the zone's central meridian
	 * (zone 17 gives -81), scale 0.9996, a false easting of 500 km and, south of the equator, a
	 * false northing of 10000 km.
	 */
	@Override
	protected void copyProjectionParameters() {
		UtmProjection utm = (UtmProjection) m_ProjectionImpl;
		try {
			m_ParameterValueGroup = m_MtFactory.getDefaultParameters("Transverse_Mercator");
		} catch (NoSuchIdentifierException e) {
			e.printStackTrace();
		}
		m_ParameterValueGroup.parameter("central_meridian").setValue(utm.getZone() * 6.0 - 183.0);
		m_ParameterValueGroup.parameter("latitude_of_origin").setValue(0.0);
		m_ParameterValueGroup.parameter("scale_factor").setValue(0.9996);
		m_ParameterValueGroup.parameter("false_easting").setValue(m_XUnitConverter.convert(500.0));
		m_ParameterValueGroup.parameter("false_northing").setValue(utm.isNorth() ? 0.0 : m_YUnitConverter.convert(10000.0));

		// The UTM projection lists its ellipsoid's flattening (about 0.00335) under the name
		// inverse_flattening. The ellipsoid is built from m_Params after this method, so the
		// value is replaced by its inverse (about 298.257) there.
		List<Parameter> params = new ArrayList<Parameter>();
		for (Parameter parameter : m_Params) {
			if (parameter.getName().equalsIgnoreCase(NC_INVERSE_FLATTENING)
					&& parameter.getNumericValue() > 0 && parameter.getNumericValue() < 1) {
				params.add(new Parameter(parameter.getName(), 1.0 / parameter.getNumericValue()));
			} else {
				params.add(parameter);
			}
		}
		m_Params = params;
	}
}
