/*
 * Defines CF-style coordinate and data variables through a NetcdfWriter. Each coordinate helper
 * adds a dimension and a one-dimensional variable of the same name along it, then attaches units,
 * standard_name, long_name and axis attributes as needed. createDataVariable then builds a data
 * variable over the first dimension of each coordinate variable passed in, so those must be
 * created before it. NcDataType links Java number classes to NetCDF data types, and makeNetcdfName
 * turns free text into a legal object name.
 */
package gov.pelvovio.jem.cerp.netcdf.varCreator;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;
import ucar.nc2.constants.CDM;
import ucar.nc2.iosp.netcdf3.N3iosp;

/**
 * Defines coordinate variables (with their dimensions) in a NetCDF file being written, following
 * the CF conventions. Values are written afterwards with NetcdfVarWriter.
 */
public final class NetcdfVarCreator {

    /** The numeric data types a data variable can be written as. */
    public enum NcDataType {
        BYTE(DataType.BYTE, Byte.class),
        SHORT(DataType.SHORT, Short.class),
        INT(DataType.INT, Integer.class),
        LONG(DataType.LONG, Long.class),
        FLOAT(DataType.FLOAT, Float.class),
        DOUBLE(DataType.DOUBLE, Double.class);

        private final DataType m_DataType;
        /**
         * The boxed class; the primitive class is reached through the DataType instead.
         */
        private final Class<? extends Number> m_ClassType;

        NcDataType(DataType p_DataType, Class<? extends Number> p_ClassType) {
            m_DataType = p_DataType;
            m_ClassType = p_ClassType;
        }

        public DataType getDataType() {
            return m_DataType;
        }

        public Class<? extends Number> getClassType() {
            return m_ClassType;
        }

