/*
 * Stand-in for GeoTools' org.geotools.filter.identity.FeatureIdImpl: only what this project reaches.
 */
package org.geotools.filter.identity;

import java.util.Objects;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.identity.FeatureId;

public class FeatureIdImpl implements FeatureId {
    private final String m_ID;

    public FeatureIdImpl(String p_ID) {
        m_ID = Objects.requireNonNull(p_ID, "feature id");
    }

    @Override
    public String getID() {
        return m_ID;
    }

    @Override
    public boolean matches(Object p_Feature) {
        // Only SimpleFeature matches in this stub; GeoTools matches any Feature by its id.
        return p_Feature instanceof SimpleFeature && m_ID.equals(((SimpleFeature) p_Feature).getID());
    }

    @Override
    public boolean equals(Object p_Other) {
        return p_Other instanceof FeatureId && m_ID.equals(((FeatureId) p_Other).getID());
    }

    @Override
    public int hashCode() {
        return m_ID.hashCode();
    }

    @Override
    public String toString() {
        return m_ID;
    }
}
