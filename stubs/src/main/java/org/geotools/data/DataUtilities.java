/*
 * Stand-in for GeoTools' org.geotools.data.DataUtilities: only the members this project and the
 * stand-ins call.
 */
package org.geotools.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.SchemaException;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.geotools.feature.type.AttributeDescriptorImpl;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

public final class DataUtilities {
    private static final Map<String, Class<?>> s_Types = new HashMap<>();

    static {
        Class<?>[] types = { Point.class, MultiPoint.class, LineString.class, MultiLineString.class, Polygon.class,
                MultiPolygon.class, Geometry.class, GeometryCollection.class, LinearRing.class, String.class, Integer.class,
                Double.class, Float.class, Long.class, Short.class, Byte.class, Boolean.class, java.util.Date.class,
                java.math.BigDecimal.class, java.math.BigInteger.class };
        for (Class<?> type : types) {
            s_Types.put(type.getSimpleName().toLowerCase(), type);
        }
        s_Types.put("int", Integer.class);
        s_Types.put("double", Double.class);
        s_Types.put("float", Float.class);
        s_Types.put("long", Long.class);
        s_Types.put("boolean", Boolean.class);
        s_Types.put("short", Short.class);
    }

    private DataUtilities() {
    }

    /**
     * A feature type from a spec such as "the_geom:Polygon:srid=4326,Name:String": comma-separated
     * attributes, each "name:Type" with an optional ":srid=CODE" (an EPSG code giving the type's
     * CRS); a leading '*' (the default geometry mark) is accepted, but the default geometry is always
     * the first geometry attribute. Types are
     * JTS geometry or java.lang class simple names, or full class names; a missing type means
     * String.
     *
     * @throws SchemaException for an unknown type or CRS code
     */
    public static SimpleFeatureType createType(String p_TypeName, String p_Spec) throws SchemaException {
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        CoordinateReferenceSystem crs = null;
        if (p_Spec != null && !p_Spec.trim().isEmpty()) {
            for (String part : p_Spec.split(",")) {
                String[] fields = part.trim().split(":");
                String name = fields[0].trim();
                if (name.startsWith("*")) {
                    name = name.substring(1);
                }
                if (name.isEmpty()) {
                    throw new SchemaException("Attribute without name in spec: " + p_Spec);
                }
                Class<?> binding = fields.length > 1 ? binding(fields[1].trim()) : String.class;
                for (int i = 2; i < fields.length; i++) {
                    String hint = fields[i].trim();
                    if (hint.toLowerCase().startsWith("srid=")) {
                        String code = hint.substring(5).trim();
                        try {
                            // The decoded CRS becomes the CRS of the whole type, so when several
                            // attributes carry a srid hint the last one wins; GeoTools instead
                            // attaches each decoded CRS to that attribute's own geometry type.
                            crs = CRS.decode(code.contains(":") ? code : "EPSG:" + code);
                        } catch (FactoryException e) {
                            throw new SchemaException("Unknown CRS code " + code + " in spec: " + p_Spec, e);
                        }
                    }
                }
                descriptors.add(new AttributeDescriptorImpl(name, binding));
            }
        }
        // The type name is used whole here, whereas GeoTools' createType reads a dotted prefix
        // such as "ns.Name" as a namespace and keeps only the part after the last dot as the name.
        return new SimpleFeatureTypeImpl(p_TypeName, descriptors, crs);
    }

    private static Class<?> binding(String p_Type) throws SchemaException {
        Class<?> binding = s_Types.get(p_Type.toLowerCase());
        if (binding != null) {
            return binding;
        }
        try {
            return Class.forName(p_Type);
        } catch (ClassNotFoundException e) {
            throw new SchemaException("Unknown attribute type: " + p_Type, e);
        }
    }

    /** An in-memory collection of the features. */
    public static DefaultFeatureCollection collection(List<SimpleFeature> p_Features) {
        return new DefaultFeatureCollection(null, p_Features.isEmpty() ? null : p_Features.get(0).getFeatureType(), p_Features);
    }
}
