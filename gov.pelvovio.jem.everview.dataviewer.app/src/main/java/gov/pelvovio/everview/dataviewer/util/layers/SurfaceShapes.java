/*
 * Turns JTS geometries that are already in latitude/longitude degrees into WorldWind surface
 * shapes, and builds label annotations and styling from user preferences. The public createShapes
 * finds the GeometryType and hands off to a private overload. That overload maps each type to
 * circles, polylines or polygons, and recurses once per part of a multipolygon. When the caller
 * gives no attributes, getDefaultAttributes combines fixed opacities and widths with materials
 * that createInteriorMaterial and createOutlineMaterial read from Pref for the chosen ShapeType.
 * createIdentifyObjectGlobeAnnotations moves an identify object's geometry to lat/lon, picks an
 * anchor with getAnnotationPositionForGeometry, and builds an annotation whose text is fetched
 * again on each read; update later restyles existing shapes in place.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.render.AnnotationAttributes;
import gov.nasa.worldwind.render.BasicShapeAttributes;
import gov.nasa.worldwind.render.GlobeAnnotation;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.nasa.worldwind.render.SurfaceCircle;
import gov.nasa.worldwind.render.SurfacePolygon;
import gov.nasa.worldwind.render.SurfacePolyline;
import gov.nasa.worldwind.render.SurfaceShape;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AbstractLabelProvider;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.algorithm.ConvexHull;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.opengis.referencing.operation.TransformException;

/**
 * Utility class for transforming data geometry into renderable WorldWind shapes.
 * 
 */
public final class SurfaceShapes {

    /**
     * Defines render ready shape types.
     * 
     */
    public static enum ShapeType {
        /**
         * Selects the IDOBJ and IDOBJBUBBLE preference keys, whose interior and outline colors are
         * always applied.
         */
        IDENTIFY_OBJECT,
        /**
         * Selects the SHP and SHPLABEL preference keys, where the interior and outline colors can
         * each be turned off by a boolean preference.
         */
        SHAPEFILE
    }

    /**
     * Interior opacity for polygon defaults, and the value update restores when it is given an
     * interior material; 0.35 gives a translucent fill.
     */
    private static final double DEFAULT_INTERIOR_OPACITY = 0.35;
    private static final Material DEFAULT_MATERIAL = new Material(Color.BLACK);
    /**
     * Outline opacity shared by every default attribute type and by update when it is given an
     * outline material.
     */
    private static final double DEFAULT_OUTLINE_OPACITY = 0.9;
    /**
     * Outline width shared by every default attribute type.
     */
    private static final double DEFAULT_OUTLINE_WIDTH = 2;

