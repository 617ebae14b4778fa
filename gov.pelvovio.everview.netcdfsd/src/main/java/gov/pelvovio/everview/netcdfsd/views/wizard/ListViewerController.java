package gov.pelvovio.everview.netcdfsd.views.wizard;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * Controls how the list changes in term of elements added or removed
 * and how to get to it.
 *
 */
class ListViewerController {

	// Max height for the list
	private static final int MAX_LIST_HEIGHT = 350;

	private final ListViewer m_ListComponent;


	/**
	 * Internal class constructor
	 * @param theListComponent, initialized list viewer;
	 */
	protected ListViewerController(ListViewer theListComponent)
	{
		m_ListComponent = theListComponent;
	}

	/**
	 * Returns the list component this controller handles
	 * @return underline list component
	 */
	public ListViewer getListComponent()
	{
		return m_ListComponent;
	}


	/**
	 * Recalculate list size and allocate appropriate space to it
	 */
	public void refresh()
	{
		// The viewer is refreshed first so the item count read below reflects its current input
		// and filters.
		m_ListComponent.refresh();
		final List list = m_ListComponent.getList();
		final Object layoutData = list.getLayoutData();
		// Only GridData carries a height hint; with any other layout data the viewer is refreshed
		// but its size is left alone.
		if(layoutData instanceof GridData){
			final GridData gdLayoutData = (GridData) layoutData;
			final int nItems = list.getItemCount();
			// Empty lists still get 20 pixels; otherwise 12 plus 12 per item, so 3 items give 48
			// and 29 or more items reach the 350 cap.
			gdLayoutData.heightHint = nItems == 0 ? 20 : 12 + 12 * nItems;
			if( gdLayoutData.heightHint > MAX_LIST_HEIGHT )
				gdLayoutData.heightHint = MAX_LIST_HEIGHT;
		}
	}

	/**
	 * Sets visibility to the container of this list
	 * @param visibility, true makes the list and its container visible
	 */
	public void setVisible(boolean visibility)
	{
		// Visibility is applied to the parent composite, so any sibling controls in that container
		// are shown or hidden with the list.
		final Composite container = m_ListComponent.getControl().getParent();
		container.setVisible(visibility);
	}


}
