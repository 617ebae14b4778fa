/*
 * Browses a THREDDS catalog. setCatalogURL names the catalog, and openCatalog returns a list of
 * datasets. Datasets can be asked for children, filtered to valid children or opened as a NetCDF
 * dataset.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.io.IOException;
import java.util.List;

import thredds.client.catalog.Dataset;

import ucar.nc2.dataset.NetcdfDataset;

public interface IThreddsCatalogModel extends IModel {
  public String getCurrentCatalogURL();
  public Boolean isGridDataset(Dataset dataset);
  public List<Dataset> getValidChildren(Dataset parent);
  public Boolean hasChildren(Dataset dataset);
  public List<Dataset> getChildren(Dataset dataset);
  /**
   * Opening a dataset is declared to throw IOException, so callers must handle a failed read.
   */
  public NetcdfDataset getNCDataset(Dataset dataset) throws IOException;
  public List<Dataset> openCatalog() throws Exception;
  public void setCatalogURL(String catalogURL);
  public void setValidChildren(Dataset parent, List<Dataset> validChildren);  
}
