/*
 * Exposes one current date index as a primitive int that can be read and set; IDataModel inherits
 * it.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

public interface IDateIndexModel extends IModel {
  public int getCurrentDateIndex();
  public void setCurrentDateIndex(int dateIndex);
}
