package gov.pelvovio.everview.netcdfsd.util;

import com.google.common.base.Preconditions;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Builds JTS geometries from coordinate rows. Each row holds x (longitude) then y (latitude) as
 * numbers, e.g. {-80.4, 25.1}.
 */
public final class GeometryUtil {

	private static final GeometryFactory s_GeometryFactory = new GeometryFactory();

	private GeometryUtil() {
	}

	/**
	 * The rows as JTS coordinates, in the same order.
	 */
	private static Coordinate[] toCoordinates(Comparable[][] p_Coords) {
		Preconditions.checkNotNull(p_Coords, "Coordinates cannot be null.");
		Coordinate[] coordinates = new Coordinate[p_Coords.length];
		for (int i = 0; i < p_Coords.length; i++) {
			Preconditions.checkArgument(p_Coords[i] != null && p_Coords[i].length >= 2,
					"Coordinate %s needs an x and a y value.", i);
			coordinates[i] = new Coordinate(((Number) p_Coords[i][0]).doubleValue(),
					((Number) p_Coords[i][1]).doubleValue());
		}
		return coordinates;
	}

	/**
	 * A point at the first row; further rows are ignored.
	 */
	public static Point createPoint(Comparable[][] p_Coords) {
		Coordinate[] coordinates = toCoordinates(p_Coords);
		Preconditions.checkArgument(coordinates.length > 0, "A point needs one coordinate.");
		return s_GeometryFactory.createPoint(coordinates[0]);
	}

	/**
	 * One point per row.
	 */
	public static MultiPoint createMultiPoint(Comparable[][] p_Coords) {
		return s_GeometryFactory.createMultiPointFromCoords(toCoordinates(p_Coords));
	}

	/**
	 * One line through all rows in order, as a multi-line string of that single line.
	 */
	public static MultiLineString createMultiLineString(Comparable[][] p_Coords) {
		LineString line = s_GeometryFactory.createLineString(toCoordinates(p_Coords));
		return s_GeometryFactory.createMultiLineString(new LineString[] { line });
	}

	/**
	 * One polygon whose shell runs through all rows, as a multi-polygon of that single polygon.
	 * Callers close the ring by repeating the first row; a ring left open is closed here.
	 */
	public static MultiPolygon createMultiPolygon(Comparable[][] p_Coords) {
		Coordinate[] coordinates = toCoordinates(p_Coords);
		if (coordinates.length > 0 && !coordinates[0].equals2D(coordinates[coordinates.length - 1])) {
			Coordinate[] closed = new Coordinate[coordinates.length + 1];
			System.arraycopy(coordinates, 0, closed, 0, coordinates.length);
			closed[coordinates.length] = new Coordinate(coordinates[0]);
			coordinates = closed;
		}
		Polygon polygon = s_GeometryFactory.createPolygon(coordinates);
		return s_GeometryFactory.createMultiPolygon(new Polygon[] { polygon });
	}
}
