/*
 * Builds the form-based UI of a view and hands out small controller objects that hold the widgets
 * each caller needs. The constructor creates a FormToolkit and a scrolled form with a two-column
 * wrap layout on the given parent. Each public create...Section method adds one collapsible
 * section to the form body through makeSection, fills the section's client composite using the
 * private make... helpers, and returns a controller wrapping the new widgets. The view site
 * supplies the window and shell for the file dialog and the question, error and information
 * dialogs, and the toolkit lives exactly as long as the form.
 */
package gov.pelvovio.everview.netcdfsd.views;

import gov.pelvovio.everview.netcdfsd.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.part.ViewPart;

/**
 * This is the underlying engine for all of the Component Handlers that follow
 */
class InternalControllerFactory 
{

	
	/**
	 * Section style constants -- these are just the bitwise constants that are used for the equivalent Section Styles
	 * pulled in directly from Section for readability
	 */
	public final static int collapsedState = (Section.TWISTIE | Section.TITLE_BAR | Section.DESCRIPTION);

	/**
	 * Same bits as collapsedState plus Section.EXPANDED, so a section created with this style
	 * starts open; either constant can be passed as the style argument of the create...Section
	 * methods.
	 */
	public final static int expandedState = (Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED | 
										Section.DESCRIPTION);

    /**
     * Title shown on every question, error and information dialog this factory opens.
     */
    private final String viewTitle = Messages.getString("NetCDFView.13"); //$NON-NLS-1$
  
    final private ScrolledForm scrolledForm;
    /**
     * Shared by every widget the factory creates, so each section gets the same form look; it is
     * disposed by the listener registered on the scrolled form in the constructor.
     */
    final private FormToolkit toolkit;

    
    /**
     * Supplies the workbench window and shell that the file dialog and message dialogs are
     * parented to.
     */
    final private IViewSite viewSite;
  
 // Construtor that creates a ScrolledForm and binds it to a given Composite parent
    // Also creates a decorated Form heading
    public InternalControllerFactory (ViewPart part, Composite parent, IViewSite theViewSite) 
    {
        super ();
        viewSite = theViewSite;
        toolkit = new FormToolkit (parent.getDisplay ());
        this.scrolledForm = toolkit.createScrolledForm (parent);
        // Ties the toolkit's lifetime to the form: when the form widget is disposed, the toolkit
        // and the resources it allocated are disposed with it.
        scrolledForm.addDisposeListener (new DisposeListener ()
        {
            public void widgetDisposed (DisposeEvent e)
            {
                toolkit.dispose ();
            }
        });
        TableWrapLayout layout = new TableWrapLayout ();
        // Two columns, so a section made with colSpan 1 takes half the form width and one made
        // with colSpan 2 takes a full row (see makeSection).
        layout.numColumns = 2;
        scrolledForm.getBody ().setLayout (layout);
        toolkit.decorateFormHeading (scrolledForm.getForm ());
    }
    
    // Allow for a file selction dialog box to be opened
    public String askForFile (int requestType, String [] extensions, String [] filterNames )
    {
    	IWorkbenchWindow window = viewSite.getWorkbenchWindow();
    	// requestType becomes the FileDialog style, such as SWT.OPEN or SWT.SAVE; extensions and
    	// filterNames are parallel arrays, one display name per filter pattern.
    	FileDialog dialog = new FileDialog (window.getShell(), requestType);
    	dialog.setFilterExtensions (extensions);
    	dialog.setFilterNames (filterNames);
    	// Blocks until the dialog closes and returns the chosen path, or null when the user
    	// cancels.
    	return dialog.open ();
    }
    
    //Allow for Yes/No question dialog to be called
    public boolean askQuestion (String question)
    {
    
    	// Blocks until answered and returns true only for Yes.
    	return MessageDialog.openQuestion ( viewSite.getShell (), viewTitle, question);
    
    }
    
    public FileSelectionController createFileHandlingSection( String title, String description, int style, int colSpan )
  	{
    	// The section client gets a single path row with a label, an editable text box, a Browse
    	// button and a View button that starts disabled.
    	Section section =  makeSection ( title, description, style, colSpan );
  		Composite sectionClient = toolkit.createComposite ( section );
  		section.setClient ( sectionClient );
        // FillLayout makes the one file row composite take the whole client area.
        sectionClient.setLayout (new FillLayout ());
    	
        return makeFileSelectionController (section, sectionClient, "NetCDF File", true);
  	}
    
