/*
 * Supplies the single-column row header of the grid: each row's label is the y coordinate at that
 * row index, taken from a table data access proxy built for the model. Row count and values are
 * read from the proxy's coordinate list on every call, and the header is read-only.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy;
import gov.pelvovio.everview.dataviewer.models.dataaccess.TableDataAccess;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;

class RowHeaderDataProvider implements IDataProvider {

	private static final Logger log =
			Logger.getLogger(RowHeaderDataProvider.class);

	private final ITableDataAccessProxy m_TableDataAccessProxy;

	RowHeaderDataProvider(final IDataModel p_DataModel) {
		this.m_TableDataAccessProxy = TableDataAccess
				.createTableDataAccess(p_DataModel);
		log.setLevel(Level.INFO);
	}

	public int getColumnCount() {
		return 1;
	}

	public Object getDataValue(final int p_ColumnIndex, final int p_RowIndex) {
		final List<Number> yCoordinates =
				this.m_TableDataAccessProxy.getYCoordinates();
		// The column index is ignored since there is one column; a row index outside the
		// coordinate list throws from List.get.
		return yCoordinates.get(p_RowIndex);
	}

	public int getRowCount() {
		return this.m_TableDataAccessProxy.getYCoordinates().size();
	}

	public void setDataValue(
			final int p_ColumnIndex,
			final int p_RowIndex,
			final Object p_NewValue)
	{
		// Any attempt to edit a header label is rejected.
		throw new UnsupportedOperationException();
	}
}
