package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.base.Preconditions;

import org.opengis.feature.simple.SimpleFeature;

/**
 * A feature shown in lists by one of its attributes: its text is that attribute's value (the
 * feature id when the index is negative).
 */
public class DecoratedFeature {

    private final SimpleFeature m_Feature;
    private final int m_AttributeIndex;

    public DecoratedFeature(SimpleFeature p_Feature, int p_AttributeIndex) {
        m_Feature = Preconditions.checkNotNull(p_Feature, "argument cannot be null.");
        m_AttributeIndex = p_AttributeIndex;
    }

    public SimpleFeature getFeature() {
        return m_Feature;
    }

    public int getAttributeIndex() {
        return m_AttributeIndex;
    }

    @Override
    public String toString() {
        return m_AttributeIndex < 0 ? m_Feature.getID() : String.valueOf(m_Feature.getAttribute(m_AttributeIndex));
    }
}
