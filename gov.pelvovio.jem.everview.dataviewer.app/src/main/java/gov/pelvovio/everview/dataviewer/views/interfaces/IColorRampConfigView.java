/*
 * Extends the palette editor with a list of color ramps to import, an editable table of color
 * items, and a switch between custom and automatic ramps. The item list and its table data are
 * supplied in separate calls.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.util.List;

public interface IColorRampConfigView extends IColorRampPaletteEditor {

  void setColorRampImportSelections(List<String> colorRamps, String selected);

  /**
   * @return index of the selected import color ramp
   */
  int getColorRampImportSelectionIndex();

  void setColorItems(List<ColorItem> colorItems);

  void setColorItemTableData(ITableViewerData<ColorItem> tableData);

  void setCustomColorRampSelected();

  void setAutomaticColorRampSelected();

  void setColorRampEditorEnabled(boolean enabled);

  void setColorRampSaveEnabled(boolean enabled);

  void setColorItemToEdit(ColorItem colorItem);

  /**
   * Offers the given array of ramps and returns a single ColorRamp.
   */
  ColorRamp showChoiceDialog(ColorRamp[] colorRamps);
}
