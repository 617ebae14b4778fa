/*
 * Part of the stand-in for GeoTools' referencing module (not a GeoTools type): reads WKT (version
 * 1, as in shapefile .prj files) into proj4 parameters, writes WKT from a proj4j CRS, and maps the
 * OGC projection and parameter names onto proj4 ones.
 */
package org.geotools.referencing.crs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.locationtech.proj4j.datum.Datum;
import org.locationtech.proj4j.datum.Ellipsoid;
import org.locationtech.proj4j.proj.Projection;

public final class Proj4jWKT {

    private Proj4jWKT() {
    }

    /** One WKT element: KEYWORD[value, value, ELEMENT[...], ...]. */
    static final class Node {
        final String m_Keyword;
        final List<Object> m_Values = new ArrayList<>();

        Node(String p_Keyword) {
            m_Keyword = p_Keyword.toUpperCase(Locale.ROOT);
        }

        Node child(String p_Keyword) {
            for (Object value : m_Values) {
                if (value instanceof Node && ((Node) value).m_Keyword.equals(p_Keyword)) {
                    return (Node) value;
                }
            }
            return null;
        }

        List<Node> children(String p_Keyword) {
            List<Node> nodes = new ArrayList<>();
            for (Object value : m_Values) {
                if (value instanceof Node && ((Node) value).m_Keyword.equals(p_Keyword)) {
                    nodes.add((Node) value);
                }
            }
            return nodes;
        }

        String text(int p_Index) {
            return p_Index < m_Values.size() ? String.valueOf(m_Values.get(p_Index)) : "";
        }

        double number(int p_Index) {
            try {
                return Double.parseDouble(text(p_Index));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("WKT " + m_Keyword + " needs a number at " + p_Index, e);
            }
        }
    }

    /** Parses WKT text into its element tree. */
    static Node parse(String p_WKT) {
        int[] position = { 0 };
        Node node = parseNode(p_WKT, position);
        return node;
    }

    private static void skipSpace(String p_Text, int[] p_Position) {
        while (p_Position[0] < p_Text.length() && Character.isWhitespace(p_Text.charAt(p_Position[0]))) {
            p_Position[0]++;
        }
    }

    private static Node parseNode(String p_Text, int[] p_Position) {
        skipSpace(p_Text, p_Position);
        int start = p_Position[0];
        while (p_Position[0] < p_Text.length() && Character.isLetterOrDigit(p_Text.charAt(p_Position[0]))
                || p_Position[0] < p_Text.length() && p_Text.charAt(p_Position[0]) == '_') {
            p_Position[0]++;
        }
        Node node = new Node(p_Text.substring(start, p_Position[0]));
        skipSpace(p_Text, p_Position);
        if (p_Position[0] >= p_Text.length() || (p_Text.charAt(p_Position[0]) != '[' && p_Text.charAt(p_Position[0]) != '(')) {
            throw new IllegalArgumentException("Malformed WKT near position " + p_Position[0] + ": " + p_Text);
        }
        p_Position[0]++;
        while (true) {
            skipSpace(p_Text, p_Position);
            if (p_Position[0] >= p_Text.length()) {
                throw new IllegalArgumentException("Unclosed WKT element " + node.m_Keyword);
            }
            char c = p_Text.charAt(p_Position[0]);
            if (c == '"') {
                int end = p_Text.indexOf('"', p_Position[0] + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed quote in WKT");
                }
                node.m_Values.add(p_Text.substring(p_Position[0] + 1, end));
                p_Position[0] = end + 1;
            } else if (Character.isLetter(c)) {
                int save = p_Position[0];
                int end = save;
                while (end < p_Text.length() && (Character.isLetterOrDigit(p_Text.charAt(end)) || p_Text.charAt(end) == '_')) {
                    end++;
                }
                int next = end;
                while (next < p_Text.length() && Character.isWhitespace(p_Text.charAt(next))) {
                    next++;
                }
                if (next < p_Text.length() && (p_Text.charAt(next) == '[' || p_Text.charAt(next) == '(')) {
                    node.m_Values.add(parseNode(p_Text, p_Position));
                } else {
                    // a bare word such as an axis direction (NORTH, EAST)
                    node.m_Values.add(p_Text.substring(save, end));
                    p_Position[0] = end;
                }
            } else {
                int end = p_Position[0];
                while (end < p_Text.length() && ",])".indexOf(p_Text.charAt(end)) < 0) {
                    end++;
                }
                node.m_Values.add(p_Text.substring(p_Position[0], end).trim());
                p_Position[0] = end;
            }
            skipSpace(p_Text, p_Position);
            char separator = p_Text.charAt(p_Position[0]);
            p_Position[0]++;
            if (separator == ']' || separator == ')') {
                return node;
            }
            if (separator != ',') {
                throw new IllegalArgumentException("Malformed WKT near position " + p_Position[0]);
            }
        }
    }

