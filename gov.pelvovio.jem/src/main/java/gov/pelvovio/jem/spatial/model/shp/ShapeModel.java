package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.geotools.data.FeatureSource;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.geotools.feature.type.AttributeDescriptorImpl;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;
import org.opengis.filter.Id;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * An open shapefile: its features, their attributes (the geometry and the .dbf fields, in the
 * schema's order, then the pseudo attribute "Feature ID"), its CRS (from the .prj file, WGS84
 * lon/lat without one), an optional feature id filter and a selected attribute. Listeners hear when
 * a shapefile is opened or closed; on the UI thread they hear it after the current event, so a
 * caller on it finishes its own follow-up to open first.
 */
public class ShapeModel extends AbstractModel {

    public static final String PROPERTY_OPENED = "opened";

    private String m_URI;
    private ShapefileDataStore m_DataStore;
    private FeatureSource<SimpleFeatureType, SimpleFeature> m_FeatureSource;
    private FeatureCollection<SimpleFeatureType, SimpleFeature> m_FeatureCollection;
    private List<String> m_AttributesList = ImmutableList.of();
    private Map<String, AttributeType> m_AttributeTypes = ImmutableMap.of();
    /** Position in the attribute list -> attribute index of the features. */
    private Map<Integer, Integer> m_AttributeListMapping;
    private CerpCRS m_CerpCRS;
    private CoordinateReferenceSystem m_CoordinateReferenceSystem;
    private Id m_FilterId;
    private int m_SelectedAttribute = -1;

    public ShapeModel() {
        super();
    }

    /**
     * Opens the shapefile, replacing what was open.
     *
     * @return true
     * @throws IOException when it cannot be read
     */
    public boolean open(String p_Path) throws IOException {
        reset();
        try {
            File file = new File(p_Path);
            ShapefileDataStore dataStore = new ShapefileDataStore(file.toURI().toURL());
            m_DataStore = dataStore;
            FeatureSource<SimpleFeatureType, SimpleFeature> source = dataStore.getFeatureSource();
            SimpleFeatureType schema = source.getSchema();
            List<String> names = new ArrayList<>();
            Map<String, AttributeType> types = new LinkedHashMap<>();
            Map<Integer, Integer> mapping = new LinkedHashMap<>();
            List<AttributeDescriptor> descriptors = schema.getAttributeDescriptors();
            for (int i = 0; i < descriptors.size(); i++) {
                AttributeDescriptor descriptor = descriptors.get(i);
                mapping.put(names.size(), i);
                names.add(descriptor.getLocalName());
                types.put(descriptor.getLocalName(), descriptor.getType());
            }
            names.add(ShapefileUtil.FEATURE_ID);
            Map.Entry<CerpCRS, CoordinateReferenceSystem> crs = readCRS(file);
            m_FeatureSource = listingFeatureId(source);
            m_FeatureCollection = source.getFeatures();
            m_AttributesList = ImmutableList.copyOf(names);
            m_AttributeTypes = ImmutableMap.copyOf(types);
            m_AttributeListMapping = ImmutableMap.copyOf(mapping);
            m_CerpCRS = crs.getKey();
            m_CoordinateReferenceSystem = crs.getValue();
            m_URI = file.getPath();
        } catch (IOException | FactoryException | RuntimeException e) {
            reset();
            throw new IOException("Unable to open shapefile " + p_Path, e);
        }
        fireOpened();
        return true;
    }

    /**
     * The source with a schema whose attributes are the shapefile's then "Feature ID" (Integer), as
     * getAttributesList names them; its features are the source's.
     */
    private static FeatureSource<SimpleFeatureType, SimpleFeature> listingFeatureId(
            final FeatureSource<SimpleFeatureType, SimpleFeature> p_Source) {
        SimpleFeatureType schema = p_Source.getSchema();
        List<AttributeDescriptor> descriptors = new ArrayList<>(schema.getAttributeDescriptors());
        descriptors.add(new AttributeDescriptorImpl(ShapefileUtil.FEATURE_ID, Integer.class));
        final SimpleFeatureType listed = new SimpleFeatureTypeImpl(schema.getTypeName(), descriptors,
                                                                   schema.getCoordinateReferenceSystem());
        return new FeatureSource<SimpleFeatureType, SimpleFeature>() {
            @Override
            public Name getName() {
                return p_Source.getName();
            }

            @Override
            public SimpleFeatureType getSchema() {
                return listed;
            }

            @Override
            public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() throws IOException {
                return p_Source.getFeatures();
            }

            @Override
            public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures(Filter p_Filter) throws IOException {
                return p_Source.getFeatures(p_Filter);
            }

            @Override
            public ReferencedEnvelope getBounds() throws IOException {
                return p_Source.getBounds();
            }

            @Override
            public int getCount() throws IOException {
                return p_Source.getCount();
            }
        };
    }

    private void fireOpened() {
        final String uri = m_URI;
        Display display = Display.getCurrent();
        if (display == null) {
            firePropertyChange(PROPERTY_OPENED, null, uri);
        } else {
            display.asyncExec(() -> firePropertyChange(PROPERTY_OPENED, null, uri));
        }
    }

