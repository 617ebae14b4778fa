package gov.pelvovio.jem.everview.dataviewer.util.classes;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Supported multi globe placeholders.
 *
 */
public enum MultiGlobePlaceholder {
	/**
	 * Represents the first ID.
	 */
	FIRST_ID(0),

	/**
	 * Represents the fourth ID.
	 */
	FOURTH_ID(3),

	/**
	 * Represents the second ID.
	 */
	SECOND_ID(1),

	/**
	 * Represents the third ID.
	 */
	THIRD_ID(2);

	/**
	 * Retrieves all the values in the enumeration and sorts them in ascending
	 * order by the order of priority.
	 *
	 * @return All values sorted in ascending order of priority.
	 */
	public static SortedSet<MultiGlobePlaceholder> valuesSorted() {
		// Sorting is by the order number, not declaration order, so FOURTH_ID comes last even
		// though declared second.
		SortedSet<MultiGlobePlaceholder> values = new TreeSet<>((MultiGlobePlaceholder x, MultiGlobePlaceholder y) -> {
		        // Order values must stay distinct: the TreeSet treats equal orders as duplicates
		        // and drops one.
		        return Integer.compare(x.getOrder(), y.getOrder());
		});
		
		
		values.addAll(Arrays.asList(MultiGlobePlaceholder.values()));

		return values;
	}

	private final int m_Priority;

	MultiGlobePlaceholder(final int p_Priority) {
		m_Priority = p_Priority;
	}

	/**
	 * Gets the order (aka index).
	 *
	 * @return Order.
	 */
	public int getOrder() {
		return m_Priority;
	}
}
