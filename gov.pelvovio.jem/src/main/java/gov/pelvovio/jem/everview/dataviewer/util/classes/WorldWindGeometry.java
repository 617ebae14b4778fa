package gov.pelvovio.jem.everview.dataviewer.util.classes;

import static com.google.common.base.Preconditions.checkNotNull;
import static gov.nasa.worldwind.geom.Angle.POS180;
import static gov.nasa.worldwind.geom.Angle.POS90;
import static gov.nasa.worldwind.geom.Angle.fromDegrees;
import static gov.nasa.worldwind.geom.Angle.fromDegreesLatitude;
import static gov.nasa.worldwind.geom.Angle.fromDegreesLongitude;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.globes.Earth;
import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.util.measure.AreaMeasurer;
import gov.pelvovio.jem.spatial.model.CRSTransformer;

import java.util.List;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.Polygon;
import org.opengis.referencing.operation.TransformException;

/**
 * Static helpers that convert between JTS geometries, native coordinates and World Wind positions.
 */
public final class WorldWindGeometry {
    public static final AreaUnit DEFAULT_AREA_UNIT = AreaUnit.METERS_SQUARED;
    public static final Globe DEFAULT_GLOBE = new Earth();

    /**
     * Gets the area of the given geometry measured on the given globe.
     *
     * @param p_Geometry
     *            The geometry to get the area from.
     * @param p_CRSTransformer
     *            The transformer used to get the geometry in to absolute geodetic coordinates.
     * @param p_Globe
     *            The globe the area is measured on.
     */
    public static AreaUnitValue getArea(Geometry p_Geometry, CRSTransformer p_CRSTransformer, Globe p_Globe) throws TransformException {
        // Only Polygon members count; points, lines and nested collections other than polygons are
        // skipped.
        List<Polygon> polygons = Lists.newArrayList();

        if (p_Geometry instanceof Polygon) {
            polygons.add((Polygon) Polygon.class.cast(p_Geometry));
        } else if (p_Geometry instanceof GeometryCollection) {
            for (int i = 0; i < p_Geometry.getNumGeometries(); i++) {
                Geometry geometryN = p_Geometry.getGeometryN(i);

                if (geometryN instanceof Polygon) {
                    polygons.add((Polygon) Polygon.class.cast(geometryN));
                }
            }
        }

        // Fails with IllegalArgumentException when no polygon was found, including for empty
        // collections.
        Preconditions.checkArgument(!polygons.isEmpty(), "No polygons detected in provided geometry.");

        AreaUnitValue value = null;

        try {
            value = new AreaUnitValue(DEFAULT_AREA_UNIT, 0.0);
        } catch (Exception e) {
            throw new TransformException("Unable to create area unit for transformation.", e);
        }

        AreaMeasurer areaMeasurer = new AreaMeasurer();
        double totalArea = 0;

        for (Polygon polygon : polygons) {
            // Rings must be in latitude/longitude before measuring, because the measurer works on
            // positions on the globe.
            Polygon polygonLatLon = (Polygon) Polygon.class.cast(p_CRSTransformer.nativeToLatLon(polygon));

            /*
             * Compute area of outer ring.
             */
            List<Position> positions = toPositions(Lists.newArrayList(polygonLatLon.getExteriorRing().getCoordinates()));

            // The measurer is reused for every ring, so positions are reset before each getArea
            // call.
            areaMeasurer.setPositions(Lists.newArrayList(positions));

            double exteriorArea = areaMeasurer.getArea(p_Globe);

            /*
             * Compute area of inner rings (which, when subtracted, will correct exteriorArea of inner ring areas).
             */
            for (int i = 0; i < polygonLatLon.getNumInteriorRing(); i++) {
                // Each hole's area is subtracted; a polygon with one 10 square metre hole inside
                // 100 square metres adds 90 to the total.
                List<Position> interiorPositions = toPositions(Lists
                        .newArrayList(polygonLatLon.getInteriorRingN(i).getCoordinates()));

                areaMeasurer.setPositions(Lists.newArrayList(interiorPositions));

                /* Get area of the inner ring. */
                double interiorRingArea = areaMeasurer.getArea(p_Globe);

                /* Subtract the inner ring area from the exterior area. */
                exteriorArea -= interiorRingArea;
            }

            /* Aggregate area. */
            totalArea += exteriorArea;
        }

        // Total is in DEFAULT_AREA_UNIT, square metres, summed over all polygons.
        value.setValue(totalArea);

        return value;
    }

