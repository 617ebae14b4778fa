/*
 * Stand-in for GeoTools' org.geotools.data.FeatureSource: only the members this project and the
 * stand-ins call.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;

/**
 * Gives read access to the features of one type.
 */
public interface FeatureSource<T, F> {
    Name getName();

    T getSchema();

    FeatureCollection<T, F> getFeatures() throws IOException;

    /** The features that pass the filter. */
    FeatureCollection<T, F> getFeatures(Filter p_Filter) throws IOException;

    /** The envelope of all features. */
    ReferencedEnvelope getBounds() throws IOException;

    /** The number of features. */
    int getCount() throws IOException;
}
