package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * The <code>ComparableUtil</code> class contains comparable utility methods.
 * 
 */
public class ComparableUtil {
	
	//////////////////////// 
	// Public static methods //
	////////////////////////
	
	/**
	 * Parses the specified object and returns its double.
	 * 
	 * @param p_Object The object to parse.
	 * @return The object's double.
	 */
	public static double parseDouble(Object p_Object) {
		// Numbers are read directly. Anything else goes through toString, so "3.5" gives 3.5,
		// non-numeric text throws NumberFormatException, and null throws NullPointerException.
		if (p_Object instanceof Number) {
			return ((Number)p_Object).doubleValue();
		}
		return Double.parseDouble(p_Object.toString());
	}
}
