/*
 * Fills variables already defined in a NetCDF file that a NetcdfWriter is writing, and appends
 * entries to its global history attribute. Coordinate and time values go in as one-dimensional
 * arrays. A data value of any array nesting is first measured by following the first element at
 * each level. Its shape and origin are then set from the per-dimension origin, and it is copied in
 * row-major order into a NetCDF array and written at that origin. Every write first finds the
 * variable by name and fails with IllegalArgumentException when it is absent.
 */
package gov.pelvovio.jem.cerp.netcdf.varWriter;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;

/**
 * Writes values of variables defined in a NetCDF file (after create()).
 */
public final class NetcdfVarWriter {

    public static final String HISTORY = "history";

    private NetcdfVarWriter() {
    }

    /** Appends a line to the global "history" attribute (define mode only). */
    public static void modifyHistoryGlobalAttr(NetcdfWriter p_Writer, String p_Entry) {
        Attribute existing = p_Writer.findGlobalAttribute(HISTORY);
        String history = p_Entry;
        // Only a non-empty string attribute is kept in front of the entry; otherwise the entry
        // alone becomes the history. For example, an existing "a" and an entry "b" give "a\nb".
        if (existing != null && existing.isString() && existing.getStringValue() != null
            && !existing.getStringValue().isEmpty()) {
            history = existing.getStringValue() + "\n" + p_Entry;
        }
        p_Writer.addAttribute(new Attribute(HISTORY, history));
    }

    public static void writeCoordVariable(NetcdfWriter p_Writer, String p_Name, double[] p_Values)
        throws IOException, InvalidRangeException {
        Variable variable = find(p_Writer, p_Name);
        // The one-dimensional shape equals the array length, so the whole variable is written from
        // index 0.
        ucar.ma2.Array values = ucar.ma2.Array.factory(DataType.DOUBLE, new int[] {p_Values.length}, p_Values);
        p_Writer.write(variable, values);
    }

    public static void writeTimeVariable(NetcdfWriter p_Writer, String p_Name, int[] p_Values)
        throws IOException, InvalidRangeException {
        Variable variable = find(p_Writer, p_Name);
        ucar.ma2.Array values = ucar.ma2.Array.factory(DataType.INT, new int[] {p_Values.length}, p_Values);
        // The origin {0} is passed explicitly, so the values always start at the first time step.
        p_Writer.write(variable, new int[] {0}, values);
    }

    /**
     * Writes a Java array of numbers (Number[][] or Number[][][], or primitive arrays) into the
     * variable. p_Origin has one entry per variable dimension: an index >= 0 fixes that dimension
     * (for example the time step) and the data has no axis for it; -1 means the data spans the
     * dimension from 0. With p_Flush the writer is flushed afterwards.
     */
    public static void writeDataVariable(NetcdfWriter p_Writer, String p_Name, Object p_Data,
                                         int[] p_Origin, boolean p_Flush)
        throws IOException, InvalidRangeException {
        Variable variable = find(p_Writer, p_Name);
        Preconditions.checkArgument(p_Origin.length == variable.getRank(),
                                    "Origin rank %s does not match variable rank %s", p_Origin.length,
                                    variable.getRank());
        List<Integer> dataShape = new ArrayList<>();
        Object level = p_Data;
        // Only the first element of each level is measured, so every sub-array is expected to have
        // the same length. An empty level ends the walk there. For example, a double[3][4] gives
        // the shape [3, 4].
        while (level != null && level.getClass().isArray()) {
            dataShape.add(Array.getLength(level));
            level = Array.getLength(level) > 0 ? Array.get(level, 0) : null;
        }
        int[] origin = new int[p_Origin.length];
        int[] shape = new int[p_Origin.length];
        int dataAxis = 0;
        // For example, p_Origin {5, -1, -1} with 3x4 data gives origin {5, 0, 0} and shape {1, 3,
        // 4}.
        for (int i = 0; i < p_Origin.length; i++) {
            if (p_Origin[i] >= 0) {
                origin[i] = p_Origin[i];
                shape[i] = 1;
            } else {
                // More -1 entries than data axes fails here; data axes left over are not checked.
                Preconditions.checkArgument(dataAxis < dataShape.size(), "Data has too few axes");
                origin[i] = 0;
                shape[i] = dataShape.get(dataAxis++);
            }
        }
        ucar.ma2.Array array = ucar.ma2.Array.factory(variable.getDataType(), shape);
        IndexIterator iterator = array.getIndexIterator();
        // The recursion visits elements in row-major order, which is the order the index iterator
        // fills the array.
        fill(p_Data, iterator, variable.getDataType());
        p_Writer.write(variable, origin, array);
        if (p_Flush) {
            p_Writer.flush();
        }
    }

    private static void fill(Object p_Data, IndexIterator p_Iterator, DataType p_DataType) {
        if (p_Data != null && p_Data.getClass().isArray()) {
            int length = Array.getLength(p_Data);
            for (int i = 0; i < length; i++) {
                fill(Array.get(p_Data, i), p_Iterator, p_DataType);
            }
            return;
        }
        // Each leaf must be a non-null Number. Integer-typed variables get longValue, so any
        // fraction is dropped.
        Number value = (Number) p_Data;
        if (p_DataType == DataType.FLOAT || p_DataType == DataType.DOUBLE) {
            p_Iterator.setDoubleNext(value.doubleValue());
        } else {
            p_Iterator.setLongNext(value.longValue());
        }
    }

    private static Variable find(NetcdfWriter p_Writer, String p_Name) {
        Variable variable = p_Writer.findVariable(p_Name);
        Preconditions.checkArgument(variable != null, "No variable %s in file being written", p_Name);
        return variable;
    }
}
