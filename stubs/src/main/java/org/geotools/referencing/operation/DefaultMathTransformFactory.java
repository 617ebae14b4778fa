/*
 * Stand-in for GeoTools' org.geotools.referencing.operation.DefaultMathTransformFactory: only what
 * this project calls (default parameters of a map projection by its OGC name, and the projection
 * transform they define). The projection math is handed on to proj4j.
 */
package org.geotools.referencing.operation;

import java.awt.geom.AffineTransform;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.geotools.parameter.ParameterGroup;
import org.geotools.referencing.crs.Proj4jWKT;
import org.geotools.referencing.operation.transform.AffineTransform2D;
import org.geotools.referencing.operation.transform.Proj4jTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.Proj4jException;
import org.opengis.metadata.citation.Citation;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.MathTransformFactory;
import org.opengis.referencing.operation.Matrix;
import org.opengis.referencing.operation.OperationMethod;
import org.opengis.referencing.operation.SingleOperation;
import org.opengis.util.NoSuchIdentifierException;

/**
 * Knows the map projections Albers_Conic_Equal_Area, Lambert_Azimuthal_Equal_Area,
 * Lambert_Conformal_Conic_1SP/_2SP, Mercator_1SP/_2SP, Orthographic, Stereographic,
 * Oblique_Stereographic, Polar_Stereographic and Transverse_Mercator. Their transforms take
 * (longitude, latitude) in degrees on the ellipsoid given by semi_major and semi_minor (metres) to
 * projected metres.
 */
public class DefaultMathTransformFactory implements MathTransformFactory {
    private static final CRSFactory s_Factory = new CRSFactory();