    //This method creates the ListViewer for choosing the Grid
  	public ListViewerController createGridSelectorSection(String title, String description, int style, int colSpan)
  	{
  		Section section = makeSection ( title, description, style, colSpan );
  		Composite sectionClient = toolkit.createComposite ( section );
  		section.setClient ( sectionClient );
  		
  		sectionClient.setData ( FormToolkit.KEY_DRAW_BORDER, "textBorder" ); //$NON-NLS-1$
  		toolkit.paintBordersFor ( sectionClient );
  		
  	  // The helper replaces the client's layout with a one-column GridLayout and stacks this
  	  // description label above a multi-select list.
  	  return makeListViewerController(section, sectionClient,  "Please select the grid(s) to subset (hold the Ctrl key to select multiple grids). NOTE: Only 2D/3D grids are shown");
  	
  	}
  	
  	//This method handles the construction of the LabelViewer objects that are used to display 
  	// the Metadata for the NetCDF URI that is selected
  	public LabelViewer createMetaDataViewerSection (String title, String description, int style, int colSpan)
  	{
  		Section section = makeSection ( title, description, style, colSpan );
  		Composite sectionClient = toolkit.createComposite ( section );
  		section.setClient ( sectionClient );
  		
  		sectionClient.setData ( FormToolkit.KEY_DRAW_BORDER, "textBorder" ); //$NON-NLS-1$
  		toolkit.paintBordersFor ( sectionClient );
  	    
  		TableWrapLayout layout = new TableWrapLayout ();
  		layout.numColumns = 2;
  		sectionClient.setLayout( layout );
  		
    	// Starts empty; SWT.WRAP lets long metadata text break across lines instead of widening
    	// the form.
    	Label ml = 	toolkit.createLabel (sectionClient, "",SWT.WRAP);
    	TableWrapData td = new TableWrapData (TableWrapData.LEFT);;
    	// Spans both columns of the client layout, so the label fills the full section width.
    	td.colspan = 2;
    	ml.setLayoutData (td);
    	
  
  		
        return new LabelViewer (section, ml);
  	}
  	
  	//Method that creates the Shapefile section including all the sub-sections that will contain any single element
  	// that will be added to the "grow/shrink" selection set
  	public ShapefileConstraintsController createShapefileSection (String title, String description, int style, int colSpan)
  	{
  		Section section = makeSection ( title, description, style, colSpan );
  		Composite sectionClient = toolkit.createComposite ( section );
  		section.setClient ( sectionClient );
  		// One column, so the file row and the selector area below it stack vertically.
  		sectionClient.setLayout (new GridLayout(1, false));
        
  		sectionClient.setData (new GridData (SWT.FILL, GridData.CENTER, true, false));
  		
  		toolkit.paintBordersFor ( sectionClient );
        
        // No View button here: hasView false gives the file row three columns and leaves the
        // controller's view button null.
        FileSelectionController shapeFileSelector = makeFileSelectionController(section, sectionClient, "Shapefile:", false);
        
        Composite selectorArea = toolkit.createComposite(sectionClient);
        toolkit.paintBordersFor(selectorArea);
        selectorArea.setLayout(new GridLayout(1, false));
        selectorArea.setLayoutData(new GridData (SWT.FILL, GridData.CENTER, true, false));
        // Hidden at creation; the attribute combo and the shape list are both inside this
        // composite, and ListViewerController.setVisible toggles exactly this composite because it
        // is the list's parent.
        selectorArea.setVisible(false);
        
        
        Combo attribSelector = makeSelector (selectorArea, "Choose attribute", SWT.NONE, 8);
        
       // The helper resets selectorArea to a new one-column GridLayout, so the order is: attribute
       // label, combo, description label, then the shape list.
       ListViewerController shapeSelector = makeListViewerController (section, selectorArea,
                "Choose shape (use Ctrl-click for multiple)");
        
        return new ShapefileConstraintsController (section, shapeFileSelector, selectorArea, attribSelector, shapeSelector);
        
  		
  	}
  	
