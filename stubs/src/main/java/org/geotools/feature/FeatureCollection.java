/*
 * Stand-in for GeoTools' org.geotools.feature.FeatureCollection: only the members this project and
 * the stand-ins call.
 */
package org.geotools.feature;

import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.filter.Filter;

/**
 * A collection of features of one type T.
 */
public interface FeatureCollection<T, F> {
    /** The features one by one; close the iterator when done. */
    FeatureIterator<F> features();

    T getSchema();

    String getID();

    int size();

    boolean isEmpty();

    Object[] toArray();

    <O> O[] toArray(O[] p_Array);

    /** The features that pass the filter, in the same order. */
    FeatureCollection<T, F> subCollection(Filter p_Filter);

    /** The envelope of all default geometries, in the schema's CRS (empty when none). */
    ReferencedEnvelope getBounds();
}
