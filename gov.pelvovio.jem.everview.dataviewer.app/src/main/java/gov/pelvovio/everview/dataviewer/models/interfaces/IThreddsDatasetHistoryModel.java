/*
 * Keeps a history of THREDDS dataset entries. add reports through a boolean whether the entry was
 * taken, and getAll returns an immutable list.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsDatasetEntry;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

public interface IThreddsDatasetHistoryModel extends IModel {
  public boolean add(ThreddsDatasetEntry entry);
  
  public ImmutableList<ThreddsDatasetEntry> getAll();
}
