/*
 * Stand-in for GeoTools' org.geotools.feature.FeatureIterator: only the members this project calls.
 */
package org.geotools.feature;

import java.io.Closeable;
import java.util.NoSuchElementException;

/**
 * Walks the features of a collection once; close it when done (try-with-resources).
 */
public interface FeatureIterator<F> extends Closeable {
    boolean hasNext();

    /** @throws NoSuchElementException when there is no next feature */
    F next() throws NoSuchElementException;

    @Override
    void close();
}
