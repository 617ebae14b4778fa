/*
 * Stand-in for GeoTools' org.geotools.data.shapefile.ShapefileDataStoreFactory: only the members
 * this project and the stand-ins call.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.geotools.data.DataStore;

/**
 * Parameters: "url" (a URL, File or path of the .shp) and optionally "charset" (a Charset or its
 * name) for the .dbf. A "create spatial index" parameter is accepted; no index file is written,
 * the stores read whole files.
 */
public class ShapefileDataStoreFactory {
    public static final String URLP = "url";
    public static final String DBFCHARSET = "charset";

    private static URL url(Map<String, ?> p_Params) throws IOException {
        Object value = p_Params.get(URLP);
        if (value instanceof URL) {
            return (URL) value;
        }
        if (value instanceof File) {
            return ((File) value).toURI().toURL();
        }
        if (value instanceof String) {
            return new File((String) value).toURI().toURL();
        }
        throw new IOException("Parameter \"url\" must be the URL of a .shp file, got " + value);
    }

    private static ShapefileDataStore create(Map<String, ?> p_Params) throws IOException {
        ShapefileDataStore store = new ShapefileDataStore(url(p_Params));
        Object charset = p_Params.get(DBFCHARSET);
        if (charset instanceof Charset) {
            store.setCharset((Charset) charset);
        } else if (charset instanceof String) {
            store.setCharset(Charset.forName((String) charset));
        }
        return store;
    }

    /** A store for an existing shapefile. */
    public DataStore createDataStore(Map<String, ?> p_Params) throws IOException {
        ShapefileDataStore store = create(p_Params);
        store.getSchema();
        return store;
    }

    /** A store for a shapefile to be made with createSchema. */
    public DataStore createNewDataStore(Map<String, ?> p_Params) throws IOException {
        return create(p_Params);
    }
}
