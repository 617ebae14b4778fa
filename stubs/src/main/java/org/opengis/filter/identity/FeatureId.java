/*
 * Stand-in for GeoTools' org.opengis.filter.identity.FeatureId: only the members this project calls.
 */
package org.opengis.filter.identity;

/**
 * The identifier of a feature. Two are equal when their id strings are.
 */
public interface FeatureId {
    String getID();

    /** True when the object is a feature (SimpleFeature) with this id. */
    boolean matches(Object p_Feature);
}
