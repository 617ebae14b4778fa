package gov.pelvovio.jem.everview.dataviewer.util.classes;

import org.apache.log4j.Logger;

/**
 * The <code>AbstractLabelProvider</code> class provides an abstract
 * base implementation for a label provider.
 */
public abstract class AbstractLabelProvider {
	
	/**
	 * A logger for each label provider class.
	 */
	protected final Logger log = Logger.getLogger(getClass());
	
	////////////////
	// Public API //
	////////////////
	
	/**
	 * Gets the text for the specified input element.
	 * 
	 * @param p_Element The element for which to get text.
	 * @return The text.
	 */
	public String getText(Object p_Element) {
		// A null element gives an empty string rather than the text "null"; any other object uses
		// its own toString.
		return p_Element == null ? "" : p_Element.toString();
	}
}
