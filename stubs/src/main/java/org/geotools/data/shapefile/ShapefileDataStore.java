/*
 * Stand-in for GeoTools' org.geotools.data.shapefile.ShapefileDataStore: only the members this
 * project and the stand-ins call. Reads and writes .shp, .shx and .dbf, and the .prj (WKT) and
 * .cpg (charset) files beside them.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureStore;
import org.geotools.data.Transaction;
import org.geotools.data.store.ContentFeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.geotools.feature.type.AttributeDescriptorImpl;
import org.geotools.filter.identity.FeatureIdImpl;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.filter.identity.FeatureId;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

/**
 * One shapefile, whose single feature type is named after the file. Features are read whole on
 * first use and kept until the files change or the store is disposed; writing rewrites the files.
 * Feature ids are "typeName.N" with N the 1-based record number; the geometry attribute is
 * "the_geom", followed by the .dbf fields. Records marked deleted in the .dbf are skipped.
 */
public class ShapefileDataStore implements DataStore {
    private static final Logger log = Logger.getLogger(ShapefileDataStore.class);

    private final File m_Shp;
    private Charset m_Charset;
    private SimpleFeatureType m_Schema;
    private DefaultFeatureCollection m_Features;

    public ShapefileDataStore(URL p_URL) {
        File file;
        try {
            file = new File(p_URL.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            file = new File(p_URL.getPath());
        }
        String path = file.getPath();
        int dot = path.lastIndexOf('.');
        m_Shp = dot > path.lastIndexOf(File.separatorChar) ? new File(path.substring(0, dot) + ".shp") : new File(path + ".shp");
    }

    private File sibling(String p_Extension) {
        String path = m_Shp.getPath();
        return new File(path.substring(0, path.length() - 4) + p_Extension);
    }

    /** The .dbf charset: as set, else from the .cpg file, else ISO-8859-1. */
    public synchronized Charset getCharset() {
        if (m_Charset == null) {
            File cpg = sibling(".cpg");
            Charset charset = StandardCharsets.ISO_8859_1;
            if (cpg.isFile()) {
                try {
                    String name = new String(Files.readAllBytes(cpg.toPath()), StandardCharsets.US_ASCII).trim();
                    charset = Charset.forName(name);
                } catch (IOException | IllegalArgumentException e) {
                    log.warn("Unreadable charset in " + cpg + ", using ISO-8859-1", e);
                }
            }
            m_Charset = charset;
        }
        return m_Charset;
    }

    public synchronized void setCharset(Charset p_Charset) {
        m_Charset = p_Charset;
        m_Features = null;
    }

    /** The shapefile's type name: its file name without extension. */
    public String getTypeName() {
        String name = m_Shp.getName();
        return name.substring(0, name.length() - 4);
    }

    @Override
    public String[] getTypeNames() {
        return new String[] { getTypeName() };
    }

    private void checkTypeName(String p_TypeName) throws IOException {
        if (p_TypeName != null && !p_TypeName.equals(getTypeName())) {
            throw new IOException("No feature type " + p_TypeName + " in " + m_Shp + " (only " + getTypeName() + ")");
        }
    }

    @Override
    public SimpleFeatureType getSchema(String p_TypeName) throws IOException {
        checkTypeName(p_TypeName);
        return getSchema();
    }

    /** The feature type read from the files (or created with createSchema). */
    public synchronized SimpleFeatureType getSchema() throws IOException {
        if (m_Schema == null) {
            readAll();
        }
        return m_Schema;
    }

    private CoordinateReferenceSystem readCRS() {
        File prj = sibling(".prj");
        if (!prj.isFile()) {
            return null;
        }
        try {
            return CRS.parseWKT(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.ISO_8859_1));
        } catch (IOException | FactoryException e) {
            log.warn("Unreadable coordinate reference system in " + prj + "; the features have none.", e);
            return null;
        }
    }

