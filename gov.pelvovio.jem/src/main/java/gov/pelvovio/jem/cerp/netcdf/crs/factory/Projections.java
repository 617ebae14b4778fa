package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import ucar.unidata.geoloc.ProjectionImpl;

/**
 * Questions about NetCDF-Java projections.
 */
public final class Projections {

    private Projections() {
    }

    /** True for a lon/lat (unprojected) grid; a missing projection counts as lon/lat. */
    public static boolean isLatLon(ProjectionImpl p_Projection) {
        return p_Projection == null || p_Projection.isLatLon();
    }
}
