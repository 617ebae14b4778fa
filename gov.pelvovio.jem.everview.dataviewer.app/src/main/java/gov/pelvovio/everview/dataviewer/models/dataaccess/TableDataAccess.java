/*
 * Static factory that builds a TableDataAccessProxy from a data model.
 */
package gov.pelvovio.everview.dataviewer.models.dataaccess;

import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;

public final class TableDataAccess {

    /**
     * Create a table access object for the specified model.
     *
     * Requires that the model implement the methods in IDateIndexModel.
     *
     * @param p_DataModel the data model.
     * @return the table data access model.
     */
    public static ITableDataAccessProxy createTableDataAccess(IDataModel p_DataModel) {
        TableDataAccessProxy tableDataAccessProxy = new TableDataAccessProxy();
        // The model serves as its own date index model, and init runs before the proxy is
        // returned.
        tableDataAccessProxy.init(p_DataModel.getDataAccess(),
            p_DataModel.getDataAccessType(), p_DataModel);
        return tableDataAccessProxy;
    }

    private TableDataAccess() { }
}
