/*
 * Declares a model that maps each registered data model to its animation data and also holds one
 * shared animation mode and speed. Models join through add and leave through remove, and update
 * replaces the data for a model.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationData;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

public interface IAnimationModel extends IModel {
  public ImmutableMap<IDataModel, AnimationData> getAnimationData();
  public AnimationMode getMode();
  public Float getSpeed();

  public void add(IDataModel newModel);
  public void remove(IDataModel newModel);
  public void update(IDataModel oldModel, AnimationData newData);
  public void setMode(AnimationMode mode);
  public void setSpeed(Float speed);
}