  	//Method to create the Subset Section to contain the elements required for the spatial bounding of the data to be extracted
  	public SpatialConstraintsController createSubsetSection(String title, String description, int style, int colSpan)
  	{
  		Section section = makeSection ( title, description, style, colSpan );
  		Composite sectionClient = toolkit.createComposite ( section );
  		section.setClient ( sectionClient );
  		
  		sectionClient.setData ( FormToolkit.KEY_DRAW_BORDER, "textBorder" ); //$NON-NLS-1$
  		toolkit.paintBordersFor ( sectionClient );
  	    
  		GridLayout layout = new GridLayout ();
  		// Five columns per row: a leading label plus two makeInput pairs (label and text each)
  		// gives 1 + 2 + 2 = 5 cells, so min and max sit side by side.
  		layout.numColumns = 5;
  		layout.marginHeight = 2;
  		layout.marginWidth = 0;
  		sectionClient.setLayout ( layout );
  		
    	Label l = makeLabel (sectionClient, Messages.getString("NetCDFView.6"), 1, 150); ;

    	Text lonMinT = makeInput (sectionClient,  "Min X/Lon", 100);
        Text lonMaxT = makeInput (sectionClient,  "           Max X/Lon", 100);
    	// Blank first cell of the second row, so the latitude fields line up under the longitude
    	// fields.
    	l = makeLabel (sectionClient, "", SWT.NONE, 150);;  
        
    	Text latMinT = makeInput (sectionClient,  "Min Y/Lat", 100);
    	Text latMaxT = makeInput (sectionClient,  "           Max Y/Lat", 100);
    	l = makeLabel (sectionClient,  "", SWT.NONE, 150);;  
  	
    	// makeLabel always sets a GridData, so this cast holds; widening the last blank label to
    	// five columns turns it into a full-width spacer row.
    	GridData gd = (GridData)l.getLayoutData ();
    	gd.horizontalSpan = 5;
    	
    	// Placeholder text, spanning a full row of its own.
    	Label statusLabel =  toolkit.createLabel (sectionClient,
        		"THIS IS THE STATUS LABEL", SWT.NONE);
      	gd = new GridData(SWT.BEGINNING);
      	gd.horizontalSpan = 5;
      	statusLabel.setLayoutData (gd);
      
      // Span of 5 puts the subset button alone on the last row.
      Button subsetButton = toolkit.createButton (sectionClient, Messages.getString("NetCDFView.15"), SWT.NONE); //$NON-NLS-1$
      gd = new GridData(SWT.BEGINNING);
      gd.horizontalSpan = 5;
  		subsetButton.setLayoutData (gd);
  			


  		//Need to return an container of the widgets needed to kick off the subsetting operation
  		
      return new SpatialConstraintsController (section, lonMinT, lonMaxT, latMinT, latMaxT, statusLabel, subsetButton);
  		
  		
  	}
  	
  	//Method to create the Controller for the Temporal constraints section which will hold
  	// the elmements necessary to provide appropriate feedback when selction a subset range of time dependent data
  	public TemporalConstraintsController createTemporalController (String title, String description, int style, int colSpan)
  	{
  		Section section = makeSection ( title, description, style, colSpan );
  		Composite sectionClient = toolkit.createComposite ( section );
  		section.setClient ( sectionClient );
  		
  		sectionClient.setData ( FormToolkit.KEY_DRAW_BORDER, "textBorder" ); //$NON-NLS-1$
  		toolkit.paintBordersFor ( sectionClient );
  	    
  		GridLayout layout = new GridLayout ();
  		// Four columns: each makeSelector call adds a label and a combo, so the start and end
  		// pairs share one row.
  		layout.numColumns = 4;
  		layout.marginHeight = 2;
  		layout.marginWidth = 0;
  		sectionClient.setLayout ( layout );
  		
  		
        Combo tMinST = makeSelector (sectionClient, Messages.getString("NetCDFView.11"), SWT.NONE, 8); //$NON-NLS-1$
        
        Combo tMaxST = makeSelector (sectionClient, Messages.getString("NetCDFView.12"), SWT.NONE, 8); //$NON-NLS-1$
  		

        return new TemporalConstraintsController (section, tMinST, tMaxST);
  		
  	}

    
    
    
    /**
     * The scrolled form is the root control of everything this factory builds.
     */
    public Composite getComponent () 
    {
    
    	return scrolledForm; 
    
    }
    
    private FileSelectionController makeFileSelectionController (final Section section, 
    																Composite widget, String browsingLabel,
    																boolean hasView) 
    {

    	// viewButton stays null when hasView is false, and that null is what the returned
    	// controller hands back from getViewButton.
    	Text text = null;
    	Button browseButton = null;
    	Button viewButton = null;

    	Composite grouping = toolkit.createComposite (widget);

    	// Columns are label, text and Browse, plus View when hasView, so the whole file row fits
    	// on one grid row.
    	GridLayout layout = new GridLayout( hasView ? 4 : 3, false);
    	grouping.setLayout (layout);

    	toolkit.createLabel (grouping, browsingLabel, SWT.RIGHT);
    	text = toolkit.createText (grouping, "", SWT.BORDER | SWT.SINGLE | SWT.BEGINNING);
    	text.setEditable (true);
    	// The text box grabs all spare horizontal space while the label and buttons keep their
    	// natural widths.
    	GridData gd = new GridData (SWT.FILL, GridData.CENTER, true, false);

    	text.setLayoutData (gd);

    	browseButton = toolkit.createButton (grouping, "Browse", SWT.NONE);

    	gd = new GridData (36);
    	browseButton.setLayoutData (gd);
    	
    	if( hasView )
    	{
	    	viewButton = toolkit.createButton(grouping, "View", SWT.NONE);
	    	gd = new GridData(36);
	    	viewButton.setLayoutData(gd);
	    	viewButton.setEnabled(false);
    	}

    // The section is passed through so the controller is tied to the section holding the row.
    return new FileSelectionController (section, text, viewButton, browseButton);

    }
    
