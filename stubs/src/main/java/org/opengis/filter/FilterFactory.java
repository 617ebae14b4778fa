/*
 * Stand-in for GeoTools' org.opengis.filter.FilterFactory: only the members this project calls.
 */
package org.opengis.filter;

import java.util.Set;

import org.opengis.filter.identity.FeatureId;

public interface FilterFactory {
    FeatureId featureId(String p_ID);

    /** A filter passing the features with one of these ids. */
    Id id(Set<? extends FeatureId> p_IDs);
}
