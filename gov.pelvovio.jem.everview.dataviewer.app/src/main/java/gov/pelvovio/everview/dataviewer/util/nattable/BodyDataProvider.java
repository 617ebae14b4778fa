/*
 * Supplies the body cells of a NatTable from a data model: columns follow the model's X
 * coordinates, rows its Y coordinates, and each cell's value comes from the table data access
 * proxy built in the constructor. Both counts fall back to 0 when the model is invalid, the
 * provider has been disposed, or the lookup throws. A cell with no data shows the model's fill
 * value, and edits are rejected.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy;
import gov.pelvovio.everview.dataviewer.models.dataaccess.TableDataAccess;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.jem.internal.util.IDisposable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;

import ucar.ma2.Array;

class BodyDataProvider implements IDataProvider, IDisposable {

   private static final Logger log = Logger.getLogger(BodyDataProvider.class);

   /**
    * The data model.
    */
   protected final IDataModel m_DataModel;

   /**
    * The table data access.
    */
   protected ITableDataAccessProxy m_TableDataAccessProxy;

   BodyDataProvider(IDataModel p_DataModel) {
      m_TableDataAccessProxy = TableDataAccess.createTableDataAccess(p_DataModel);
      m_DataModel = p_DataModel;

      // Sets the level on the class-wide logger, so each new instance resets it to INFO.
      log.setLevel(Level.INFO);
   }

   @Override
   public void dispose() {
      // Once the proxy is cleared, both counts report 0, so the table shows no cells.
      m_TableDataAccessProxy = null;
   }

   @Override
   public int getColumnCount() {
      int c = 0;

      try {
         if (m_TableDataAccessProxy != null && m_DataModel.isValid()) {
            c = m_TableDataAccessProxy.getXCoordinates().size();
         }
      } catch(Exception e) {
         log.warn(new StringBuilder("Unable to get coordinates count from model {")
               .append("model=").append(m_DataModel)
               .append("}").toString(), e);
      }

      return c;
   }

   @Override
   public Object getDataValue(int p_ColumnIndex, int p_RowIndex) {
      // Starts from the fill value so that a null or empty array still yields a value; otherwise
      // only the first element of the returned array is used.
      Number fv = m_DataModel.getDataAccess().getFillValueNumber();

      Object value = fv;
      Array dataArray = m_TableDataAccessProxy.getDataValueArray(p_ColumnIndex, p_RowIndex);
      if (dataArray != null && dataArray.getSize() > 0) {
         value = dataArray.getObject(0);
      }

      return value;
   }

   @Override
   public int getRowCount() {
      int c = 0;

      try {
         if (m_TableDataAccessProxy != null && m_DataModel.isValid()) {
            c = m_TableDataAccessProxy.getYCoordinates().size();
         }
      } catch(Exception e) {
         log.warn(new StringBuilder("Unable to get coordinates count from model {")
               .append("model=").append(m_DataModel)
               .append("}").toString(), e);
      }

      return c;
   }

   @Override
   public void setDataValue(int p_ColumnIndex, int p_RowIndex, Object p_NewValue) {
      // The table body is read-only; any edit attempt throws.
      throw new UnsupportedOperationException();
   }

}
