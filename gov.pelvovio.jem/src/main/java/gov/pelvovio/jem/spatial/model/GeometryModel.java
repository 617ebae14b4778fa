/*
 * Holds geometries in one CRS, each mapped to its list of attribute values, together with the
 * attribute names and the index of the selected attribute. Callers get a Builder from builder(),
 * set the parts with the with-methods in any order, and call build(). build checks the CRS and the
 * selected index, then copies the map and name list into immutable collections, so later changes
 * to the caller's map or list do not reach the model. Unset geometry and names default to empty,
 * and the selected attribute defaults to 0.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;

import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;

/**
 * A set of geometries in one CRS, each with its attribute values (in the order of the attribute
 * names), and the attribute chosen to name them. Built with a Builder; immutable.
 */
public final class GeometryModel {

    private final CerpCRS m_CRS;
    private final ImmutableMap<Geometry, List<String>> m_Geometry;
    private final ImmutableList<String> m_AttributeNames;
    /**
     * Index into m_AttributeNames. When the names are empty, build accepts any value here, even a
     * negative one, so a selected index can exist with no name behind it.
     */
    private final int m_SelectedAttribute;

    private GeometryModel(Builder p_Builder) {
        m_CRS = p_Builder.m_CRS;
        // copyOf keeps the source map's iteration order, which getGeometry reports as insertion
        // order. Guava rejects null keys and null values, so such a map makes build fail here.
        m_Geometry = ImmutableMap.copyOf(p_Builder.m_Geometry);
        // Guava's copy also rejects null names.
        m_AttributeNames = ImmutableList.copyOf(p_Builder.m_AttributeNames);
        m_SelectedAttribute = p_Builder.m_SelectedAttribute;
    }

    public static Builder builder() {
        return new Builder();
    }

    public CerpCRS getCRS() {
        return m_CRS;
    }

    /** The geometries (in insertion order) with their attribute values. */
    public Map<Geometry, List<String>> getGeometry() {
        return m_Geometry;
    }

    public List<String> getAttributeNames() {
        return m_AttributeNames;
    }

    public int getSelectedAttribute() {
        return m_SelectedAttribute;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("crs", m_CRS).add("geometries", m_Geometry.size())
                          .add("attributes", m_AttributeNames).toString();
    }

    public static final class Builder {
        private CerpCRS m_CRS;
        /**
         * Empty defaults let build succeed without withGeometry or withAttributeNames being
         * called.
         */
        private Map<Geometry, List<String>> m_Geometry = ImmutableMap.of();
        private List<String> m_AttributeNames = ImmutableList.of();
        private int m_SelectedAttribute = 0;

        private Builder() {
        }

        public Builder withCRS(CerpCRS p_CRS) {
            m_CRS = p_CRS;
            return this;
        }

        public Builder withGeometry(Map<Geometry, List<String>> p_Geometry) {
            // Only the reference is kept until build copies it, so changes to the map between this
            // call and build end up in the model.
            m_Geometry = Preconditions.checkNotNull(p_Geometry, "argument cannot be null.");
            return this;
        }

        public Builder withAttributeNames(List<String> p_AttributeNames) {
            m_AttributeNames = Preconditions.checkNotNull(p_AttributeNames, "argument cannot be null.");
            return this;
        }

        public Builder withSelectedAttribute(int p_SelectedAttribute) {
            m_SelectedAttribute = p_SelectedAttribute;
            return this;
        }

        /**
         * @throws IllegalStateException without a CRS, or with a selected attribute out of the names
         */
        public GeometryModel build() {
            Preconditions.checkState(m_CRS != null, "A CRS is required.");
            // Example: with names [id, name], 0 and 1 pass and 2 throws; with no names every index
            // passes.
            Preconditions.checkState(m_AttributeNames.isEmpty()
                || (m_SelectedAttribute >= 0 && m_SelectedAttribute < m_AttributeNames.size()),
                                     "Selected attribute %s out of range", m_SelectedAttribute);
            return new GeometryModel(this);
        }
    }
}
