package gov.pelvovio.jem.cerp.netcdf.util;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.FileWriter2;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Small NetCDF helpers: names of NetCDF objects, and copying files and metadata.
 */
public final class NetcdfUtil {

    private static final Logger log = Logger.getLogger(NetcdfUtil.class);

    private NetcdfUtil() {
    }

    /** The name used to find the variable in its file. */
    public static String getName(Variable p_Variable) {
        return p_Variable == null ? null : p_Variable.getFullName();
    }

    public static String getName(Dimension p_Dimension) {
        return p_Dimension == null ? null : p_Dimension.getShortName();
    }

    public static String getName(Attribute p_Attribute) {
        return p_Attribute == null ? null : p_Attribute.getShortName();
    }

    /**
     * Copies the whole file (metadata and data) to a new netCDF-3 file. The source stays open.
     */
    public static void copyNetcdfFile(NetcdfFile p_Source, File p_Destination) throws IOException {
        Preconditions.checkNotNull(p_Source, "argument cannot be null.");
        Preconditions.checkNotNull(p_Destination, "argument cannot be null.");
        if (p_Destination.exists() && !p_Destination.delete()) {
            log.warn("Unable to delete file: " + p_Destination.getAbsolutePath());
        }
        FileWriter2 writer = new FileWriter2(p_Source, p_Destination.getAbsolutePath(),
                                             NetcdfFileWriter.Version.netcdf3, null);
        NetcdfFile copy = writer.write();
        copy.close();
    }

    /**
     * Copies global attributes, dimensions and variable definitions (with their attributes) of the
     * source into the writer, which must be in define mode. No data is copied.
     */
    public static void copyNetcdfMetadata(NetcdfFile p_Source, NetcdfWriter p_Writer) {
        Preconditions.checkNotNull(p_Source, "argument cannot be null.");
        Preconditions.checkNotNull(p_Writer, "argument cannot be null.");
        for (Attribute attribute : p_Source.getGlobalAttributes()) {
            p_Writer.addAttribute(attribute);
        }
        for (Dimension dimension : p_Source.getDimensions()) {
            p_Writer.addDimension(getName(dimension), dimension.getLength(), dimension.isUnlimited(),
                                  dimension.isVariableLength());
        }
        for (Variable variable : p_Source.getVariables()) {
            StringBuilder dims = new StringBuilder();
            for (Dimension dimension : variable.getDimensions()) {
                if (dims.length() > 0) {
                    dims.append(' ');
                }
                dims.append(getName(dimension));
            }
            Variable copy = p_Writer.addVariable(variable.getShortName(), variable.getDataType(),
                                                 dims.toString());
            for (Attribute attribute : variable.getAttributes()) {
                p_Writer.addVariableAttribute(copy, attribute);
            }
        }
    }
}
