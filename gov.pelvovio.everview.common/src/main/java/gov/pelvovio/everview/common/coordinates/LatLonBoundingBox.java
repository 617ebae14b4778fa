package gov.pelvovio.everview.common.coordinates;

import com.google.common.base.MoreObjects;

/**
 * A box in latitude and longitude, in degrees, such as the area a grid covers.
 */
public class LatLonBoundingBox {

	private final Double m_MinLat;
	private final Double m_MinLon;
	private final Double m_MaxLat;
	private final Double m_MaxLon;

	/**
	 * The box between the two corners, given latitude first for each.
	 */
	public LatLonBoundingBox(Double p_MinLat, Double p_MinLon, Double p_MaxLat, Double p_MaxLon) {
		m_MinLat = p_MinLat;
		m_MinLon = p_MinLon;
		m_MaxLat = p_MaxLat;
		m_MaxLon = p_MaxLon;
	}

	public Double getMinLat() {
		return m_MinLat;
	}

	public Double getMinLon() {
		return m_MinLon;
	}

	public Double getMaxLat() {
		return m_MaxLat;
	}

	public Double getMaxLon() {
		return m_MaxLon;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("minLat", m_MinLat).add("minLon", m_MinLon)
				.add("maxLat", m_MaxLat).add("maxLon", m_MaxLon).toString();
	}
}
