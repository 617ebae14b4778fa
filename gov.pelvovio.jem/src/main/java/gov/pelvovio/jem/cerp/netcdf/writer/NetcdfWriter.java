package gov.pelvovio.jem.cerp.netcdf.writer;

import java.io.IOException;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * A NetcdfFileWriter working on the root group, with the short forms the callers use
 * (no Group argument), and closeable in try-with-resources. Closing twice is harmless.
 */
public class NetcdfWriter extends NetcdfFileWriter implements AutoCloseable {

    private boolean m_Closed = false;

    protected NetcdfWriter(Version p_Version, String p_Location) throws IOException {
        super(p_Version, p_Location, false, null);
    }

    /**
     * Creates a new file (in define mode) at the location.
     */
    public static NetcdfWriter createNew(Version p_Version, String p_Location) throws IOException {
        return new NetcdfWriter(p_Version, p_Location);
    }

    /** Adds a shared, fixed-length dimension to the root group. */
    public Dimension addDimension(String p_Name, int p_Length) {
        return addDimension(null, p_Name, p_Length);
    }

    /** Adds a dimension to the root group; a variable-length dimension is never asked for here. */
    public Dimension addDimension(String p_Name, int p_Length, boolean p_IsUnlimited, boolean p_IsVariableLength) {
        return addDimension(null, p_Name, p_Length, true, p_IsUnlimited, p_IsVariableLength);
    }

    /** Adds a variable to the root group; p_Dims is a space-separated list of dimension names. */
    public Variable addVariable(String p_Name, DataType p_DataType, String p_Dims) {
        return addVariable(null, p_Name, p_DataType, p_Dims);
    }

    /** Adds a global attribute. */
    public Attribute addAttribute(Attribute p_Attribute) {
        return addGroupAttribute(null, p_Attribute);
    }

    @Override
    public synchronized void close() throws IOException {
        if (m_Closed) {
            return;
        }
        m_Closed = true;
        super.close();
    }
}
