/*
 * An immutable holder that pairs a grid cell index with that cell's native-CRS geometry; both
 * values are stored as given, with no null checks.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;

import org.locationtech.jts.geom.Geometry;

/**
 * The (native) geometry of one cell of a grid.
 */
public class DataAccessGeometry {

    private final DimSpec m_CellIndex;
    private final Geometry m_Geometry;

    public DataAccessGeometry(DimSpec p_CellIndex, Geometry p_Geometry) {
        m_CellIndex = p_CellIndex;
        m_Geometry = p_Geometry;
    }

    public DimSpec getCellIndex() {
        return m_CellIndex;
    }

    public Geometry getGeometry() {
        return m_Geometry;
    }

    @Override
    public String toString() {
        // Only the cell index is printed; the geometry is left out.
        return MoreObjects.toStringHelper(this).add("cell", m_CellIndex).toString();
    }
}
