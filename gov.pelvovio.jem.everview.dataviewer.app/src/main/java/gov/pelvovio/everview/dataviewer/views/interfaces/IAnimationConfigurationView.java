/*
 * Declares a view that shows batch entries, opens to an int result, and reports all entries or
 * only those the user selected.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;

import java.util.Collection;
import java.util.Optional;

public interface IAnimationConfigurationView extends IEverVIEWView {

  int open();

  Collection<IBatchEntry> getEntries();

  Collection<IBatchEntry> getSelectedEntries();

  void setEntries(Collection<IBatchEntry> entries);

  /**
   * Default start and end indices are Optional, so either bound may be left unset; the chosen
   * range comes back as a String array.
   */
  String[] promptForDateRange(String[] dates, Optional<Integer> defaultStart,
      Optional<Integer> defaultEnd);

}
