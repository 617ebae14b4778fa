/*
 * Lets through a viewer only one feature for each distinct value of a chosen attribute.
 * setAttribute reads every feature with a geometry from the shape model and keeps the first
 * feature seen for each new attribute value. select then admits an element only if the feature it
 * wraps is among those kept ones. Call setAttributeMapping before setAttribute, because the
 * attribute index is resolved inside setAttribute. Elements passed to select must be
 * DecoratedFeature instances, or the cast throws.
 */
package gov.pelvovio.everview.netcdfsd.views.wizard;

import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.common.AttributeContextFeatureObjectArrayFactory;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;

public class UniqueAttributeFilter extends ViewerFilter {

	private static final Logger log = Logger.getLogger(UniqueAttributeFilter.class);
	
	/**
	 * Maps the selected index to the attribute index actually read; when null, the selected index
	 * is used as is.
	 */
	protected Map<Integer, Integer> m_AttribMap = null;
	private int m_AttributeIndex;

	private ShapeModel m_ShapeModel;

	List<SimpleFeature> m_SimpleFeatures;
	/**
	 * Cleared and rebuilt on each setAttribute call, in feature iteration order.
	 */
	List<SimpleFeature> m_UniqueFeatures = new ArrayList<SimpleFeature>();

	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		AttributeContextFeatureObjectArrayFactory.DecoratedFeature attribDecFeature =
				(AttributeContextFeatureObjectArrayFactory.DecoratedFeature)element;

		SimpleFeature simAttrib = attribDecFeature.getFeature();

		// Uses a linear search with equals, so the cost of each check grows with the number of
		// distinct values.
		return m_UniqueFeatures.contains(simAttrib);
	}

	public void setAttribute(int selIndex, ShapeModel shapeModel)
	{
		m_AttributeIndex = selIndex;
		m_ShapeModel = shapeModel;

		List<SimpleFeature> features = new ArrayList<SimpleFeature>();
		try {

			// Try-with-resources closes the feature iterator even when reading stops with an
			// exception.
			try (FeatureIterator<SimpleFeature> iterator = m_ShapeModel.getFeatureCollection()
					.features()) {

				while (iterator.hasNext()) {

					SimpleFeature feature = iterator.next();

					// Null features and features without geometry are skipped, so their attribute
					// values never produce a list entry.
					if (feature == null)
						continue;

					if (feature.getDefaultGeometry() == null)
						continue;

					features.add(feature);
				}
			}
		} catch (Exception ex) {

			// The features read before the failure are still used below, so the filtered list may
			// be partial.
			log.error( ex.getMessage(), ex );
			Message.setError( "Unable to read all shapefile features; the shape list may be incomplete." );
		}

		m_SimpleFeatures = features;
		m_UniqueFeatures.clear();

		// Example: with mapping {2 → 5}, selecting 2 reads attribute 5; without a mapping it reads
		// attribute 2.
		int attribIndex = ((m_AttribMap == null) ? m_AttributeIndex : m_AttribMap.get( m_AttributeIndex ));

		List<Object> uniqAttValue = new ArrayList<Object>();

		for (int i = 0; i < m_SimpleFeatures.size(); i++) {

			SimpleFeature feature = m_SimpleFeatures.get(i);

			Object att = feature.getAttribute(attribIndex);

			// ArrayList.contains compares with equals and accepts null, so all null values
			// together count as one distinct value.
			if (uniqAttValue.contains(att) == false) {

				uniqAttValue.add(att);
				m_UniqueFeatures.add(feature);

				if(att == null)
					System.out.println("yes");
				else if( att instanceof String)
					System.out.println("yes " + ((String) att));
				else if( att instanceof Double)
					 System.out.println("yes " + ((Double)att).toString() );
				else if( att instanceof Float)
					 System.out.println("yes " + ((Float)att).toString() );
				else if( att instanceof Integer)
					 System.out.println("yes " + ((Integer)att).toString() );
				else if( att instanceof Long)
					 System.out.println("yes " + ((Long)att).toString() );
				else if( att instanceof Date)
					 System.out.println("yes " + ((Date)att).toString() );

			}
		}

		System.out.println("done");
	}

	public void setAttributeMapping(Map<Integer, Integer> theAttributeMapping)
	{
		m_AttribMap = theAttributeMapping;
	}


}
