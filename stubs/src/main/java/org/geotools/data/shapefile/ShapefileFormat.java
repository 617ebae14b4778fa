/*
 * Part of the stand-in for GeoTools' shapefile module (not a GeoTools type): reads and writes the
 * .shp, .shx and .dbf files of a shapefile (ESRI Shapefile Technical Description, dBASE III).
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.jts.geom.Puntal;
import org.locationtech.jts.geom.Lineal;

/**
 * Converts between the bytes of a shapefile's .shp, .shx and .dbf files and JTS geometries plus
 * attribute value arrays, always working on whole files held in ByteBuffers. Reading checks the
 * header with shapeType, then walks the records with readGeometries; on the .dbf, readFields runs
 * before readRecords, which needs its field list. Writing maps a schema binding to one shape type
 * with shapeTypeFor and each attribute to a dBASE field with fieldFor, then builds the files with
 * writeShapes and writeDbf. All methods are static and share only one GeometryFactory, and those
 * that move a buffer's position set it back to 0 before returning.
 */
final class ShapefileFormat {
    static final int NULL = 0;
    static final int POINT = 1;
    static final int POLYLINE = 3;
    static final int POLYGON = 5;
    static final int MULTIPOINT = 8;

    private static final GeometryFactory s_Factory = new GeometryFactory();

    private ShapefileFormat() {
    }

    /** One dBASE field. */
    static final class Field {
        final String m_Name;
        final char m_Type;
        final int m_Length;
        final int m_Decimals;

        Field(String p_Name, char p_Type, int p_Length, int p_Decimals) {
            m_Name = p_Name;
            m_Type = p_Type;
            m_Length = p_Length;
            m_Decimals = p_Decimals;
        }

        /** The Java class of the field's values. */
        Class<?> binding() {
            switch (m_Type) {
                case 'N':
                    if (m_Decimals == 0) {
                        return m_Length < 10 ? Integer.class : m_Length < 19 ? Long.class : BigInteger.class;
                    }
                    return Double.class;
                case 'F':
                    return Double.class;
                case 'L':
                    return Boolean.class;
                case 'D':
                    return Date.class;
                default:
                    return String.class;
            }
        }
    }

    // ---------------------------------------------------------------- .shp reading

    /** The shape type in a .shp header, reduced to its 2D kind (POINT, POLYLINE, ...). */
    static int shapeType(ByteBuffer p_Shp) throws IOException {
        if (p_Shp.limit() < 100 || p_Shp.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994) {
            throw new IOException("Not a shapefile (.shp): bad header");
        }
        return baseType(p_Shp.order(ByteOrder.LITTLE_ENDIAN).getInt(32));
    }

    private static int baseType(int p_Type) throws IOException {
        switch (p_Type) {
            case 0:
                return NULL;
            case 1:
            case 11:
            case 21:
                return POINT;
            case 3:
            case 13:
            case 23:
                return POLYLINE;
            case 5:
            case 15:
            case 25:
                return POLYGON;
            case 8:
            case 18:
            case 28:
                return MULTIPOINT;
            default:
                throw new IOException("Unsupported shape type " + p_Type);
        }
    }

    /** The JTS class a shape type is read as. */
    static Class<? extends Geometry> geometryClass(int p_BaseType) {
        switch (p_BaseType) {
            case POINT:
                return Point.class;
            case MULTIPOINT:
                return MultiPoint.class;
            case POLYLINE:
                return MultiLineString.class;
            case POLYGON:
                return MultiPolygon.class;
            default:
                return Geometry.class;
        }
    }

    /** All record geometries of a .shp, in order (null for null shapes). */
    static List<Geometry> readGeometries(ByteBuffer p_Shp) throws IOException {
        shapeType(p_Shp);
        List<Geometry> geometries = new ArrayList<>();
        int position = 100;
        while (position + 8 <= p_Shp.limit()) {
            int length = p_Shp.order(ByteOrder.BIG_ENDIAN).getInt(position + 4) * 2;
            int content = position + 8;
            if (content + length > p_Shp.limit() || length < 4) {
                throw new IOException("Truncated shapefile record at byte " + position);
            }
            geometries.add(readGeometry(p_Shp.order(ByteOrder.LITTLE_ENDIAN), content, length));
            position = content + length;
        }
        return geometries;
    }

