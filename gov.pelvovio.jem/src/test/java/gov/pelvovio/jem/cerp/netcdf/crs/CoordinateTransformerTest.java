/*
 * Checks that longitude/latitude points survive projection to UTM zone 17N and back. One test uses
 * CRSTransformer with a CRS built from an EPSG code. The other uses a pair of
 * CoordinateTransformers built from WKT and EPSG:4326, and checks the WKT projection against the
 * EPSG one to within a centimetre, so both definitions of the zone must agree.
 */
package gov.pelvovio.jem.cerp.netcdf.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.spatial.model.CRSTransformer;

import org.junit.Test;
import org.locationtech.jts.geom.Coordinate;

/**
 * lon/lat -> projected -> lon/lat, for a CRS from an EPSG code and one from WKT.
 */
public class CoordinateTransformerTest {

    /**
     * The WKT describes the same zone as EPSG:32617: central meridian -81, scale factor 0.9996,
     * false easting 500000, units in metres.
     */
    private static final String UTM_17N_WKT = "PROJCS[\"WGS_1984_UTM_Zone_17N\",GEOGCS[\"GCS_WGS_1984\","
        + "DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],"
        + "UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],"
        + "PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0],"
        + "PARAMETER[\"Central_Meridian\",-81.0],PARAMETER[\"Scale_Factor\",0.9996],"
        + "PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";

    @Test
    public void epsgRoundTrip() throws Exception {
        CRSTransformer transformer = new CRSTransformer(CerpCRSFactory.getCerpCRS("EPSG:32617"));
        // The native CRS is projected in metres, so it is not lon/lat.
        assertFalse(transformer.isNativeLatLon());

        // The coordinate takes x as longitude and y as latitude, matching the test's lon/lat
        // order.
        Coordinate lonLat = new Coordinate(-81, 26);
        Coordinate projected = transformer.latLonToNative(lonLat);
        // On the central meridian the easting is the false easting.
        assertEquals(500000, projected.x, 0.01);
        // The northing is allowed half a metre of slack, against 0.01 for the easting.
        assertEquals(2875683.8, projected.y, 0.5);

        Coordinate back = transformer.nativeToLatLonCoordinate(projected);
        // A tolerance of 1e-8 degrees is about a millimetre on the ground, since one degree is
        // roughly 111 km.
        assertEquals(lonLat.x, back.x, 1e-8);
        assertEquals(lonLat.y, back.y, 1e-8);
    }

    @Test
    public void wktRoundTripMatchesEpsg() throws Exception {
        CerpCRS fromWkt = CerpCRSFactory.getCerpCRSFromWKT(UTM_17N_WKT);
        CerpCRS latLon = CerpCRSFactory.getCerpCRS("EPSG:4326");
        assertTrue(latLon.isLatLong());

        // One transformer is needed for each direction, because each is built from a source CRS
        // and a target CRS.
        CoordinateTransformer toNative = new CoordinateTransformer(latLon, fromWkt);
        CoordinateTransformer toLatLon = new CoordinateTransformer(fromWkt, latLon);
        Coordinate lonLat = new Coordinate(-80.25, 25.75);
        Coordinate projected = toNative.transform(lonLat);
        // The point is projected through EPSG:32617 to give a reference for the WKT result.
        Coordinate epsgProjected = new CRSTransformer(CerpCRSFactory.getCerpCRS("EPSG:32617")).latLonToNative(lonLat);
        assertEquals(epsgProjected.x, projected.x, 0.01);
        assertEquals(epsgProjected.y, projected.y, 0.01);

        Coordinate back = toLatLon.transform(projected);
        assertEquals(lonLat.x, back.x, 1e-8);
        assertEquals(lonLat.y, back.y, 1e-8);
    }
}
