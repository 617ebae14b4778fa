package gov.pelvovio.jem.spatial.model;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Making and taking apart JTS geometries.
 */
public final class Geometries {

    public static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    private Geometries() {
    }

    /** A point at the first coordinate. */
    public static Point createPoint(List<Coordinate> p_Coordinates) {
        Preconditions.checkArgument(!p_Coordinates.isEmpty(), "A point needs a coordinate.");
        return GEOMETRY_FACTORY.createPoint(p_Coordinates.get(0));
    }

    public static MultiPoint createMultiPoint(List<Coordinate> p_Coordinates) {
        return GEOMETRY_FACTORY.createMultiPointFromCoords(p_Coordinates.toArray(new Coordinate[0]));
    }

    public static LineString createLineString(List<Coordinate> p_Coordinates) {
        return GEOMETRY_FACTORY.createLineString(p_Coordinates.toArray(new Coordinate[0]));
    }

    /** A polygon of one closed ring (first coordinate repeated at the end). */
    public static Polygon createPolygon(List<Coordinate> p_Coordinates) {
        return GEOMETRY_FACTORY.createPolygon(p_Coordinates.toArray(new Coordinate[0]));
    }

    /** The convex hull of all the geometries together. */
    public static Geometry getConvexHullGeometry(List<Geometry> p_Geometries) {
        return GEOMETRY_FACTORY.buildGeometry(p_Geometries).convexHull();
    }

    /** The polygons in a geometry (itself, or the polygon parts of a collection). */
    public static List<Polygon> getPolygons(Geometry p_Geometry) {
        List<Polygon> polygons = new ArrayList<>();
        for (int i = 0; i < p_Geometry.getNumGeometries(); i++) {
            Geometry part = p_Geometry.getGeometryN(i);
            if (part instanceof Polygon) {
                polygons.add((Polygon) part);
            } else if (part != p_Geometry && part.getNumGeometries() > 0) {
                polygons.addAll(getPolygons(part));
            }
        }
        return polygons;
    }
}
