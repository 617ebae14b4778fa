/*
 * Stand-in for GeoTools' org.geotools.filter.FilterFactoryImpl: only the members this project calls.
 */
package org.geotools.filter;

import java.util.Set;

import org.geotools.filter.identity.FeatureIdImpl;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;

public class FilterFactoryImpl implements FilterFactory {
    @Override
    public FeatureId featureId(String p_ID) {
        return new FeatureIdImpl(p_ID);
    }

    @Override
    public Id id(Set<? extends FeatureId> p_IDs) {
        return new FidFilterImpl(p_IDs);
    }
}
