/*
 * Declares a tree view of TreeData entries: a presenter sets initial or replacement lists, adds
 * children under a node, removes nodes and reads the current selection.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.util.TreeData;

public interface IWMSCatalogView extends IEverVIEWView
{

	/*
	 * Interface Methods
	 */
	TreeData[] getSelection();

	int open();

	void remove(TreeData data);

	void setChildren(TreeData data, ImmutableList<TreeData> children);
	void setEntries(ImmutableList<TreeData> entries);
	void setInitialEntries(ImmutableList<TreeData> initial);

	void setTitle(String title);

}
