/*
 * Builds the table view preference page, registering integer fields for the unstructured grid
 * division counts and for table cell and header sizes, and passes the title to the superclass
 * constructor.
 */
package gov.pelvovio.everview.internal.preferences;

import gov.pelvovio.everview.internal.constants.TableConstants;

import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class supports the TableView preference page.
 * 
 * 
 */
public class TableViewPreferencePage extends AbstractPreferencePage
    implements IWorkbenchPreferencePage {

  public TableViewPreferencePage() {
    super("Table View Preferences");
  }

  @Override
  protected void createFieldEditors() {
    // The range passed for division counts starts at 1, while the ranges for cell and header sizes
    // start at 15.
    addIntegerFieldWithHelp(Pref.UNSTRUCTURED_GRID_TABLEVIEW_HORIZONTAL_DIVISIONS,
        TableConstants.UNSTRUCTURED_GRID_HORIZONTAL_DIVISIONS_MIN, TableConstants.UNSTRUCTURED_GRID_HORIZONTAL_DIVISIONS_MAX);
    addIntegerFieldWithHelp(Pref.UNSTRUCTURED_GRID_TABLEVIEW_VERTICAL_DIVISIONS,
        TableConstants.UNSTRUCTURED_GRID_VERTICAL_DIVISIONS_MIN, TableConstants.UNSTRUCTURED_GRID_VERTICAL_DIVISIONS_MAX);
    addIntegerFieldWithHelp(Pref.TABLE_VIEW_CELL_WIDTH, TableConstants.TABLE_VIEW_CELL_WIDTH_MIN,
        TableConstants.TABLE_VIEW_CELL_WIDTH_MAX);
    addIntegerFieldWithHelp(Pref.TABLE_VIEW_CELL_HEIGHT, TableConstants.TABLE_VIEW_CELL_HEIGHT_MIN,
        TableConstants.TABLE_VIEW_CELL_HEIGHT_MAX);
    addIntegerFieldWithHelp(Pref.TABLE_VIEW_ROW_HEADER_WIDTH, 15, 500);
    addIntegerFieldWithHelp(Pref.TABLE_VIEW_COLUMN_HEADER_HEIGHT, 15, 500);
  }
}
