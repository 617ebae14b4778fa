/*
 * Keeps an append-only list of THREDDS dataset entries. Each addition fires an ITEM_ADDED event
 * that carries the new entry, and getAll returns a snapshot copy of the list.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.eventproperty.ThreddsEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IThreddsDatasetHistoryModel;
import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsDatasetEntry;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;

public class ThreddsDatasetHistoryModel
    extends AbstractEverVIEWModel
    implements IThreddsDatasetHistoryModel
{
  /**
   * A list of Dataset entries
   */
  private final List<ThreddsDatasetEntry> m_DatasetEntryList;
  
  public ThreddsDatasetHistoryModel()
  {
    m_DatasetEntryList = Lists.newArrayList();
  }
  
  @Override
  public boolean add(ThreddsDatasetEntry p_Item)
  {
    // Append the item to the end of the history list
    boolean result = m_DatasetEntryList.add(p_Item);
    
    // The list is an ArrayList, whose add always returns true, so the event fires for every call,
    // duplicates included.
    if (result)
    {
      firePropertyChange(ThreddsEvent.ITEM_ADDED.toString(), new StructuredSelection(p_Item));
    }
    return result;
  }

  @Override
  public ImmutableList<ThreddsDatasetEntry> getAll()
  {
    return ImmutableList.copyOf(m_DatasetEntryList);
  }
}
