package gov.pelvovio.jem.cerp.netcdf.iosp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.nc2.iosp.IOServiceProvider;
import ucar.nc2.util.CancelTask;
import ucar.unidata.io.RandomAccessFile;

/**
 * An IO service provider that reads its whole source when opened and serves the variables from
 * memory. Subclasses build the file in build and give each variable's values with setData.
 */
public abstract class MemoryIOSP extends AbstractIOServiceProvider {

    private final Map<Variable, Array> m_Data = new HashMap<>();

    /** The message given when the file was opened with one (see openWith). */
    protected Object m_Message;

    @Override
    public Object sendIospMessage(Object p_Message) {
        m_Message = p_Message;
        return null;
    }

    @Override
    public void open(RandomAccessFile p_Raf, NetcdfFile p_File, CancelTask p_CancelTask) throws IOException {
        super.open(p_Raf, p_File, p_CancelTask);
        build(p_Raf.getLocation(), p_File);
        p_File.finish();
    }

    /** Adds dimensions, variables and attributes for the source at the location. */
    protected abstract void build(String p_Location, NetcdfFile p_File) throws IOException;

    protected void setData(Variable p_Variable, Array p_Values) {
        m_Data.put(p_Variable, p_Values);
    }

    @Override
    public Array readData(Variable p_Variable, Section p_Section) throws IOException, InvalidRangeException {
        Array values = m_Data.get(p_Variable);
        if (values == null) {
            throw new IOException("No data for " + p_Variable.getFullName());
        }
        return values.section(p_Section.getRanges()).copy();
    }

    @Override
    public void close() throws IOException {
        m_Data.clear();
        super.close();
    }

    /** The file's extension in lower case ("" without one). */
    protected static String extension(String p_Location) {
        int dot = p_Location.lastIndexOf('.');
        return dot < 0 || dot < p_Location.lastIndexOf('/') ? "" : p_Location.substring(dot + 1).toLowerCase();
    }

    /**
     * Opens the location with a provider of the class, which is first sent the message. The provider
     * is handed to NetcdfFile as an instance: cdm cannot load this project's classes by name.
     */
    public static NetcdfFile openWith(String p_Location, Class<? extends IOServiceProvider> p_Provider, Object p_Message)
        throws IOException {
        IOServiceProvider provider;
        try {
            provider = p_Provider.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Unable to create reader " + p_Provider.getName(), e);
        }
        provider.sendIospMessage(p_Message);
        return new NetcdfFile(provider, new RandomAccessFile(p_Location, "r"), p_Location, null) {
        };
    }
}
