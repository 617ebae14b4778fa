/*
 * Setter-driven contract for the data info panel. The controller pushes file and variable names
 * with their tooltips, the date list and selected index, and the identify objects, then toggles
 * the identify-list actions.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;

import java.util.Collection;
import java.util.List;

/**
 * Data Info view showing a data layer and its related identify objects
 *
 */
public interface IDataInfoView extends IEverVIEWView {
  void setFileName(String dataFilePath);

  void setVariableName(String dataLayerVariableName);

  void setFileNameToolTip(String toolTip);

  void setVariableNameToolTip(String toolTip);

  void setDateList(List<String> dateList);

  void setSelectedDateIndex(Integer selectedDateIndex);

  void setDateEnabled(boolean enabled);

  void setIdentifyObjects(Collection<IdentifyObject> identifyObjects);

  /**
   * Setting the selection takes an unordered Collection, while reading it back returns a List that
   * keeps the selection order.
   */
  void setIdentifyObjectsSelected(Collection<IdentifyObject> identifyObjects);

  /**
   * @return List of IdentifyObject selected, in order
   */
  List<IdentifyObject> getIdentifyObjectsSelected();

  void setLoadSaveIdentifyListEnabled(boolean enabled);

  void setIdentifyRenameEnabled(boolean enabled);

  void setIdentifyFocusEnabled(boolean enabled);

  void setIdentifyRemoveEnabled(boolean enabled);
}
