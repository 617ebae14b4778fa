package gov.pelvovio.everview.netcdfsd.views;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;

/**
 * This class is a view controller for a file selection area of the view:
 * a path text box together with its browse and (optional) view buttons.
 *
 */
class FileSelectionController extends ViewerController
{


	
    private final Button m_BrowseButton;
    private final Text m_PathTextbox;
    /**
     * Null when the controller was built without a view button, so callers must check before using
     * it.
     */
    private final Button m_ViewButton;
    

    /**
     * The view button may be null; the section, text box and browse button are expected to be
     * present.
     */
    protected FileSelectionController (Section theSection, Text thePathTextbox, 
						Button theViewButton, Button theBrowseButton)
    {
    	super (theSection);
    	m_PathTextbox = thePathTextbox;
        m_ViewButton = theViewButton;
        m_BrowseButton = theBrowseButton;
    }


    public Button getBrowseButton () 
    { 

    	return m_BrowseButton; 
    }
    
    public Text getPathTextbox() 
    { 
    
    	return m_PathTextbox; 
    }
    
    public Button getViewButton()
    {
    	return m_ViewButton;
    }


    

}
