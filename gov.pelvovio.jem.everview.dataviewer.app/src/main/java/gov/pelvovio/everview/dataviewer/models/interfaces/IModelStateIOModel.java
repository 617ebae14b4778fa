/*
 * Exposes the data model and the World Wind model together, and redeclares listener registration
 * from IModel.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.beans.PropertyChangeListener;

public interface IModelStateIOModel extends IModel {
  public IDataModel getDataModel();
  public IWorldWindModel getWorldWindModel();
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener);
}
