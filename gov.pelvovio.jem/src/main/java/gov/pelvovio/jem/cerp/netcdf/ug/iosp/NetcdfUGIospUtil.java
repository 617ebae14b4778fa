package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import com.google.common.collect.ImmutableList;

import java.util.List;

import ucar.nc2.iosp.IOServiceProvider;

/**
 * The IO service providers that read files as unstructured grids, to register with
 * NetcdfFile.registerIOProvider.
 */
public final class NetcdfUGIospUtil {

    private static final ImmutableList<Class<? extends IOServiceProvider>> PROVIDERS =
        ImmutableList.of(ShapefileIOSP.class, TimeSeriesTextIOSP.class);

    private NetcdfUGIospUtil() {
    }

    public static List<Class<? extends IOServiceProvider>> getServiceProviders() {
        return PROVIDERS;
    }
}
