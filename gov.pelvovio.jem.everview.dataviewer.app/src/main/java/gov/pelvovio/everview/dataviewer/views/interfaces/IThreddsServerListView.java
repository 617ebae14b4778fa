/*
 * THREDDS server list dialog with add, edit, remove and browse toggles, an optional selected
 * entry, and a prompt that returns a server name string.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsServerEntry;

import java.util.Optional;

public interface IThreddsServerListView extends IEverVIEWView {
  void setTitle(String title);
  Integer indexOf(ThreddsServerEntry entry);
  void close();
  int open();
  void setThreddsServerEntries(ImmutableList<ThreddsServerEntry> threddsServerEntries);
  void setAddEnabled(boolean enable);
  void setEditEnabled(boolean enable);
  void setRemoveEnabled(boolean enable);
  void setBrowseEnabled(boolean enable);
  Optional<ThreddsServerEntry> getSelectedThreddsServerEntry();
  /**
   * Takes the prompt's title and message plus a default name.
   */
  String promptForServerName(String title, String message, String defaultName);
}
