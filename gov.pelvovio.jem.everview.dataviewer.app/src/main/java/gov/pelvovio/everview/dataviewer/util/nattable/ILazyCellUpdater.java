package gov.pelvovio.everview.dataviewer.util.nattable;

import gov.pelvovio.jem.internal.util.IDisposable;

import java.util.concurrent.TimeUnit;

import org.eclipse.nebula.widgets.nattable.NatTable;

/**
 * ILazyCellUpdaters manage the interactions between a Natable and its
 * LazyDataProvider. Upon setting when it is created, it should manage whenever
 * there should be a refresh of the LazyDataProviders Info. It should dispose of
 * its info under the call of a dispose() of the CustomGridLayer in
 * CustomGridLayerImpl.
 */
public interface ILazyCellUpdater extends IDisposable {

	/**
	 * Sets the NatTable to be updated.
	 * 
	 * @param p_NatTable
	 *            the table to refresh
	 */
	public void setNatTable(NatTable p_NatTable);

	/**
	 * Starts a timed refresh of the natable.
	 * 
	 * @param p_InitialDelay
	 *            The initial delay, given in p_Unit.
	 * @param p_RefreshDelay
	 *            The delay between each refresh, given in p_Unit.
	 * @param p_Unit
	 *            The units for both given delays.
	 */
	public void start(
			long p_InitialDelay,
			long p_RefreshDelay,
			TimeUnit p_Unit);

	/**
	 * Turns the updater off.
	 */
	public void stop();

	/**
	 * Instructs the updater to update the cell given by p_ColumnIndex and
	 * p_RowIndex with dataValue on the next await for updates.
	 * 
	 * @param p_ColumnIndex
	 *            index of the column
	 * @param p_RowIndex
	 *            index of the row
	 * @param p_DataValue
	 *            the value to replace the current at the given location
	 */
	public void updateLater(
			int p_ColumnIndex,
			int p_RowIndex,
			Object p_DataValue);
}
