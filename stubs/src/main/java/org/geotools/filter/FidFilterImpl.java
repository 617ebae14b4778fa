/*
 * Stand-in for GeoTools' org.geotools.filter.FidFilterImpl: only what this project reaches (an Id
 * filter).
 */
package org.geotools.filter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;

public class FidFilterImpl implements Id {
    private final Set<FeatureId> m_IDs;

    public FidFilterImpl(Set<? extends FeatureId> p_IDs) {
        m_IDs = Collections.unmodifiableSet(new LinkedHashSet<>(p_IDs));
    }

    @Override
    public Set<Object> getIDs() {
        Set<Object> ids = new LinkedHashSet<>();
        for (FeatureId id : m_IDs) {
            ids.add(id.getID());
        }
        return ids;
    }

    @Override
    public Set<FeatureId> getIdentifiers() {
        return m_IDs;
    }

    /** True for a feature whose id is in the set. */
    @Override
    public boolean evaluate(Object p_Object) {
        // Only SimpleFeature objects can pass in this stub; GeoTools' filter also matches other
        // Feature kinds through each identifier's matches.
        if (!(p_Object instanceof SimpleFeature)) {
            return false;
        }
        String id = ((SimpleFeature) p_Object).getID();
        for (FeatureId featureId : m_IDs) {
            if (featureId.getID().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object p_Other) {
        return p_Other instanceof FidFilterImpl && m_IDs.equals(((FidFilterImpl) p_Other).m_IDs);
    }

    @Override
    public int hashCode() {
        return m_IDs.hashCode();
    }

    @Override
    public String toString() {
        return "[ " + m_IDs + " ]";
    }
}