    /** The name of the top element (the CRS name) of a WKT text. */
    static String name(String p_WKT) {
        return parse(p_WKT).text(0);
    }

    /**
     * proj4 parameters of a GEOGCS or PROJCS WKT.
     *
     * @throws IllegalArgumentException for malformed WKT or an unknown projection
     */
    public static String toProj4(String p_WKT) {
        Node root = parse(p_WKT);
        if (root.m_Keyword.equals("GEOGCS")) {
            return "+proj=longlat " + ellipsoid(root) + " +no_defs";
        }
        if (!root.m_Keyword.equals("PROJCS")) {
            throw new IllegalArgumentException("Unsupported WKT element " + root.m_Keyword);
        }
        Node geog = root.child("GEOGCS");
        Node projection = root.child("PROJECTION");
        if (geog == null || projection == null) {
            throw new IllegalArgumentException("PROJCS without GEOGCS or PROJECTION");
        }
        Map<String, Double> params = new LinkedHashMap<>();
        for (Node parameter : root.children("PARAMETER")) {
            params.put(parameter.text(0).toLowerCase(Locale.ROOT), parameter.number(1));
        }
        Node unit = root.child("UNIT");
        double toMeter = unit == null ? 1 : unit.number(1);
        return toProj4(projection.text(0), params, toMeter) + " " + ellipsoid(geog) + " +no_defs";
    }

    private static String ellipsoid(Node p_Geog) {
        Node datum = p_Geog.child("DATUM");
        if (datum == null) {
            throw new IllegalArgumentException("GEOGCS without DATUM");
        }
        String name = datum.text(0).toUpperCase(Locale.ROOT).replace(' ', '_');
        Node towgs84 = datum.child("TOWGS84");
        boolean shifted = false;
        if (towgs84 != null) {
            for (int i = 0; i < towgs84.m_Values.size(); i++) {
                shifted |= towgs84.number(i) != 0;
            }
        }
        if (!shifted && (name.contains("WGS_1984") || name.contains("WGS84") || name.equals("WGS_84"))) {
            return "+datum=WGS84";
        }
        if (!shifted && (name.contains("NAD83") || name.contains("NORTH_AMERICAN_1983") || name.contains("NORTH_AMERICAN_DATUM_1983"))) {
            return "+datum=NAD83";
        }
        Node spheroid = datum.child("SPHEROID");
        if (spheroid == null) {
            spheroid = datum.child("ELLIPSOID");
        }
        if (spheroid == null) {
            throw new IllegalArgumentException("DATUM without SPHEROID");
        }
        double a = spheroid.number(1);
        double rf = spheroid.number(2);
        StringBuilder sb = new StringBuilder("+a=").append(a);
        sb.append(rf == 0 ? " +b=" + a : " +rf=" + rf);
        if (towgs84 != null) {
            sb.append(" +towgs84=");
            for (int i = 0; i < towgs84.m_Values.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(towgs84.number(i));
            }
        }
        Node primem = p_Geog.child("PRIMEM");
        if (primem != null && primem.number(1) != 0) {
            sb.append(" +pm=").append(primem.number(1));
        }
        return sb.toString();
    }

