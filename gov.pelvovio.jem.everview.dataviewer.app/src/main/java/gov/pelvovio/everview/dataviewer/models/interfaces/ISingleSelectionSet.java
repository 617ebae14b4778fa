/*
 * A set of entries with a single Optional selection. Entries are added and removed as collections,
 * iterated, or read back as an immutable set.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Optional;

public interface ISingleSelectionSet<T> extends Iterable<T> {
  public boolean addEntry(Collection<T> entries);
  public boolean removeEntry(Collection<T> entries);
  public void select(Optional<T> selection);
  public Optional<T> getSelection();
  public ImmutableSet<T> getEntries();
  public void clear();
}