    private static Geometry readGeometry(ByteBuffer p_Buffer, int p_Offset, int p_Length) throws IOException {
        int rawType = p_Buffer.getInt(p_Offset);
        int type = baseType(rawType);
        // Z values are kept only for the Z types 11 to 18; the M types 21 to 28 are read as plain
        // 2D shapes, and any M values stored after the Z array are not read, so measures are
        // dropped.
        boolean hasZ = rawType >= 11 && rawType <= 18;
        switch (type) {
            case NULL:
                return null;
            case POINT: {
                Coordinate c = new Coordinate(p_Buffer.getDouble(p_Offset + 4), p_Buffer.getDouble(p_Offset + 12));
                if (hasZ) {
                    c.setZ(p_Buffer.getDouble(p_Offset + 20));
                }
                return s_Factory.createPoint(c);
            }
            case MULTIPOINT: {
                int numPoints = p_Buffer.getInt(p_Offset + 36);
                Coordinate[] coords = readPoints(p_Buffer, p_Offset + 40, numPoints);
                if (hasZ) {
                    readZ(p_Buffer, p_Offset + 40 + 16 * numPoints + 16, coords);
                }
                return s_Factory.createMultiPointFromCoords(coords);
            }
            default: {
                int numParts = p_Buffer.getInt(p_Offset + 36);
                int numPoints = p_Buffer.getInt(p_Offset + 40);
                int[] parts = new int[numParts + 1];
                for (int i = 0; i < numParts; i++) {
                    parts[i] = p_Buffer.getInt(p_Offset + 44 + 4 * i);
                }
                parts[numParts] = numPoints;
                int pointsOffset = p_Offset + 44 + 4 * numParts;
                Coordinate[] coords = readPoints(p_Buffer, pointsOffset, numPoints);
                if (hasZ) {
                    readZ(p_Buffer, pointsOffset + 16 * numPoints + 16, coords);
                }
                List<Coordinate[]> rings = new ArrayList<>();
                for (int i = 0; i < numParts; i++) {
                    rings.add(Arrays.copyOfRange(coords, parts[i], parts[i + 1]));
                }
                return type == POLYLINE ? toLines(rings) : toPolygons(rings);
            }
        }
    }

    private static Coordinate[] readPoints(ByteBuffer p_Buffer, int p_Offset, int p_Count) {
        Coordinate[] coords = new Coordinate[p_Count];
        for (int i = 0; i < p_Count; i++) {
            coords[i] = new Coordinate(p_Buffer.getDouble(p_Offset + 16 * i), p_Buffer.getDouble(p_Offset + 16 * i + 8));
        }
        return coords;
    }

    private static void readZ(ByteBuffer p_Buffer, int p_Offset, Coordinate[] p_Coords) {
        // A Z record too short to hold its Z array keeps its coordinates 2D rather than failing.
        if (p_Offset + 8 * p_Coords.length > p_Buffer.limit()) {
            return;
        }
        for (int i = 0; i < p_Coords.length; i++) {
            p_Coords[i].setZ(p_Buffer.getDouble(p_Offset + 8 * i));
        }
    }

    private static MultiLineString toLines(List<Coordinate[]> p_Parts) {
        List<LineString> lines = new ArrayList<>();
        for (Coordinate[] part : p_Parts) {
            // A one-point part is doubled into a zero-length line, because JTS needs at least two
            // points for a LineString, while a part with no points is skipped.
            if (part.length == 1) {
                part = new Coordinate[] { part[0], part[0].copy() };
            }
            if (part.length >= 2) {
                lines.add(s_Factory.createLineString(part));
            }
        }
        return s_Factory.createMultiLineString(lines.toArray(new LineString[0]));
    }

