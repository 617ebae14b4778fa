package gov.pelvovio.jem.everview.dataviewer.util.kml;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.micromata.opengis.kml.v_2_2_0.Boundary;
import de.micromata.opengis.kml.v_2_2_0.LineString;
import de.micromata.opengis.kml.v_2_2_0.LinearRing;
import de.micromata.opengis.kml.v_2_2_0.MultiGeometry;
import de.micromata.opengis.kml.v_2_2_0.Point;
import de.micromata.opengis.kml.v_2_2_0.Polygon;

import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * KML utility methods.
 */
public final class KmlUtil {

    /**
     * Private constructor.
     */
    private KmlUtil() {
    }

    /** Logger. */
    private static final Logger log = Logger.getLogger(KmlUtil.class);
    /** Geometry factory. */
    private static final GeometryFactory s_GeometryFactory = new GeometryFactory();

    /**
     * Writes a copy of the specified KML file to a temporary file, with the
     * namespace of the root <code>kml</code> element replaced.
     *
     * @param   p_File          The KML file.
     * @param   p_NewNamespace  The new namespace.
     * @return The temporary file with the changed namespace.
     * @throws Exception if the file cannot be parsed or saved.
     */
    public static File fixKMLNamespace(File p_File, String p_NewNamespace)
              throws Exception { 
        // The path and namespace are logged before parsing, so the entry appears even when parsing
        // or saving fails.
        log.debug("Change namespace of file " + p_File.getAbsolutePath() + " to " + p_NewNamespace);
        DocumentBuilderFactory documentBuilderFactory = 
            DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs from the parsed file.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External parameter entities are turned off along with general entities, so neither kind
        // is fetched while parsing.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Without this feature, a DOCTYPE that names an external DTD would be loaded even though
        // validation is off.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
        DocumentBuilder documentBuilder = null;
        documentBuilder = documentBuilderFactory.newDocumentBuilder();

        File xmlFile = p_File;
        
        Document document =  documentBuilder.parse(xmlFile);
        
        // The search covers the whole document, so any element named kml counts, not only the root
        // element.
        NodeList topLevelElements = document.getElementsByTagName("kml");
        
        // Exactly one kml element is required. A file with none, or with several nested or
        // repeated ones, is rejected rather than guessing which one to rewrite.
        if ((topLevelElements == null) || 
            (topLevelElements.getLength() != 1)) {
            throw(new Exception("Could not get KML content node."));
        }
        
        Element kml = (Element)topLevelElements.item(0);

        // The namespace is changed by setting the xmlns attribute on the element in place. Other
        // attributes and child content are written out unchanged.
        kml.setAttribute("xmlns",p_NewNamespace);       
        
        // The original file name is used as the prefix of the temporary file, and the source file
        // itself is never modified.
        File tmp = FileUtil.createTempFile(p_File.getName(), ".kml");
        
        // The save call reports failure through its return value, so it is turned into an
        // exception here to keep one failure path for callers.
        if (! XMLUtil.saveXMLDocument(tmp.getAbsolutePath(), document)) {
            throw(new Exception("An error occurred while saving the file."));
        }       
        return tmp;        
        
    }    
    /**
     * Converts the specified KML coordinate into a JTS coordinate.
     *
     * @param   p_CoordinateKML  The KML coordinate.
     * @return The JTS coordinate.
     */
    public static Coordinate toCoordinateJTS(final de.micromata.opengis.kml.v_2_2_0.Coordinate p_CoordinateKML) {

        // Fails fast with a NullPointerException rather than letting a null reach the getters.
        Preconditions.checkNotNull(p_CoordinateKML, "argument cannot be null.");

        double longitude = p_CoordinateKML.getLongitude();
        double latitude = p_CoordinateKML.getLatitude();
        double altitude = p_CoordinateKML.getAltitude();

        // The JTS x, y and z fields take longitude, latitude and altitude in that order, matching
        // KML's longitude-first order.
        Coordinate coordinateJTS = new Coordinate(longitude, latitude, altitude);

        return coordinateJTS;
    }