    /**
     * Create annotation attributes appropriate for given shape type.
     * 
     * @param shapeType Shape type to generate attributes.
     * 
     */
    public static AnnotationAttributes createAnnotationAttributes(ShapeType shapeType) {

        // A new attributes object is built on every call, and preferences are read at call time,
        // so preference changes reach only annotations created afterwards.
        AnnotationAttributes attributes = new AnnotationAttributes();
        switch (shapeType) {
            case IDENTIFY_OBJECT:
                // Insets take top, left, bottom, right, so the vertical preference fills top and
                // bottom and the horizontal preference fills left and right.
                attributes.setInsets(new Insets(Pref.GLOBE_VIEW_IDOBJBUBBLE_VERTICAL_INSETS.getInteger(),
                                                Pref.GLOBE_VIEW_IDOBJBUBBLE_HORIZONTAL_INSETS.getInteger(),
                                                Pref.GLOBE_VIEW_IDOBJBUBBLE_VERTICAL_INSETS.getInteger(),
                                                Pref.GLOBE_VIEW_IDOBJBUBBLE_HORIZONTAL_INSETS.getInteger()));
                attributes.setFont(new Font("Tahoma",
                                            Pref.GLOBE_VIEW_IDOBJBUBBLE_FONT_STYLE.getInteger(),
                                            Pref.GLOBE_VIEW_IDOBJBUBBLE_FONT_SIZE.getInteger()));
                attributes.setBackgroundColor(Pref.GLOBE_VIEW_IDOBJBUBBLE_TEXT_BACKGROUND_COLOR.getColor());
                attributes.setBorderWidth(1);
                attributes.setBorderColor(Pref.GLOBE_VIEW_IDOBJBUBBLE_TEXT_BORDER_COLOR.getColor());
                attributes.setTextColor(Pref.GLOBE_VIEW_IDOBJBUBBLE_TEXT_FOREGROUND_COLOR.getColor());
                // The bubble's draw offset is fixed here, while the shapefile branch reads its
                // offset from preferences.
                attributes.setDrawOffset(new Point(0, 33));
                attributes.setAdjustWidthToText("gov.nasa.worldwind.avkey.SizeFitText");
                attributes.setLeaderGapWidth(10);
                attributes.setFrameShape(Pref.GLOBE_VIEW_IDOBJBUBBLE_SHAPE.getString());
                attributes.setCornerRadius(9);
                attributes.setLeader("gov.nasa.worldwind.avkey.ShapeTriangle");
                // Opacity and scale preferences are integer percentages: 75 becomes 0.75. The cast
                // before dividing keeps the division from being integer division, which would give
                // 0.
                attributes.setOpacity((double) Pref.GLOBE_VIEW_IDOBJBUBBLE_OPACITY.getInteger() / 100.0);
                attributes.setScale((double) Pref.GLOBE_VIEW_IDOBJBUBBLE_SCALE.getInteger() / 100.0);
                break;
            case SHAPEFILE:
                // Shapefile labels use the same layout, but border width and draw offset come from
                // preferences, and no corner radius is set, so the annotation default stays.
                attributes.setInsets(new Insets(Pref.GLOBE_VIEW_SHPLABEL_VERTICAL_INSETS.getInteger(),
                                                Pref.GLOBE_VIEW_SHPLABEL_HORIZONTAL_INSETS.getInteger(),
                                                Pref.GLOBE_VIEW_SHPLABEL_VERTICAL_INSETS.getInteger(),
                                                Pref.GLOBE_VIEW_SHPLABEL_HORIZONTAL_INSETS.getInteger()));
                attributes.setFont(new Font("Tahoma",
                                            Pref.GLOBE_VIEW_SHPLABEL_FONT_STYLE.getInteger(),
                                            Pref.GLOBE_VIEW_SHPLABEL_FONT_SIZE.getInteger()));
                attributes.setBackgroundColor(Pref.GLOBE_VIEW_SHPLABEL_TEXT_BACKGROUND_COLOR.getColor());
                attributes.setBorderWidth(Pref.GLOBE_VIEW_SHPLABEL_BORDER_WIDTH.getInteger());
                attributes.setBorderColor(Pref.GLOBE_VIEW_SHPLABEL_BORDER_COLOR.getColor());
                attributes.setTextColor(Pref.GLOBE_VIEW_SHPLABEL_TEXT_FOREGROUND_COLOR.getColor());
                attributes.setDrawOffset(new Point(Pref.GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_X.getInteger(),
                                                   Pref.GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_Y.getInteger()));
                attributes.setAdjustWidthToText("gov.nasa.worldwind.avkey.SizeFitText");
                attributes.setLeaderGapWidth(10);
                attributes.setFrameShape(Pref.GLOBE_VIEW_SHPLABEL_SHAPE.getString());
                attributes.setLeader("gov.nasa.worldwind.avkey.ShapeTriangle");
                attributes.setOpacity((double) Pref.GLOBE_VIEW_SHPLABEL_OPACITY.getInteger() / 100.0);
                attributes.setScale((double) Pref.GLOBE_VIEW_SHPLABEL_SCALE.getInteger() / 100.0);
                break;
        }
        // A null shapeType makes the switch throw a NullPointerException before any attribute is
        // returned.
        return attributes;
    }