    private Text makeInput (Composite component, String title, int width)
    {
    	
    	// Label first, then text: each call fills two grid cells, and width is applied as the
    	// width hint of both.
    	makeLabel (component, title, SWT.END, width);
    	
    	// Created without SWT.BORDER, unlike the path text box in makeFileSelectionController.
    	final Text newText = toolkit.createText (component, "", SWT.BEGINNING);
    	
    	GridData gd = new GridData(SWT.BEGINNING);
    	gd.widthHint = width;
    	
    	newText.setLayoutData (gd);
    	
    	return newText;
    
    }
    
    private Label  makeLabel (Composite component, String title, int style, int width)
    {
    	
    	final Label newLabel = toolkit.createLabel (component, title, style);
    	
    	GridData gd = new GridData(SWT.BEGINNING);
    	gd.widthHint = width;
    	
    	newLabel.setLayoutData (gd);
    	
    	return newLabel;
    
    }
    
  //Helper method that constructs the List/ListViewer that are used in
    //Grid and shapefile selection sections
    private ListViewerController makeListViewerController (final Section section, Composite component, 
    																String labelText)
    {
    	
    	// Replaces whatever layout the component had, so any widgets already in it are also laid
    	// out in this single column.
    	GridLayout layout = new GridLayout ();
  		GridData gridData = new GridData(SWT.FILL);
  		layout.numColumns = 1;
  		gridData.widthHint = 500;
  		component.setLayout (layout);
  		
  		Label gridDescription =  toolkit.createLabel (component, labelText);
  		
  		GridData gridDataItem = new GridData(GridData.FILL_BOTH);
  		gridDataItem.widthHint = 500;
  		gridDescription.setLayoutData (gridDataItem);
  	   
  		// SWT.MULTI allows several selections at once; the initial heightHint of 100 is recomputed
  		// by ListViewerController.refresh from the item count.
  		List gridList = new List(component, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
  		gridDataItem = new GridData(GridData.FILL_BOTH);
  		gridDataItem.widthHint=250;
  		gridDataItem.heightHint = 100;
  		gridList.setLayoutData (gridDataItem);
  		
			ListViewer gridListViewer = new ListViewer (gridList);
			
			return new ListViewerController (section, gridListViewer, gridDescription);

    }
    
    
    
    //Generate a skeleton Section that we do not know the content of yet
    private Section makeSection (String title, String description, int style, int colSpan)
    {

    	// Every section is a child of the form body and is placed by its two-column
    	// TableWrapLayout.
    	Section section = toolkit.createSection (scrolledForm.getBody (), style);
       
    	section.addExpansionListener (new ExpansionAdapter ()
    			{
    		public void expansionStateChanged (ExpansionEvent e)
    		{

    			// reflow(true) recomputes the form layout and its scroll extent, so expanding or
    			// collapsing a section leaves neither clipped content nor empty space.
    			scrolledForm.reflow (true);

    		}
    			});

    	// A null title or description is skipped, leaving that part of the section unset.
    	if (title != null)
    	{
    		section.setText (title);
    	}

    	if (description != null)
    	{
    		section.setDescription (description);
    	}

    	// FILL with colSpan 1 gives half the form width; colSpan 2 gives the full width.
    	TableWrapData td = new TableWrapData (TableWrapData.FILL);
    	td.colspan = colSpan;
    	section.setLayoutData (td);
    	
    	return section;
    
    }
    
    /**
     * style applies to the label and read is passed straight through as the Combo style.
     */
    private Combo makeSelector (Composite component, String title, int style, int read)
    {
    	
    	toolkit.createLabel (component, title, style);
  
      final Combo newCombo = new Combo(component, read);
      
      // FILL_BOTH lets the combo grow to the space of its grid cell.
      final GridData gd = new GridData (GridData.FILL_BOTH);
      
      newCombo.setLayoutData (gd);
    	
      return newCombo;

    }
    
    public void outputError (String errorString)
    {
    
    	// Blocks until the user dismisses the error dialog.
    	MessageDialog.openError (viewSite.getShell(), viewTitle, errorString);
    
    }
    
    public void outputMessage (String messageString)
    {
    
    	// Blocks until the user dismisses the information dialog.
    	MessageDialog.openInformation(viewSite.getShell(), viewTitle, messageString);
    
    }
    
    
}