    /**
     * Converts the specified JTS coordinate into a KML coordinate.
     *
     * @param   p_CoordinateJTS  The JTS coordinate.
     * @return The KML coordinate.
     */
    public static de.micromata.opengis.kml.v_2_2_0.Coordinate toCoordinateKML(final Coordinate p_CoordinateJTS) {

        Preconditions.checkNotNull(p_CoordinateJTS, "argument cannot be null.");

        // JTS x and y map to KML longitude and latitude. A 2D JTS coordinate has a z of NaN; it
        // becomes altitude 0, which KML writes as no altitude.
        double longitude = p_CoordinateJTS.x;
        double latitude = p_CoordinateJTS.y;
        double altitude = Double.isNaN(p_CoordinateJTS.z) ? 0 : p_CoordinateJTS.z;

        de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML = new de.micromata.opengis.kml.v_2_2_0.Coordinate(longitude, latitude, altitude);

        return coordinateKML;
    }

    /**
     * Converts the specified KML coordinates into JTS coordinates.
     *
     * @param   p_CoordinatesKML  The KML coordinates.
     * @return List of JTS coordinates.
     */
    public static List<Coordinate> toCoordinatesJTS(final List<de.micromata.opengis.kml.v_2_2_0.Coordinate> p_CoordinatesKML) {

        // A null list is rejected. An empty list gives an empty result, and the input order is
        // kept one-to-one.
        Preconditions.checkNotNull(p_CoordinatesKML, "argument cannot be null.");
        
        final List<de.micromata.opengis.kml.v_2_2_0.Coordinate> coordinatesKML = p_CoordinatesKML;
        final List<Coordinate> coordinatesJTS = Lists.newArrayList();

        for (de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML : coordinatesKML) {
            Coordinate coordinateJTS = KmlUtil.toCoordinateJTS(coordinateKML);
            coordinatesJTS.add(coordinateJTS);
        }

        return coordinatesJTS;
    }

    /**
     * Converts the specified JTS coordinates into KML coordinates.
     *
     * @param   p_CoordinatesJTS  The JTS coordinates.
     * @return The list of KML coordinates.
     */
    public static List<de.micromata.opengis.kml.v_2_2_0.Coordinate> toCoordinatesKML(final Coordinate[] p_CoordinatesJTS) {

        // A null array is rejected. An empty array gives an empty list, and each element must be
        // non-null or the per-coordinate check throws.
        Preconditions.checkNotNull(p_CoordinatesJTS, "argument cannot be null.");
        final Coordinate[] coordinatesJTS = p_CoordinatesJTS;
        final List<de.micromata.opengis.kml.v_2_2_0.Coordinate> coordinatesKML = Lists.newArrayList();

        for (Coordinate coordinateJTS : coordinatesJTS) {
            de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML = KmlUtil.toCoordinateKML(coordinateJTS);
            coordinatesKML.add(coordinateKML);
        }

        return coordinatesKML;
    }

    /**
     * Converts the <code>Geometry</code> from a KML representation to a JTS representation.
     *
     * @param   p_GeometryKML  The KML geometry.
     * @return The JTS geometry.
     */
    public static Geometry toGeometryJTS( final de.micromata.opengis.kml.v_2_2_0.Geometry p_GeometryKML) {

        Preconditions.checkNotNull(p_GeometryKML, "argument cannot be null.");

        // The cases below rely on getType having matched the same instanceof test, so each class
        // cast cannot fail.
        final KmlGeometryType kmlGeomType = KmlGeometryType.getType(p_GeometryKML);

        switch (kmlGeomType) {
            case LINE_STRING:
                final LineString lineString = LineString.class.cast(p_GeometryKML);
                return toGeometryJTS(lineString);
            case LINEAR_RING:
                final LinearRing linearRing = LinearRing.class.cast(p_GeometryKML);
                return toGeometryJTS(linearRing);
            case MODEL:
                // Models have no coordinate geometry to map, so they are rejected explicitly
                // rather than falling into the default branch.
                throw new UnsupportedOperationException(kmlGeomType + ": Not implemented.");
            case MULTI_GEOMETRY:
                final MultiGeometry multiGeometry = MultiGeometry.class.cast(p_GeometryKML);
                return toGeometryJTS(multiGeometry);
            case POINT:
                final Point point = Point.class.cast(p_GeometryKML);
                return toGeometryJTS(point);
            case POLYGON:
                final Polygon polygon = Polygon.class.cast(p_GeometryKML);
                return toGeometryJTS(polygon);
            default:
                // UNKNOWN reaches this branch.
                throw new UnsupportedOperationException("Not implemented.");
        }
    }