    /**
     * The anonymous subclass overrides getText so the shown label always comes from the identify
     * object's current label provider; initialLabelText only seeds the constructor.
     */
    private static GlobeAnnotation createIdentifyObjectGlobeAnnotation(final IdentifyObject identifyObject,
                                                                       AnnotationAttributes attributes,
                                                                       String initialLabelText,
                                                                       Position annotationPosition) {
        GlobeAnnotation globeAnnotation = new GlobeAnnotation(initialLabelText, annotationPosition, attributes) {

            @Override
            public String getText() {

                String displayText = identifyObject.getLabelProvider().getText(identifyObject);
                return displayText;
            }
        };
        return globeAnnotation;
    }

    /**
     * Create the globe annotations associated currently with the identify object.
     * 
     * @param identifyObject Identify object to generate annotations.
     * @param attributes Annotation attributes.
     * 
     * @throws TransformException Thrown if coordinate reference systems cannot be transformed as required.
     */
    public static List<GlobeAnnotation> createIdentifyObjectGlobeAnnotations(IdentifyObject identifyObject,
                                                                             AnnotationAttributes attributes)
            throws TransformException {
        // The result holds at most one annotation, and it is empty when the object has no label
        // provider.
        List<GlobeAnnotation> globeAnnotations = Lists.newArrayList();
        if (identifyObject.getLabelProvider() != null) {
            AbstractLabelProvider labelProvider = identifyObject.getLabelProvider();
            // defaultIfEmpty turns a null label into "", so the annotation constructor never
            // receives null text.
            final String text = StringUtils.defaultIfEmpty(labelProvider.getText(identifyObject), "");

            final GeometryType type = identifyObject.getType();
            // The geometry goes from its native reference system to lat/lon before positioning,
            // because the position logic and WorldWind work in degrees; a TransformException here
            // propagates to the caller.
            Geometry latLonGeometry = identifyObject.getCRSTransformer().nativeToLatLon(identifyObject.getGeometry());
            // The object's own type is passed in, so the position logic does not derive it again;
            // Optional.of requires that type to be non-null.
            globeAnnotations.add(createIdentifyObjectGlobeAnnotation(identifyObject, attributes, text,
                                                                     getAnnotationPositionForGeometry(latLonGeometry,
                                                                                                      Optional.of(type))));
        }
        return globeAnnotations;
    }

    /**
     * Create the interior material for the given shape type.
     * 
     * @param shapeType Shape type to create interior material.
     */
    public static Optional<Material> createInteriorMaterial(ShapeType shapeType) {

        // Null stands for no material and is returned as an empty Optional, so
        // getDefaultAttributes leaves the attributes' own material in place.
        Material material = null;
        switch (shapeType) {
            case IDENTIFY_OBJECT:
                material = new Material(Pref.GLOBE_VIEW_IDOBJ_INTERIOR_COLOR.getColor());
                break;
            case SHAPEFILE:
                // Shapefile fills get a material only while the enabled preference is true;
                // otherwise the result is empty.
                if (Pref.GLOBE_VIEW_SHP_INTERIOR_COLOR_ENABLED.getBoolean()) {
                    material = new Material(Pref.GLOBE_VIEW_SHP_INTERIOR_COLOR.getColor());
                }
                break;
            default:
                material = DEFAULT_MATERIAL;
                break;
        }
        return Optional.ofNullable(material);
    }

    /**
     * JTS stores x as longitude and y as latitude, so they swap into LatLon order:
     * Coordinate(-80.5, 25.7) becomes latitude 25.7, longitude -80.5. Any z value is dropped.
     */
    private static LatLon createLatLon(Coordinate coordinate) {
        Preconditions.checkNotNull(coordinate, "Argument cannot be null.");
        return new LatLon(Angle.fromDegreesLatitude(coordinate.y), Angle.fromDegreesLongitude(coordinate.x));
    }

    private static List<LatLon> createLatLons(Coordinate[] coordinates) {
        Preconditions.checkNotNull(coordinates, "Argument cannot be null.");
        // One LatLon per coordinate, in the same order; a null element fails the check in
        // createLatLon.
        List<LatLon> latLons = Lists.newArrayListWithCapacity(coordinates.length);
        for (Coordinate coordinate : coordinates) {
            latLons.add(createLatLon(coordinate));
        }
        return latLons;
    }

