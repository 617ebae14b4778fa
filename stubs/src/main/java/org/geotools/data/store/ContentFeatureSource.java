/*
 * Stand-in for GeoTools' org.geotools.data.store.ContentFeatureSource: only the members this
 * project calls.
 */
package org.geotools.data.store;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;

/**
 * A feature source over a store that reads all its features at once (readAll); filtering, counting
 * and bounds work on what it reads.
 */
public abstract class ContentFeatureSource implements SimpleFeatureSource {

    /** Every feature of the source, in store order. */
    protected abstract DefaultFeatureCollection readAll() throws IOException;

    @Override
    public Name getName() {
        return getSchema().getName();
    }

    @Override
    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() throws IOException {
        return readAll();
    }

    @Override
    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures(Filter p_Filter) throws IOException {
        return p_Filter == null || p_Filter == Filter.INCLUDE ? readAll() : readAll().subCollection(p_Filter);
    }

    @Override
    public ReferencedEnvelope getBounds() throws IOException {
        return readAll().getBounds();
    }

    @Override
    public int getCount() throws IOException {
        return readAll().size();
    }
}
