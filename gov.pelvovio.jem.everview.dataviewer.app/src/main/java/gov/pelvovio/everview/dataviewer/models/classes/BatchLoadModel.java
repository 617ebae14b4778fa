/*
 * Holds the batch-load entries, the model's state and an optional path to a saved state file, and
 * reports each change through property-change events. The entry list is owned by this object:
 * callers get copies, replace the list through setEntries, which sorts it, or add, remove and
 * replace single entries through updateEntry, which matches entries by section ID.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import gov.pelvovio.everview.dataviewer.eventproperty.BatchLoadModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchLoadModel;
import gov.pelvovio.jem.internal.collect.Lists2;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * This class provides a concrete implementation of the batch load model.
 */
public class BatchLoadModel extends AbstractEverVIEWModel implements IBatchLoadModel
{
	
	//used to store the section entry items.	
	private final List<IBatchEntry> m_Entries;
	
	//state of the model.
	private IBatchLoadModel.State m_State;
	
	//path to the saved state.
	private String m_StateFilePath;
	
	/*************************************************************************************************/

	public BatchLoadModel()
	{
		// A new model starts in State.NONE with no entries and no state file path.
		m_State = State.NONE;
		m_Entries = Lists.newArrayList();
	}

	/*************************************************************************************************/
	
	@Override
	public Collection<IBatchEntry> getEntries()
	{
		// Returns an immutable snapshot, so callers cannot change m_Entries and later updates do
		// not show up in a list already handed out.
		return ImmutableList.copyOf(m_Entries);
	}
	
	@Override
	public Optional<String> getStateFilePath()
	{
		// A null path, including the initial one, comes back as an empty Optional.
		return Optional.ofNullable(m_StateFilePath);
	}
	
	@Override
	public void setEntries(Collection<IBatchEntry> p_Entries)
	{
		List<IBatchEntry> newEntries = Lists.newArrayList(p_Entries);
		// Entries are sorted by their natural ordering; updateEntry later appends without
		// re-sorting.
		Collections.sort(newEntries);
		
		m_Entries.clear();
		m_Entries.addAll(newEntries);
				
		// The list is changed in place: no old value is sent, as an equal one would stop the event.
		firePropertyChange(BatchLoadModelEvent.ENTRIES_CHANGED, null, m_Entries);
	}
	
	@Override
	public void setState(State p_State)
	{
		
		Preconditions.checkNotNull(p_State, "State cannot be null.");
		
		Object oldValue = m_State;

		m_State = p_State;
		
		firePropertyChange(
				BatchLoadModelEvent.STATE_CHANGED,
				oldValue,
				m_State);
		
	}
	
	@Override
	public void setStateFilePath(String p_FilePath)
	{
		
		Object oldValue = m_StateFilePath;
		
		m_StateFilePath = p_FilePath;
		
		firePropertyChange(
				BatchLoadModelEvent.STATE_FILE_PATH_CHANGED,
				oldValue,
				m_StateFilePath);
		
	}
	
	@Override
	public void updateEntry(IBatchEntry p_OldEntry, IBatchEntry p_NewEntry)
	{
		
		// Both null means there is nothing to add, remove or replace, so no event is fired.
		if(p_OldEntry == null && p_NewEntry == null)
		{
			return;
		}
		Comparator<IBatchEntry> comparator;
		int indexOfOld;
		
		// creates the comparator to use with the lists2 indexOf().
		comparator = new Comparator<IBatchEntry>(){
			@Override
			public int compare(IBatchEntry p_o1, IBatchEntry p_o2)
			{
				// Entries match on section ID alone, so an old entry with other differing fields
				// still finds its slot.
				return Ints.compare(p_o1.getSectionID(), p_o2.getSectionID());
			}
		};
		
		//if old is not null but new is, this means remove.
		if(p_OldEntry != null && p_NewEntry == null)
		{
			indexOfOld = Lists2.indexOf(m_Entries, p_OldEntry, comparator);

			// A negative index means no entry has that section ID, and nothing is removed.
			if(indexOfOld >= 0)
			{
				m_Entries.remove(indexOfOld);
			}
			
		}
		else if(p_OldEntry == null && p_NewEntry != null)
		{
			// if old is null but new is not, this means an add.
			m_Entries.add(p_NewEntry);
		}
		else
		{
			//it should be a replace if neither of these conditions are met.
			indexOfOld = Lists2.indexOf(m_Entries, p_OldEntry, comparator);

			if(indexOfOld >= 0)
			{
				// The replacement takes the old entry's position whether or not its own section ID
				// is the same.
				m_Entries.set(indexOfOld, p_NewEntry);
			}
		}

		// Fired after every add, remove or replace, even when no entry matched and the list is
		// unchanged.
		firePropertyChange(BatchLoadModelEvent.ENTRIES_CHANGED, null, m_Entries);		
	}
}