    /**
     * Create line shapes from the given coordinates.
     * 
     * @param cornersXY Coordinates to generate polyline.
     * @param shapeAttrs Shape attributes to apply to polyline.
     */
    public static SurfacePolyline createLines(List<LatLon> cornersXY, ShapeAttributes shapeAttrs) {
        // These checks throw IllegalArgumentException, while the private helpers use checkNotNull
        // and throw NullPointerException.
        Preconditions.checkArgument(cornersXY != null, "List of coordinates cannot be null.");
        Preconditions.checkArgument(shapeAttrs != null, "Shape attributes cannot be null.");
        // All locations become one connected polyline, drawn in list order.
        SurfacePolyline polylineShape = new SurfacePolyline(shapeAttrs);
        polylineShape.setLocations(cornersXY);
        return polylineShape;
    }

    /**
     * Create the outline material for the given shape type.
     * 
     * @param shapeType Shape type to create outline material.
     */
    public static Optional<Material> createOutlineMaterial(ShapeType shapeType) {

        // Same rule as the interior: an empty Optional means the outline keeps whatever material
        // the attributes already have.
        Material material = null;
        switch (shapeType) {
            case IDENTIFY_OBJECT:
                material = new Material(Pref.GLOBE_VIEW_IDOBJ_OUTLINE_COLOR.getColor());
                break;
            case SHAPEFILE:
                // Shapefile outlines get a material only while their enabled preference is true.
                if (Pref.GLOBE_VIEW_SHP_OUTLINE_COLOR_ENABLED.getBoolean()) {
                    material = new Material(Pref.GLOBE_VIEW_SHP_OUTLINE_COLOR.getColor());
                }
                break;
            default:
                material = DEFAULT_MATERIAL;
                break;
        }
        return Optional.ofNullable(material);
    }

    /**
     * Create point shapes from the given coordinates.
     * 
     * @param cornersXY Coordinates to generate points.
     * @param shapeAttrs Shape attributes to apply to point.
     */
    public static Set<SurfaceCircle> createPoints(List<LatLon> cornersXY, ShapeAttributes shapeAttrs) {
        Preconditions.checkArgument(cornersXY != null, "List of coordinates cannot be null.");
        Preconditions.checkArgument(shapeAttrs != null, "Shape attributes cannot be null.");
        // Each location gets its own SurfaceCircle built from the same attributes argument; no
        // radius is set here.
        Set<SurfaceCircle> shapes = Sets.newHashSet();
        for (LatLon latLon : cornersXY) {
            SurfaceCircle circleShape = new SurfaceCircle(shapeAttrs);
            shapes.add(circleShape);
            circleShape.setCenter(latLon);
        }
        return shapes;
    }

