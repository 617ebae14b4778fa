package gov.pelvovio.jem.cerp.netcdf.varReader;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.CDM;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.iosp.netcdf3.N3iosp;
import ucar.nc2.ncml.Aggregation;
import ucar.nc2.units.DateUnit;

/**
 * Reads variables of a NetCDF file: the x/y/time coordinate variables of a data variable, data
 * slices, dates from the time variable's units, and fill values.
 */
public final class NetcdfVarReader {

    private static final Logger log = Logger.getLogger(NetcdfVarReader.class);

    private enum Axis {
        X, Y, T
    }

    private NetcdfVarReader() {
    }

    /** The x (longitude/easting) coordinate variable of the data variable, or null. */
    public static Variable getXVariable(NetcdfFile p_File, String p_DataVarName) {
        return findAxisVariable(p_File, p_DataVarName, Axis.X);
    }

    /** The y (latitude/northing) coordinate variable of the data variable, or null. */
    public static Variable getYVariable(NetcdfFile p_File, String p_DataVarName) {
        return findAxisVariable(p_File, p_DataVarName, Axis.Y);
    }

    /** The time coordinate variable of the data variable, or null when it has none. */
    public static Variable getTimeVariable(NetcdfFile p_File, String p_DataVarName) {
        return findAxisVariable(p_File, p_DataVarName, Axis.T);
    }