    /**
     * Converts the KML linear ring into a JTS linear ring.
     *
     * @param   p_LinearRingKML  The KML linear ring.
     * @return The JTS linear ring.
     */
    public static org.locationtech.jts.geom.LinearRing toGeometryJTS( final LinearRing p_LinearRingKML) {

        Preconditions.checkNotNull(p_LinearRingKML, "argument cannot be null.");

        final List<Coordinate> coordinatesJTS = KmlUtil.toCoordinatesJTS(p_LinearRingKML.getCoordinates());

        // The JTS factory validates the ring. The coordinates must be closed and there must be at
        // least the minimum number JTS requires, or the factory throws.
        return s_GeometryFactory.createLinearRing(coordinatesJTS.toArray(new Coordinate[0]));
    }

    /**
     * Converts the KML linestring geometry into a JTS line string.
     *
     * @param   p_LineStringGeometryKML  The KML linestring geometry.
     * @return The JTS linestring.
     */
    public static org.locationtech.jts.geom.LineString toGeometryJTS( final LineString p_LineStringGeometryKML) {
        Preconditions.checkNotNull(p_LineStringGeometryKML, "argument cannot be null.");

        final List<Coordinate> coordinatesJTS = KmlUtil.toCoordinatesJTS(p_LineStringGeometryKML.getCoordinates());
        // An empty coordinate list gives an empty line string. A single coordinate is rejected by
        // the JTS factory.
        return s_GeometryFactory.createLineString(coordinatesJTS.toArray(new Coordinate[0]));
    }

    /**
     * Converts the KML multi-geometry into a JTS geometry collection.
     *
     * @param   p_MultiGeometryKML  The KML multi-geometry.
     * @return The JTS geometry collection.
     * @see org.locationtech.jts.geom.GeometryCollection
     */
    public static GeometryCollection toGeometryJTS( final MultiGeometry p_MultiGeometryKML) {

        Preconditions.checkNotNull(p_MultiGeometryKML, "argument cannot be null.");

        final List<de.micromata.opengis.kml.v_2_2_0.Geometry> geometriesKML = p_MultiGeometryKML.getGeometry();
        final List<Geometry> geometriesJTS = Lists.newArrayList();

        // Each child goes back through the generic dispatcher, so nested multi-geometries are
        // converted recursively. A Model or unknown child makes the whole conversion throw.
        for (de.micromata.opengis.kml.v_2_2_0.Geometry geometryKML : geometriesKML) {
            Geometry geometryJTS = KmlUtil.toGeometryJTS(geometryKML);
            geometriesJTS.add(geometryJTS);
        }

        // The result is always a plain GeometryCollection, even when all the children share one
        // type.
        return s_GeometryFactory.createGeometryCollection(geometriesJTS.toArray(new Geometry[0]));
    }

    /**
     * Converts the KML point geometry into a JTS point or a JTS multi-point.
     *
     * @param   p_PointGeometryKML  The KML point geometry.
     * @return The JTS point or a JTS multi-point.
     * @see org.locationtech.jts.geom.Point
     * @see org.locationtech.jts.geom.MultiPoint
     */
    public static Geometry toGeometryJTS( final Point p_PointGeometryKML) {

        Preconditions.checkNotNull(p_PointGeometryKML, "argument cannot be null.");

        final List<Coordinate> coordinatesJTS = KmlUtil.toCoordinatesJTS(p_PointGeometryKML.getCoordinates());

        // A KML point with exactly one coordinate becomes a JTS Point. Any other count, including
        // zero, becomes a MultiPoint. For example, two coordinates give a MultiPoint of two
        // points, and none gives an empty MultiPoint.
        if (coordinatesJTS.size() == 1) {
            return s_GeometryFactory.createPoint(coordinatesJTS.get(0));
        }
        return s_GeometryFactory.createMultiPoint(coordinatesJTS.toArray(new Coordinate[0]));
    }

