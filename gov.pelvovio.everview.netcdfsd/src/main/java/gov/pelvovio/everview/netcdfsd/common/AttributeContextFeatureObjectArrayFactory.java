/*
 * Wraps a list of features in decorated objects whose toString shows the value of one chosen
 * attribute, so they can serve as display elements. The factory holds the selected attribute index
 * and an optional mapping from that index to the feature's attribute index. Each wrapper reads
 * these outer fields every time toString runs, so changing the selection later also changes the
 * text of wrappers already built. A selection below zero, a null attribute value or a type not
 * handled below each yields an empty string.
 */
package gov.pelvovio.everview.netcdfsd.common;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.opengis.feature.simple.SimpleFeature;

public class AttributeContextFeatureObjectArrayFactory {
	
	public class DecoratedFeature {
		
		private final SimpleFeature feature;
		
		protected DecoratedFeature(final SimpleFeature theFeature) {
			this.feature = theFeature;
		}
		
		public SimpleFeature getFeature() {
			return feature;
		}
		
		public String toString() {			
			if(AttributeContextFeatureObjectArrayFactory.this.m_SelectedAttribute < 0) {
				return "";
			}
			else {
				// With a mapping set, the selected index is translated through it; for example,
				// selection 2 mapped to 5 reads attribute 5.
				int attribIndex = AttributeContextFeatureObjectArrayFactory.this.m_AttribMap == null ? 
					AttributeContextFeatureObjectArrayFactory.this.m_SelectedAttribute :
						AttributeContextFeatureObjectArrayFactory.this.m_AttribMap.get(AttributeContextFeatureObjectArrayFactory.this.m_SelectedAttribute).intValue();
				Object att = feature.getAttribute(attribIndex);				
				if(att == null) {
					return "";
				}
				else if(att instanceof String) {
					return (String)att;
				}
				else if(att instanceof Double) {
					return ((Double)att).toString();
				}
				else if(att instanceof Float) {
					return ((Float)att).toString();
				}
				else if(att instanceof Integer) {
					return ((Integer)att).toString();
				}
				else if(att instanceof Long) {
					return ((Long)att).toString();
				}
				else if(att instanceof Date) {
					return ((Date)att).toString();
				}
				else {
					return "";
				}				
			}
		}
	}
	
	/**
	 * Null means the selected index is used directly as the feature's attribute index.
	 */
	protected Map<Integer, Integer> m_AttribMap = null;
	
	protected int m_SelectedAttribute = -1;
	
	
	public int getSelectedAttribute () {
		return m_SelectedAttribute;
	}
	
	public void setAttributeMapping(final Map<Integer, Integer> theAttributeMapping) {
		m_AttribMap = theAttributeMapping;
	}
	
	public void setSelectedAttribute(final int sel) {
		m_SelectedAttribute = sel;
	}

	public Object [] toArray(final List<SimpleFeature> featureList) {
		final int listSize = featureList.size();
		final Object [] array = new Object[listSize];
		for(int i=0; i<listSize; ++i) {
			SimpleFeature sf = featureList.get(i);
			array[i] = new DecoratedFeature(sf);
		}
		return array;
	}	
}
