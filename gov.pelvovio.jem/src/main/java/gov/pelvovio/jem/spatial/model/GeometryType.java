/*
 * Names the five geometry kinds an identify object can have, each with a description string, and
 * maps JTS geometries onto them. getType classifies a geometry by its JTS class, isAreaType and
 * getAreaTypes expose the two polygon kinds, and valuesSorted orders the constants by description.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.Arrays;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * The kinds of identify object geometry. The name is what files store.
 */
public enum GeometryType {
    POINT("Point"),
    MULTIPOINT("Multi-point"),
    MULTILINE("Line"),
    POLYGON("Polygon"),
    MULTIPOLYGON("Multi-polygon");

    /**
     * Only the polygon kinds count as areas; isAreaType is a lookup in this set.
     */
    private static final ImmutableSet<GeometryType> AREA_TYPES = ImmutableSet.of(POLYGON, MULTIPOLYGON);

    private final String m_Description;

    GeometryType(String p_Description) {
        m_Description = p_Description;
    }

    public String getDescription() {
        return m_Description;
    }

    /** True for types that enclose an area. */
    public boolean isAreaType() {
        return AREA_TYPES.contains(this);
    }

    public static ImmutableSet<GeometryType> getAreaTypes() {
        return AREA_TYPES;
    }

    /** The types ordered by description, as shown in choice lists. */
    public static ImmutableList<GeometryType> valuesSorted() {
        // Descriptions are compared as strings, so the order is Line, Multi-point, Multi-polygon,
        // Point, Polygon, not declaration order.
        return Ordering.natural().onResultOf(GeometryType::getDescription)
                       .immutableSortedCopy(Arrays.asList(values()));
    }

    /** The type of a JTS geometry; line strings of any kind are MULTILINE. */
    public static GeometryType getType(Geometry p_Geometry) {
        if (p_Geometry instanceof Point) {
            return POINT;
        } else if (p_Geometry instanceof MultiPoint) {
            return MULTIPOINT;
        } else if (p_Geometry instanceof LineString || p_Geometry instanceof MultiLineString) {
            return MULTILINE;
        } else if (p_Geometry instanceof Polygon) {
            return POLYGON;
        } else if (p_Geometry instanceof MultiPolygon) {
            return MULTIPOLYGON;
        }
        // Null, a plain GeometryCollection or any other class reaches this throw. The message
        // shows the JTS type name, or null.
        throw new IllegalArgumentException("Unsupported geometry: "
            + (p_Geometry == null ? null : p_Geometry.getGeometryType()));
    }
}
