/*
 * Holds an ordered list of THREDDS server entries. Each add, edit or remove fires a matching
 * ThreddsEvent with the affected items, so views can follow changes; getAll returns a snapshot
 * copy of the list.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.eventproperty.ThreddsEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IThreddsServerListModel;
import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsServerEntry;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;

public class ThreddsServerListModel
  extends AbstractEverVIEWModel
  implements IThreddsServerListModel
{
  /**
   * A list of ThreddsServerEntrys
   */
  private final List<ThreddsServerEntry> m_ServerEntryList;
  
  /**
   * Creates an empty server list model
   */
  public ThreddsServerListModel()
  {
    m_ServerEntryList = Lists.newArrayList();
  }
  
  @Override
  public boolean add(final ThreddsServerEntry p_Item)
  {
    final boolean result = m_ServerEntryList.add(p_Item);
    
    if (result)
    {
      firePropertyChange(ThreddsEvent.ITEM_ADDED.toString(), new StructuredSelection(p_Item));
    }
    
    return result;
  }
  
  @Override
  public ThreddsServerEntry edit(Integer p_Index,
      ThreddsServerEntry p_Item)
  {
    // An out-of-range index throws from set before any event fires. On success the event carries
    // both the replaced and the new entry.
    ThreddsServerEntry oldItem = m_ServerEntryList.set(p_Index, p_Item);
    
    firePropertyChange(ThreddsEvent.ITEM_EDITED.toString(),
      new StructuredSelection(oldItem),
      new StructuredSelection(p_Item));
    
    return oldItem;
  }
  
  @Override
  public ImmutableList<ThreddsServerEntry> getAll()
  {
    return ImmutableList.copyOf(m_ServerEntryList);
  }
  
  @Override
  public boolean remove(final ThreddsServerEntry p_Item)
  {
    // Removes only the first entry equal to the given one. The event fires only when an entry was
    // actually removed.
    final boolean result = m_ServerEntryList.remove(p_Item);
    
    if (result)
    {
      firePropertyChange(ThreddsEvent.ITEM_REMOVED.toString(),
          new StructuredSelection(p_Item));
    }
    
    return result;
  }
}
