package gov.pelvovio.everview.netcdfsd.views.wizard;

import com.google.common.base.Objects;
import com.swtdesigner.SWTResourceManager;
import gov.pelvovio.everview.netcdfsd.common.DefaultedIStructuredContentProvider;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectData;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataNameEditor;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataNameLabelProvider;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataSelectedEditor;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataSelectedLabelProvider;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataTypeEditor;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataTypeLabelProvider;
import gov.pelvovio.everview.netcdfsd.util.SelectionsCounter;
import gov.pelvovio.everview.netcdfsd.views.NetCDFModel;
import java.util.List;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * An Eclipse view that lays out a tabbed wizard: an Open tab with single-file and hidden batch
 * inputs, a data-series tab, an identify-object table, and a help and navigation strip.
 */
public class WizardShell extends ViewPart
{

    /**
     * Static, so every instance of this view shares a single display reference. It is used here to
     * create the help cursor.
     */
    private static Display m_MyDisplay;

    private Composite               m_MyParentComposite;
    private TabFolder               m_TabFolder;

    private GridData                m_GridData;

    // "Open Tab" widgets.
    private Button                  m_NavigationQuitButton;
    private Button                  m_NavigationBackButton;
    private Button                  m_NavigationNextButton;
    private Text                    m_InputFileText;
    private Text                    m_OutputFileText;
    private Button                  m_InputFileBrowseButton;
    private Button                  m_OutputFileBrowseButton;
    private Button                  m_BatchAddMoreFilesButton;


    private Button                  m_InputFileViewerLaunchButton;

    // "Spatial Subset Tab" widgets.
    private Composite               m_SpatialBottomComposite;
    private Group                   m_IdentifyObjectsTableComposite;
    /**
     * Must be assigned before createIOTable runs, since that method reads it without setting it.
     */
    protected List<IdentifyObjectData> m_IdentifyObjectData;
    private Table                   m_IdentifyObjectsTable;
    private TableViewer             m_IdentifyObjectsTableViewer;
    private IdentifyObjectDataSelectedEditor        m_EnabledColumnEditor;
    private IdentifyObjectDataSelectedLabelProvider m_EnabledColumnLabelProvider;
    private IdentifyObjectDataNameLabelProvider			m_NameColumnLabelProvider;
    private IdentifyObjectDataTypeLabelProvider			m_TypeColumnLabelProvider;
    protected Runnable              m_TableRelayout;

    // "Spatial Subset Tab" widgets.
    private ListViewer              m_SpatialGridListViewer;

    // "Help Pane" widgets.
    private CLabel                  m_HelpLabel;

    // The NetCDFModel governing this workflow
    private final NetCDFModel m_NetCDFModel;

    /**
     * Final and passed to the enabled-column editor, so a single counter serves the whole table
     * for this view's lifetime.
     */
    protected final SelectionsCounter m_Counter;

  	// Widget definitions for Batch file mode
		private Composite m_BatchComposite;
		private Text m_BatchDestFolder;
		private ListViewer m_BatchListViewer;
		private Button m_BatchDestButton;

		private Button m_BtnAddInputFile;
		private Button m_BtnRemoveInputFile;
		private Button m_ShowTablesCheckButton;