    /** The CRS of the .prj beside the shapefile (and it as read), else WGS84 lon/lat (and null). */
    static Map.Entry<CerpCRS, CoordinateReferenceSystem> readCRS(File p_Shapefile) throws IOException, FactoryException {
        String base = p_Shapefile.getPath().replaceFirst("\\.[^.\\\\/]*$", "");
        for (String extension : new String[] {".prj", ".PRJ"}) {
            File prj = new File(base + extension);
            if (prj.isFile()) {
                String wkt = new String(Files.readAllBytes(prj.toPath()), StandardCharsets.UTF_8).trim();
                CerpCRS crs = CerpCRSFactory.getCerpCRSFromWKT(wkt);
                return new java.util.AbstractMap.SimpleImmutableEntry<>(crs, crs.getGeotoolsCRS());
            }
        }
        return new java.util.AbstractMap.SimpleImmutableEntry<>(CerpCRSFactory.getLatLonCerpCRS(), null);
    }

    /** Closes the shapefile and forgets everything about it. */
    public void reset() {
        boolean wasOpen = m_URI != null;
        if (m_DataStore != null) {
            m_DataStore.dispose();
        }
        m_DataStore = null;
        m_FeatureSource = null;
        m_FeatureCollection = null;
        m_AttributesList = ImmutableList.of();
        m_AttributeTypes = ImmutableMap.of();
        m_AttributeListMapping = null;
        m_CerpCRS = null;
        m_CoordinateReferenceSystem = null;
        m_FilterId = null;
        m_SelectedAttribute = -1;
        m_URI = null;
        if (wasOpen) {
            fireOpened();
        }
    }

    @Override
    public void validateModel() throws Exception {
        Preconditions.checkState(m_URI != null && m_FeatureCollection != null, "No shapefile open.");
    }

    public String getURI() {
        return m_URI;
    }

    /** The shapefile's features; its schema lists the attributes as getAttributesList does. */
    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource() {
        return m_FeatureSource;
    }

    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatureCollection() {
        return m_FeatureCollection;
    }

    /** The features passing the id filter (all without one). */
    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFilteredFeatureCollection() {
        if (m_FeatureCollection == null || m_FilterId == null) {
            return m_FeatureCollection;
        }
        return m_FeatureCollection.subCollection(m_FilterId);
    }

    public Id getFilterId() {
        return m_FilterId;
    }

    public void setFilterId(Id p_FilterId) {
        m_FilterId = p_FilterId;
    }

    /** Names of the attributes (the schema's, in its order, then "Feature ID"). */
    public List<String> getAttributesList() {
        return m_AttributesList;
    }

    public Map<String, AttributeType> getAttributeTypes() {
        return m_AttributeTypes;
    }

    /**
     * Position in getAttributesList -> attribute index of the features ("Feature ID" has none); null
     * when nothing is open.
     */
    public Map<Integer, Integer> getAttributeListMapping() {
        return m_AttributeListMapping;
    }

    public int getSelectedAttribute() {
        return m_SelectedAttribute;
    }

    public void setSelectedAttribute(int p_Index) {
        Preconditions.checkArgument(p_Index >= -1 && p_Index < m_AttributesList.size(),
                                    "Attribute index out of range: %s", p_Index);
        m_SelectedAttribute = p_Index;
    }

    public void setSelectedAttribute(Integer p_Index) {
        setSelectedAttribute(p_Index == null ? -1 : p_Index.intValue());
    }

    public CerpCRS getCerpCRS() {
        return m_CerpCRS;
    }

    /** Assigns the CRS of the given code, e.g. "EPSG:4326", to a shapefile read without one. */
    public void setCRS(String p_Code) throws NoSuchAuthorityCodeException, FactoryException {
        m_CerpCRS = CerpCRSFactory.getCerpCRS(p_Code);
        m_CoordinateReferenceSystem = m_CerpCRS.getGeotoolsCRS();
    }

    /** The CRS of the .prj file, or the one assigned by setCRS; null without either. */
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return m_CoordinateReferenceSystem;
    }

    /**
     * The number of a feature's id ("roads.12" gives 12).
     *
     * @throws IllegalArgumentException for a feature whose id does not end in a number
     */
    public static int getFID(Object p_Feature) {
        String id = ((SimpleFeature) p_Feature).getID();
        try {
            return Integer.parseInt(id.substring(id.lastIndexOf('.') + 1));
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("Feature id has no number: " + id, e);
        }
    }

    /** Passes each feature of the collection to the consumer until the check says stop. */
    public static void forEach(FeatureCollection<SimpleFeatureType, SimpleFeature> p_Features,
                               BooleanSupplier p_Canceled, Consumer<? super SimpleFeature> p_Consumer) {
        try (FeatureIterator<SimpleFeature> iterator = p_Features.features()) {
            while (iterator.hasNext() && !p_Canceled.getAsBoolean()) {
                p_Consumer.accept(iterator.next());
            }
        }
    }
}