        /** The type whose Java class (boxed or primitive) is the given one. */
        public static NcDataType fromClassType(Class<?> p_Class) {
            for (NcDataType type : values()) {
                // Matching both boxed and primitive classes lets int.class and Integer.class both
                // give INT; anything else, such as String.class, falls through to the exception.
                if (type.m_ClassType.equals(p_Class) || type.m_DataType.getPrimitiveClassType().equals(p_Class)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unsupported data class: " + p_Class);
        }

        public static NcDataType fromDataType(DataType p_DataType) {
            for (NcDataType type : values()) {
                // Types outside the six constants, such as CHAR or STRING, reach the exception.
                if (type.m_DataType == p_DataType) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unsupported data type: " + p_DataType);
        }
    }

    /** Time steps; the name is the unit word of the time variable's units ("days since ..."). */
    public enum NcTimeStep {
        /**
         * The constant name is copied verbatim into the units text, so renaming a constant changes
         * what files say.
         */
        seconds, minutes, hours, days, months, years;
    }

    private NetcdfVarCreator() {
    }

    /** "hours since 2000-01-01 00:00:00" for the step and (UTC) start. */
    public static String makeTimeUnits(NcTimeStep p_TimeStep, Date p_Start) {
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared between callers.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // UTC keeps the text independent of the JVM default zone: hours and an instant of midnight
        // UTC on 2000-01-01 give "hours since 2000-01-01 00:00:00".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return p_TimeStep.name() + " since " + format.format(p_Start);
    }

    /**
     * Adds the time dimension and its int coordinate variable, in units of the step since the
     * start date.
     */
    public static Variable createTimeVariable(NetcdfWriter p_Writer, String p_Name, Date p_Start,
                                              int p_Size, NcTimeStep p_TimeStep, boolean p_Unlimited) {
        Preconditions.checkNotNull(p_Writer, "argument cannot be null.");
        // The dimension gets the variable's name so the variable becomes its coordinate variable;
        // the last argument is the same flag that NetcdfUtil fills from isVariableLength.
        p_Writer.addDimension(p_Name, p_Size, p_Unlimited, false);
        // INT storage means each time value is a whole number of steps after the start.
        Variable time = p_Writer.addVariable(p_Name, DataType.INT, p_Name);
        // NetcdfVarReader treats units containing " since " as a time axis, so this attribute
        // alone is enough for it to find the variable.
        p_Writer.addVariableAttribute(time, new Attribute(CDM.UNITS, makeTimeUnits(p_TimeStep, p_Start)));
        p_Writer.addVariableAttribute(time, new Attribute("standard_name", "time"));
        p_Writer.addVariableAttribute(time, new Attribute(CDM.LONG_NAME, "time"));
        p_Writer.addVariableAttribute(time, new Attribute("axis", "T"));
        p_Writer.addVariableAttribute(time, new Attribute("calendar", "standard"));
        return time;
    }

    /** Adds the x dimension and its double coordinate variable (projected or longitude). */
    public static Variable createXVariable(NetcdfWriter p_Writer, String p_Name, String p_Units,
                                           int p_Size, boolean p_Projected) {
        // Null or empty p_Units falls back to the default, e.g. unprojected with no units writes
        // "degrees_east".
        return createAxisVariable(p_Writer, p_Name, p_Units, p_Size, "X",
                                  p_Projected ? "projection_x_coordinate" : "longitude",
                                  p_Projected ? "x coordinate of projection" : "longitude",
                                  p_Projected ? "m" : "degrees_east");
    }

    /** Adds the y dimension and its double coordinate variable (projected or latitude). */
    public static Variable createYVariable(NetcdfWriter p_Writer, String p_Name, String p_Units,
                                           int p_Size, boolean p_Projected) {
        return createAxisVariable(p_Writer, p_Name, p_Units, p_Size, "Y",
                                  p_Projected ? "projection_y_coordinate" : "latitude",
                                  p_Projected ? "y coordinate of projection" : "latitude",
                                  p_Projected ? "m" : "degrees_north");
    }

    private static Variable createAxisVariable(NetcdfWriter p_Writer, String p_Name, String p_Units,
                                               int p_Size, String p_Axis, String p_StandardName,
                                               String p_LongName, String p_DefaultUnits) {
        Preconditions.checkNotNull(p_Writer, "argument cannot be null.");
        // Shared name of dimension and variable is what createDataVariable and NetcdfVarReader
        // rely on to get from one to the other.
        p_Writer.addDimension(p_Name, p_Size);
        Variable variable = p_Writer.addVariable(p_Name, DataType.DOUBLE, p_Name);
        // An empty string counts as absent here, so no axis variable is written without units.
        p_Writer.addVariableAttribute(variable, new Attribute(CDM.UNITS,
            Strings.isNullOrEmpty(p_Units) ? p_DefaultUnits : p_Units));
        p_Writer.addVariableAttribute(variable, new Attribute("standard_name", p_StandardName));
        p_Writer.addVariableAttribute(variable, new Attribute(CDM.LONG_NAME, p_LongName));
        p_Writer.addVariableAttribute(variable, new Attribute("axis", p_Axis));
        return variable;
    }

    /** Adds a dimension and a coordinate variable of the type, with the given CF attributes. */
    public static Variable createGenericCoordVariable(NetcdfWriter p_Writer, String p_Name,
                                                      String p_StandardName, String p_LongName,
                                                      String p_Units, int p_Size, NcDataType p_DataType) {
        Preconditions.checkNotNull(p_Writer, "argument cannot be null.");
        p_Writer.addDimension(p_Name, p_Size);
        Variable variable = p_Writer.addVariable(p_Name, p_DataType.getDataType(), p_Name);
        // Unlike the axis helpers, no defaults are filled in; null or empty attributes are just
        // left out.
        if (!Strings.isNullOrEmpty(p_StandardName)) {
            p_Writer.addVariableAttribute(variable, new Attribute("standard_name", p_StandardName));
        }
        if (!Strings.isNullOrEmpty(p_LongName)) {
            p_Writer.addVariableAttribute(variable, new Attribute(CDM.LONG_NAME, p_LongName));
        }
        if (!Strings.isNullOrEmpty(p_Units)) {
            p_Writer.addVariableAttribute(variable, new Attribute(CDM.UNITS, p_Units));
        }
        return variable;
    }

    /**
     * Adds a data variable along the dimensions of the given coordinate variables (in order),
     * with units, long name and fill value.
     */
    public static Variable createDataVariable(NetcdfWriter p_Writer, NcDataType p_DataType, String p_Name,
                                              String p_LongName, String p_Units, List<Variable> p_DimensionVariables,
                                              Number p_FillValue) {
        Preconditions.checkNotNull(p_Writer, "argument cannot be null.");
        List<String> dimensions = new ArrayList<>();
        for (Variable dimensionVariable : p_DimensionVariables) {
            // A null entry or a scalar variable throws IllegalArgumentException naming the data
            // variable; a null list throws NullPointerException in the loop.
            Preconditions.checkArgument(dimensionVariable != null && dimensionVariable.getRank() >= 1,
                                        "Dimension variable missing for %s", p_Name);
            // Only the first dimension is taken, so variables time(time), y(y), x(x) give "time y
            // x" and the order of the list fixes the order of the dimensions.
            dimensions.add(dimensionVariable.getDimension(0).getShortName());
        }
        // An empty list joins to an empty dimension string.
        Variable variable = p_Writer.addVariable(p_Name, p_DataType.getDataType(), Joiner.on(' ').join(dimensions));
        if (!Strings.isNullOrEmpty(p_LongName)) {
            p_Writer.addVariableAttribute(variable, new Attribute(CDM.LONG_NAME, p_LongName));
        }
        // Only null is skipped here, so an empty units string is still written, unlike the long
        // name above.
        if (p_Units != null) {
            p_Writer.addVariableAttribute(variable, new Attribute(CDM.UNITS, p_Units));
        }
        if (p_FillValue != null) {
            // The attribute takes the Number's own type, so a Double passed for a FLOAT variable
            // writes a double _FillValue; NetcdfVarReader.getFillValue casts it back to the
            // variable's type on reading.
            p_Writer.addVariableAttribute(variable, new Attribute(CDM.FILL_VALUE, p_FillValue));
        }
        return variable;
    }

    /** A valid NetCDF object name made from any text ("2 m/s" gives "2_m_s"). */
    public static String makeNetcdfName(String p_Name) {
        // After trimming, every character other than letters, digits and _ . @ + - becomes an
        // underscore: "2 m/s" becomes "2_m_s".
        String trimmed = Strings.nullToEmpty(p_Name).trim().replaceAll("[^A-Za-z0-9_.@+\\-]", "_");
        // Null, empty or all-blank input would leave nothing, so it becomes "_" and the library
        // call always gets non-empty text.
        if (trimmed.isEmpty()) {
            trimmed = "_";
        }
        // The library call applies whatever validity rules the character filter above does not
        // cover.
        return N3iosp.makeValidNetcdfObjectName(trimmed);
    }
}
