/*
 * Keeps an editable list of THREDDS server entries. add and remove return booleans, edit works on
 * the entry at an Integer index and returns a ThreddsServerEntry, and getAll returns an immutable
 * list.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsServerEntry;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

public interface IThreddsServerListModel extends IModel {
  public boolean add(ThreddsServerEntry entry);
  public boolean remove(ThreddsServerEntry entry);
  public ThreddsServerEntry edit(Integer idx, ThreddsServerEntry entry);
  public ImmutableList<ThreddsServerEntry> getAll();
}
