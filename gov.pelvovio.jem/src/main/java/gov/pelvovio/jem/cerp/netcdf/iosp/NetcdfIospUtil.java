package gov.pelvovio.jem.cerp.netcdf.iosp;

import com.google.common.collect.ImmutableList;

import java.util.List;

import ucar.nc2.iosp.IOServiceProvider;

/**
 * The IO service providers that read other file formats as structured grids, to register with
 * NetcdfFile.registerIOProvider.
 */
public final class NetcdfIospUtil {

    private static final ImmutableList<Class<? extends IOServiceProvider>> PROVIDERS =
        ImmutableList.of(AsciiGridIOSP.class);

    private NetcdfIospUtil() {
    }

    public static List<Class<? extends IOServiceProvider>> getServiceProviders() {
        return PROVIDERS;
    }
}
