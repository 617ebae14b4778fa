/*
 * Supplies the table's single column-header row: one header cell per X coordinate of the data
 * model, showing the coordinate value itself. It builds its own table data access proxy from the
 * model and rejects edits.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy;
import gov.pelvovio.everview.dataviewer.models.dataaccess.TableDataAccess;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;

class ColumnHeaderDataProvider implements IDataProvider {

   private static final Logger log = Logger.getLogger(ColumnHeaderDataProvider.class);

   private final ITableDataAccessProxy m_TableDataAccessProxy;

   ColumnHeaderDataProvider(IDataModel p_DataModel) {
      m_TableDataAccessProxy = TableDataAccess.createTableDataAccess(p_DataModel);

      log.setLevel(Level.INFO);
   }

   @Override
   public int getColumnCount() {
      // There is no validity check or exception handling here, unlike the body provider, so a
      // failing lookup reaches the caller.
      return m_TableDataAccessProxy.getXCoordinates().size();
   }

   @Override
   public Object getDataValue(int p_ColumnIndex, int p_RowIndex) {
      List<Number> xCoordinates = m_TableDataAccessProxy.getXCoordinates();
      // The row index is ignored because there is only one header row.
      return xCoordinates.get(p_ColumnIndex);
   }

   @Override
   public int getRowCount() {
      return 1;
   }

   @Override
   public void setDataValue(int p_ColumnIndex, int p_RowIndex, Object p_NewValue) {
      throw new UnsupportedOperationException();
   }

}
