/*
 * Stand-in for GeoTools' org.opengis.filter.Id: only the members this project calls.
 */
package org.opengis.filter;

import java.util.Set;

import org.opengis.filter.identity.FeatureId;

/**
 * Lets through the features whose id is one of a set.
 */
public interface Id extends Filter {
    /** The id strings. */
    Set<Object> getIDs();

    Set<FeatureId> getIdentifiers();
}
