/*
 * Pairs a JFace ListViewer over an SWT List with the label that describes it, inside a section
 * held by ViewerController. refresh makes the viewer re-read its content and then sizes the list's
 * height to its item count. setVisible toggles the list's parent composite, so every widget
 * sharing that parent is shown or hidden together.
 */
package gov.pelvovio.everview.netcdfsd.views;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.forms.widgets.Section;

/**
 * This class is a controller for a ListViewer widget 
 * and its describing label.
 *
 */
class ListViewerController extends ViewerController 
{
    private static final int MAX_LIST_HEIGHT = 350;
    
    private final Label labelComponent;
	    private final ListViewer listComponent;
	    
	    
    
    protected ListViewerController (Section theSection, ListViewer theListComponent, Label theLabelComponent)
    {
    	super (theSection);
    	listComponent = theListComponent;
    	labelComponent = theLabelComponent;
    }
   

	public Label getLabelComponent () { return labelComponent; }
    
	public ListViewer getListComponent () { return listComponent; }
	
	
	
	    public void refresh () 
	    {
	        listComponent.refresh ();
	        List list = listComponent.getList ();
	        Object layoutData = list.getLayoutData ();
	        
	        if (layoutData instanceof GridData) 
	        {
	            GridData gdLayoutData = (GridData) layoutData;
	            int nItems = list.getItemCount ();
	            // For example, an empty list gives 20 and 5 items give 12 + 12 * 5 = 72; the new
	            // hint only shows after the parent is laid out again.
	            gdLayoutData.heightHint = (nItems == 0) ? 20 : (12 + 12 * nItems);
	            
	            // The cap takes over from 29 items on (12 + 12 * 29 = 360 > 350); 28 items still
	            // give 348.
	            if (gdLayoutData.heightHint > MAX_LIST_HEIGHT)
	            {
	            	gdLayoutData.heightHint = MAX_LIST_HEIGHT;
	            }
	        }
	    }
	    
	    public void setVisible (boolean visibility) 
	    {
		    // The parent is toggled rather than the list itself, so sibling widgets in that
		    // composite are hidden as well.
		    final Composite container = listComponent.getControl ().getParent ();

		    container.setVisible (visibility);
	    }
    
    
    
	    
}
