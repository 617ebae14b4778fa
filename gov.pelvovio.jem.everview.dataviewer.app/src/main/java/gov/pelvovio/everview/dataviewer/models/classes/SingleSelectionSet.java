/*
 * Keeps a set of entries plus one selected element. The selection is held only through a
 * WeakReference, so it can become empty once nothing else refers to it. Selection and membership
 * are independent: select does not check that the element is in the set, and removing entries or
 * clearing the set leaves the selection as it was.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.models.interfaces.ISingleSelectionSet;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

/**
 * Implementation of a simple typed set with selection functionality
 * @param <T>
 */
class SingleSelectionSet<T> implements ISingleSelectionSet<T>
{
  /**
   * The collection of elements in the set
   */
  private final Set<T> m_Entries;
  
  /**
   * The selected element
   */
  private WeakReference<T> m_Selection;
  
  /**
   * Instantiates a new empty hash set
   */
  public SingleSelectionSet()
  {
    m_Entries = Sets.newHashSet();
    m_Selection = new WeakReference<T>(null);
  }
  
  /**
   * Creates a new empty set of the same class as the specified set.
   * @param p_WithSetType
   */
  @SuppressWarnings("unchecked")
  SingleSelectionSet(final Set<T> p_WithSetType)
  {
    // The new set is created by reflection, so the given set's class needs an accessible
    // no-argument constructor. Only the class is reused; the given set's elements are not copied,
    // and a failure is wrapped in RuntimeException.
    final Class<? extends Set<T>> setClass = (Class<? extends Set<T>>) p_WithSetType.getClass();
    try
    {
      m_Entries = setClass.newInstance();          
    }
    catch (InstantiationException e)
    {
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
    m_Selection = new WeakReference<T>(null);
  }
  
  @Override
  public boolean addEntry(Collection<T> p_Entries)
  {
    // An empty collection reports true even though nothing was added. Otherwise the result is
    // whether the set changed.
    if (p_Entries.isEmpty())
    {
      return true;
    }
    
    return m_Entries.addAll(p_Entries);
  }

  @Override
  public void clear()
  {
    m_Entries.clear();
  }

  @Override
  public ImmutableSet<T> getEntries()
  {
    return ImmutableSet.copyOf(m_Entries);
  }
  
  @Override
  public Optional<T> getSelection()
  {
    return Optional.ofNullable(m_Selection.get());
  }

  @Override
  public Iterator<T> iterator()
  {
    return m_Entries.iterator();
  }

  @Override
  public boolean removeEntry(Collection<T> p_Entries)
  {
    // As with addEntry, an empty collection reports true without changing anything.
    if (p_Entries.isEmpty())
    {
      return true;
    }
    return m_Entries.removeAll(p_Entries);
  }

  @Override
  public void select(Optional<T> p_Entry)
  {
    // A null Optional is treated the same as an empty one and clears the selection.
    if (p_Entry == null)
    {
      m_Selection = new WeakReference<T>(null);
    }
    else
    {
      m_Selection = new WeakReference<T>(p_Entry.orElse(null)); 
    }
  }
}
