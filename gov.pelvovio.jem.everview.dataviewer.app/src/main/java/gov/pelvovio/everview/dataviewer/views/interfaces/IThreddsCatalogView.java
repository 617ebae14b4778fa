/*
 * Tree browser for THREDDS catalogs, filled first with top-level servers and then with children
 * for each parent node.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.everview.dataviewer.util.TreeData;

import java.util.List;

public interface IThreddsCatalogView extends IEverVIEWView {
  int open();
  void setTitle(String title);
  void setInitialEntries(List<TreeData> threddsServers);
  void setChildren(TreeData parent, List<TreeData> children);
}
