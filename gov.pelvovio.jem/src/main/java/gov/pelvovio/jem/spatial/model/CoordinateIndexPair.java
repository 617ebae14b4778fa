package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.locationtech.jts.geom.Coordinate;

/**
 * A grid index and the (native) coordinate of that grid point or cell.
 */
public class CoordinateIndexPair {

    private Coordinate m_Coordinate;
    private DimSpec m_Index;

    public CoordinateIndexPair() {
    }

    public CoordinateIndexPair(Coordinate p_Coordinate, DimSpec p_Index) {
        m_Coordinate = p_Coordinate;
        m_Index = p_Index;
    }

    public Coordinate getCoordinate() {
        return m_Coordinate;
    }

    public void setCoordinate(Coordinate p_Coordinate) {
        m_Coordinate = p_Coordinate;
    }

    public DimSpec getIndex() {
        return m_Index;
    }

    public void setIndex(DimSpec p_Index) {
        m_Index = p_Index;
    }

    /** True when there is an index and none of its parts is negative. */
    public boolean hasValidIndices() {
        return m_Index != null && m_Index.x() >= 0 && m_Index.y() >= 0;
    }

    /** True when both a coordinate and a valid index are set. */
    public boolean isValid() {
        return m_Coordinate != null && hasValidIndices();
    }

    @Override
    public boolean equals(Object p_Other) {
        if (this == p_Other) {
            return true;
        }
        if (!(p_Other instanceof CoordinateIndexPair)) {
            return false;
        }
        CoordinateIndexPair other = (CoordinateIndexPair) p_Other;
        return Objects.equal(m_Coordinate, other.m_Coordinate) && Objects.equal(m_Index, other.m_Index);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_Coordinate, m_Index);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("coordinate", m_Coordinate).add("index", m_Index).toString();
    }
}
