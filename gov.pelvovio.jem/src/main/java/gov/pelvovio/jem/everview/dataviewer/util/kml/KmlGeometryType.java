package gov.pelvovio.jem.everview.dataviewer.util.kml;

import de.micromata.opengis.kml.v_2_2_0.Geometry;
import de.micromata.opengis.kml.v_2_2_0.LineString;
import de.micromata.opengis.kml.v_2_2_0.LinearRing;
import de.micromata.opengis.kml.v_2_2_0.Model;
import de.micromata.opengis.kml.v_2_2_0.MultiGeometry;
import de.micromata.opengis.kml.v_2_2_0.Point;
import de.micromata.opengis.kml.v_2_2_0.Polygon;

/**
 * Enumeration of KML geometry types.
 */
public enum KmlGeometryType {

    /** Line string. */
    LINE_STRING,
    /** Linear ring. */
    LINEAR_RING,
    /** Model. */
    MODEL,
    /** Multi-Geometry. */
    MULTI_GEOMETRY,
    /** Point. */
    POINT,
    /** Polygon. */
    POLYGON,
    /** Unknown. */
    UNKNOWN;

    /**
     * Gets the KML geometry type of the specified KML Geometry.
     *
     * @param   p_Geometry  The geometry.
     * @return The KML geometry type.
     * @see gov.pelvovio.jem.everview.dataviewer.util.kml.KmlGeometryType
     */
    public static KmlGeometryType getType( Geometry p_Geometry ) {

        // Each test returns on its first match, so a geometry is reported as the first listed type
        // it is an instance of.
        if ( p_Geometry instanceof Point ) {
            return POINT;
        }

        if ( p_Geometry instanceof LinearRing ) {
            return LINEAR_RING;
        }

        if ( p_Geometry instanceof LineString ) {
            return LINE_STRING;
        }

        if ( p_Geometry instanceof MultiGeometry ) {
            return MULTI_GEOMETRY;
        }

        if ( p_Geometry instanceof Polygon ) {
            return POLYGON;
        }

        if ( p_Geometry instanceof Model ) {
            return MODEL;
        }
        // Any geometry that matches none of the KML types above, including a null argument, since
        // instanceof is false for null, ends up here.
        return UNKNOWN;

    }
}