    /**
     * Adds the "Data Series" tab to m_TabFolder, which must exist first. Tabs appear in the order
     * their TabItems are created, so the call order of the create methods fixes the tab order.
     */
    private void createGridTab ()
    {

        //
        // Clearly, this is a data grid selection tab.
        //
        TabItem   gridTab=   new TabItem (m_TabFolder, SWT.NONE);
        gridTab.setText ("Data Series");
        Composite composite= new Composite (m_TabFolder, SWT.NONE);
        gridTab.setControl (composite);
        composite.setLayout (new GridLayout (1, false));

        // Title.
        Label     lblPleaseSelectThe = new Label(composite, SWT.NONE);
        lblPleaseSelectThe.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        lblPleaseSelectThe.setBounds(10, 10, 408, 19);
        lblPleaseSelectThe.setText("Please select the data series to subset (only 2D/3D grids are shown)");

        Label     lblToSelectMultiple = new Label(composite, SWT.NONE);
        lblToSelectMultiple.setBounds(12, 32, 295, 13);
        lblToSelectMultiple.setText("To select multiple grids, hold the Ctrl key");

				// List Box for the data grids.
        //
        org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(composite, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL);
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        m_SpatialGridListViewer = new ListViewer (list);

        //
        // Add elements for the spatial grid list. We use the list of valid grids
        // known to this application.
        //
        m_SpatialGridListViewer.setContentProvider(new DefaultedIStructuredContentProvider () {

            // One empty array per provider, reused on every call for an invalid model.
            private final Object[] dummy= new Object[] {};

            @Override
            public Object[] getElements (
                    final Object inputElement)
            {

                // inputElement is ignored. The list always comes from the model, and while the
                // model is not valid the shared empty array is returned, so the list shows nothing
                // rather than failing.
                return m_NetCDFModel.isValid() ? m_NetCDFModel.getValidGrids().toArray() : dummy;
            }
        });
    }



    /**
     * Builds the identify-object table inside m_SpatialBottomComposite. Both that composite and
     * m_IdentifyObjectData must already be set, because both are dereferenced here. Columns appear
     * in creation order: enabled, name, type.
     */
    private List<IdentifyObjectData> createIOTable ()
    {

        // First, the content.
        m_IdentifyObjectsTableComposite= new Group(m_SpatialBottomComposite, SWT.NONE);
        m_IdentifyObjectsTableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        GridLayout gl_m_IdentifyObjectsTableComposite = new GridLayout(1, false);
        gl_m_IdentifyObjectsTableComposite.marginWidth= 0;
        gl_m_IdentifyObjectsTableComposite.horizontalSpacing= 0;
        m_IdentifyObjectsTableComposite.setLayout(gl_m_IdentifyObjectsTableComposite);
        m_IdentifyObjectsTableComposite.setText("Select the Identify Objects to use.");
        m_IdentifyObjectsTableViewer = new TableViewer (m_IdentifyObjectsTableComposite, SWT.BORDER|SWT.V_SCROLL|SWT.FULL_SELECTION);
        m_IdentifyObjectsTable = m_IdentifyObjectsTableViewer.getTable();
        m_IdentifyObjectsTable.setLayoutData (new GridData (SWT.CENTER, SWT.CENTER, true, true));

        // Column widths.
        Integer checkColumnWidth 						  = 25;
        Integer typeColumnWidth 					 	 	= 150;
        Integer calculationMethodColumnWidth	= 150;
        // The name column's first width comes from the bottom composite's current size, less a 50
        // px margin and the fixed columns (25 + 150 + 150 = 325). An 800 px composite gives 800 -
        // 50 - 325 = 425 px.
        Integer nameColumnWidth = m_SpatialBottomComposite.getSize().x - 50 - (checkColumnWidth + typeColumnWidth + calculationMethodColumnWidth);

        // Set the columns to behave as we like (editors and functional label providers)
        m_EnabledColumnLabelProvider		= new IdentifyObjectDataSelectedLabelProvider();
        // The enabled-column editor receives the shared m_Counter. It is the only editor attached
        // to a column through setEditingSupport in this method.
        m_EnabledColumnEditor 					= new IdentifyObjectDataSelectedEditor(m_IdentifyObjectsTableViewer, m_Counter);
        m_NameColumnLabelProvider		    = new IdentifyObjectDataNameLabelProvider();
        new IdentifyObjectDataNameEditor(m_IdentifyObjectsTableViewer);
        m_TypeColumnLabelProvider		= new IdentifyObjectDataTypeLabelProvider();
        new IdentifyObjectDataTypeEditor(m_IdentifyObjectsTableViewer);

        // Enabled column.
        TableViewerColumn enabledColumn= new TableViewerColumn (m_IdentifyObjectsTableViewer, SWT.NONE);
        enabledColumn.getColumn().setText("");
        enabledColumn.getColumn().setWidth(checkColumnWidth);
        enabledColumn.getColumn().setResizable(true);
        enabledColumn.getColumn().setMoveable(true);
        enabledColumn.setLabelProvider(m_EnabledColumnLabelProvider);
        enabledColumn.setEditingSupport(m_EnabledColumnEditor);

        // Name column.
        TableViewerColumn nameColumn = new TableViewerColumn (m_IdentifyObjectsTableViewer, SWT.NONE);
        nameColumn.getColumn().setText("Name");
        nameColumn.getColumn().setWidth(nameColumnWidth);
        nameColumn.getColumn().setResizable(true);
        nameColumn.getColumn().setMoveable(true);
        nameColumn.setLabelProvider(m_NameColumnLabelProvider);

        // Type column.
        TableViewerColumn typeColumn = new TableViewerColumn (m_IdentifyObjectsTableViewer, SWT.NONE);
        typeColumn.getColumn().setText("Type");
        typeColumn.getColumn().setWidth(typeColumnWidth);
        typeColumn.getColumn().setResizable(true);
        typeColumn.getColumn().setMoveable(true);
        typeColumn.setLabelProvider(m_TypeColumnLabelProvider);

        //
        // Table resizing behavior: the name column takes the remaining width.
        //
        m_TableRelayout= new Runnable() {

                public void run ()
                {
                    // Available width is the table's current width minus the fixed columns and a 5
                    // px allowance. A 600 px table leaves 600 - (25 + 150 + 150 + 5) = 270 px for
                    // the name column.
                    Integer availTableSpace = m_IdentifyObjectsTable.getSize().x - (checkColumnWidth + typeColumnWidth + calculationMethodColumnWidth + 5);

                    // Attribute the dynamic column
                    nameColumn.getColumn().setWidth(availTableSpace);
                }
            };

        // Important functionality provided by the platform.
        m_IdentifyObjectsTable.setHeaderVisible(true);
        m_IdentifyObjectsTable.setLinesVisible(true);
        // The content provider has to be set before setInput; JFace viewers reject input while no
        // content provider is present.
        m_IdentifyObjectsTableViewer.setContentProvider(ArrayContentProvider.getInstance());


          // Check if there are any identify objects. Must wire them into table viewer if any.
          if( !m_IdentifyObjectData.isEmpty() || !Objects.equal(m_IdentifyObjectData, null)){
              // toArray hands the viewer a separate array, so later additions or removals in
              // m_IdentifyObjectData do not appear until setInput is called again.
              m_IdentifyObjectsTableViewer.setInput(m_IdentifyObjectData.toArray(new IdentifyObjectData[0]));
          }

          // The same list held in m_IdentifyObjectData is returned, not a copy.
          return m_IdentifyObjectData;
    }