    private static Double first(Map<String, Double> p_Params, String... p_Names) {
        for (String name : p_Names) {
            Double value = p_Params.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static void put(StringBuilder p_Out, String p_Key, Double p_Value) {
        if (p_Value != null) {
            p_Out.append(" +").append(p_Key).append('=').append(p_Value);
        }
    }

    /**
     * proj4 parameters (without the ellipsoid) for an OGC projection method and its parameters
     * (lower-case OGC names, such as "central_meridian"); false easting and northing are in the
     * linear unit, which is p_ToMeter metres.
     *
     * @throws IllegalArgumentException for an unknown method
     */
    public static String toProj4(String p_Method, Map<String, Double> p_Params, double p_ToMeter) {
        String method = p_Method.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
        StringBuilder out = new StringBuilder();
        Double lat0 = first(p_Params, "latitude_of_origin", "latitude_of_center");
        Double lon0 = first(p_Params, "central_meridian", "longitude_of_center", "longitude_of_origin");
        Double k0 = first(p_Params, "scale_factor", "scale_factor_at_natural_origin");
        Double sp1 = first(p_Params, "standard_parallel_1", "standard_parallel1");
        Double sp2 = first(p_Params, "standard_parallel_2", "standard_parallel2");
        if (method.equals("transversemercator") || method.equals("gausskruger")) {
            out.append("+proj=tmerc");
            put(out, "lat_0", lat0);
            put(out, "lon_0", lon0);
            put(out, "k_0", k0);
        } else if (method.startsWith("lambertconformalconic")) {
            out.append("+proj=lcc");
            put(out, "lat_1", sp1 != null ? sp1 : lat0);
            put(out, "lat_2", sp2 != null ? sp2 : (sp1 != null ? sp1 : lat0));
            put(out, "lat_0", lat0);
            put(out, "lon_0", lon0);
            put(out, "k_0", k0);
        } else if (method.startsWith("albers")) {
            out.append("+proj=aea");
            put(out, "lat_1", sp1);
            put(out, "lat_2", sp2 != null ? sp2 : sp1);
            put(out, "lat_0", lat0);
            put(out, "lon_0", lon0);
        } else if (method.startsWith("mercator")) {
            out.append("+proj=merc");
            put(out, "lon_0", lon0);
            put(out, "lat_ts", sp1);
            put(out, "k_0", k0);
        } else if (method.equals("polarstereographic")) {
            out.append("+proj=stere");
            double origin = lat0 == null ? 90 : lat0;
            put(out, "lat_0", origin < 0 ? -90.0 : 90.0);
            put(out, "lat_ts", sp1 != null ? sp1 : origin);
            put(out, "lon_0", lon0);
            put(out, "k_0", k0);
        } else if (method.equals("stereographic")) {
            out.append("+proj=stere");
            put(out, "lat_0", lat0);
            put(out, "lon_0", lon0);
            put(out, "k_0", k0);
        } else if (method.equals("obliquestereographic")) {
            out.append("+proj=sterea");
            put(out, "lat_0", lat0);
            put(out, "lon_0", lon0);
            put(out, "k_0", k0);
        } else if (method.equals("lambertazimuthalequalarea")) {
            out.append("+proj=laea");
            put(out, "lat_0", lat0);
            put(out, "lon_0", lon0);
        } else if (method.equals("orthographic")) {
            out.append("+proj=ortho");
            put(out, "lat_0", lat0);
            put(out, "lon_0", lon0);
        } else {
            throw new IllegalArgumentException("Unsupported projection method: " + p_Method);
        }
        Double fe = p_Params.get("false_easting");
        Double fn = p_Params.get("false_northing");
        put(out, "x_0", fe == null ? 0.0 : fe * p_ToMeter);
        put(out, "y_0", fn == null ? 0.0 : fn * p_ToMeter);
        if (p_ToMeter != 1) {
            out.append(" +to_meter=").append(p_ToMeter);
        }
        return out.toString();
    }

    private static String number(double p_Value) {
        return p_Value == Math.rint(p_Value) && Math.abs(p_Value) < 1e15 ? String.valueOf((long) p_Value) : String.valueOf(p_Value);
    }

    private static String quote(String p_Text) {
        return '"' + p_Text.replace('"', '\'') + '"';
    }

    /** WKT (version 1) of a proj4j CRS. */
    public static String format(org.locationtech.proj4j.CoordinateReferenceSystem p_CRS) {
        Datum datum = p_CRS.getDatum();
        Ellipsoid ellipsoid = datum.getEllipsoid();
        double a = ellipsoid.getA();
        double b = ellipsoid.getB();
        double rf = a == b ? 0 : a / (a - b);
        String datumName = datum.getCode() != null && datum.getCode().equalsIgnoreCase("WGS84") ? "WGS_1984"
                : datum.getCode() != null && datum.getCode().equalsIgnoreCase("NAD83") ? "North_American_Datum_1983"
                : "D_" + (ellipsoid.getName() == null ? "unknown" : ellipsoid.getName().replace(' ', '_'));
        StringBuilder geog = new StringBuilder();
        geog.append("GEOGCS[").append(quote(Boolean.TRUE.equals(p_CRS.isGeographic()) ? p_CRS.getName() : "GCS_" + datumName));
        geog.append(",DATUM[").append(quote(datumName));
        geog.append(",SPHEROID[").append(quote(ellipsoid.getName() == null ? "unknown" : ellipsoid.getName()));
        geog.append(',').append(number(a)).append(',').append(number(rf)).append(']');
        double[] toWGS84 = datum.getTransformToWGS84();
        if (toWGS84 != null && toWGS84.length > 0 && datum.getTransformType() != Datum.TYPE_WGS84) {
            geog.append(",TOWGS84[");
            for (int i = 0; i < toWGS84.length; i++) {
                geog.append(i == 0 ? "" : ",").append(number(toWGS84[i]));
            }
            geog.append(']');
        }
        geog.append("],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]]");
        if (Boolean.TRUE.equals(p_CRS.isGeographic())) {
            return geog.toString();
        }
        Projection projection = p_CRS.getProjection();
        String proj = "";
        for (String parameter : p_CRS.getParameters()) {
            String p = parameter.startsWith("+") ? parameter.substring(1) : parameter;
            if (p.startsWith("proj=")) {
                proj = p.substring(5);
            }
        }
        double fromMetres = projection.getFromMetres();
        Map<String, Double> params = new LinkedHashMap<>();
        String method;
        switch (proj) {
            case "utm":
            case "tmerc":
                method = "Transverse_Mercator";
                params.put("latitude_of_origin", projection.getProjectionLatitudeDegrees());
                params.put("central_meridian", projection.getProjectionLongitudeDegrees());
                params.put("scale_factor", projection.getScaleFactor());
                break;
            case "lcc":
                method = "Lambert_Conformal_Conic_2SP";
                params.put("standard_parallel_1", projection.getProjectionLatitude1Degrees());
                params.put("standard_parallel_2", projection.getProjectionLatitude2Degrees());
                params.put("latitude_of_origin", projection.getProjectionLatitudeDegrees());
                params.put("central_meridian", projection.getProjectionLongitudeDegrees());
                break;
            case "aea":
                method = "Albers_Conic_Equal_Area";
                params.put("standard_parallel_1", projection.getProjectionLatitude1Degrees());
                params.put("standard_parallel_2", projection.getProjectionLatitude2Degrees());
                params.put("latitude_of_center", projection.getProjectionLatitudeDegrees());
                params.put("longitude_of_center", projection.getProjectionLongitudeDegrees());
                break;
            case "merc":
                method = "Mercator_1SP";
                params.put("central_meridian", projection.getProjectionLongitudeDegrees());
                params.put("scale_factor", projection.getScaleFactor());
                break;
            case "stere":
                boolean polar = Math.abs(Math.abs(projection.getProjectionLatitudeDegrees()) - 90) < 1e-9;
                method = polar ? "Polar_Stereographic" : "Stereographic";
                params.put("latitude_of_origin", polar ? projection.getTrueScaleLatitudeDegrees() : projection.getProjectionLatitudeDegrees());
                params.put("central_meridian", projection.getProjectionLongitudeDegrees());
                params.put("scale_factor", projection.getScaleFactor());
                break;
            case "sterea":
                method = "Oblique_Stereographic";
                params.put("latitude_of_origin", projection.getProjectionLatitudeDegrees());
                params.put("central_meridian", projection.getProjectionLongitudeDegrees());
                params.put("scale_factor", projection.getScaleFactor());
                break;
            case "laea":
                method = "Lambert_Azimuthal_Equal_Area";
                params.put("latitude_of_center", projection.getProjectionLatitudeDegrees());
                params.put("longitude_of_center", projection.getProjectionLongitudeDegrees());
                break;
            case "ortho":
                method = "Orthographic";
                params.put("latitude_of_origin", projection.getProjectionLatitudeDegrees());
                params.put("central_meridian", projection.getProjectionLongitudeDegrees());
                break;
            default:
                throw new IllegalArgumentException("No WKT for projection " + proj);
        }
        params.put("false_easting", projection.getFalseEasting() * fromMetres);
        params.put("false_northing", projection.getFalseNorthing() * fromMetres);
        StringBuilder wkt = new StringBuilder("PROJCS[").append(quote(p_CRS.getName())).append(',').append(geog);
        wkt.append(",PROJECTION[").append(quote(method)).append(']');
        for (Map.Entry<String, Double> entry : params.entrySet()) {
            wkt.append(",PARAMETER[").append(quote(entry.getKey())).append(',').append(number(entry.getValue())).append(']');
        }
        double toMeter = 1 / fromMetres;
        String unitName = Math.abs(toMeter - 1) < 1e-12 ? "metre"
                : Math.abs(toMeter - 1200.0 / 3937) < 1e-12 ? "US survey foot"
                : Math.abs(toMeter - 0.3048) < 1e-12 ? "foot" : Math.abs(toMeter - 1000) < 1e-9 ? "kilometre" : "unit";
        wkt.append(",UNIT[").append(quote(unitName)).append(',').append(number(toMeter)).append("]]");
        return wkt.toString();
    }
}
