/*
 * Stand-in for NetCDF-Java's ucar.nc2.NetcdfFiles (5.x API): only the members this project calls.
 * Hands on to ucar.nc2.NetcdfFile of cdm 4.5.5; dods: locations are opened through
 * ucar.nc2.dods.DODSNetcdfFile.
 */
package ucar.nc2;

import java.io.IOException;

import com.google.common.base.Preconditions;

import ucar.nc2.dods.DODSNetcdfFile;

public final class NetcdfFiles {

    private NetcdfFiles() {
    }

    /** Opens a local file, a file served over http, or a dods: dataset read-only, without enhancing it. */
    public static NetcdfFile open(final String p_Location) throws IOException {
        Preconditions.checkNotNull(p_Location, "location");
        if (p_Location.regionMatches(true, 0, "dods:", 0, 5)) {
            return new DODSNetcdfFile(p_Location);
        }
        return NetcdfFile.open(p_Location);
    }
}