    /**
     * Looks first at the coordinate variables of the data variable's dimensions, then at the
     * variables named in its "coordinates" attribute (unstructured grids).
     */
    private static Variable findAxisVariable(NetcdfFile p_File, String p_DataVarName, Axis p_Axis) {
        Preconditions.checkNotNull(p_File, "argument cannot be null.");
        Variable dataVar = p_File.findVariable(p_DataVarName);
        Preconditions.checkArgument(dataVar != null, "No variable %s in %s", p_DataVarName,
                                    p_File.getLocation());
        if (isAxis(dataVar, p_Axis)) {
            return dataVar;
        }
        for (Dimension dimension : dataVar.getDimensions()) {
            Variable candidate = p_File.findVariable(NetcdfUtil.getName(dimension));
            if (candidate != null && candidate.getRank() == 1 && isAxis(candidate, p_Axis)) {
                return candidate;
            }
        }
        Attribute coordinates = dataVar.findAttribute("coordinates");
        if (coordinates != null && coordinates.isString()) {
            for (String name : coordinates.getStringValue().trim().split("\\s+")) {
                Variable candidate = p_File.findVariable(name);
                if (candidate != null && isAxis(candidate, p_Axis)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean isAxis(Variable p_Variable, Axis p_Axis) {
        String name = p_Variable.getShortName().toLowerCase();
        String axis = attributeString(p_Variable, "axis");
        String type = attributeString(p_Variable, "_CoordinateAxisType");
        String standardName = attributeString(p_Variable, "standard_name");
        String units = p_Variable.getUnitsString() == null ? "" : p_Variable.getUnitsString().toLowerCase();
        switch (p_Axis) {
            case X:
                return axis.equalsIgnoreCase("X") || type.equalsIgnoreCase("GeoX")
                    || type.equalsIgnoreCase("Lon") || standardName.equals("projection_x_coordinate")
                    || standardName.equals("longitude") || units.startsWith("degrees_e")
                    || units.equals("degree_east") || name.equals("x") || name.equals("lon")
                    || name.equals("longitude");
            case Y:
                return axis.equalsIgnoreCase("Y") || type.equalsIgnoreCase("GeoY")
                    || type.equalsIgnoreCase("Lat") || standardName.equals("projection_y_coordinate")
                    || standardName.equals("latitude") || units.startsWith("degrees_n")
                    || units.equals("degree_north") || name.equals("y") || name.equals("lat")
                    || name.equals("latitude");
            case T:
                return axis.equalsIgnoreCase("T") || type.equalsIgnoreCase("Time")
                    || standardName.equals("time") || units.contains(" since ");
            default:
                return false;
        }
    }

    private static String attributeString(Variable p_Variable, String p_Name) {
        Attribute attribute = p_Variable.findAttributeIgnoreCase(p_Name);
        if (attribute == null || !attribute.isString() || attribute.getStringValue() == null) {
            return "";
        }
        return attribute.getStringValue().trim();
    }

    /** The date unit ("days since 2000-01-01" ...) of the named time variable. */
    public static DateUnit getDateUnit(NetcdfFile p_File, String p_TimeVarName) throws Exception {
        Variable timeVar = p_File.findVariable(p_TimeVarName);
        Preconditions.checkArgument(timeVar != null, "No variable %s", p_TimeVarName);
        String units = timeVar.getUnitsString();
        Preconditions.checkArgument(units != null, "Time variable %s has no units", p_TimeVarName);
        return new DateUnit(units);
    }

    /** The dates (UTC instants) of the named time variable, from its values and units. */
    public static Date[] getDates(NetcdfFile p_File, String p_TimeVarName) throws Exception {
        DateUnit dateUnit = getDateUnit(p_File, p_TimeVarName);
        Array values = p_File.findVariable(p_TimeVarName).read();
        Date[] dates = new Date[(int) values.getSize()];
        for (int i = 0; i < dates.length; i++) {
            dates[i] = dateUnit.makeDate(values.getDouble(i));
        }
        return dates;
    }

    /**
     * The dates of the named time variable shifted so that, read in the local time zone, their
     * fields (year ... second) are those of the UTC dates in the file.
     */
    public static Date[] getDatesLocal(NetcdfFile p_File, String p_TimeVarName) throws Exception {
        Date[] dates = getDates(p_File, p_TimeVarName);
        TimeZone local = TimeZone.getDefault();
        for (int i = 0; i < dates.length; i++) {
            long time = dates[i].getTime();
            dates[i] = new Date(time - local.getOffset(time));
        }
        return dates;
    }

    /** The dates of the data variable's time axis in the file at the path (empty without one). */
    public static List<Date> getDateList(String p_FilePath, String p_DataVarName) throws Exception {
        try (NetcdfFile file = NetcdfDataset.openFile(p_FilePath, null)) {
            Variable time = getTimeVariable(file, p_DataVarName);
            if (time == null) {
                return new ArrayList<>();
            }
            return new ArrayList<>(Arrays.asList(getDates(file, NetcdfUtil.getName(time))));
        }
    }

    /** Reads the section of the named variable. */
    public static Array readData(NetcdfFile p_File, String p_VarName, int[] p_Origin, int[] p_Size)
        throws IOException, InvalidRangeException {
        Variable variable = p_File.findVariable(p_VarName);
        Preconditions.checkArgument(variable != null, "No variable %s", p_VarName);
        return variable.read(p_Origin, p_Size);
    }

    /** Reads all values of the named variable. */
    public static Array readCompleteData(NetcdfFile p_File, String p_VarName) throws IOException {
        Variable variable = p_File.findVariable(p_VarName);
        Preconditions.checkArgument(variable != null, "No variable %s", p_VarName);
        return variable.read();
    }

    /**
     * The variable's _FillValue, else its missing_value, else the NetCDF default fill value of
     * its data type. The number has the variable's Java type (Float for float ...).
     */
    public static Number getFillValue(Variable p_Variable) {
        for (String name : new String[] {CDM.FILL_VALUE, CDM.MISSING_VALUE}) {
            Attribute attribute = p_Variable.findAttribute(name);
            if (attribute != null && !attribute.isString() && attribute.getNumericValue() != null) {
                return castTo(attribute.getNumericValue(), p_Variable.getDataType());
            }
        }
        return getFillValueDefault(p_Variable);
    }

    /** The NetCDF default fill value of the variable's data type. */
    public static Number getFillValueDefault(Variable p_Variable) {
        DataType dataType = p_Variable.getDataType();
        switch (dataType) {
            case BYTE:
                return N3iosp.NC_FILL_BYTE;
            case SHORT:
                return N3iosp.NC_FILL_SHORT;
            case INT:
                return N3iosp.NC_FILL_INT;
            case LONG:
                return N3iosp.NC_FILL_LONG;
            case FLOAT:
                return N3iosp.NC_FILL_FLOAT;
            case DOUBLE:
                return N3iosp.NC_FILL_DOUBLE;
            default:
                throw new IllegalArgumentException("No numeric fill value for type " + dataType);
        }
    }

    private static Number castTo(Number p_Value, DataType p_DataType) {
        switch (p_DataType) {
            case BYTE:
                return p_Value.byteValue();
            case SHORT:
                return p_Value.shortValue();
            case INT:
                return p_Value.intValue();
            case LONG:
                return p_Value.longValue();
            case FLOAT:
                return p_Value.floatValue();
            case DOUBLE:
                return p_Value.doubleValue();
            default:
                return p_Value;
        }
    }

    /** The aggregation behind an NcML dataset, if it is one. */
    public static Optional<Aggregation> getAggregation(NetcdfDataset p_Dataset) {
        Aggregation aggregation = p_Dataset.getAggregation();
        if (aggregation != null) {
            log.debug("Dataset " + p_Dataset.getLocation() + " is an aggregation");
        }
        return Optional.ofNullable(aggregation);
    }
}
