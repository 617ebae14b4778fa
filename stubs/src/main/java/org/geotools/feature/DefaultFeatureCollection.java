/*
 * Stand-in for GeoTools' org.geotools.feature.DefaultFeatureCollection: only the members this
 * project and the stand-ins call.
 */
package org.geotools.feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

/**
 * An in-memory collection of simple features, kept in insertion order and unique by feature id
 * (adding a feature whose id is already there replaces nothing and returns false). Without a
 * schema given, the schema is that of the first feature added.
 */
public class DefaultFeatureCollection implements FeatureCollection<SimpleFeatureType, SimpleFeature>, Iterable<SimpleFeature> {
    private final String m_ID;
    private SimpleFeatureType m_Schema;
    private final Map<String, SimpleFeature> m_Features = new LinkedHashMap<>();

    public DefaultFeatureCollection() {
        this(null, null);
    }

    /**
     * @param p_ID the collection id, or null for a new unique one
     * @param p_Schema the feature type, or null to take it from the first feature
     */
    public DefaultFeatureCollection(String p_ID, SimpleFeatureType p_Schema) {
        m_ID = p_ID != null ? p_ID : "featureCollection-" + UUID.randomUUID();
        m_Schema = p_Schema;
    }

    /** A collection holding the given features. */
    public DefaultFeatureCollection(String p_ID, SimpleFeatureType p_Schema, Collection<SimpleFeature> p_Features) {
        this(p_ID, p_Schema);
        addAll(p_Features);
    }

    public boolean add(SimpleFeature p_Feature) {
        if (m_Features.containsKey(p_Feature.getID())) {
            return false;
        }
        if (m_Schema == null) {
            m_Schema = p_Feature.getFeatureType();
        }
        m_Features.put(p_Feature.getID(), p_Feature);
        return true;
    }

    public boolean addAll(Collection<? extends SimpleFeature> p_Features) {
        boolean changed = false;
        for (SimpleFeature feature : p_Features) {
            changed |= add(feature);
        }
        return changed;
    }

    /** Adds every feature of another collection. */
    public boolean addAll(FeatureCollection<SimpleFeatureType, SimpleFeature> p_Features) {
        boolean changed = false;
        try (FeatureIterator<SimpleFeature> it = p_Features.features()) {
            while (it.hasNext()) {
                changed |= add(it.next());
            }
        }
        return changed;
    }

    public boolean remove(SimpleFeature p_Feature) {
        return m_Features.remove(p_Feature.getID()) != null;
    }

    public void clear() {
        m_Features.clear();
    }

    @Override
    public Iterator<SimpleFeature> iterator() {
        return new ArrayList<>(m_Features.values()).iterator();
    }

    @Override
    public FeatureIterator<SimpleFeature> features() {
        final Iterator<SimpleFeature> it = iterator();
        return new FeatureIterator<SimpleFeature>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public SimpleFeature next() throws NoSuchElementException {
                return it.next();
            }

            @Override
            public void close() {
                // nothing is held open: the features are in memory
            }
        };
    }

    @Override
    public SimpleFeatureType getSchema() {
        return m_Schema;
    }

    @Override
    public String getID() {
        return m_ID;
    }

    @Override
    public int size() {
        return m_Features.size();
    }

    @Override
    public boolean isEmpty() {
        return m_Features.isEmpty();
    }

    @Override
    public Object[] toArray() {
        return m_Features.values().toArray();
    }

    @Override
    public <O> O[] toArray(O[] p_Array) {
        return m_Features.values().toArray(p_Array);
    }

    @Override
    public DefaultFeatureCollection subCollection(Filter p_Filter) {
        List<SimpleFeature> passed = new ArrayList<>();
        for (SimpleFeature feature : m_Features.values()) {
            if (p_Filter == null || p_Filter.evaluate(feature)) {
                passed.add(feature);
            }
        }
        return new DefaultFeatureCollection(null, m_Schema, passed);
    }

    @Override
    public ReferencedEnvelope getBounds() {
        ReferencedEnvelope bounds = new ReferencedEnvelope(m_Schema == null ? null : m_Schema.getCoordinateReferenceSystem());
        for (SimpleFeature feature : m_Features.values()) {
            Object geometry = feature.getDefaultGeometry();
            if (geometry instanceof Geometry) {
                bounds.expandToInclude(((Geometry) geometry).getEnvelopeInternal());
            }
        }
        return bounds;
    }

    @Override
    public String toString() {
        return "DefaultFeatureCollection " + m_ID + " (" + size() + " features)";
    }
}
