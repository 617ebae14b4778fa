package gov.pelvovio.jem.cerp.netcdf.reader;

import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.log4j.Logger;

import thredds.client.catalog.Access;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.ServiceType;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * Opens NetCDF datasets, local or served by a THREDDS catalog.
 */
public class NetcdfReader {

    private static final Logger log = Logger.getLogger(NetcdfReader.class);

    /** Service types tried in this order when opening a catalog dataset. */
    private static final ServiceType[] SERVICES = {ServiceType.OPENDAP, ServiceType.CdmRemote,
        ServiceType.HTTPServer, ServiceType.File};

    /** Opens a local path or URL. */
    public NetcdfDataset open(String p_Location) throws IOException {
        return NetcdfDataset.openDataset(Preconditions.checkNotNull(p_Location, "argument cannot be null."));
    }

    /**
     * Opens a catalog dataset through the first of its access services that works (OPeNDAP,
     * CdmRemote, HTTP, file), else through any access it lists.
     */
    public NetcdfDataset openRemote(Dataset p_Dataset) throws IOException {
        Preconditions.checkNotNull(p_Dataset, "argument cannot be null.");
        IOException failure = null;
        for (ServiceType type : SERVICES) {
            Access access = p_Dataset.getAccess(type);
            if (access != null) {
                try {
                    return open(location(type, access));
                } catch (IOException e) {
                    log.info("Unable to open " + access + ": " + e.getMessage());
                    failure = e;
                }
            }
        }
        for (Access access : p_Dataset.getAccess()) {
            try {
                return open(access.getStandardUrlName());
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new IOException("Dataset " + p_Dataset.getName() + " has no access");
    }

    private static String location(ServiceType p_Type, Access p_Access) {
        String url = p_Access.getStandardUrlName();
        if (p_Type == ServiceType.OPENDAP && url.startsWith("http")) {
            return "dods" + url.substring(url.indexOf(':'));
        }
        if (p_Type == ServiceType.CdmRemote && url.startsWith("http")) {
            return "cdmremote" + url.substring(url.indexOf(':'));
        }
        return url;
    }
}
