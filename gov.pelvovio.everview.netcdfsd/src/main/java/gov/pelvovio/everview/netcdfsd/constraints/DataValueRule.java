/*
 * A closed numeric range rule with a type tag. It is built either from two bounds or from a saved
 * XML element, and it is written back as an element of the same shape: a type attribute plus min
 * and max child elements holding the bounds as text.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataValueRule extends ConstraintRule {
	public static enum DataValueRuleType {
		VALUE_RANGE;
	}

	/**
	 * This field hides the base class's static field of the same name, so code must name
	 * DataValueRule to get this value.
	 */
	public static String m_XmlElementName = "dataValueFilterRule";
	private Double m_MaxValue = null;
	private Double m_MinValue = null;
	private final DataValueRuleType m_Type;

	public DataValueRule(final Double p_MinValue, final Double p_MaxValue) {
		m_MinValue = p_MinValue;
		m_MaxValue = p_MaxValue;
		m_Type = DataValueRuleType.VALUE_RANGE;
	}

	public DataValueRule(final Element p_XmlElement) throws Exception {
		String typeString = p_XmlElement.getAttribute("type");
		if(typeString.equals("")) {
			throw new Exception("Error: type attribute missing!");
		} else {
			// valueOf throws IllegalArgumentException for any name other than VALUE_RANGE.
			m_Type = DataValueRuleType.valueOf(typeString);
		}
		if(m_Type == DataValueRuleType.VALUE_RANGE) {
			// min must appear exactly once among the element's descendants, and the same check
			// applies to max below.
			NodeList min = p_XmlElement.getElementsByTagName("min");
			if(min == null || min.getLength() != 1) {
				throw new Exception("Error: Too many min values, or min value not defined!");
			}
			Element minElement = (Element) min.item(0);
			String minValueString = minElement.getTextContent();
			if (minValueString == null || minValueString.isEmpty()) {
				throw new Exception ("Error: min value is null or empty!");
			}			
			// parseDouble throws NumberFormatException on non-numeric text, which ends
			// construction.
			m_MinValue = Double.parseDouble(minValueString);
			NodeList max = p_XmlElement.getElementsByTagName("max");
			if(max == null || max.getLength() != 1) {
				throw new Exception("Error: Too many max values, or max value not defined!");
			}
			Element maxElement = (Element) max.item(0);	
			String maxValueString = maxElement.getTextContent();
			if (maxValueString == null || maxValueString.isEmpty()) {
				throw new Exception ("Error: max value is null or empty!");
			}						
			m_MaxValue = Double.parseDouble(maxValueString);
		}
	}

	public Double getMaxValue() {
		return m_MaxValue;
	}

	public Double getMinValue() {
		return m_MinValue;
	}

	@Override
	public String getType() {
		return m_Type.toString();
	}
	
	@Override
	public String toString() {
		// Shown as min - max; for example, bounds 1.5 and 3.0 display as 1.5 - 3.0.
		return new StringBuilder().append(getMinValue()).append(" - ").append(getMaxValue()).toString();
	}

	@Override
	public Element toXmlElement(final Document doc) {
		Element element = doc.createElement(m_XmlElementName);
		element.setAttribute("type", m_Type.toString());
		// A null bound is left out of the element, and such an element would then fail to load
		// because min or max is missing.
		if(m_MinValue != null) {
			Element startElement = doc.createElement("min");
			startElement.setTextContent(m_MinValue.toString());
			element.appendChild(startElement);
		}
		if(m_MaxValue != null) {
			Element endElement = doc.createElement("max");
			endElement.setTextContent(m_MaxValue.toString());
			element.appendChild(endElement);
		}
		return element;
	}
}