    /**
     * Convenience method for converting a {@link LatLon} position to native coordinates.
     *
     * @param p_Transformer
     *            The transformer to be used for the transformation.
     * @param p_LatLon
     *            The position to be transformed.
     */
    public static Coordinate latLonToNative(CRSTransformer p_Transformer, LatLon p_LatLon) {
        // JTS coordinates are x = longitude, y = latitude, so the order is swapped from LatLon.
        Coordinate c = p_Transformer.latLonToNative(new Coordinate(p_LatLon.getLongitude().getDegrees(), p_LatLon.getLatitude().getDegrees()));

        return c;
    }

    /**
     * Convenience method for converting a native {@link Coordinate} position to a {@link LatLon}.
     *
     * @param p_Transformer
     *            The transformer to be used for the transformation.
     * @param p_From
     *            The position to be transformed.
     */
    public static LatLon nativeToLatLon(CRSTransformer p_Transformer, Coordinate p_From) {
        Coordinate c = p_Transformer.nativeToLatLonCoordinate(p_From);
        // Swaps back: y becomes latitude, x becomes longitude.
        return new LatLon(fromDegrees(c.y), fromDegrees(c.x));
    }

    public static List<? extends LatLon> toLatLons(Geometry p_Geometry) {
        return toPositions(Lists.newArrayList(p_Geometry.getCoordinates()));
    }

    public static List<? extends LatLon> toLatLonsWithCentroid(Geometry p_Geometry) {
        // The centroid is taken from the geometry's own coordinates, so this assumes they are
        // already geographic degrees.
        List<Position> latLons = toPositions(Lists.newArrayList(p_Geometry.getCoordinates()));

        /* Early exit; only a single position. */
        if (latLons.size() == 1) {
            return latLons;
        }

        /* Check that none of the positions is at POS(90|180|0). */
        Set<Position> latLonsSet = Sets.newHashSet(latLons);

        // A position at latitude 90, longitude 180 is treated as a sign of coordinates that were
        // not geographic.
        Preconditions.checkArgument(!latLonsSet.contains(new Position(POS90, POS180, 0)), "Geometry does not appear to be from WGS84.");

        /* Check that the positions are not all the same. */
        Preconditions.checkArgument(!(latLonsSet.size() == 1), "Geometry does not appear to be from WGS84.");

        List<Position> latLonList = Lists.newArrayList(latLons);

        // The centroid goes first, at index 0, ahead of the geometry's own positions.
        latLonList.add(0, toPosition(p_Geometry.getCentroid().getCoordinate()));

        return latLonList;
    }

    public static Position toPosition(Coordinate p_Coordinate) {
        checkNotNull(p_Coordinate, "argument cannot be null.");

        Angle lat = fromDegreesLatitude(p_Coordinate.y);
        Angle lon = fromDegreesLongitude(p_Coordinate.x);
        // A missing z (NaN) becomes altitude 0.
        double alt = Double.isNaN(p_Coordinate.z) ? 0 : p_Coordinate.z;

        return new Position(lat, lon, alt);
    }

    public static List<Position> toPositions(List<Coordinate> p_Coordinates) {
        checkNotNull(p_Coordinates, "argument cannot be null.");

        // Returns a lazy view: each element is converted on every read, and changes to the source
        // list show through.
        return Lists.transform(p_Coordinates, new Function<Coordinate, Position>() {
            @Override
            public Position apply(Coordinate p_Coordinate) {
                return WorldWindGeometry.toPosition(p_Coordinate);
            }
        });
    }
}
