package gov.pelvovio.jem.spatial.model;

/**
 * Lookups on the 1-D coordinate axes of structured grids.
 */
public final class StructuredGrids {

    private StructuredGrids() {
    }

    /**
     * The index in [p_MinIndex, p_MaxIndex) of the coordinate closest to the value, when the value
     * lies within the axis's cells (half a cell beyond the first and last coordinates); else -1.
     * The axis may ascend or descend.
     */
    public static int getCoordinateIndex(double[] p_Coordinates, Double p_Value, int p_MinIndex, int p_MaxIndex) {
        int min = Math.max(0, p_MinIndex);
        int max = Math.min(p_Coordinates.length, p_MaxIndex);
        if (p_Value == null || p_Value.isNaN() || max <= min) {
            return -1;
        }
        double value = p_Value;
        if (max - min == 1) {
            return value == p_Coordinates[min] ? min : -1;
        }
        boolean ascending = p_Coordinates[max - 1] >= p_Coordinates[min];
        double halfFirst = Math.abs(p_Coordinates[min + 1] - p_Coordinates[min]) / 2;
        double halfLast = Math.abs(p_Coordinates[max - 1] - p_Coordinates[max - 2]) / 2;
        double low = ascending ? p_Coordinates[min] - halfFirst : p_Coordinates[max - 1] - halfLast;
        double high = ascending ? p_Coordinates[max - 1] + halfLast : p_Coordinates[min] + halfFirst;
        if (value < low || value > high) {
            return -1;
        }
        // Binary search for the first index whose coordinate is past the value.
        int lo = min;
        int hi = max - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            boolean past = ascending ? p_Coordinates[mid] >= value : p_Coordinates[mid] <= value;
            if (past) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        if (lo > min && Math.abs(p_Coordinates[lo - 1] - value) <= Math.abs(p_Coordinates[lo] - value)) {
            return lo - 1;
        }
        return lo;
    }
}