    /**
     * Converts the KML polygon geometry into a JTS polygon.
     *
     * @param   p_PolygonGeometryKML  The KML polygon geometry.
     * @return A JTS polygon.
     */
    public static org.locationtech.jts.geom.Polygon toGeometryJTS( final Polygon p_PolygonGeometryKML) {
        Preconditions.checkNotNull(p_PolygonGeometryKML, "argument cannot be null.");

        // The outer boundary is dereferenced without a check, so a polygon with no outer boundary
        // fails here.
        final Boundary outerBoundaryKML = p_PolygonGeometryKML.getOuterBoundaryIs();
        final List<Boundary> innerBoundariesKML = p_PolygonGeometryKML.getInnerBoundaryIs();

        final org.locationtech.jts.geom.LinearRing shellJTS = KmlUtil.toGeometryJTS(outerBoundaryKML.getLinearRing());
        final List<org.locationtech.jts.geom.LinearRing> holesJTS = Lists.newArrayList();

        // The holes keep the order of the inner boundaries in the KML polygon.
        for (Boundary innerBoundaryKML : innerBoundariesKML) {
            LinearRing linearRing = innerBoundaryKML.getLinearRing();
            holesJTS.add(KmlUtil.toGeometryJTS(linearRing));
        }

        return s_GeometryFactory.createPolygon(shellJTS, holesJTS.toArray(new org.locationtech.jts.geom.LinearRing[0]));
    }