    /**
     * A help pane, followed by a navigation widget
     * comprising Quit, Back, and Next.
     */
    private void createNavigationAndHelp ()
    {

        Composite composite = new Composite(m_MyParentComposite, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        // Three columns: the help area, the right-aligned button group, and an empty label added
        // last as padding.
        composite.setLayout(new GridLayout(3, false));

        // First, help.
        Composite helpComposite = new Composite(composite, SWT.NONE);
        helpComposite.setLayout(new GridLayout (1, false));
        m_HelpLabel = new CLabel(helpComposite, SWT.NONE);
        m_HelpLabel.setCursor(new Cursor(m_MyDisplay,SWT.CURSOR_HELP));

        m_HelpLabel.setText("Help");
        // The leading slash resolves the icon from the classpath root, not relative to this
        // class's package.
        m_HelpLabel.setImage(SWTResourceManager.getImage(WizardShell.class, "/icons/Knob Help.png"));
        m_HelpLabel.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));

        // Navigation just comprises three buttons: Quit, Back, and Next.
        Composite   buttonComposite=    new Composite (composite, SWT.NONE);
        buttonComposite.setLayoutData (new GridData (SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
        // Equal-width columns together with the 55 px width hints keep Quit, Back and Next the
        // same size.
        buttonComposite.setLayout (new GridLayout (3, true));

        // 1. Quit.
        m_NavigationQuitButton= new Button (buttonComposite, SWT.NONE);
        GridData gridData_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gridData_1.widthHint = 55;
        m_NavigationQuitButton.setLayoutData(gridData_1);
        // The ampersand marks the mnemonic character (Alt+Q); the same applies to Back, Next and
        // the batch Browse button.
        m_NavigationQuitButton.setText("&Quit");

        // 2. Back. Disabled at outset.
        m_NavigationBackButton = new Button(buttonComposite, SWT.NONE);
        GridData gridData_11 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gridData_11.widthHint = 55;
        m_NavigationBackButton.setLayoutData(gridData_11);
        m_NavigationBackButton.setText("&Back");
        m_NavigationBackButton.setEnabled (false);

        // 3. Next.
        m_NavigationNextButton = new Button(buttonComposite, SWT.NONE);
        GridData gridData_12 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gridData_12.widthHint = 55;
        m_NavigationNextButton.setLayoutData(gridData_12);
        m_NavigationNextButton.setText("&Next");

        // Finally, pad with a label.
        new Label(composite, SWT.NONE);
    }

    private void createOpenTab ()
    {

        TabItem     openTab= new TabItem (m_TabFolder, SWT.NONE);
        openTab.setText ("Open");
        Composite   openComposite= new Composite (m_TabFolder, SWT.NONE);
        openTab.setControl (openComposite);
        GridLayout gl_openComposite = new GridLayout(1, false);
        gl_openComposite.marginHeight = 0;
        gl_openComposite.marginWidth = 0;
        openComposite.setLayout (gl_openComposite);

        // INPUT FILE COMPOSITE
        // A composite to encompass the part of the wizard where the user chooses the
        // input file with the Browse button.
        Composite  inputFileComposite =  new Composite (openComposite, SWT.NONE);
        inputFileComposite.setLayoutData (new GridData (GridData.FILL, SWT.CENTER, true, false, 1, 1));

        // A layout to arrange the components of this particular composite (label, text and button).
        GridLayout gl_inputFileComposite = new GridLayout(4, false);
        gl_inputFileComposite.marginHeight = 0;
        inputFileComposite.setLayout(gl_inputFileComposite);

        // Label to explain that the user is supposed to choose an input file.
        Label lblPleaseChooseA = new Label(inputFileComposite, SWT.NONE);
        lblPleaseChooseA.setText("Please choose a NetCDF file");
        lblPleaseChooseA.setFont(org.eclipse.wb.swt.SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        // The input composite has four columns. These three empty labels fill the rest of the
        // title row, so the text, Browse, Add More and View controls start together on the next
        // row.
        new Label(inputFileComposite, SWT.NONE);
        new Label(inputFileComposite, SWT.NONE);
        new Label(inputFileComposite, SWT.NONE);

        // Text to show the name of the of input file.
        m_InputFileText = new Text(inputFileComposite, SWT.BORDER);
        m_GridData = new GridData (GridData.FILL, SWT.CENTER, true, false, 1, 1);
        m_InputFileText.setLayoutData(m_GridData);

        // Button to open a file browse dialog for choosing the input file.
        m_InputFileBrowseButton = new Button(inputFileComposite, SWT.NONE);
        m_InputFileBrowseButton.setText("Browse...");

        // The button for the user to be able to add batch files for the subset to be applied to.
        m_BatchAddMoreFilesButton = new Button(inputFileComposite, SWT.NONE);
        m_BatchAddMoreFilesButton.setText("Add More");
        // Stays disabled until something else enables it; the same holds for the View button
        // below.
        m_BatchAddMoreFilesButton.setEnabled(false);

        // This is the button that will allow the user to invoke the viewer for the
        // selected input file.
        m_InputFileViewerLaunchButton = new Button(inputFileComposite, SWT.NONE);
        m_InputFileViewerLaunchButton.setText("View");
        m_InputFileViewerLaunchButton.setEnabled (false);

        // OUTPUT FILE COMPOSITE
        // A composite to encompass the part of the wizard where the user chooses the
        // output file with the Browse button.
        Composite  outputFileComposite =  new Composite (openComposite, SWT.NONE);
        outputFileComposite.setLayoutData (new GridData (GridData.FILL, SWT.CENTER, true, false, 1, 1));

        // A layout to arrange the components of this particular composite (label, text and button).
        GridLayout gl_outputFileComposite = new GridLayout(2, false);
        gl_outputFileComposite.marginHeight = 0;
        outputFileComposite.setLayout(gl_outputFileComposite);

        // Label to explain that the user is supposed to choose an output file.
        Label  lblPleaseChooseA_1 = new Label(outputFileComposite, SWT.NONE);
        // Spanning both columns puts the output text and its Browse button together on the
        // following row.
        lblPleaseChooseA_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        lblPleaseChooseA_1.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        lblPleaseChooseA_1.setText("Please choose a destination file name for the subset");

        // Text to show the name of the of output file.
        m_OutputFileText = new Text(outputFileComposite, SWT.BORDER);
        // m_GridData is replaced with a new instance here because SWT layout data must not be
        // shared between controls. Reusing the earlier object would tie both text fields to one
        // layout state.
        m_GridData = new GridData (GridData.FILL, SWT.CENTER, true, false, 1, 1);
        m_OutputFileText.setLayoutData(m_GridData);

        // Button to open a file browse dialog for choosing the output file.
        m_OutputFileBrowseButton = new Button(outputFileComposite, SWT.NONE);
        m_OutputFileBrowseButton.setText("Browse...");

				// Side note: this is positioned here on the page, but is hidden at first.

        m_BatchComposite = new Composite (openComposite, SWT.NULL);
				GridLayout m_BatchLayout = new GridLayout(1, false);
				m_BatchLayout.marginHeight = 0;
        m_BatchComposite.setLayout (m_BatchLayout);
        m_BatchComposite.setLayoutData (new GridData (GridData.FILL,GridData.FILL, true, true, 1, 1));
				// A hidden control under GridLayout still takes up its cell unless its GridData
				// sets exclude. This batch area therefore keeps its space while hidden.
				m_BatchComposite.setVisible(false);      

				// MAIN BATCH COMPOSITE CONTENTS
				// Encompass the various parts of the UI for batch processing of files in this composite. 
				
        GridLayout addMoreFilesLayout = new GridLayout(1, false);
        addMoreFilesLayout.marginHeight = 0;

      // LABEL - BATCH LABEL COMPOSITE - TOP LEVEL - HALF MAXIMUM
				// This textual area is to explain what help is for this section of the UI.
  			Composite m_BatchLabelComposite = new Composite (m_BatchComposite, SWT.NONE);
  			m_BatchLabelComposite.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false, 1, 1));
        GridLayout gl_m_BatchLabelComposite = new GridLayout(1, false);
  			gl_m_BatchLabelComposite.marginWidth = 0;
        gl_m_BatchLabelComposite.marginHeight = 0;
  			m_BatchLabelComposite.setLayout(gl_m_BatchLabelComposite);
  			
				Label lblAddInputFiles = new Label(m_BatchLabelComposite, SWT.NONE);
				lblAddInputFiles.setFont(org.eclipse.wb.swt.SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
				lblAddInputFiles.setText("Add Input Files for batch processing");

				Label warningLabel = new Label(m_BatchLabelComposite, SWT.WRAP);
				warningLabel.setLayoutData(new GridData (SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				warningLabel.setText("WARNING: All files selected to be batched must conform to the above input file in the following ways:\n 1. The variables must match. \n 2. The time ranges should fit in the selected time range.\n 3.  If the output folder is chosen, then the output destination above is voided and put in the output folder.\n Likewise, if no output folder is chosen then the ouput files will reside alongside the input files.");

      // BATCH DESTINATION FOLDER - TOP LEVEL - DOUBLE LABEL
				// This composite has the Output Directory label, the Output Directory text area and the Browse button 
				// for the Directory chooser dialog.	
  			Composite m_DestFolderComposite = new Composite(m_BatchComposite, SWT.NONE);
  			m_DestFolderComposite.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false, 1, 1));
  			GridLayout gl_m_DestFolderComposite = new GridLayout(2, false);
  			gl_m_DestFolderComposite.marginWidth = 0;
        gl_m_DestFolderComposite.marginHeight = 0;
  			m_DestFolderComposite.setLayout(gl_m_DestFolderComposite);

				Label m_LblChooseDestFolder = new Label(m_DestFolderComposite, SWT.NONE);
				m_LblChooseDestFolder.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
				m_LblChooseDestFolder.setText("Please choose a destination folder");

				// The empty label fills the second cell of the title row in this two-column
				// layout, so the folder text and Browse button share the next row.
				new Label(m_DestFolderComposite, SWT.NONE);
				m_BatchDestFolder = new Text(m_DestFolderComposite, SWT.BORDER);
				m_BatchDestFolder.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false, 1, 1));
				m_BatchDestButton = new Button(m_DestFolderComposite, SWT.NONE  );
				m_BatchDestButton.setText("&Browse...");

