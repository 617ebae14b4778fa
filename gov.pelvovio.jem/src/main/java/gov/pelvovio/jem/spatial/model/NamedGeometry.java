/*
 * Pairs a name with a JTS geometry. Either may be null, and isValid reports whether the geometry
 * is present and not empty.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;

import org.locationtech.jts.geom.Geometry;

/**
 * A geometry with a name.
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

    /** True when there is a non-empty geometry. */
    public boolean isValid() {
        // The null test comes first, so isEmpty is never called on a missing geometry.
        return m_Geometry != null && !m_Geometry.isEmpty();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", m_Name).add("geometry", m_Geometry).toString();
    }
}
