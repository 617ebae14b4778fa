/*
 * Stand-in for NetCDF-Java's thredds.client.catalog.ServiceType (5.x API): the kinds of data
 * service a THREDDS catalog names, mapped from the service types of cdm 4.5.5's thredds.catalog.
 */
package thredds.client.catalog;

public enum ServiceType {
    ADDE, CdmRemote, CdmrFeature, Compound, DAP4, File, FTP, HTTPServer, ISO, LAS, NCML, NetcdfSubset,
    OPENDAP, Resolver, UDDC, WCS, WFS, WMS, WSDL, Other;

    /**
     * Looks up a service type by its catalog name, ignoring case. "DODS" is the old name of
     * OPENDAP and "HTTP" of HTTPServer; a name that is no known type gives Other.
     */
    public static ServiceType getServiceTypeIgnoreCase(final String p_Name) {
        if (p_Name == null) {
            return Other;
        }
        if (p_Name.equalsIgnoreCase("DODS")) {
            return OPENDAP;
        }
        if (p_Name.equalsIgnoreCase("HTTP")) {
            return HTTPServer;
        }
        for (final ServiceType type : values()) {
            if (type.name().equalsIgnoreCase(p_Name)) {
                return type;
            }
        }
        return Other;
    }
}
