package gov.pelvovio.everview.netcdfsd.util;

/**
 * Counts the rows selected in a table; the table's check box editor raises and lowers it as rows
 * are checked and unchecked.
 */
public class SelectionsCounter {

	private int m_Count;

	public SelectionsCounter() {
		m_Count = 0;
	}

	public void increment() {
		m_Count += 1;
	}

	public void decrement() {
		m_Count -= 1;
	}
}
