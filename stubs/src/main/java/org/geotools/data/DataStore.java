/*
 * Stand-in for GeoTools' org.geotools.data.DataStore: only the members this project and the
 * stand-ins call.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * A store of features of one or more named types.
 */
public interface DataStore {
    String[] getTypeNames() throws IOException;

    SimpleFeatureType getSchema(String p_TypeName) throws IOException;

    SimpleFeatureSource getFeatureSource(String p_TypeName) throws IOException;

    /** Creates the (empty) storage for a new feature type. */
    void createSchema(SimpleFeatureType p_Type) throws IOException;

    /** Releases what the store holds; it is not used afterwards. */
    void dispose();
}
