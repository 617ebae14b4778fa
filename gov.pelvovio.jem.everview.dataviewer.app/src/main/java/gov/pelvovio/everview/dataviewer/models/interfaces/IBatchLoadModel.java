/*
 * Holds the entries of a batch load with an optional state file path. setState takes one of
 * CANCEL, LOAD or NONE, and updateEntry exchanges one entry for another.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Collection;
import java.util.Optional;

public interface IBatchLoadModel extends IModel {
  public static enum State {
    CANCEL, LOAD, NONE;
  }

  public Collection<IBatchEntry> getEntries();
  public Optional<String> getStateFilePath();

  public void setState(State state);
  public void setEntries(Collection<IBatchEntry> array);
  public void updateEntry(IBatchEntry oldEntry, IBatchEntry newEntry);
  public void setStateFilePath(String stateFilePath);
}
