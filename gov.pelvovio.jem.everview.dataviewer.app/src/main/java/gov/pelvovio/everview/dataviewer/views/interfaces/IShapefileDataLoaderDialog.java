/*
 * Shapefile loader dialog with color-ramp configuration. The user picks a file, an attribute and
 * shapes from a feature table, and sets filename and attribute aliases. A computed min and max are
 * passed back as strings.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.opengis.feature.simple.SimpleFeature;

public interface IShapefileDataLoaderDialog extends IColorRampConfigView,
    IShapefileLoaderDialog {

  public String getFilePath();

  public String getAttribute();

  /**
   * Selects an attribute by its int index.
   */
  abstract void selectAttribute(int selectedDateIndex);

  public void setFilePath(String filePath);

  public void setDatasetAttributeAlias(String alias);

  public void setDatasetFilenameAlias(String alias);

  public void setShapeSelection(IStructuredSelection shapeSelection);

  public void setShapeTableData(
      ITableViewerData<SimpleFeature> tableData);

  public String getDatasetFilenameAlias();

  public String getDatasetAttributeAlias();

  public void resetForm();

  void setLoadEnabled(boolean b);

  void setCalculateMinMaxEnabled(boolean b);

  void setMinMax(String min, String max);

}
