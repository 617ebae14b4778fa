/*
 * Base for one filter rule: each rule reports a type name, a display string and its own XML
 * element, and all validation outcomes use the nested result enum.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ConstraintRule {

	public static String m_XmlElementName;

	public enum ValidationResult {
		ERROR_INVALID_RANGE,
		ERROR_OVERLAP,
		ERROR_UNKNOWN,
		SUCCESS_ADDING_FILTER,
		SUCCESS_LOAD_XML,
		SUCCESS_REMOVING_FILTER,
		SUCCESS_SAVE_XML;
	}
	
	public abstract String getType();
	
	@Override
	public abstract String toString();

	public abstract Element toXmlElement(final Document doc);
}
