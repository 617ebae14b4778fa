package gov.pelvovio.everview.netcdfsd.util;

import org.locationtech.jts.geom.Geometry;

/**
 * A geometry together with the name it was read under, e.g. an identify object's name.
 */
public class NamedGeometry {

	private final String m_Name;
	private final Geometry m_Geometry;

	public NamedGeometry(String p_Name, Geometry p_Geometry) {
		m_Name = p_Name;
		m_Geometry = p_Geometry;
	}

	public String getName() {
		return m_Name;
	}

	public Geometry getGeometry() {
		return m_Geometry;
	}
}
