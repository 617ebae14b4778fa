package gov.pelvovio.everview.netcdfsd.views;

import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Section;

/**
 * This is a class that manages a label component that can
 * be set up as the Controller in the MVC pattern for
 * use to view metadata by reading out the contents of the labelComponent
 */
class LabelViewer extends ViewerController 
{

    /**
     * The label whose text shows the metadata of the selected dataset.
     */
    private final Label labelComponent;

    
    //Constructor that is not meant to be instantiated public since it is just
    // just the micro-controller for the View
    protected LabelViewer (Section theSection, Label theLabelComponent)
    {
    	super (theSection);
    	labelComponent = theLabelComponent;
    }
    

    


	/**
	 * Callers set the metadata text through this label.
	 */
	public Label getLabelComponent () { return labelComponent; }
    
    

}
