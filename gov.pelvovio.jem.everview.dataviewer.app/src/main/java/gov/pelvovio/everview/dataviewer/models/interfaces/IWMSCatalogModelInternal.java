/*
 * Combines the WMS catalog contract with IModel under one type and adds no methods of its own.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import gov.pelvovio.jem.everview.dataviewer.util.wms.IWMSCatalogModel;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

public interface IWMSCatalogModelInternal extends
    IWMSCatalogModel, IModel {
  // Empty
}
