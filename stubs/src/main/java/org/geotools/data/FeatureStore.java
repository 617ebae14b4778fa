/*
 * Stand-in for GeoTools' org.geotools.data.FeatureStore: only the members this project calls.
 */
package org.geotools.data;

import java.io.IOException;
import java.util.List;

import org.geotools.feature.FeatureCollection;
import org.opengis.filter.identity.FeatureId;

/**
 * A feature source that features can be added to, within a transaction.
 */
public interface FeatureStore<T, F> extends FeatureSource<T, F> {
    /** Adds the features (written at once under AUTO_COMMIT, else on commit); returns their ids. */
    List<FeatureId> addFeatures(FeatureCollection<T, F> p_Features) throws IOException;

    void setTransaction(Transaction p_Transaction);

    Transaction getTransaction();
}