      // BATCH FILES LIST - TOP LEVEL - HALF MAXIMUM - FIRST LABEL - SECOND LIST WITH BUTTONS
  			Composite m_BatchListComposite = new Composite(m_BatchComposite, SWT.NONE);
  			m_BatchListComposite.setLayoutData(new GridData (GridData.FILL, GridData.FILL, true, true, 1, 2));
  			GridLayout gl_m_BatchListComposite = new GridLayout(2, false);
  			gl_m_BatchListComposite.marginWidth = 0;
  			gl_m_BatchListComposite.marginHeight = 0;
  			m_BatchListComposite.setLayout(gl_m_BatchListComposite);

  			  Label lblListOfInput = new Label(m_BatchListComposite, SWT.NONE  );
  			  lblListOfInput.setLayoutData(new GridData (SWT.LEFT, GridData.FILL, true, false, 1, 1));
  			  lblListOfInput.setFont(org.eclipse.wb.swt.SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
			    lblListOfInput.setText("List of Input Files:");

					// Pads the header row so the list and the button column line up beneath it.
					new Label(m_BatchListComposite, SWT.NONE);
					// SWT.MULTI lets several input files be selected at once in the batch list.
					m_BatchListViewer = new ListViewer (m_BatchListComposite, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);

					org.eclipse.swt.widgets.List m_BackingBatchList = m_BatchListViewer.getList();
					m_BackingBatchList.setLayoutData(new GridData (GridData.FILL, GridData.FILL, true, true, 1, 1));

      // BUTTON COLUMN COMPOSITE
				Composite buttonsComposite = new Composite(m_BatchListComposite, SWT.NONE);
				buttonsComposite.setLayoutData(new GridData (GridData.FILL, GridData.FILL, false, true, 1, 1));

				GridLayout gl_buttonsComposite = new GridLayout(1, false);
				gl_buttonsComposite.marginWidth = 0;
        gl_buttonsComposite.marginHeight = 0;
				buttonsComposite.setLayout(gl_buttonsComposite);

				m_BtnAddInputFile = new Button(buttonsComposite, SWT.NONE);
				m_BtnAddInputFile.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, false, false, 1, 1));

				m_BtnAddInputFile.setText("Add Input File");

				m_BtnRemoveInputFile = new Button(buttonsComposite, SWT.NONE);
				m_BtnRemoveInputFile.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, false, false, 1, 1));
				m_BtnRemoveInputFile.setText("Remove Input File");

      // CHECKBOX FOR BATCH SUBSET - TOP LEVEL - BUTTON
			////////////////////////////////////////////////////////////////////////
			// Checkbox for table view after a subset. Defaulted to false.
			m_ShowTablesCheckButton = new Button (m_BatchComposite, SWT.CHECK);
			m_ShowTablesCheckButton.setText ("Show the table viewer for each file upon completion");
			m_ShowTablesCheckButton.setSelection(false);
    }

}
