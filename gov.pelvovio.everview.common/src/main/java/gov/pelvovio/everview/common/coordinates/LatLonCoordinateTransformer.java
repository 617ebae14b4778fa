package gov.pelvovio.everview.common.coordinates;

import com.google.common.base.Preconditions;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.opengis.referencing.datum.Ellipsoid;

import ucar.unidata.geoloc.ProjectionImpl;

public class LatLonCoordinateTransformer extends CoordinateTransformer {
	public LatLonCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits);
	}
	public LatLonCoordinateTransformer(ProjectionImpl p_ProjectionImpl, Unit<? extends Quantity> p_XUnits, Unit<? extends Quantity> p_YUnits, Ellipsoid p_Ellipsoid) throws Exception {
		super(p_ProjectionImpl, p_XUnits, p_YUnits, p_Ellipsoid);
	}

	/**
	 * A lat/lon grid needs no projection: the base class converts its coordinates by longitude
	 * wraparound alone and only asks projected grids for parameters. Being asked means the
	 * projection given is not lat/lon.
	 */
	@Override
	protected void copyProjectionParameters() {
		Preconditions.checkState(m_IsLatLon, "Not a lat/lon projection: %s", m_ProjectionImpl);
	}
}
