/*
 * Reads the file path, variable name, optional date indices and optional data range from the
 * properties. It opens the file only long enough to check that the variable exists and to classify
 * its grid. It then closes the file and builds a structured or unstructured access, which opens
 * the file again by path. A variable that fits neither kind is rejected.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.internal.util.Properties;

import java.io.IOException;
import java.util.Collection;

import ucar.ma2.MAMath;
import ucar.nc2.NetcdfFile;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * Makes the data access that fits a dataset variable (structured or unstructured grid) from
 * DataAccessInit properties.
 */
public final class DataAccessFactory {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private DataAccessFactory() {
    }

    public static DataAccess create(Properties p_Properties) throws IOException {
        Preconditions.checkNotNull(p_Properties, "argument cannot be null.");
        String filePath = p_Properties.getRequiredCast(DataAccessInit.FILE_PATH);
        String variableName = p_Properties.getRequiredCast(DataAccessInit.VARIABLE_NAME);
        // Null date indices are passed through, and the access constructor takes null as every
        // file time index.
        Integer[] dateIndices = toIndices(p_Properties.getOptionalCast(DataAccessInit.DATE_INDICES));
        MAMath.MinMax minMax = p_Properties.getOptionalCast(DataAccessInit.MIN_MAX);

        boolean structured;
        boolean unstructured;
        // try-with-resources closes the probe file before the access is built, and also when the
        // variable check throws.
        try (NetcdfFile file = NetcdfDataset.openFile(filePath, null)) {
            Preconditions.checkArgument(file.findVariable(variableName) != null, "No variable %s in %s",
                                        variableName, filePath);
            structured = StructuredGridDataAccess.isStructured(file, variableName);
            // The structured test wins: the unstructured test runs only when the structured one
            // fails, so a variable matching both is treated as structured.
            unstructured = !structured && UnstructuredGridDataAccess.isUnstructured(file, variableName);
        }
        if (structured) {
            return new StructuredGridDataAccess(filePath, variableName, dateIndices, minMax);
        } else if (unstructured) {
            return new UnstructuredGridDataAccess(filePath, variableName, dateIndices, minMax);
        }
        throw new IllegalArgumentException(String.format(
            "Variable %s of %s is on neither a structured nor an unstructured grid", variableName, filePath));
    }

    /**
     * Accepts Integer[] (returned as the same array), int[] (boxed) or any Collection of Numbers,
     * each truncated by intValue so 2.7 becomes 2; anything else throws.
     */
    private static Integer[] toIndices(Object p_Value) {
        if (p_Value == null || p_Value instanceof Integer[]) {
            return (Integer[]) p_Value;
        }
        if (p_Value instanceof int[]) {
            return java.util.Arrays.stream((int[]) p_Value).boxed().toArray(Integer[]::new);
        }
        if (p_Value instanceof Collection) {
            return ((Collection<?>) p_Value).stream().map(value -> ((Number) value).intValue()).toArray(Integer[]::new);
        }
        throw new IllegalArgumentException("Unsupported date indices: " + p_Value.getClass());
    }
}
