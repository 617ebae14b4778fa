/*
 * Stand-in for NetCDF-Java's ucar.nc2.dataset.NetcdfDatasets (5.x API): only the members this
 * project calls. Hands on to ucar.nc2.dataset.NetcdfDataset of cdm 4.5.5; OPeNDAP locations are
 * opened through ucar.nc2.dods.DODSNetcdfFile and enhanced as a NetcdfDataset.
 */
package ucar.nc2.dataset;

import java.io.IOException;

import org.apache.log4j.Logger;

import com.google.common.base.Preconditions;

import ucar.nc2.dods.DODSNetcdfFile;

public final class NetcdfDatasets {

    private static final Logger log = Logger.getLogger(NetcdfDatasets.class);

    private NetcdfDatasets() {
    }

    /**
     * Opens the dataset at the location (a file path, an http or dods URL, an NcML file) with the
     * default enhancements (scale/offset, missing values, coordinate systems).
     */
    public static NetcdfDataset openDataset(final String p_Location) throws IOException {
        Preconditions.checkNotNull(p_Location, "location");
        if (DODSNetcdfFile.isDodsLocation(p_Location)) {
            log.debug("Opening OPeNDAP dataset " + p_Location);
            final DODSNetcdfFile dods = new DODSNetcdfFile(p_Location);
            try {
                return new NetcdfDataset(dods, true);
            } catch (final IOException | RuntimeException e) {
                dods.close();
                throw e;
            }
        }
        return NetcdfDataset.openDataset(p_Location);
    }
}