    /**
     * Converts the specified JTS geometry to a KML geometry.
     *
     * @param   p_GeometryJTS  The JTS geometry.
     * @return KML geometry.
     */
    public static de.micromata.opengis.kml.v_2_2_0.Geometry toGeometryKML( final Geometry p_GeometryJTS) {

        Preconditions.checkNotNull(p_GeometryJTS, "argument cannot be null.");

        // The order of these tests matters where JTS types are subclasses of one another. Specific
        // types must be tested before their parents.
        if (p_GeometryJTS instanceof org.locationtech.jts.geom.Point) {
            final org.locationtech.jts.geom.Point pointJTS = org.locationtech.jts.geom.Point.class.cast(p_GeometryJTS);
            return KmlUtil.toGeometryKML(pointJTS);
        }

        // In JTS a MultiPoint is also a GeometryCollection, so it must be tested before the
        // collection case to become a single KML point.
        if (p_GeometryJTS instanceof MultiPoint) {
            final MultiPoint multiPointJTS = MultiPoint.class.cast(p_GeometryJTS);
            return KmlUtil.toGeometryKML(multiPointJTS);
        }

        // A JTS linear ring is also a line string, so it is checked first.
        if (p_GeometryJTS instanceof org.locationtech.jts.geom.LinearRing) {
            final org.locationtech.jts.geom.LinearRing linearRingJTS = org.locationtech.jts.geom.LinearRing.class.cast(p_GeometryJTS);
            return KmlUtil.toGeometryKML(linearRingJTS);
        }

        if (p_GeometryJTS instanceof org.locationtech.jts.geom.LineString) {
            final org.locationtech.jts.geom.LineString lineStringJTS = org.locationtech.jts.geom.LineString.class.cast(p_GeometryJTS);
            return KmlUtil.toGeometryKML(lineStringJTS);
        }

        // MultiLineString is also a GeometryCollection in JTS, so it must be tested before the
        // collection case to take this path.
        if (p_GeometryJTS instanceof MultiLineString) {
            final MultiLineString multiLineStringJTS = MultiLineString.class.cast(p_GeometryJTS);
            return KmlUtil.toGeometryKML(multiLineStringJTS);
        }

        if (p_GeometryJTS instanceof org.locationtech.jts.geom.Polygon) {
            final org.locationtech.jts.geom.Polygon polygonJTS = org.locationtech.jts.geom.Polygon.class.cast(p_GeometryJTS);
            return KmlUtil.toGeometryKML(polygonJTS);
        }

        // Any collection not caught above, such as a MultiPolygon or a mixed collection, becomes a
        // KML MultiGeometry with its children converted one by one.
        if (p_GeometryJTS instanceof GeometryCollection) {
            final GeometryCollection geometryCollectionJTS = GeometryCollection.class.cast(p_GeometryJTS);
            return KmlUtil.toGeometryKML(geometryCollectionJTS);
        }

        // Reached only by a JTS geometry that is none of the types above.
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Converts the specified JTS geometry collection to a KML multi-geometry.
     *
     * @param   p_GeometryCollectionJTS  The JTS geometry collection.
     * @return KML multi-geometry.
     */
    public static MultiGeometry toGeometryKML( final GeometryCollection p_GeometryCollectionJTS) {

        Preconditions.checkNotNull(p_GeometryCollectionJTS, "argument cannot be null.");

        final MultiGeometry multiGeometryKML = new MultiGeometry();
        final List<Geometry> geometriesJTS = Lists.newArrayList();

        // The children are gathered first and then converted in index order, so the KML
        // multi-geometry keeps the collection's order.
        for (int i = 0; i < p_GeometryCollectionJTS.getNumGeometries(); i++) {
            geometriesJTS.add(p_GeometryCollectionJTS.getGeometryN(i));
        }

        for (Geometry geometryJTS : geometriesJTS) {
            // Recursing through the generic dispatcher lets nested collections produce nested
            // multi-geometries.
            de.micromata.opengis.kml.v_2_2_0.Geometry geometryKML = KmlUtil.toGeometryKML(geometryJTS);
            multiGeometryKML.addToGeometry(geometryKML);
        }

        return multiGeometryKML;
    }

    /**
     * Converts the JTS linear ring to a KML linear ring.
     *
     * @param   p_LinearRingJTS  The JTS linear ring.
     * @return KML linear ring.
     */
    public static LinearRing toGeometryKML( final org.locationtech.jts.geom.LinearRing p_LinearRingJTS) {

        Preconditions.checkNotNull(p_LinearRingJTS, "argument cannot be null.");

        // Tessellate is set on every line and ring produced here, so the output follows the
        // terrain when it is drawn.
        final LinearRing linearRingKML = new LinearRing().withTessellate(true);

        List<de.micromata.opengis.kml.v_2_2_0.Coordinate> coordinatesKML = KmlUtil.toCoordinatesKML(p_LinearRingJTS.getCoordinates());

        for (de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML : coordinatesKML) {
            // The coordinates are copied as numbers into the ring's own list rather than adding
            // the converted objects.
            linearRingKML.addToCoordinates(coordinateKML.getLongitude(), coordinateKML.getLatitude(), coordinateKML.getAltitude());
        }

        return linearRingKML;
    }

    /**
     * Converts the JTS line string geometry to a KML line string geometry.
     *
     * @param   p_LineStringJTS  The JTS line string geometry.
     * @return KML line string geometry.
     */
    public static LineString toGeometryKML( final org.locationtech.jts.geom.LineString p_LineStringJTS) {

        Preconditions.checkNotNull(p_LineStringJTS, "argument cannot be null.");

        final LineString lineStringKML = new LineString().withTessellate(true);

        List<de.micromata.opengis.kml.v_2_2_0.Coordinate> coordinatesKML = KmlUtil.toCoordinatesKML(p_LineStringJTS.getCoordinates());

        for (de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML : coordinatesKML) {
            lineStringKML.addToCoordinates(coordinateKML.getLongitude(), coordinateKML.getLatitude(), coordinateKML.getAltitude());
        }

        return lineStringKML;
    }

    /**
     * Converts the JTS multi-line string geometry to a KML line string geometry.
     *
     * @param   p_MultiLineStringJTS  The JTS multi-line string geometry.
     * @return KML line string geometry.
     */
    public static LineString toGeometryKML( final MultiLineString p_MultiLineStringJTS) {

        Preconditions.checkNotNull(p_MultiLineStringJTS, "argument cannot be null.");

        final LineString lineStringKML = new LineString().withTessellate(true);

        // All coordinates of every member line are taken in order and concatenated into one KML
        // line string. For example, lines A-B and C-D give the path A-B-C-D.
        List<de.micromata.opengis.kml.v_2_2_0.Coordinate> coordinatesKML = KmlUtil.toCoordinatesKML(p_MultiLineStringJTS.getCoordinates());

        for (de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML : coordinatesKML) {
            lineStringKML.addToCoordinates(coordinateKML.getLongitude(), coordinateKML.getLatitude(), coordinateKML.getAltitude());
        }

        return lineStringKML;
    }

    /**
     * Converts the JTS multi-point geometry to a KML point geometry.
     *
     * @param   p_PointGeometryJTS  The JTS multi-point geometry.
     * @return KML point geometry.
     */
    public static Point toGeometryKML( final MultiPoint p_PointGeometryJTS) {

        Preconditions.checkNotNull(p_PointGeometryJTS, "argument cannot be null.");

        // A multi-point becomes one KML point that carries all the coordinates. The JTS-to-KML
        // direction of the point conversion mirrors this.
        final Point pointKML = new Point();
        final List<de.micromata.opengis.kml.v_2_2_0.Coordinate> coordinatesKML = KmlUtil.toCoordinatesKML(p_PointGeometryJTS.getCoordinates());

        for (de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML : coordinatesKML) {
            pointKML.addToCoordinates(coordinateKML.getLongitude(), coordinateKML.getLatitude(), coordinateKML.getAltitude());
        }

        return pointKML;
    }

    /**
     * Converts the JTS point geometry to a KML point geometry.
     *
     * @param   p_PointGeometryJTS  The JTS point geometry.
     * @return KML point geometry.
     */
    public static Point toGeometryKML( final org.locationtech.jts.geom.Point p_PointGeometryJTS) {

        Preconditions.checkNotNull(p_PointGeometryJTS, "argument cannot be null.");

        final Point pointKML = new Point();
        // Only the first coordinate is used. An empty JTS point has no coordinates, so get(0)
        // throws.
        final de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML = KmlUtil.toCoordinatesKML(p_PointGeometryJTS.getCoordinates()).get(0);

        pointKML.addToCoordinates(coordinateKML.getLongitude(), coordinateKML.getLatitude(), coordinateKML.getAltitude());

        return pointKML;
    }

    /**
     * Converts the JTS polygon geometry to a KML polygon geometry.
     *
     * @param   p_PolygonGeometryJTS  The JTS polygon geometry.
     * @return KML polygon geometry.
     */
    public static Polygon toGeometryKML( final org.locationtech.jts.geom.Polygon p_PolygonGeometryJTS) {

        Preconditions.checkNotNull(p_PolygonGeometryJTS, "argument cannot be null.");

        final Polygon polygonKML = new Polygon().withTessellate(true);

        // The exterior ring is read as a line string, and its coordinates are copied into a new
        // KML linear ring below.
        final org.locationtech.jts.geom.LineString shellJTS = p_PolygonGeometryJTS.getExteriorRing();
        final List<org.locationtech.jts.geom.LineString> holesJTS = Lists.newArrayList();

        for (int i = 0; i < p_PolygonGeometryJTS.getNumInteriorRing(); i++) {
            org.locationtech.jts.geom.LineString interiorRing = p_PolygonGeometryJTS.getInteriorRingN(i);
            holesJTS.add(interiorRing);
        }

        // Inner boundaries are added in the same order as the JTS interior rings.
        for (org.locationtech.jts.geom.LineString holeJTS : holesJTS) {
            
        	Boundary innerBoundary = new Boundary();
            LinearRing innerRingKML = new LinearRing().withTessellate(true);

            List<de.micromata.opengis.kml.v_2_2_0.Coordinate> innerRingCoordinatesKML = KmlUtil.toCoordinatesKML(holeJTS.getCoordinates());

            for (de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML : innerRingCoordinatesKML) {
                innerRingKML.addToCoordinates(coordinateKML.getLongitude(), coordinateKML.getLatitude(), coordinateKML.getAltitude());
            }

            innerBoundary.setLinearRing(innerRingKML);
            polygonKML.addToInnerBoundaryIs(innerBoundary);
        }

        // The outer boundary is built after the holes. Each boundary is a separate object on the
        // polygon, so the order in which they are added does not change the result.
        Boundary outerBoundary = new Boundary();
        LinearRing outerRingKML = new LinearRing().withTessellate(true);

        final List<de.micromata.opengis.kml.v_2_2_0.Coordinate> outerRingCoordinatesKML = KmlUtil.toCoordinatesKML(shellJTS.getCoordinates());

        for (de.micromata.opengis.kml.v_2_2_0.Coordinate coordinateKML : outerRingCoordinatesKML) {
            outerRingKML.addToCoordinates(coordinateKML.getLongitude(), coordinateKML.getLatitude(), coordinateKML.getAltitude());
        }

        outerBoundary.setLinearRing(outerRingKML);
        polygonKML.setOuterBoundaryIs(outerBoundary);

        return polygonKML;
    }

}