    private static Map<String, Object> defaults(String... p_Names) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("semi_major", 6378137.0);
        map.put("semi_minor", 6356752.314245179);
        for (String name : p_Names) {
            map.put(name, name.equals("scale_factor") ? 1.0 : 0.0);
        }
        map.put("false_easting", 0.0);
        map.put("false_northing", 0.0);
        return map;
    }

    @Override
    public Citation getVendor() {
        // Returns null in this stub, unlike GeoTools, which names GeoTools as the vendor.
        return null;
    }

    @Override
    public ParameterValueGroup getDefaultParameters(String p_Method) throws NoSuchIdentifierException {
        String method = p_Method == null ? "" : p_Method.toLowerCase(Locale.ROOT).replace(" ", "_");
        Map<String, Object> defaults;
        switch (method) {
            case "albers_conic_equal_area":
                defaults = defaults("central_meridian", "latitude_of_origin", "standard_parallel_1", "standard_parallel_2");
                break;
            case "lambert_azimuthal_equal_area":
                defaults = defaults("latitude_of_center", "longitude_of_center");
                break;
            case "lambert_conformal_conic_2sp":
                defaults = defaults("central_meridian", "latitude_of_origin", "standard_parallel_1", "standard_parallel_2");
                break;
            case "lambert_conformal_conic_1sp":
                defaults = defaults("central_meridian", "latitude_of_origin", "scale_factor");
                break;
            case "mercator_1sp":
                defaults = defaults("central_meridian", "latitude_of_origin", "scale_factor");
                break;
            case "mercator_2sp":
                defaults = defaults("central_meridian", "standard_parallel_1");
                break;
            case "orthographic":
                defaults = defaults("central_meridian", "latitude_of_origin");
                break;
            case "stereographic":
            case "oblique_stereographic":
            case "polar_stereographic":
            case "transverse_mercator":
                defaults = defaults("central_meridian", "latitude_of_origin", "scale_factor");
                break;
            default:
                throw new org.opengis.referencing.NoSuchIdentifierException("No projection method " + p_Method, p_Method);
        }
        return new ParameterGroup(p_Method, defaults);
    }

    @Override
    public MathTransform createParameterizedTransform(ParameterValueGroup p_Parameters) throws FactoryException {
        // Only parameter groups made by this stub's getDefaultParameters are accepted, whereas
        // GeoTools takes any ParameterValueGroup for a method it knows.
        if (!(p_Parameters instanceof ParameterGroup)) {
            throw new FactoryException("Parameters must come from getDefaultParameters: " + p_Parameters);
        }
        ParameterGroup group = (ParameterGroup) p_Parameters;
        Map<String, Double> numbers = group.numbers();
        Double a = numbers.get("semi_major");
        Double b = numbers.get("semi_minor");
        if (a == null || b == null) {
            throw new FactoryException("semi_major and semi_minor must be set");
        }
        try {
            String params = Proj4jWKT.toProj4(group.getMethod(), numbers, 1) + " +a=" + a + " +b=" + b + " +units=m +no_defs";
            CoordinateReferenceSystem projected = s_Factory.createFromParameters(group.getMethod(), params);
            return new Proj4jTransform(projected.createGeographic(), projected);
        } catch (IllegalArgumentException | Proj4jException e) {
            throw new FactoryException("Unable to create " + group, e);
        }
    }

    /** Operation methods are not described by this factory. */
    @Override
    public Set<OperationMethod> getAvailableMethods(Class<? extends SingleOperation> p_Type) {
        // Throws in this stub, unlike GeoTools, which returns the registered operation methods of
        // the given type.
        throw new UnsupportedOperationException("Operation methods are not described by this factory.");
    }

    /** Operation methods are not described by this factory. */
    @Override
    public OperationMethod getLastMethodUsed() {
        throw new UnsupportedOperationException("Operation methods are not described by this factory.");
    }

    @Override
    public MathTransform createBaseToDerived(org.opengis.referencing.crs.CoordinateReferenceSystem p_BaseCRS,
            ParameterValueGroup p_Parameters, CoordinateSystem p_DerivedCS) throws FactoryException {
        // The base CRS and derived coordinate system are ignored here, so semi_major and
        // semi_minor keep whatever the group holds. GeoTools takes them from the base CRS's
        // ellipsoid.
        return createParameterizedTransform(p_Parameters);
    }

    /** A 3 x 3 matrix (2D affine transform) only. */
    @Override
    public MathTransform createAffineTransform(Matrix p_Matrix) throws FactoryException {
        // Only 3 x 3 matrices work in this stub, while GeoTools builds affine transforms of other
        // dimensions too.
        if (p_Matrix.getNumRow() != 3 || p_Matrix.getNumCol() != 3) {
            throw new FactoryException("Only 3 x 3 matrices are supported, got " + p_Matrix.getNumRow() + " x " + p_Matrix.getNumCol());
        }
        return new AffineTransform2D(new AffineTransform(p_Matrix.getElement(0, 0), p_Matrix.getElement(1, 0),
                p_Matrix.getElement(0, 1), p_Matrix.getElement(1, 1), p_Matrix.getElement(0, 2), p_Matrix.getElement(1, 2)));
    }

    @Override
    public MathTransform createConcatenatedTransform(MathTransform p_First, MathTransform p_Second) throws FactoryException {
        // Only two 2D affine transforms can be joined here, whereas GeoTools concatenates any pair
        // of transforms whose dimensions match.
        if (p_First instanceof AffineTransform2D && p_Second instanceof AffineTransform2D) {
            AffineTransform result = new AffineTransform((AffineTransform) p_Second);
            result.concatenate((AffineTransform) p_First);
            return new AffineTransform2D(result);
        }
        throw new FactoryException("Only affine transforms can be concatenated here.");
    }

    @Override
    public MathTransform createPassThroughTransform(int p_FirstAffected, MathTransform p_SubTransform, int p_NumTrailing)
            throws FactoryException {
        // Always fails in this stub, unlike GeoTools, which builds pass-through transforms.
        throw new FactoryException("Pass-through transforms are not available.");
    }

    @Override
    public MathTransform createFromXML(String p_XML) throws FactoryException {
        throw new FactoryException("Transforms cannot be read from XML.");
    }

    @Override
    public MathTransform createFromWKT(String p_WKT) throws FactoryException {
        // Always fails in this stub, unlike GeoTools, which parses a math transform from WKT.
        throw new FactoryException("Transforms cannot be read from WKT; read a CRS with CRS.parseWKT instead.");
    }
}
