package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

/**
 * An index (or a size) in a grid: x/y for a structured grid, a cell for an unstructured one.
 * A cell spec answers x() and y() with its cell, so checks written for x/y work for both.
 */
public final class DimSpec {

    private final DataAccessType m_Type;
    private final int[] m_Values;

    private DimSpec(DataAccessType p_Type, int... p_Values) {
        m_Type = p_Type;
        m_Values = p_Values;
    }

    public static DimSpec xy(int p_X, int p_Y) {
        return new DimSpec(DataAccessType.STRUCTURED_GRID, p_X, p_Y);
    }

    public static DimSpec cell(int p_Cell) {
        return new DimSpec(DataAccessType.UNSTRUCTURED_GRID, p_Cell);
    }

    public static DimSpec cell(Integer p_Cell) {
        return cell(p_Cell.intValue());
    }

    public DataAccessType getType() {
        return m_Type;
    }

    public int x() {
        return m_Values[0];
    }

    public int y() {
        return m_Type == DataAccessType.STRUCTURED_GRID ? m_Values[Dim.Y.toIndex()] : m_Values[0];
    }

    /** The cell of a cell spec. */
    public int cell() {
        if (m_Type != DataAccessType.UNSTRUCTURED_GRID) {
            throw new IllegalStateException("Not a cell index: " + this);
        }
        return m_Values[0];
    }

    /** The components by name ("x", "y" or "cell"). */
    public ImmutableMap<String, Integer> toMap() {
        if (m_Type == DataAccessType.STRUCTURED_GRID) {
            return ImmutableMap.of("x", m_Values[0], "y", m_Values[1]);
        }
        return ImmutableMap.of("cell", m_Values[0]);
    }

    @Override
    public boolean equals(Object p_Other) {
        if (this == p_Other) {
            return true;
        }
        if (!(p_Other instanceof DimSpec)) {
            return false;
        }
        DimSpec other = (DimSpec) p_Other;
        return m_Type == other.m_Type && Arrays.equals(m_Values, other.m_Values);
    }

    @Override
    public int hashCode() {
        return 31 * m_Type.hashCode() + Arrays.hashCode(m_Values);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).addValue(toMap()).toString();
    }
}