    /** Every feature of the file (read once, then kept). */
    synchronized DefaultFeatureCollection readAll() throws IOException {
        // Once read, the kept collection is returned even if other code has since changed the
        // files; only write, setCharset and dispose clear it. GeoTools' ShapefileDataStore opens a
        // fresh reader on the files for each query.
        if (m_Features != null) {
            return m_Features;
        }
        if (!m_Shp.isFile()) {
            throw new IOException("Shapefile does not exist: " + m_Shp);
        }
        ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(m_Shp.toPath()));
        int type = ShapefileFormat.shapeType(shp);
        List<Geometry> geometries = ShapefileFormat.readGeometries(shp);
        List<ShapefileFormat.Field> fields = new ArrayList<>();
        List<Object[]> records = new ArrayList<>();
        File dbfFile = sibling(".dbf");
        if (dbfFile.isFile()) {
            ByteBuffer dbf = ByteBuffer.wrap(Files.readAllBytes(dbfFile.toPath()));
            fields = ShapefileFormat.readFields(dbf, getCharset());
            records = ShapefileFormat.readRecords(dbf, fields, getCharset());
        }
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        descriptors.add(new AttributeDescriptorImpl("the_geom", ShapefileFormat.geometryClass(type)));
        for (ShapefileFormat.Field field : fields) {
            descriptors.add(new AttributeDescriptorImpl(field.m_Name, field.binding()));
        }
        SimpleFeatureType schema = new SimpleFeatureTypeImpl(getTypeName(), descriptors, readCRS());
        DefaultFeatureCollection features = new DefaultFeatureCollection(getTypeName(), schema);
        for (int i = 0; i < geometries.size(); i++) {
            Object[] record = i < records.size() ? records.get(i) : new Object[fields.size()];
            if (record == null) {
                continue;
            }
            Object[] values = new Object[fields.size() + 1];
            values[0] = geometries.get(i);
            System.arraycopy(record, 0, values, 1, fields.size());
            features.add(new SimpleFeatureImpl(values, schema, new FeatureIdImpl(getTypeName() + "." + (i + 1))));
        }
        m_Schema = schema;
        m_Features = features;
        return features;
    }

    @Override
    public ContentFeatureSource getFeatureSource(String p_TypeName) throws IOException {
        checkTypeName(p_TypeName);
        return getFeatureSource();
    }

    /** The feature source (a FeatureStore) of the shapefile. */
    public ContentFeatureSource getFeatureSource() {
        return new ShapefileFeatureStore();
    }

    /**
     * Creates empty .shp, .shx and .dbf files (and a .prj when the type has a CRS) for the type,
     * replacing any that exist. The type needs one geometry attribute of a kind a shapefile holds.
     */
    @Override
    public synchronized void createSchema(SimpleFeatureType p_Type) throws IOException {
        AttributeDescriptor geometry = p_Type.getGeometryDescriptor();
        if (geometry == null) {
            throw new IOException("A shapefile needs a geometry attribute: " + p_Type);
        }
        ShapefileFormat.shapeTypeFor(geometry.getType().getBinding());
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        descriptors.add(new AttributeDescriptorImpl("the_geom", geometry.getType().getBinding()));
        for (AttributeDescriptor descriptor : p_Type.getAttributeDescriptors()) {
            if (descriptor != geometry) {
                ShapefileFormat.Field field = ShapefileFormat.fieldFor(descriptor.getLocalName(), descriptor.getType().getBinding());
                descriptors.add(new AttributeDescriptorImpl(field.m_Name, descriptor.getType().getBinding()));
            }
        }
        m_Schema = new SimpleFeatureTypeImpl(getTypeName(), descriptors, p_Type.getCoordinateReferenceSystem());
        write(new ArrayList<>());
    }

    /** Rewrites all files with these features, which follow the current schema. */
    private synchronized void write(List<SimpleFeature> p_Features) throws IOException {
        AttributeDescriptor geometry = m_Schema.getGeometryDescriptor();
        int type = ShapefileFormat.shapeTypeFor(geometry.getType().getBinding());
        List<ShapefileFormat.Field> fields = new ArrayList<>();
        for (AttributeDescriptor descriptor : m_Schema.getAttributeDescriptors()) {
            if (descriptor != geometry) {
                fields.add(ShapefileFormat.fieldFor(descriptor.getLocalName(), descriptor.getType().getBinding()));
            }
        }
        List<Geometry> geometries = new ArrayList<>();
        List<Object[]> records = new ArrayList<>();
        for (SimpleFeature feature : p_Features) {
            geometries.add((Geometry) feature.getAttribute(0));
            Object[] record = new Object[fields.size()];
            for (int f = 0; f < fields.size(); f++) {
                record[f] = feature.getAttribute(f + 1);
            }
            records.add(record);
        }
        byte[][] shapes = ShapefileFormat.writeShapes(geometries, type);
        File parent = m_Shp.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(m_Shp.toPath(), shapes[0]);
        Files.write(sibling(".shx").toPath(), shapes[1]);
        Files.write(sibling(".dbf").toPath(), ShapefileFormat.writeDbf(fields, records, getCharset()));
        Files.write(sibling(".cpg").toPath(), getCharset().name().getBytes(StandardCharsets.US_ASCII));
        CoordinateReferenceSystem crs = m_Schema.getCoordinateReferenceSystem();
        File prj = sibling(".prj");
        if (crs != null) {
            Files.write(prj.toPath(), crs.toWKT().getBytes(StandardCharsets.ISO_8859_1));
        } else {
            Files.deleteIfExists(prj.toPath());
        }
        m_Features = null;
    }

    /** Appends features: they are brought into the schema's attribute order and written. */
    private synchronized List<FeatureId> append(List<SimpleFeature> p_Features) throws IOException {
        List<SimpleFeature> all = new ArrayList<>();
        if (m_Shp.isFile()) {
            try (FeatureIterator<SimpleFeature> it = readAll().features()) {
                while (it.hasNext()) {
                    all.add(it.next());
                }
            }
        }
        AttributeDescriptor geometry = m_Schema.getGeometryDescriptor();
        List<FeatureId> ids = new ArrayList<>();
        for (SimpleFeature feature : p_Features) {
            Object[] values = new Object[m_Schema.getAttributeCount()];
            values[0] = feature.getDefaultGeometry();
            for (int i = 1; i < values.length; i++) {
                String name = m_Schema.getDescriptor(i).getLocalName();
                Object value = feature.getAttribute(name);
                if (value == null) {
                    // the name may have been cut to 10 characters: match on the stored name
                    for (AttributeDescriptor descriptor : feature.getFeatureType().getAttributeDescriptors()) {
                        if (descriptor.getLocalName().startsWith(name) && !descriptor.getLocalName().equals(geometry.getLocalName())) {
                            value = feature.getAttribute(descriptor.getLocalName());
                            break;
                        }
                    }
                }
                values[i] = value;
            }
            FeatureIdImpl id = new FeatureIdImpl(getTypeName() + "." + (all.size() + 1));
            all.add(new SimpleFeatureImpl(values, m_Schema, id));
            ids.add(id);
        }
        write(all);
        return ids;
    }

    /** Drops the features kept in memory. */
    @Override
    public synchronized void dispose() {
        m_Features = null;
    }

    @Override
    public String toString() {
        return "ShapefileDataStore " + m_Shp;
    }

    /** The feature source of this store; features are added through a transaction. */
    private final class ShapefileFeatureStore extends ContentFeatureSource implements FeatureStore<SimpleFeatureType, SimpleFeature> {
        private Transaction m_Transaction = Transaction.AUTO_COMMIT;

        @Override
        protected DefaultFeatureCollection readAll() throws IOException {
            return ShapefileDataStore.this.readAll();
        }

        @Override
        public SimpleFeatureType getSchema() {
            try {
                return ShapefileDataStore.this.getSchema();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read the schema of " + m_Shp, e);
            }
        }

        @Override
        public List<FeatureId> addFeatures(FeatureCollection<SimpleFeatureType, SimpleFeature> p_Features) throws IOException {
            final List<SimpleFeature> features = new ArrayList<>();
            try (FeatureIterator<SimpleFeature> it = p_Features.features()) {
                while (it.hasNext()) {
                    features.add(it.next());
                }
            }
            if (m_Transaction == Transaction.AUTO_COMMIT) {
                return append(features);
            }
            PendingFeatures pending = (PendingFeatures) m_Transaction.getState(ShapefileDataStore.this);
            if (pending == null) {
                pending = new PendingFeatures();
                m_Transaction.putState(ShapefileDataStore.this, pending);
            }
            pending.m_Features.addAll(features);
            List<FeatureId> ids = new ArrayList<>();
            for (SimpleFeature feature : features) {
                ids.add(feature.getIdentifier());
            }
            return ids;
        }

        @Override
        public void setTransaction(Transaction p_Transaction) {
            m_Transaction = p_Transaction == null ? Transaction.AUTO_COMMIT : p_Transaction;
        }

        @Override
        public Transaction getTransaction() {
            return m_Transaction;
        }
    }

    /** Features added within a transaction, written on commit. */
    private final class PendingFeatures implements Transaction.State {
        private final List<SimpleFeature> m_Features = new ArrayList<>();

        @Override
        public void commit() throws IOException {
            List<SimpleFeature> features = new ArrayList<>(m_Features);
            m_Features.clear();
            append(features);
        }

        @Override
        public void rollback() {
            m_Features.clear();
        }
    }
}