    /**
     * Rings in clockwise order are shells and counter-clockwise ones holes (as the format says);
     * each hole goes to the smallest shell that contains it. Without any clockwise ring, every ring
     * is a shell.
     */
    private static MultiPolygon toPolygons(List<Coordinate[]> p_Rings) {
        List<LinearRing> shells = new ArrayList<>();
        List<LinearRing> holes = new ArrayList<>();
        for (Coordinate[] ring : p_Rings) {
            if (ring.length > 0 && !ring[0].equals2D(ring[ring.length - 1])) {
                ring = Arrays.copyOf(ring, ring.length + 1);
                ring[ring.length - 1] = ring[0].copy();
            }
            if (ring.length < 4) {
                continue;
            }
            LinearRing linearRing = s_Factory.createLinearRing(ring);
            if (Orientation.isCCW(ring)) {
                holes.add(linearRing);
            } else {
                shells.add(linearRing);
            }
        }
        if (shells.isEmpty()) {
            shells.addAll(holes);
            holes.clear();
        }
        List<List<LinearRing>> shellHoles = new ArrayList<>();
        List<Polygon> shellPolygons = new ArrayList<>();
        for (LinearRing shell : shells) {
            shellHoles.add(new ArrayList<>());
            shellPolygons.add(s_Factory.createPolygon(shell));
        }
        for (LinearRing hole : holes) {
            int best = -1;
            for (int i = 0; i < shells.size(); i++) {
                Envelope shellEnvelope = shells.get(i).getEnvelopeInternal();
                if (shellEnvelope.contains(hole.getEnvelopeInternal())
                        && (shellPolygons.get(i).contains(s_Factory.createPoint(hole.getCoordinateN(0)))
                                || shellPolygons.get(i).intersects(hole))
                        && (best < 0 || shellEnvelope.getArea() < shells.get(best).getEnvelopeInternal().getArea())) {
                    best = i;
                }
            }
            if (best >= 0) {
                shellHoles.get(best).add(hole);
            } else {
                // a hole outside every shell is kept as a polygon of its own
                shells.add(s_Factory.createLinearRing(hole.reverse().getCoordinates()));
                shellHoles.add(new ArrayList<>());
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < shells.size(); i++) {
            polygons[i] = s_Factory.createPolygon(shells.get(i), shellHoles.get(i).toArray(new LinearRing[0]));
        }
        return s_Factory.createMultiPolygon(polygons);
    }

    // ---------------------------------------------------------------- .shp/.shx writing

    /** The shape type a schema geometry class is written as. */
    static int shapeTypeFor(Class<?> p_Binding) throws IOException {
        if (Point.class.isAssignableFrom(p_Binding)) {
            return POINT;
        }
        if (MultiPoint.class.isAssignableFrom(p_Binding)) {
            return MULTIPOINT;
        }
        if (LineString.class.isAssignableFrom(p_Binding) || MultiLineString.class.isAssignableFrom(p_Binding)) {
            return POLYLINE;
        }
        if (Polygon.class.isAssignableFrom(p_Binding) || MultiPolygon.class.isAssignableFrom(p_Binding)) {
            return POLYGON;
        }
        throw new IOException("A shapefile cannot hold geometries of type " + p_Binding.getSimpleName()
                + "; use Point, MultiPoint, (Multi)LineString or (Multi)Polygon.");
    }

    /** Content bytes of one record (little-endian part), for the file's shape type. */
    private static byte[] recordContent(Geometry p_Geometry, int p_Type) throws IOException {
        if (p_Geometry == null || p_Geometry.isEmpty()) {
            ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(NULL);
            return buffer.array();
        }
        // Records are written only as the 2D types 1, 3, 5 and 8, so any Z values in the
        // geometries are not written.
        if (p_Type == POINT) {
            if (!(p_Geometry instanceof Point)) {
                throw new IOException("A point shapefile cannot hold a " + p_Geometry.getGeometryType());
            }
            ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(POINT).putDouble(((Point) p_Geometry).getX()).putDouble(((Point) p_Geometry).getY());
            return buffer.array();
        }
        if (p_Type == MULTIPOINT) {
            if (!(p_Geometry instanceof Puntal)) {
                throw new IOException("A multipoint shapefile cannot hold a " + p_Geometry.getGeometryType());
            }
            Coordinate[] coords = p_Geometry.getCoordinates();
            ByteBuffer buffer = ByteBuffer.allocate(40 + 16 * coords.length).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(MULTIPOINT);
            putBox(buffer, p_Geometry.getEnvelopeInternal());
            buffer.putInt(coords.length);
            for (Coordinate c : coords) {
                buffer.putDouble(c.x).putDouble(c.y);
            }
            return buffer.array();
        }
        List<Coordinate[]> parts = new ArrayList<>();
        if (p_Type == POLYLINE) {
            if (!(p_Geometry instanceof Lineal)) {
                throw new IOException("A polyline shapefile cannot hold a " + p_Geometry.getGeometryType());
            }
            for (int i = 0; i < p_Geometry.getNumGeometries(); i++) {
                parts.add(p_Geometry.getGeometryN(i).getCoordinates());
            }
        } else {
            if (!(p_Geometry instanceof Polygonal)) {
                throw new IOException("A polygon shapefile cannot hold a " + p_Geometry.getGeometryType());
            }
            for (int i = 0; i < p_Geometry.getNumGeometries(); i++) {
                Polygon polygon = (Polygon) p_Geometry.getGeometryN(i);
                // shells clockwise, holes counter-clockwise
                parts.add(oriented(polygon.getExteriorRing().getCoordinates(), false));
                for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                    parts.add(oriented(polygon.getInteriorRingN(h).getCoordinates(), true));
                }
            }
        }
        int numPoints = 0;
        for (Coordinate[] part : parts) {
            numPoints += part.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(44 + 4 * parts.size() + 16 * numPoints).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(p_Type);
        putBox(buffer, p_Geometry.getEnvelopeInternal());
        buffer.putInt(parts.size()).putInt(numPoints);
        int start = 0;
        for (Coordinate[] part : parts) {
            buffer.putInt(start);
            start += part.length;
        }
        for (Coordinate[] part : parts) {
            for (Coordinate c : part) {
                buffer.putDouble(c.x).putDouble(c.y);
            }
        }
        return buffer.array();
    }

    private static Coordinate[] oriented(Coordinate[] p_Ring, boolean p_CounterClockwise) {
        if (p_Ring.length >= 4 && Orientation.isCCW(p_Ring) != p_CounterClockwise) {
            Coordinate[] reversed = p_Ring.clone();
            java.util.Collections.reverse(Arrays.asList(reversed));
            return reversed;
        }
        return p_Ring;
    }

    private static void putBox(ByteBuffer p_Buffer, Envelope p_Envelope) {
        p_Buffer.putDouble(p_Envelope.getMinX()).putDouble(p_Envelope.getMinY());
        p_Buffer.putDouble(p_Envelope.getMaxX()).putDouble(p_Envelope.getMaxY());
    }

    /** The .shp (index 0) and .shx (index 1) bytes for the geometries. */
    static byte[][] writeShapes(List<Geometry> p_Geometries, int p_Type) throws IOException {
        List<byte[]> contents = new ArrayList<>();
        Envelope bounds = new Envelope();
        int shpLength = 100;
        for (Geometry geometry : p_Geometries) {
            byte[] content = recordContent(geometry, p_Type);
            contents.add(content);
            shpLength += 8 + content.length;
            if (geometry != null && !geometry.isEmpty()) {
                bounds.expandToInclude(geometry.getEnvelopeInternal());
            }
        }
        int shxLength = 100 + 8 * contents.size();
        ByteBuffer shp = ByteBuffer.allocate(shpLength);
        ByteBuffer shx = ByteBuffer.allocate(shxLength);
        putHeader(shp, shpLength, p_Type, bounds);
        putHeader(shx, shxLength, p_Type, bounds);
        int record = 1;
        for (byte[] content : contents) {
            shx.order(ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(content.length / 2);
            shp.order(ByteOrder.BIG_ENDIAN).putInt(record++).putInt(content.length / 2);
            shp.put(content);
        }
        return new byte[][] { shp.array(), shx.array() };
    }

    private static void putHeader(ByteBuffer p_Buffer, int p_Length, int p_Type, Envelope p_Bounds) {
        p_Buffer.order(ByteOrder.BIG_ENDIAN).putInt(9994);
        for (int i = 0; i < 5; i++) {
            p_Buffer.putInt(0);
        }
        p_Buffer.putInt(p_Length / 2);
        p_Buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(p_Type);
        if (p_Bounds.isNull()) {
            p_Buffer.putDouble(0).putDouble(0).putDouble(0).putDouble(0);
        } else {
            putBox(p_Buffer, p_Bounds);
        }
        // The Z and M ranges of the header are always written as zeros, which matches the 2D-only
        // records.
        p_Buffer.putDouble(0).putDouble(0).putDouble(0).putDouble(0);
    }

    // ---------------------------------------------------------------- .dbf

    /** The fields of a .dbf header. */
    static List<Field> readFields(ByteBuffer p_Dbf, Charset p_Charset) throws IOException {
        if (p_Dbf.limit() < 33) {
            throw new IOException("Not a dBASE file (.dbf): too short");
        }
        List<Field> fields = new ArrayList<>();
        int headerLength = p_Dbf.order(ByteOrder.LITTLE_ENDIAN).getShort(8) & 0xFFFF;
        for (int position = 32; position + 32 <= headerLength && p_Dbf.get(position) != 0x0D; position += 32) {
            byte[] nameBytes = new byte[11];
            p_Dbf.position(position);
            p_Dbf.get(nameBytes);
            int end = 0;
            while (end < 11 && nameBytes[end] != 0) {
                end++;
            }
            String name = new String(nameBytes, 0, end, p_Charset).trim();
            char type = (char) (p_Dbf.get(position + 11) & 0xFF);
            int length = p_Dbf.get(position + 16) & 0xFF;
            int decimals = p_Dbf.get(position + 17) & 0xFF;
            fields.add(new Field(name, Character.toUpperCase(type), length, decimals));
        }
        p_Dbf.position(0);
        return fields;
    }

    /**
     * The values of every record (null for a record marked deleted), in field order.
     */
    static List<Object[]> readRecords(ByteBuffer p_Dbf, List<Field> p_Fields, Charset p_Charset) throws IOException {
        ByteBuffer dbf = p_Dbf.order(ByteOrder.LITTLE_ENDIAN);
        int count = dbf.getInt(4);
        int headerLength = dbf.getShort(8) & 0xFFFF;
        int recordLength = dbf.getShort(10) & 0xFFFF;
        List<Object[]> records = new ArrayList<>();
        for (int r = 0; r < count; r++) {
            int position = headerLength + r * recordLength;
            if (position + recordLength > dbf.limit()) {
                throw new IOException("Truncated .dbf at record " + (r + 1));
            }
            if (dbf.get(position) == '*') {
                records.add(null);
                continue;
            }
            Object[] values = new Object[p_Fields.size()];
            int offset = position + 1;
            for (int f = 0; f < p_Fields.size(); f++) {
                Field field = p_Fields.get(f);
                byte[] bytes = new byte[field.m_Length];
                dbf.position(offset);
                dbf.get(bytes);
                values[f] = parse(field, new String(bytes, p_Charset));
                offset += field.m_Length;
            }
            records.add(values);
        }
        dbf.position(0);
        return records;
    }

    private static Object parse(Field p_Field, String p_Text) {
        String text = p_Field.m_Type == 'C' ? stripEnd(p_Text) : p_Text.trim();
        Class<?> binding = p_Field.binding();
        if (binding == String.class) {
            return text;
        }
        if (text.isEmpty() || text.startsWith("*")) {
            return null;
        }
        try {
            if (binding == Integer.class) {
                return Integer.valueOf(text);
            }
            if (binding == Long.class) {
                return Long.valueOf(text);
            }
            if (binding == BigInteger.class) {
                return new BigDecimal(text).toBigInteger();
            }
            if (binding == Double.class) {
                return Double.valueOf(text);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (binding == Boolean.class) {
            char c = Character.toUpperCase(text.charAt(0));
            return c == 'Y' || c == 'T' ? Boolean.TRUE : c == 'N' || c == 'F' ? Boolean.FALSE : null;
        }
        if (binding == Date.class) {
            try {
                return dateFormat().parse(text);
            } catch (java.text.ParseException e) {
                return null;
            }
        }
        return text;
    }

    private static String stripEnd(String p_Text) {
        int end = p_Text.length();
        while (end > 0 && (p_Text.charAt(end - 1) == ' ' || p_Text.charAt(end - 1) == '\0')) {
            end--;
        }
        return p_Text.substring(0, end);
    }

    private static SimpleDateFormat dateFormat() {
        // Dates are read and written as yyyyMMdd in UTC. For example, midnight UTC on the 5th of a
        // month is written with day 05 whatever the local time zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The dBASE field for an attribute (names are cut to 10 characters). */
    static Field fieldFor(String p_Name, Class<?> p_Binding) {
        String name = p_Name.length() > 10 ? p_Name.substring(0, 10) : p_Name;
        if (p_Binding == Integer.class || p_Binding == Short.class || p_Binding == Byte.class) {
            return new Field(name, 'N', 9, 0);
        }
        if (p_Binding == Long.class || p_Binding == BigInteger.class) {
            return new Field(name, 'N', 19, 0);
        }
        if (Number.class.isAssignableFrom(p_Binding)) {
            return new Field(name, 'N', 33, 15);
        }
        if (p_Binding == Boolean.class) {
            return new Field(name, 'L', 1, 0);
        }
        if (Date.class.isAssignableFrom(p_Binding)) {
            return new Field(name, 'D', 8, 0);
        }
        return new Field(name, 'C', 254, 0);
    }

    /** The .dbf bytes for the records (values in field order). */
    static byte[] writeDbf(List<Field> p_Fields, List<Object[]> p_Records, Charset p_Charset) {
        int headerLength = 32 + 32 * p_Fields.size() + 1;
        int recordLength = 1;
        for (Field field : p_Fields) {
            recordLength += field.m_Length;
        }
        ByteBuffer dbf = ByteBuffer.allocate(headerLength + recordLength * p_Records.size() + 1).order(ByteOrder.LITTLE_ENDIAN);
        Calendar now = Calendar.getInstance();
        // The header's last-update date is taken from the local calendar at write time, so the
        // same records give different bytes on different days.
        dbf.put((byte) 0x03).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH));
        dbf.putInt(p_Records.size()).putShort((short) headerLength).putShort((short) recordLength);
        dbf.position(32);
        for (Field field : p_Fields) {
            byte[] name = Arrays.copyOf(field.m_Name.getBytes(p_Charset), 11);
            name[10] = 0;
            dbf.put(name).put((byte) field.m_Type).putInt(0).put((byte) field.m_Length).put((byte) field.m_Decimals);
            dbf.put(new byte[14]);
        }
        dbf.put((byte) 0x0D);
        for (Object[] record : p_Records) {
            dbf.put((byte) ' ');
            for (int f = 0; f < p_Fields.size(); f++) {
                Field field = p_Fields.get(f);
                dbf.put(format(field, record[f], p_Charset));
            }
        }
        dbf.put((byte) 0x1A);
        return dbf.array();
    }

    private static byte[] format(Field p_Field, Object p_Value, Charset p_Charset) {
        String text;
        boolean rightAlign = false;
        if (p_Value == null) {
            text = "";
        } else if (p_Field.m_Type == 'N') {
            rightAlign = true;
            if (p_Field.m_Decimals == 0) {
                text = new BigDecimal(p_Value.toString()).toBigInteger().toString();
            } else {
                double value = ((Number) p_Value).doubleValue();
                text = Double.isNaN(value) || Double.isInfinite(value) ? ""
                        : new BigDecimal(value).setScale(p_Field.m_Decimals, java.math.RoundingMode.HALF_UP).toPlainString();
            }
        } else if (p_Field.m_Type == 'L') {
            text = Boolean.TRUE.equals(p_Value) ? "T" : "F";
        } else if (p_Field.m_Type == 'D') {
            text = p_Value instanceof Date ? dateFormat().format((Date) p_Value) : "";
        } else {
            text = p_Value.toString();
        }
        byte[] bytes = text.getBytes(p_Charset);
        byte[] cell = new byte[p_Field.m_Length];
        Arrays.fill(cell, (byte) ' ');
        if (bytes.length > cell.length) {
            // a number too wide for its field is written as asterisks, as dBASE does
            if (rightAlign) {
                Arrays.fill(cell, (byte) '*');
                return cell;
            }
            bytes = Arrays.copyOf(bytes, cell.length);
        }
        System.arraycopy(bytes, 0, cell, rightAlign ? cell.length - bytes.length : 0, bytes.length);
        return cell;
    }
}
