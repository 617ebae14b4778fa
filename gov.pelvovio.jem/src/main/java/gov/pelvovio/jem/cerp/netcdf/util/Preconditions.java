package gov.pelvovio.jem.cerp.netcdf.util;

import ucar.nc2.iosp.netcdf3.N3iosp;

/**
 * Argument checks for NetCDF names.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * @throws IllegalArgumentException when the name is null, empty or no valid NetCDF object name
     */
    public static String checkArgumentNCObjectName(String p_Name) {
        if (p_Name == null || p_Name.isEmpty() || !N3iosp.isValidNetcdfObjectName(p_Name)) {
            throw new IllegalArgumentException("Invalid NetCDF object name: " + p_Name);
        }
        return p_Name;
    }
}