    /**
     * Does the per-type work for the public overload, using a GeometryType that the caller has
     * already resolved.
     */
    private static Set<? extends SurfaceShape> createShapes(Geometry geometry, GeometryType type, ShapeType shapeType,
                                                            Optional<ShapeAttributes> shapeAttributes) {
        Preconditions.checkNotNull(geometry, "Geometry argument cannot be null.");
        Preconditions.checkNotNull(type, "Type argument cannot be null.");
        Preconditions.checkNotNull(shapeAttributes, "Shape attributes argument cannot be null.");
        Set<SurfaceShape> shapes = Sets.newHashSet();
        SurfaceShape shape = null;
        ShapeAttributes attributes = null;
        List<LatLon> latLons = null;
        switch (type) {
            case MULTILINE:
                // orElse builds the default attributes even when attributes were supplied; in that
                // case only the supplied ones are used.
                attributes = shapeAttributes.orElse(getDefaultAttributes(type, shapeType));
                // Each part becomes its own polyline, so lines A-B and C-D are drawn separately
                // and not joined as A-B-C-D.
                for (int i = 0; i < geometry.getNumGeometries(); i++) {
                    latLons = createLatLons(geometry.getGeometryN(i).getCoordinates());
                    shapes.add(createLines(latLons, attributes));
                }
                break;
            case MULTIPOINT:
                // A multipoint is drawn as one circle per point plus a polygon around the whole
                // set.
                attributes = shapeAttributes.orElse(getDefaultAttributes(type, shapeType));
                latLons = createLatLons(geometry.getCoordinates());
                shapes.addAll(createPoints(latLons, attributes));
                shape = new SurfacePolygon(attributes);
                shapes.add(shape);
                SurfacePolygon polygonShape = (SurfacePolygon) shape;
                // The polygon boundary is the convex hull of all points: points (0,0), (2,0),
                // (1,2) give a closed ring of four coordinates, because the first one is repeated
                // at the end.
                Geometry convexHull = new ConvexHull(geometry).getConvexHull();
                polygonShape.setOuterBoundary(createLatLons(convexHull.getCoordinates()));
                break;
            case MULTIPOLYGON:
                // Breaks down multipolygon into its individual polygons.
                for (int i = 0; i < geometry.getNumGeometries(); i++) {
                    // Each part goes back through the public overload, which finds its type again,
                    // usually POLYGON; the attributes Optional is passed on unchanged, so every
                    // part is styled alike.
                    shapes.addAll(createShapes(geometry.getGeometryN(i), shapeType, shapeAttributes));
                }
                break;
            case POINT:
                // A single point becomes one circle, through the same path as a multipoint.
                attributes = shapeAttributes.orElse(getDefaultAttributes(type, shapeType));
                latLons = createLatLons(geometry.getCoordinates());
                shapes.addAll(createPoints(latLons, attributes));
                break;
            case POLYGON:
                attributes = shapeAttributes.orElse(getDefaultAttributes(type, shapeType));
                shape = new SurfacePolygon(attributes);
                shapes.add(shape);

                // This check runs after the shape was added to the set, but a failure throws, so
                // the set is never returned.
                Preconditions.checkArgument(geometry instanceof Polygon, "Provided geometry must be an instance of Polygon.");

                Polygon polygon = Polygon.class.cast(geometry);
                polygonShape = (SurfacePolygon) shape;
                // The exterior ring becomes the outer boundary; JTS rings are closed, so the first
                // coordinate repeats as the last.
                latLons = createLatLons(polygon.getExteriorRing().getCoordinates());
                polygonShape.setOuterBoundary(latLons);

                // Each interior ring becomes a hole in the same SurfacePolygon.
                for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                    LineString interiorRing = polygon.getInteriorRingN(i);
                    polygonShape.addInnerBoundary(createLatLons(interiorRing.getCoordinates()));
                }
                break;
        }
        // A type the switch does not handle falls through and yields an empty set.
        return shapes;
    }

    /**
     * Create the shapes associated with the geometry.
     * 
     * @param geometry Geometry to generate shapes.
     * @param shapeType Shape type used to choose default attributes.
     * @param shapeAttributes Shape attributes to apply to shapes.
     */
    public static Set<? extends SurfaceShape> createShapes(Geometry geometry, ShapeType shapeType,
                                                           Optional<ShapeAttributes> shapeAttributes) {
        Preconditions.checkNotNull(geometry, "Argument cannot be null.");
        // The geometry type is read from the geometry itself, so a GeometryCollection's parts can
        // be routed separately in the MULTIPOLYGON branch.
        GeometryType type = GeometryType.getType(geometry);
        return createShapes(geometry, type, shapeType, shapeAttributes);
    }

    /**
     * Creates a preferred annotation position for a given geometry.
     * 
     * @param latLonGeometry Geometry used to compute annotation positions.
     * @param geometryType Type to specifically target specific logic.
     */
    public static Position getAnnotationPositionForGeometry(final Geometry latLonGeometry,
                                                            Optional<GeometryType> geometryType) {
        // An absent type is derived from the geometry; orElse computes that value even when a type
        // is present.
        GeometryType type = geometryType.orElse(GeometryType.getType(latLonGeometry));
        Position position = null;
        switch (type) {
            case MULTILINE:
                // A multiline is labelled at its very first vertex.
                position = WorldWindGeometry.toPosition(latLonGeometry.getCoordinates()[0]);
                break;
            case MULTIPOINT:
                // Points are labelled at their centroid: points (0,0), (4,0), (2,6) give (2,2),
                // which need not be one of the points.
                position = WorldWindGeometry.toPosition(latLonGeometry.getCentroid().getCoordinate());
                break;
            case MULTIPOLYGON:
                Geometry largestGeometry = null;
                // Picks the part with the largest area in square degrees; on a tie the earlier
                // part stays, and no parts leaves largestGeometry null.
                for (int i = 0; i < latLonGeometry.getNumGeometries(); i++) {
                    Geometry latLonGeometryN = latLonGeometry.getGeometryN(i);
                    if (largestGeometry == null) {
                        largestGeometry = latLonGeometryN;
                    } else if (latLonGeometryN.getArea() > largestGeometry.getArea()) {
                        largestGeometry = latLonGeometryN;
                    }
                }
                if (largestGeometry != null) {
                    // Define label coordinate.
                    Geometry labelPoint = largestGeometry.getEnvelope().getCentroid();
                    // Candidates are tried in order: the bounding box centre, then the centroid,
                    // then the interior point, which JTS places inside a non-empty polygon. For a
                    // C-shaped polygon, both the box centre and the centroid can fall in the
                    // notch, so the interior point is used.
                    if (!largestGeometry.contains(labelPoint)) {
                        labelPoint = largestGeometry.getCentroid();
                    }
                    if (!largestGeometry.contains(labelPoint)) {
                        labelPoint = largestGeometry.getInteriorPoint();
                    }
                    position = WorldWindGeometry.toPosition(labelPoint.getCoordinate());
                } else {
                    // Reached only when the multipolygon has no parts; the label goes at the
                    // centroid of the whole geometry.
                    position = WorldWindGeometry.toPosition(latLonGeometry.getCentroid().getCoordinate());
                }
                break;
            case POINT:
                // A point is labelled at its own coordinate.
                position = WorldWindGeometry.toPosition(latLonGeometry.getCoordinate());
                break;
            case POLYGON:
                // Define label coordinate.
                Geometry labelPoint = latLonGeometry.getEnvelope().getCentroid();
                // Same fallback order as the multipolygon branch, applied to the single polygon.
                if (!latLonGeometry.contains(labelPoint)) {
                    labelPoint = latLonGeometry.getCentroid();
                }
                if (!latLonGeometry.contains(labelPoint)) {
                    labelPoint = latLonGeometry.getInteriorPoint();
                }
                position = WorldWindGeometry.toPosition(labelPoint.getCoordinate());
                break;
            default:
                // Any other type is anchored at latitude 0, longitude 0, elevation 0.
                position = new Position(LatLon.ZERO, 0);
        }
        return position;
    }

    /**
     * Create basic shape attributes based on the given geometry type.
     * 
     * @param type Geometry type used to create attributes.
     * @param shapeType Shape type used to create materials.
     */
    public static ShapeAttributes getDefaultAttributes(GeometryType type, ShapeType shapeType) {
        // New attributes are built on each call, so shapes created from separate calls do not
        // share attribute objects; an empty material leaves the BasicShapeAttributes default.
        ShapeAttributes attributes = new BasicShapeAttributes();
        Optional<Material> interiorMaterialOpt = createInteriorMaterial(shapeType);
        Optional<Material> outlineMaterialOpt = createOutlineMaterial(shapeType);
        switch (type) {
            case MULTILINE:
                // Lines and single points use identical settings, and their interior opacity stays
                // at the library default.
                attributes.setDrawInterior(true);
                if (interiorMaterialOpt.isPresent()) {
                    attributes.setInteriorMaterial(interiorMaterialOpt.get());
                }
                attributes.setDrawOutline(true);
                if (outlineMaterialOpt.isPresent()) {
                    attributes.setOutlineMaterial(outlineMaterialOpt.get());
                }
                attributes.setOutlineOpacity(DEFAULT_OUTLINE_OPACITY);
                attributes.setOutlineWidth(DEFAULT_OUTLINE_WIDTH);
                break;
            case MULTIPOINT:
                // Multipoints draw no interior, so both the hull polygon and the point circles
                // show only as outlines.
                attributes.setDrawInterior(false);
                attributes.setDrawOutline(true);
                if (outlineMaterialOpt.isPresent()) {
                    attributes.setOutlineMaterial(outlineMaterialOpt.get());
                }
                attributes.setOutlineOpacity(DEFAULT_OUTLINE_OPACITY);
                attributes.setOutlineWidth(DEFAULT_OUTLINE_WIDTH);
                break;
            case MULTIPOLYGON:
                attributes.setDrawInterior(true);
                // Polygon and multipolygon fills use the 0.35 interior opacity.
                attributes.setInteriorOpacity(DEFAULT_INTERIOR_OPACITY);
                if (interiorMaterialOpt.isPresent()) {
                    attributes.setInteriorMaterial(interiorMaterialOpt.get());
                }
                attributes.setDrawOutline(true);
                if (outlineMaterialOpt.isPresent()) {
                    attributes.setOutlineMaterial(outlineMaterialOpt.get());
                }
                attributes.setOutlineOpacity(DEFAULT_OUTLINE_OPACITY);
                attributes.setOutlineWidth(DEFAULT_OUTLINE_WIDTH);
                break;
            case POINT:
                attributes.setDrawInterior(true);
                if (interiorMaterialOpt.isPresent()) {
                    attributes.setInteriorMaterial(interiorMaterialOpt.get());
                }
                attributes.setDrawOutline(true);
                if (outlineMaterialOpt.isPresent()) {
                    attributes.setOutlineMaterial(outlineMaterialOpt.get());
                }
                attributes.setOutlineOpacity(DEFAULT_OUTLINE_OPACITY);
                attributes.setOutlineWidth(DEFAULT_OUTLINE_WIDTH);
                break;
            case POLYGON:
                attributes.setDrawInterior(true);
                attributes.setInteriorOpacity(DEFAULT_INTERIOR_OPACITY);
                if (interiorMaterialOpt.isPresent()) {
                    attributes.setInteriorMaterial(interiorMaterialOpt.get());
                }
                attributes.setDrawOutline(true);
                if (outlineMaterialOpt.isPresent()) {
                    attributes.setOutlineMaterial(outlineMaterialOpt.get());
                }
                attributes.setOutlineOpacity(DEFAULT_OUTLINE_OPACITY);
                attributes.setOutlineWidth(DEFAULT_OUTLINE_WIDTH);
                break;
        }
        return attributes;
    }

    /**
     * Apply render updates for given shapes to the given materials.
     * 
     * @param shapes Shapes to apply render updates.
     * @param interior Material to apply to interiors
     * @param outline Material to apply to outlines
     */
    public static void update(Stream<SurfaceShape> shapes, Material interior, Material outline) {
        // forEach is a terminal operation, so the stream is used up and cannot be passed in again.
        shapes.forEach(shape -> {

            // The attributes object the shape returns is changed in place, and no new attributes
            // are assigned.
            ShapeAttributes attributes = shape.getAttributes();
            if (interior != null) {
                attributes.setInteriorMaterial(interior);
                attributes.setInteriorOpacity(DEFAULT_INTERIOR_OPACITY);
            } else {
                // A null interior hides the fill by setting opacity to 0 and keeps the previous
                // material, so a later call with a material makes the fill visible again.
                attributes.setInteriorOpacity(0);
            }
            if (outline != null) {
                attributes.setOutlineMaterial(outline);
                attributes.setOutlineOpacity(DEFAULT_OUTLINE_OPACITY);
            } else {
                // A null outline is hidden the same way: opacity 0, previous material kept.
                attributes.setOutlineOpacity(0);
            }
        });
    }

    /**
     * The private constructor stops instantiation; every member is static.
     */
    private SurfaceShapes() {
    }
}
