/*
 * Builds and drives an SWT dialog for choosing a dataset and shaping its color ramp. A dataset
 * comes from a local or remote browse, a typed path, or a recent-datasets table, and the ramp is
 * either custom color classes or an automatic palette with a numeric range. createView builds
 * every widget into a new shell, then addListeners pairs each control with a DataLoaderViewEvent
 * so user actions go out as property-change events; open runs createView and fires VIEW_PRE_OPEN
 * and VIEW_POST_OPEN around showing the shell. The IDataLoaderView getters and setters let an
 * outside controller read the form and push lists, selections and enabled states back in, so most
 * controls start disabled and are switched on only through those setters. Table column data must
 * be supplied through the two set...TableData methods before createView, because the viewers are
 * built from whatever the fields hold at that moment.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.eventproperty.DataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.models.xml.classes.DataModelXML;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.controls.ColorItemEditor;
import gov.pelvovio.everview.dataviewer.views.controls.ColorRampPaletteEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataLoaderView;
import gov.pelvovio.everview.internal.constants.DataLoaderConstants;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoaderType;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ComboCellEditor;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * A view for loading datasets.
 *
 */
public class DatasetLoaderDialog
  extends AbstractDialog<Object>
  implements IDataLoaderView
{
	/**
	 * Created once when the class loads and shared by every dialog instance; FOLDER_IMAGE serves
	 * both the Local browse button and the recent-datasets Open button.
	 */
	private static final Image CALCULATE_IMAGE = Images.CALCULATOR.createImage();
	private static final Image FOLDER_IMAGE = Images.FOLDER.createImage();
	private static final Image HELP_IMAGE = Images.HELP.createImage();
	private static final Image INFO_IMAGE = Images.INFORMATION.createImage();

	// Widgets
	private Button m_BrowseLocalButton;
	private Button m_BrowseRemoteButton;
	private Button m_CalculateButton;
	private Button m_CancelButton;
	private Button m_ClearColorRampButton;
	private Button m_DatasetHistoryLoadButton;
	private Button m_ImportColorRampButton;
	private Button m_InfoButton;
	private Button m_LoadColorRampButton;
	private Button m_OkButton;
	private Button m_PresetColorRampButton;
	private Button m_SaveColorRampButton;
	private Button m_TilingDisableRadioButton;
	private Button m_TilingEnableRadioButton;
	private CTabFolder m_ColorRampTabFolder;
	private CTabFolder m_DatasetTabFolder;
	private CTabItem m_AutomaticColorRampTabItem;
	private CTabItem m_CustomColorRampTabItem;
	private CTabItem m_DatasetBrowseTabItem;
	private CTabItem m_DatasetHistoryTabItem;
	private Composite m_AutomaticColorRampComposite;
	private Composite m_BrowseButtonsComposite;
	private Composite m_CalculateButtonComposite;
	private Composite m_ColorRampEditComposite;
	private Composite m_ColorRampOptionsComposite;
	private Composite m_CustomColorRampComposite;
	private Composite m_DataRangeComposite;
	private Composite m_DatasetAliasComposite;
	private Composite m_DatasetBrowseComposite;
	private Composite m_DatasetHistoryButtonsComposite;
	private Composite m_DatasetHistoryParentComposite;
	private Composite m_DateRangeComposite;
	private Composite m_FileBrowseComposite;
	private Composite m_LoadCancelButtonComposite;
	private Composite m_MainComposite;
	private Composite m_TilingComposite;
	private Combo m_DateEndCombo;
	private Combo m_DateStartCombo;
	private Combo m_ImportColorRampCombo;
	private Combo m_VariableCombo;
	private ColorItemEditor m_ColorItemEditor;
	private ColorRampPaletteEditor m_ColorRampPaletteEditor;
	private TableViewer m_ColorItemTableViewer;
	private TableViewer m_DatasetHistoryTableViewer;
	private Label m_BrowseButtonsSpacer;
	private Label m_BrowseLabel;
	private Label m_CalculateButtonSpacer;
	private Label m_DataRangeLabel;
	private Label m_DataRangeSpacerLabel;
	private Label m_DatasetAliasLabel;
	private Label m_DatasetAliasSpacerLabel;
	private Label m_DateRangeLabel;
	private Label m_DateSpacerLabel;
	private Label m_FileURLLabel;
	private Label m_HelpLabel;
	private Label m_TilingLabel;
	private Label m_VariableLabel;
	private Text m_DataRangeMaxText;
	private Text m_DataRangeMinText;
	private Text m_DatasetFilenameAliasText;
	private Text m_DatasetVariableAliasText;
	private Text m_FilePathText;
	// Layout data
	private GridData gd;
	/**
	 * Scratch layout objects reassigned before every setLayout/setLayoutData call in createView; a
	 * fresh GridData is built each time because one GridData must not be shared among controls.
	 */
	private GridLayout gl;

  // Table viewer data for color ramp items
  private ITableViewerData<ColorItem> m_ColorItemTableViewerData;
  // Table viewer data for dataset history table
  private ITableViewerData<DataModelXML> m_DatasetHistoryTableViewerData;
  // The type of loader to use
  private final LoaderType m_LoaderType;

  /**
   * A view for loading datasets
   * @param p_Parent     The parent shell
   * @param p_Style      The style attributes
   * @param p_LoaderType The loader type, local or remote (server)
   */
  public DatasetLoaderDialog( Shell p_Parent, int p_Style, LoaderType p_LoaderType )
  {
    super( p_Parent, p_Style );
    // A null loader type falls back to LOCAL, so getLoaderType never returns null.
    m_LoaderType = MoreObjects.firstNonNull( p_LoaderType, LoaderType.LOCAL );
    // Setup table viewer data providers with blank, default columns (will get
    // replaced later)
    m_ColorItemTableViewerData = new AbstractTableViewerData<ColorItem>(){
      @Override
      public ImmutableList<ITableViewerColumnData<ColorItem>> getColumnData()
      {
        // Empty column list: a table built from this placeholder has no columns, so
        // setColorItemTableData must supply the real definition before createView runs.
        return ImmutableList.of();
      }
    };
    m_DatasetHistoryTableViewerData = new AbstractTableViewerData<DataModelXML>(){
      @Override
      public ImmutableList<ITableViewerColumnData<DataModelXML>> getColumnData()
      {
        // Same placeholder role for the recent-datasets table, replaced through
        // setDatasetHistoryTableData.
        return ImmutableList.of();
      }
    };
  }

  /**
   * Add listeners to widgets on this view
   */
  private void addListeners()
  {
    // Listeners already registered on the dialog when the widgets are built are copied onto both
    // editors here; listeners added later reach the editors through addPropertyChangeListener,
    // which is why that method tolerates null editors.
    for ( PropertyChangeListener listener : getPropertyChangeListeners() )
    {
      m_ColorItemEditor.addPropertyChangeListener( listener );
      m_ColorRampPaletteEditor.addPropertyChangeListener( listener );
    }
    // The same listener from getSelectionListener goes to every control, and the PROPERTY_NAME
    // data set right after each registration pairs that control with its DataLoaderViewEvent; a
    // new control needs both lines to take part.
    m_BrowseLocalButton.addSelectionListener( getSelectionListener() );
    m_BrowseLocalButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.BROWSE_LOCAL_CLICKED );
    m_BrowseRemoteButton.addSelectionListener( getSelectionListener() );
    m_BrowseRemoteButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.BROWSE_REMOTE_CLICKED );
    m_InfoButton.addSelectionListener( getSelectionListener() );
    m_InfoButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.FILE_INFO_CLICKED );
    // On a Text, a selection listener hears default selection (such as Enter) and the synthetic
    // SWT.Selection that setFilePath sends, so FILE_PATH_CHANGED is raised for those rather than
    // for each edit.
    m_FilePathText.addSelectionListener( getSelectionListener() );
    m_FilePathText.setData( "PROPERTY_NAME", DataLoaderViewEvent.FILE_PATH_CHANGED );
    m_VariableCombo.addSelectionListener( getSelectionListener() );
    m_VariableCombo.setData( "PROPERTY_NAME", DataLoaderViewEvent.VARIABLE_SELECTION_CHANGED );
    m_DateStartCombo.addSelectionListener( getSelectionListener() );
    m_DateStartCombo.setData( "PROPERTY_NAME", DataLoaderViewEvent.DATE_START_SELECTION_CHANGED );
    m_DateEndCombo.addSelectionListener( getSelectionListener() );
    m_DateEndCombo.setData( "PROPERTY_NAME", DataLoaderViewEvent.DATE_END_SELECTION_CHANGED );
    m_CalculateButton.addSelectionListener( getSelectionListener() );
    m_CalculateButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.CALCULATE_MIN_MAX_CLICKED );
    m_ImportColorRampButton.addSelectionListener( getSelectionListener() );
    m_ImportColorRampButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.IMPORT_COLOR_RAMP_CLICKED );
    m_ClearColorRampButton.addSelectionListener( getSelectionListener() );
    m_ClearColorRampButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.CLEAR_COLOR_RAMP_CLICKED );
    m_PresetColorRampButton.addSelectionListener( getSelectionListener() );
    m_PresetColorRampButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.PRESET_COLOR_RAMP_CLICKED );
    m_LoadColorRampButton.addSelectionListener( getSelectionListener() );
    m_LoadColorRampButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.LOAD_COLOR_RAMP_CLICKED );
    m_SaveColorRampButton.addSelectionListener( getSelectionListener() );
    m_SaveColorRampButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.SAVE_COLOR_RAMP_CLICKED );
    // Pressing Open and double-clicking a history row carry the same
    // HISTORICAL_DATASET_LOAD_CLICKED key, so both routes reach one handler; the table gets a
    // double-click mouse listener so that a single click only selects a row.
    m_DatasetHistoryLoadButton.addSelectionListener( getSelectionListener() );
    m_DatasetHistoryLoadButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.HISTORICAL_DATASET_LOAD_CLICKED );
    m_DatasetHistoryTableViewer.getTable().addMouseListener( getMouseDoubleClickListener() );
    m_DatasetHistoryTableViewer.getTable().setData( "PROPERTY_NAME", DataLoaderViewEvent.HISTORICAL_DATASET_LOAD_CLICKED );
    // The help control is a Label, which has no selection event, so a mouse-down listener stands
    // in for a click.
    m_HelpLabel.addMouseListener( getMouseDownListener() );
    m_HelpLabel.setData( "PROPERTY_NAME", DataLoaderViewEvent.HELP_CLICKED );
    m_CancelButton.addSelectionListener( getSelectionListener() );
    m_CancelButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.CANCEL_CLICKED );
    m_OkButton.addSelectionListener( getSelectionListener() );
    m_OkButton.setData( "PROPERTY_NAME", DataLoaderViewEvent.OK_CLICKED );
    // Dataset history table viewer selection changed listener
    ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener(){
      @Override
      public void selectionChanged( SelectionChangedEvent p_Event )
      {
        Object s = p_Event.getSource();
        // Only events from the history viewer touch the Open button; it is enabled exactly when
        // getHistoricalDatasetSelected finds a row, so losing the selection disables it again.
        if ( Objects.equal( s, m_DatasetHistoryTableViewer ) )
          m_DatasetHistoryLoadButton.setEnabled( getHistoricalDatasetSelected() != null );
      }
    };
    m_DatasetHistoryTableViewer.addSelectionChangedListener( selectionChangedListener );
  }

  @Override
  public void addPropertyChangeListener( PropertyChangeListener p_Listener )
  {
    super.addPropertyChangeListener( p_Listener );
    // Before createView the editors are still null, so only the dialog-level registration happens;
    // addListeners later copies those listeners onto the editors.
    if ( m_ColorItemEditor != null )
      m_ColorItemEditor.addPropertyChangeListener( p_Listener );
    if ( m_ColorRampPaletteEditor != null )
      m_ColorRampPaletteEditor.addPropertyChangeListener( p_Listener );
  }

  @Override
  public IView createView()
  {
  	// The shell is created here and not in the constructor, so every call to createView, and
  	// therefore to open, builds a new shell and widget tree.
  	setShell( new Shell( getParent(), getShellStyle() ) );
  	getShell().setText( "Load Dataset" );
  	getShell().setLayout( new GridLayout( 1, false ) );
  	//   _________________________________
  	//   | m_DatasetTabFolder            |
  	//   |_______________________________|
  	//   | m_ColorRampTabFolder          |
  	//   |_______________________________|
  	//   | m_LoadCancelButtonComposite   |
  	//   |_______________________________|
    // Now create main composite
    m_MainComposite = new Composite( getShell(), SWT.NONE );
    // Each composite here uses a GridLayout whose children take cells in creation order, so
    // reordering the constructor calls below reorders the form.
    gl = new GridLayout( 1, false );
    gl.marginWidth = 0;
    m_MainComposite.setLayout( gl );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    m_MainComposite.setLayoutData( gd );
    //   ______________________________________
    //   | m_DatasetBrowseTabItem            |
    //   | m_DatasetHistoryTabItem           |
    //   |_____________________________________|
    m_DatasetTabFolder = new CTabFolder( m_MainComposite, SWT.TOP | SWT.MULTI );
    m_DatasetTabFolder.setSimple( false );
    // Selected tabs use the title gradient color from the SWTResourceManager cache; the color ramp
    // folder uses the same color so both folders look alike.
    m_DatasetTabFolder.setSelectionBackground( SWTResourceManager.getColor( SWT.COLOR_TITLE_BACKGROUND_GRADIENT ) );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    m_DatasetTabFolder.setLayoutData( gd );
    m_DatasetBrowseTabItem = new CTabItem( m_DatasetTabFolder, SWT.NONE );
    m_DatasetBrowseTabItem.setText( "Browse Dataset" );
    m_DatasetBrowseTabItem.setToolTipText( "Browse for a local or remote dataset" );
    m_DatasetBrowseComposite = new Composite( m_DatasetTabFolder, SWT.NONE );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    m_DatasetBrowseComposite.setLayoutData( gd );
    m_DatasetBrowseTabItem.setControl( m_DatasetBrowseComposite );
    // Two columns: each form row is a right-aligned caption label followed by one control or a
    // composite of several; every row must add exactly two children or all later rows shift out of
    // alignment.
    gl = new GridLayout( 2, false );
    gl.verticalSpacing = 2;
    m_DatasetBrowseComposite.setLayout( gl );
    // Browse label
    m_BrowseLabel = new Label( m_DatasetBrowseComposite, SWT.NONE );
    m_BrowseLabel.setAlignment( SWT.RIGHT );
    m_BrowseLabel.setText( "Browse:" );
    gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
    m_BrowseLabel.setLayoutData( gd );
    //   _________________________________________________________
    //   | Browse: [m_BrowseLocalButton] [m_BrowseRemoteButton]  |
    //   |_______________________________________________________|
    // Dataset browse buttons
    m_BrowseButtonsComposite = new Composite( m_DatasetBrowseComposite, SWT.NONE );
    // Three columns, the first holding an empty label whose GridData grabs the spare width, which
    // pushes the Local and Remote buttons to the right edge.
    gl = new GridLayout( 3, false );
    gl.horizontalSpacing = 0;
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    m_BrowseButtonsComposite.setLayout( gl );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    m_BrowseButtonsComposite.setLayoutData( gd );
    // Invisible spacer
    m_BrowseButtonsSpacer = new Label( m_BrowseButtonsComposite, SWT.NONE );
    gd = new GridData( SWT.LEFT, SWT.CENTER, true, true, 1, 1 );
    m_BrowseButtonsSpacer.setLayoutData( gd );
    // Browse local button
    m_BrowseLocalButton = new Button( m_BrowseButtonsComposite, SWT.NONE );
    m_BrowseLocalButton.setToolTipText( "Browse for a file on the local filesystem" );
    m_BrowseLocalButton.setImage( FOLDER_IMAGE );
    m_BrowseLocalButton.setText( "Local..." );
    // Browse remote button
    m_BrowseRemoteButton = new Button( m_BrowseButtonsComposite, SWT.NONE );
    m_BrowseRemoteButton.setToolTipText( "Browse for a file on a remote server" );
    m_BrowseRemoteButton.setImage( DataLoaderConstants.IMAGE_REMOTE_DATASET );
    m_BrowseRemoteButton.setText( "Remote..." );
    //   _________________________________
    //   | File/URL: [m_FilePathText] [ ] |
    //   |_______________________________|
    // File URL label
    m_FileURLLabel = new Label( m_DatasetBrowseComposite, SWT.NONE );
    m_FileURLLabel.setAlignment( SWT.RIGHT );
    m_FileURLLabel.setText( "File/URL:" );
    gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
    m_FileURLLabel.setLayoutData( gd );
    // File browse composite
    m_FileBrowseComposite = new Composite( m_DatasetBrowseComposite, SWT.NONE );
    gl = new GridLayout( 2, false );
    gl.horizontalSpacing = 0;
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    m_FileBrowseComposite.setLayout( gl );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    m_FileBrowseComposite.setLayoutData( gd );
    // File path text
    m_FilePathText = new Text( m_FileBrowseComposite, SWT.BORDER );
    m_FilePathText.setToolTipText( "Dataset Path" );
    m_FilePathText.setBackground( PlatformUI.getWorkbench().getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
    gd = new GridData( SWT.FILL, SWT.CENTER, true, true );
    // The 450-pixel width hint sets the preferred width of the path field and with it much of the
    // dialog's packed width.
    gd.widthHint = 450;
    m_FilePathText.setLayoutData( gd );
    m_FilePathText.setEditable( true );
    // File info button
    m_InfoButton = new Button( m_FileBrowseComposite, SWT.PUSH );
    m_InfoButton.setText( "File &Info..." );
    m_InfoButton.setToolTipText( "Show Dataset Information" );
    m_InfoButton.setImage( INFO_IMAGE );
    // Info starts disabled and is switched on only through setInfoEnabled.
    m_InfoButton.setEnabled( false );
    //   _________________________________
    //   | Variable: [m_VariableCombo]   |
    //   |_______________________________|
    // Variable label
    m_VariableLabel = new Label( m_DatasetBrowseComposite, SWT.NONE );
    m_VariableLabel.setAlignment( SWT.RIGHT );
    m_VariableLabel.setText( "Variable:" );
    gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
    m_VariableLabel.setLayoutData( gd );
    // Variable combo
    m_VariableCombo = new Combo( m_DatasetBrowseComposite, SWT.DROP_DOWN | SWT.READ_ONLY );
    m_VariableCombo.setToolTipText( "Variable To Load" );
    // Stays disabled until setVariableSelectionEnabled; READ_ONLY limits the text to listed items,
    // whose leading word getVariable returns.
    m_VariableCombo.setEnabled( false );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    m_VariableCombo.setLayoutData( gd );
    //   _____________________________________________________
    //   | Display as: [filename alias] [variable alias]     |
    //   |___________________________________________________|
    // Dataset display name label
    m_DatasetAliasLabel = new Label( m_DatasetBrowseComposite, SWT.NONE );
    m_DatasetAliasLabel.setToolTipText( "An alias to use for the dataset instead of displaying the filename." );
    gd = new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 );
    m_DatasetAliasLabel.setLayoutData( gd );
    m_DatasetAliasLabel.setText( "Display as:" );
    // Dataset aliases composite
    m_DatasetAliasComposite = new Composite( m_DatasetBrowseComposite, SWT.NONE );
    gl = new GridLayout( 3, false );
    gl.horizontalSpacing = 0;
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    m_DatasetAliasComposite.setLayout( gl );
    gd = new GridData( SWT.FILL, SWT.FILL, false, true, 1, 1 );
    m_DatasetAliasComposite.setLayoutData( gd );
    // Dataset filename text
    m_DatasetFilenameAliasText = new Text( m_DatasetAliasComposite, SWT.BORDER );
    gd = new GridData( SWT.FILL, SWT.CENTER, true, true, 1, 1 );
    gd.horizontalIndent = 0;
    m_DatasetFilenameAliasText.setLayoutData( gd );
    // Both alias fields start disabled; setDatasetFilenameAlias and setDatasetVariableAlias enable
    // each one only when given non-blank text.
    m_DatasetFilenameAliasText.setEnabled( false );
    m_DatasetFilenameAliasText.setToolTipText( "An alias to use for the dataset instead of displaying the filename." );
    // Dataset aliases space label
    m_DatasetAliasSpacerLabel = new Label( m_DatasetAliasComposite, SWT.NONE );
    // Three spaces act as the gap between the two alias fields, since this layout has zero
    // horizontal spacing.
    m_DatasetAliasSpacerLabel.setText( "   " );
    // Dataset variable alias text
    m_DatasetVariableAliasText = new Text( m_DatasetAliasComposite, SWT.BORDER );
    gd = new GridData( SWT.FILL, SWT.CENTER, true, true, 1, 1 );
    gd.horizontalIndent = 0;
    m_DatasetVariableAliasText.setLayoutData( gd );
    m_DatasetVariableAliasText.setEnabled( false );
    m_DatasetVariableAliasText.setToolTipText( "An alias to use for the variable instead of displaying its name." );
    //   _________________________________
    //   | Date Range: [m_DateStartCombo]-[m_DateEndCombo] |
    //   |_______________________________|
    // Date range label
    m_DateRangeLabel = new Label( m_DatasetBrowseComposite, SWT.NONE );
    m_DateRangeLabel.setAlignment( SWT.RIGHT );
    m_DateRangeLabel.setText( "Date Range:" );
    gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
    m_DateRangeLabel.setLayoutData( gd );
    // Date range composite
    m_DateRangeComposite = new Composite( m_DatasetBrowseComposite, SWT.NONE );
    gl = new GridLayout( 3, false );
    gl.horizontalSpacing = 0;
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    m_DateRangeComposite.setLayout( gl );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    m_DateRangeComposite.setLayoutData( gd );
    // Date start selection
    int dateComboStyle = Pref.DATA_LOAD_ENABLE_DATE_SEARCH.getBoolean() ? SWT.SIMPLE : SWT.DROP_DOWN;
    m_DateStartCombo = new Combo( m_DateRangeComposite, dateComboStyle | SWT.READ_ONLY );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    // The preferred height is capped at 50 pixels so an inline SIMPLE list cannot stretch the
    // form: a computed height of 180 becomes 50, while a drop-down measuring 25 keeps 25.
    gd.heightHint = Math.min( 50, m_DateStartCombo.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y );
    m_DateStartCombo.setToolTipText( "Starting Timestep" );
    m_DateStartCombo.setLayoutData( gd );
    m_DateStartCombo.setEnabled( false );
    // Date spacer label
    m_DateSpacerLabel = new Label( m_DateRangeComposite, SWT.NONE );
    m_DateSpacerLabel.setText( " - " );
    // Date end selection
    m_DateEndCombo = new Combo( m_DateRangeComposite, dateComboStyle | SWT.READ_ONLY );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    gd.heightHint = Math.min( 50, m_DateEndCombo.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y );
    m_DateEndCombo.setToolTipText( "Ending Timestep" );
    m_DateEndCombo.setLayoutData( gd );
    m_DateEndCombo.setEnabled( false );
    //   _______________________________________________________________________
    //   | Image Layers: (o) Animation Optimized ( ) Detail Optimized (Tiled)  |
    //   |_____________________________________________________________________|
    // Image tiling radio buttons label
    m_TilingLabel = new Label( m_DatasetBrowseComposite, SWT.NONE );
    m_TilingLabel.setToolTipText( "Enable image tiling" );
    gd = new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 );
    m_TilingLabel.setLayoutData( gd );
    m_TilingLabel.setText( "Image Layers:" );
    // Image tiling radio buttons composite
    m_TilingComposite = new Composite( m_DatasetBrowseComposite, SWT.NONE );
    gl = new GridLayout( 2, false );
    gl.horizontalSpacing = 0;
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    m_TilingComposite.setLayout( gl );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true );
    m_TilingComposite.setLayoutData( gd );
    // Disable image tiling
    m_TilingDisableRadioButton = new Button( m_TilingComposite, SWT.RADIO );
    gd = new GridData( SWT.FILL, SWT.FILL, false, true, 1, 1 );
    m_TilingDisableRadioButton.setLayoutData( gd );
    m_TilingDisableRadioButton.setToolTipText( "Use single-image layers optimized for animation." );
    m_TilingDisableRadioButton.setText( "Animation Optimized" );
    // Image tiling enable
    m_TilingEnableRadioButton = new Button( m_TilingComposite, SWT.RADIO );
    gd = new GridData( SWT.FILL, SWT.FILL, false, true, 1, 1 );
    m_TilingEnableRadioButton.setLayoutData( gd );
    m_TilingEnableRadioButton.setToolTipText( "Use tiled-image layers optimized to show progressively higher resolution imagery as the user zooms." );
    m_TilingEnableRadioButton.setText( "Detail Optimized (Tiled)" );
    //   _________________________________________
    //   | Data Range: [min]  -  [max]           |
    //   |_______________________________________|
    // Data range label
    m_DataRangeLabel = new Label( m_DatasetBrowseComposite, SWT.NONE );
    m_DataRangeLabel.setAlignment( SWT.RIGHT );
    m_DataRangeLabel.setText( "Data Range:" );
    gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
    m_DataRangeLabel.setLayoutData( gd );
    //   ____________________________
    //   | [m_DataRangeMinText] - [m_DataRangeMaxText] |
    //   |____________________________|
    // Data Range text composite
    m_DataRangeComposite = new Composite( m_DatasetBrowseComposite, SWT.NONE );
    gd = new GridData( SWT.FILL, SWT.FILL, false, true, 1, 1 );
    m_DataRangeComposite.setLayoutData( gd );
    gl = new GridLayout( 3, false );
    gl.horizontalSpacing = 0;
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    m_DataRangeComposite.setLayout( gl );
    // Data range minimum text
    m_DataRangeMinText = new Text( m_DataRangeComposite, SWT.BORDER | SWT.READ_ONLY | SWT.CENTER );
    m_DataRangeMinText.setBackground( PlatformUI.getWorkbench().getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
    gd = new GridData( SWT.FILL, SWT.CENTER, true, true );
    m_DataRangeMinText.setLayoutData( gd );
    // Data range space label
    m_DataRangeSpacerLabel = new Label( m_DataRangeComposite, SWT.NONE );
    m_DataRangeSpacerLabel.setText( " - " );
    gd = new GridData( SWT.FILL, SWT.CENTER, false, false );
    m_DataRangeSpacerLabel.setLayoutData( gd );
    // Data range maximum text
    m_DataRangeMaxText = new Text( m_DataRangeComposite, SWT.BORDER | SWT.READ_ONLY | SWT.CENTER );
    m_DataRangeMaxText.setBackground( PlatformUI.getWorkbench().getDisplay().getSystemColor( SWT.COLOR_WHITE ) );
    gd = new GridData( SWT.FILL, SWT.CENTER, true, true );
    m_DataRangeMaxText.setLayoutData( gd );
    // Calculate spacer
    new Label( m_DatasetBrowseComposite, SWT.NONE );
    // Calculate composite
    m_CalculateButtonComposite = new Composite( m_DatasetBrowseComposite, SWT.NONE );
    // The unnamed label created just before this fills the caption column, so the Calculate row
    // keeps the two-column pairing.
    gd = new GridData( SWT.FILL, SWT.FILL, false, true, 1, 1 );
    m_CalculateButtonComposite.setLayoutData( gd );
    gl = new GridLayout( 2, false );
    gl.horizontalSpacing = 0;
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    // The 5-pixel bottom margin keeps the Calculate button off the lower edge of the tab.
    gl.marginBottom = 5;
    m_CalculateButtonComposite.setLayout( gl );
    // Calculate spacer label
    m_CalculateButtonSpacer = new Label( m_CalculateButtonComposite, SWT.NONE );
    gd = new GridData( SWT.LEFT, SWT.CENTER, true, true, 1, 1 );
    // Like the browse spacer, this label grabs the spare width so Calculate sits at the right
    // edge.
    m_CalculateButtonSpacer.setLayoutData( gd );
    // Calculate button
    m_CalculateButton = new Button( m_CalculateButtonComposite, SWT.PUSH );
    m_CalculateButton.setText( "Calculate" );
    m_CalculateButton.setToolTipText( "Calculate min and max for selected variable and date range" );
    m_CalculateButton.setImage( CALCULATE_IMAGE );
    // Calculate starts disabled; setCalculateMinMaxEnabled turns it on and resetForm turns it off
    // again.
    m_CalculateButton.setEnabled( false );
    //   ______________________________________________
    //   | Recent Datasets                             |
    //   |_____________________________________________|
    //   | m_DatasetHistoryTableViewer                 |
    //   |                                             |
    //   |                                             |
    //   |                                     [Open] |
    //   |_____________________________________________|
    m_DatasetHistoryTabItem = new CTabItem( m_DatasetTabFolder, SWT.NONE );
    m_DatasetHistoryTabItem.setText( "Recent Datasets" );
    m_DatasetHistoryTabItem.setToolTipText( "Recent datasets loaded" );
    m_DatasetHistoryParentComposite = new Composite( m_DatasetTabFolder, SWT.NONE );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 );
    m_DatasetHistoryParentComposite.setLayoutData( gd );
    m_DatasetHistoryTabItem.setControl( m_DatasetHistoryParentComposite );
    gl = new GridLayout( 1, false );
    gl.verticalSpacing = 0;
    m_DatasetHistoryParentComposite.setLayout( gl );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true, 3, 1 );
    gd.heightHint = 150;
    // The viewer is built from whatever m_DatasetHistoryTableViewerData holds now; a later
    // setDatasetHistoryTableData replaces the field but not the object this viewer was given.
    // SWT.SINGLE means getHistoricalDatasetSelected sees at most one row.
    m_DatasetHistoryTableViewer = TableViewerUtil.createTableViewer( m_DatasetHistoryParentComposite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER, gd, m_DatasetHistoryTableViewerData );
    // Dataset history buttons composite
    m_DatasetHistoryButtonsComposite = new Composite( m_DatasetHistoryParentComposite, SWT.NONE );
    gl = new GridLayout( 1, false );
    gl.marginWidth = 0;
    m_DatasetHistoryButtonsComposite.setLayout( gl );
    gd = new GridData( SWT.RIGHT, SWT.CENTER, false, false, 2, 1 );
    m_DatasetHistoryButtonsComposite.setLayoutData( gd );
    // Dataset history load button
    m_DatasetHistoryLoadButton = new Button( m_DatasetHistoryButtonsComposite, SWT.NONE );
    m_DatasetHistoryLoadButton.setText( "&Open" );
    // Open is not disabled here; its enabled state starts following the history selection once the
    // listener from addListeners sees a change.
    m_DatasetHistoryLoadButton.setImage( FOLDER_IMAGE );
    //   ______________________________________
    //   | m_ColorRampTabFolder               |
    //   |_____________________________________|
    //   | m_CustomColorRampComposite         |
    //   | m_AutomaticColorRampComposite      |
    //   |_____________________________________|
    m_ColorRampTabFolder = new CTabFolder( m_MainComposite, SWT.TOP | SWT.MULTI );
    m_ColorRampTabFolder.setSimple( false );
    m_ColorRampTabFolder.setSelectionBackground( SWTResourceManager.getColor( SWT.COLOR_TITLE_BACKGROUND_GRADIENT ) );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 );
    m_ColorRampTabFolder.setLayoutData( gd );
    m_CustomColorRampTabItem = new CTabItem( m_ColorRampTabFolder, SWT.NONE );
    m_CustomColorRampTabItem.setText( "Custom Color Ramp" );
    m_CustomColorRampTabItem.setToolTipText( "Custom Color Ramp Designer" );
    m_CustomColorRampComposite = new Composite( m_ColorRampTabFolder, SWT.NONE );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 );
    m_CustomColorRampComposite.setLayoutData( gd );
    m_CustomColorRampTabItem.setControl( m_CustomColorRampComposite );
    gl = new GridLayout( 1, false );
    gl.verticalSpacing = 0;
    m_CustomColorRampComposite.setLayout( gl );
    m_ColorRampEditComposite = new Composite( m_CustomColorRampComposite, SWT.NONE );
    gl = new GridLayout( 1, false );
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    gl.verticalSpacing = 0;
    m_ColorRampEditComposite.setLayout( gl );
    gd = new GridData( SWT.FILL, SWT.FILL, true, false, 1, 1 );
    m_ColorRampEditComposite.setLayoutData( gd );
    //   ___________________________________________________________________
    //   | [Import Combo] [Import] | [Clear] [Preset] [Load] [Save]        |
    //   |_________________________________________________________________|
    m_ColorRampOptionsComposite = new Composite( m_ColorRampEditComposite, SWT.NONE );
    gd = new GridData( SWT.FILL, SWT.FILL, true, false, 1, 1 );
    m_ColorRampOptionsComposite.setLayoutData( gd );
    // Seven columns: import combo, Import button, separator, then Clear, Preset, Load and Save.
    gl = new GridLayout( 7, false );
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    gl.horizontalSpacing = 0;
    m_ColorRampOptionsComposite.setLayout( gl );
    // Import combo
    m_ImportColorRampCombo = new Combo( m_ColorRampOptionsComposite, SWT.DROP_DOWN | SWT.READ_ONLY );
    m_ImportColorRampCombo.setToolTipText( "Bundled color ramp selection" );
    m_ImportColorRampCombo.setEnabled( false );
    gd = new GridData( SWT.FILL, SWT.CENTER, true, false );
    m_ImportColorRampCombo.setLayoutData( gd );
    // Import button
    m_ImportColorRampButton = new Button( m_ColorRampOptionsComposite, SWT.NONE );
    m_ImportColorRampButton.setText( "&Import" );
    m_ImportColorRampButton.setToolTipText( "Import the selected bundled color ramp" );
    m_ImportColorRampButton.setEnabled( false );
    // Divider
    Label separatorLabel = new Label( m_ColorRampOptionsComposite, SWT.SEPARATOR );
    gd = new GridData( SWT.CENTER, SWT.CENTER, false, false );
    gd.horizontalIndent = 2;
    gd.widthHint = 4;
    // The separator is made as tall as the Import button so the divider spans the button row.
    gd.heightHint = m_ImportColorRampButton.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y;
    separatorLabel.setLayoutData( gd );
    // Other buttons
    m_ClearColorRampButton = new Button( m_ColorRampOptionsComposite, SWT.NONE );
    m_ClearColorRampButton.setText( "Clear" );
    m_ClearColorRampButton.setToolTipText( "Clear the custom color color classes defined" );
    m_ClearColorRampButton.setEnabled( false );
    m_PresetColorRampButton = new Button( m_ColorRampOptionsComposite, SWT.NONE );
    m_PresetColorRampButton.setText( "&Preset" );
    m_PresetColorRampButton.setToolTipText( "Generate custom color ramp classes from a preset" );
    m_PresetColorRampButton.setEnabled( false );
    // Load color ramp button
    m_LoadColorRampButton = new Button( m_ColorRampOptionsComposite, SWT.NONE );
    m_LoadColorRampButton.setText( "L&oad..." );
    m_LoadColorRampButton.setToolTipText( "Load a color ramp from a color ramp file" );
    m_LoadColorRampButton.setEnabled( false );
    // Save color ramp button
    m_SaveColorRampButton = new Button( m_ColorRampOptionsComposite, SWT.NONE );
    m_SaveColorRampButton.setText( "&Save..." );
    m_SaveColorRampButton.setToolTipText( "Save custom color ramp to a color ramp file" );
    // Import, its combo, Clear, Preset and Load are switched together by
    // setColorRampEditorEnabled; Save has its own switch, setColorRampSaveEnabled.
    m_SaveColorRampButton.setEnabled( false );
    // Color item editor
    m_ColorItemEditor = new ColorItemEditor( m_ColorRampEditComposite, SWT.NONE );
    gd = new GridData( SWT.FILL, SWT.FILL, false, false, 1, 1 );
    m_ColorItemEditor.getComposite().setLayoutData( gd );
    // Custom color ramp
    gd = new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 );
    gd.widthHint = 600;
    gd.heightHint = 150;
    // Same ordering rule as the history table: column definitions come from
    // m_ColorItemTableViewerData as it stands at this point.
    m_ColorItemTableViewer = TableViewerUtil.createTableViewer( m_CustomColorRampComposite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER, gd, m_ColorItemTableViewerData );
    // Automatic color ramp tab
    m_AutomaticColorRampTabItem = new CTabItem( m_ColorRampTabFolder, SWT.NONE );
    m_AutomaticColorRampTabItem.setText( "Automatic Color Ramp" );
    m_AutomaticColorRampTabItem.setToolTipText( "Continuous color ramp customizer" );
    m_AutomaticColorRampComposite = new Composite( m_ColorRampTabFolder, SWT.NONE );
    m_AutomaticColorRampTabItem.setControl( m_AutomaticColorRampComposite );
    gl = new GridLayout( 1, false );
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    m_AutomaticColorRampComposite.setLayout( gl );
    // Palette editor
    m_ColorRampPaletteEditor = new ColorRampPaletteEditor( m_AutomaticColorRampComposite, SWT.NONE );
    gd = new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 );
    m_ColorRampPaletteEditor.getColorRampEditorComposite().setLayoutData( gd );
    //   ____________________________________________
    //   | Help                    [Cancel] [Load]    |
    //   |____________________________________________|
    m_LoadCancelButtonComposite = new Composite( m_MainComposite, SWT.NONE );
    gl = new GridLayout( 3, false );
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    m_LoadCancelButtonComposite.setLayout( gl );
    gd = new GridData( SWT.FILL, SWT.FILL, true, false );
    m_LoadCancelButtonComposite.setLayoutData( gd );
    // Help label
    m_HelpLabel = new Label( m_LoadCancelButtonComposite, SWT.PUSH );
    m_HelpLabel.setAlignment( SWT.CENTER );
    m_HelpLabel.setImage( HELP_IMAGE );
    m_HelpLabel.setText( "" );
    m_HelpLabel.setToolTipText( "Launch help" );
    gd = new GridData( SWT.LEFT, SWT.CENTER, true, false, 1, 1 );
    m_HelpLabel.setLayoutData( gd );
    // Cancel button
    m_CancelButton = new Button( m_LoadCancelButtonComposite, SWT.PUSH );
    m_CancelButton.setAlignment( SWT.CENTER );
    m_CancelButton.setText( "&Cancel" );
    m_CancelButton.setToolTipText( "Cancel dataset load operation" );
    // OK button
    m_OkButton = new Button( m_LoadCancelButtonComposite, SWT.CENTER );
    m_OkButton.setAlignment( SWT.CENTER );
    m_OkButton.setText( "&Load" );
    m_OkButton.setToolTipText( "Begin dataset load operation" );
    m_OkButton.setEnabled( false );
    // Buttons are handed to ViewUtil in two groups: the color ramp toolbar and the remaining push
    // buttons.
    ViewUtil.setButtonLayoutData( new Button[] { m_ImportColorRampButton, m_ClearColorRampButton, m_PresetColorRampButton, m_LoadColorRampButton, m_SaveColorRampButton } );
    ViewUtil.setButtonLayoutData( new Button[] { m_BrowseLocalButton, m_BrowseRemoteButton, m_InfoButton, m_CalculateButton, m_DatasetHistoryLoadButton, m_CancelButton, m_OkButton } );
    // The dialog always opens on the Browse Dataset and Custom Color Ramp tabs.
    m_DatasetTabFolder.setSelection( m_DatasetBrowseTabItem );
    m_ColorRampTabFolder.setSelection( m_CustomColorRampTabItem );
    // Pack dialog
    getShell().pack();
    // Move dialog
    getShell().setLocation( getParent().getLocation().x + ( getParent().getSize().x / 2 ) - ( getShell().getSize().x / 2 ), getParent().getLocation().y + ( getParent().getSize().y / 2 ) - ( getShell().getSize().y / 2 ) );
    // Listeners are attached only after every widget exists, since addListeners dereferences all
    // of them. The shell is packed before centering because the position uses its packed size: x =
    // parentX + parentWidth/2 - shellWidth/2, so a parent at 100 with width 800 and a shell 600
    // wide gives 100 + 400 - 300 = 200, with integer division.
    addListeners();
    return this;
  }

  @Override
  public Composite getColorRampEditorComposite()
  {
    // Like the other getters, this is valid only after createView, since the editor and widgets do
    // not exist before it.
    return m_ColorRampPaletteEditor.getColorRampEditorComposite();
  }

  @Override
  public int getColorRampImportSelectionIndex()
  {
    // Returns -1 when nothing is selected, as SWT Combo does; setColorRampImportSelections always
    // selects an item when it has one.
    return m_ImportColorRampCombo.getSelectionIndex();
  }

  @Override
  public Optional<Double> getColorRampRangeMax()
  {
    // Empty when the palette editor holds no maximum, for example after setMinMax received a value
    // that did not parse.
    return m_ColorRampPaletteEditor.getColorRampRangeMax();
  }

  @Override
  public Optional<Double> getColorRampRangeMin()
  {
    return m_ColorRampPaletteEditor.getColorRampRangeMin();
  }

  @Override
  public Range<Double> getColorRampRangeMinMax()
  {
    return m_ColorRampPaletteEditor.getColorRampRangeMinMax();
  }

  @Override
  public String getDatasetFilenameAlias()
  {
    // Trimmed, so a field holding only spaces yields an empty string.
    return m_DatasetFilenameAliasText.getText().trim();
  }

  @Override
  public String getDatasetVariableAlias()
  {
    return m_DatasetVariableAliasText.getText().trim();
  }

  @Override
  public int getDateEndSelectionIndex()
  {
    // The index is read through ComboCellEditor.getSelectionIndexPreferred rather than straight
    // from the combo, and the start index uses the same call with the same flag.
    return ComboCellEditor.getSelectionIndexPreferred( m_DateEndCombo, true );
  }

  @Override
  public ImmutableList<String> getDates()
  {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    // Only the start combo is read; setDates always gives both combos the same array, so both
    // would return the same list.
    builder.add( m_DateStartCombo.getItems() );
    return builder.build();
  }

  @Override
  public int getDateStartSelectionIndex()
  {
    return ComboCellEditor.getSelectionIndexPreferred( m_DateStartCombo, true );
  }

  @Override
  public String getFilePath()
  {
    // Returned untrimmed, exactly as typed or as last set by setFilePath.
    return m_FilePathText.getText();
  }

  @Override
  public DataModelXML getHistoricalDatasetSelected()
  {
    // Only the first element matters because the table allows a single selection; with nothing
    // selected the array is empty and null is returned. Class.cast throws ClassCastException if
    // the viewer input holds anything but DataModelXML.
    IStructuredSelection sselection = ( IStructuredSelection ) m_DatasetHistoryTableViewer.getSelection();
    Object[] selections = sselection.toArray();
    if ( selections.length > 0 )
      return DataModelXML.class.cast( selections[0] );
    return null;
  }

  @Override
  public LoaderType getLoaderType()
  {
    return m_LoaderType;
  }

  @Override
  public Palette getPalette()
  {
    return m_ColorRampPaletteEditor.getPalette();
  }

  @Override
  public String getVariable()
  {
    // Keeps only the text before the first space, so an entry "salinity (psu)" gives "salinity".
    // With no selection the text is empty, and "".split(" ") yields one empty element, so the
    // result is "" rather than an exception.
    return m_VariableCombo.getText().split( " " )[0];
  }

  @Override
  public boolean isTilingEnabled()
  {
    // Reads only the enable radio, so the result is false both when Animation Optimized is chosen
    // and when neither radio has been set.
    return m_TilingEnableRadioButton.getSelection();
  }

  @Override
  public Object open()
  {
    // A new shell and widget set is built on every call. VIEW_PRE_OPEN fires after the widgets
    // exist but before the shell is shown, so a listener can fill lists and set enabled states
    // before the user sees the form.
    createView();
    firePropertyChange( DataLoaderViewEvent.VIEW_PRE_OPEN );
    Shell parent = getParent();
    // Repeats the centering already done in createView, here guarded against a missing parent or
    // shell.
    if ( getShell() != null && parent != null )
      getShell().setLocation( getParent().getLocation().x + ( getParent().getSize().x / 2 ) - ( getShell().getSize().x / 2 ), getParent().getLocation().y + ( getParent().getSize().y / 2 ) - ( getShell().getSize().y / 2 ) );
    if ( getShell() != null )
    {
      getShell().open();
      // layout runs after open so the contents are positioned against the shell as actually shown.
      getShell().layout();
    }
    // Keyboard focus always starts on the Local browse button, whatever the loader type.
    m_BrowseLocalButton.setFocus();
    firePropertyChange( DataLoaderViewEvent.VIEW_POST_OPEN );
    // The result is always null; outcomes reach the controller as property-change events, not as a
    // return value.
    return null;
  }

  @Override
  public void removePropertyChangeListener( PropertyChangeListener p_Listener )
  {
    super.removePropertyChangeListener( p_Listener );
    // Mirrors addPropertyChangeListener, so a listener removed from the dialog stops hearing both
    // editors too.
    if ( m_ColorItemEditor != null )
      m_ColorItemEditor.removePropertyChangeListener( p_Listener );
    if ( m_ColorRampPaletteEditor != null )
      m_ColorRampPaletteEditor.removePropertyChangeListener( p_Listener );
  }

  @Override
  public void resetForm()
  {
    // Clears only the dataset-dependent fields (dates, variables, data range) and disables Load
    // and Calculate; the path, aliases, tiling choice and color ramp are left as they were.
    m_DateStartCombo.removeAll();
    m_DateStartCombo.setEnabled( false );
    m_DateEndCombo.removeAll();
    m_DateEndCombo.setEnabled( false );
    m_VariableCombo.removeAll();
    m_VariableCombo.setEnabled( false );
    m_OkButton.setEnabled( false );
    m_CalculateButton.setEnabled( false );
    m_DataRangeMinText.setText( "" );
    m_DataRangeMaxText.setText( "" );
  }

  @Override
  public void selectDateEnd( int p_Index )
  {
    // SWT does not fire Selection for a programmatic select, so an empty event is sent by hand; it
    // reaches the listener from addListeners and raises DATE_END_SELECTION_CHANGED as if the user
    // had picked the item.
    m_DateEndCombo.select( p_Index );
    m_DateEndCombo.notifyListeners( SWT.Selection, new Event() );
  }

  @Override
  public void selectDateStart( int p_Index )
  {
    // Same synthetic event as selectDateEnd, here raising DATE_START_SELECTION_CHANGED.
    m_DateStartCombo.select( p_Index );
    m_DateStartCombo.notifyListeners( SWT.Selection, new Event() );
  }

  @Override
  public void selectVariable( int p_Index )
  {
    // Same synthetic event, raising VARIABLE_SELECTION_CHANGED so dependent fields update as for a
    // user pick.
    m_VariableCombo.select( p_Index );
    m_VariableCombo.notifyListeners( SWT.Selection, new Event() );
  }

  @Override
  public void setAutomaticColorRampSelected()
  {
    m_ColorRampTabFolder.setSelection( m_AutomaticColorRampTabItem );
  }

  @Override
  public void setCalculateMinMaxEnabled( boolean p_IsEnabled )
  {
    m_CalculateButton.setEnabled( p_IsEnabled );
  }

  @Override
  public void setColorItems( List<ColorItem> p_ColorRampList )
  {
    // The list is copied to an array as viewer input; how the rows render depends on the table
    // data set before createView.
    m_ColorItemTableViewer.setInput( p_ColorRampList.toArray() );
  }

  @Override
  public void setColorItemTableData( ITableViewerData<ColorItem> p_TableViewerData )
  {
    // Takes effect only if called before createView, because the color item viewer is built from
    // this field there.
    Preconditions.checkArgument( p_TableViewerData != null, "Table viewer data cannot be null." );
    m_ColorItemTableViewerData = p_TableViewerData;
  }

  @Override
  public void setColorItemToEdit( ColorItem p_ColorItem )
  {
    // Loads the item into the editor and moves focus there so it can be edited at once.
    m_ColorItemEditor.setFrom( p_ColorItem );
    m_ColorItemEditor.setFocus();
  }

  @Override
  public void setColorRampEditorEnabled( boolean p_Enabled )
  {
    m_ImportColorRampButton.setEnabled( p_Enabled );
    m_ImportColorRampCombo.setEnabled( p_Enabled );
    m_ClearColorRampButton.setEnabled( p_Enabled );
    m_PresetColorRampButton.setEnabled( p_Enabled );
    m_LoadColorRampButton.setEnabled( p_Enabled );
    // Save is not touched here; its state follows setColorRampSaveEnabled alone.
    m_ColorItemEditor.setEnabled( p_Enabled );
  }

  @Override
  public void setColorRampImportSelections( List<String> p_Choices, String p_InitialSelection )
  {
    Preconditions.checkArgument( p_Choices != null, "Choices may not be null." );
    Preconditions.checkArgument( p_InitialSelection != null, "Initial selection may not be null" );
    m_ImportColorRampCombo.removeAll();
    // indexOf runs on the given list, and a missing initial selection (-1) falls back to the first
    // item: with ["a","b"], "c" selects index 0 while "b" selects index 1.
    int selectionIndex = p_Choices.indexOf( p_InitialSelection );
    m_ImportColorRampCombo.setItems( p_Choices.toArray( new String[0] ) );
    m_ImportColorRampCombo.select( selectionIndex >= 0 ? selectionIndex : 0 );
  }

  @Override
  public void setColorRampRangeMax( Optional<Double> p_MaxValue )
  {
    m_ColorRampPaletteEditor.setColorRampRangeMax( p_MaxValue );
  }

  @Override
  public void setColorRampRangeMin( Optional<Double> p_MinValue )
  {
    m_ColorRampPaletteEditor.setColorRampRangeMin( p_MinValue );
  }

  @Override
  public void setColorRampSaveEnabled( boolean p_Enabled )
  {
    m_SaveColorRampButton.setEnabled( p_Enabled );
  }

  @Override
  public void setCustomColorRampSelected()
  {
    m_ColorRampTabFolder.setSelection( m_CustomColorRampTabItem );
  }

  @Override
  public void setDatasetFilenameAlias( String p_DatasetFilenameAlias )
  {
    // Null becomes "" and surrounding blanks are trimmed; the field is enabled only for non-empty
    // text, so "  " leaves it empty and disabled while " Run A " shows "Run A" enabled.
    String alias = MoreObjects.firstNonNull( p_DatasetFilenameAlias, "" ).trim();
    boolean enabled = !Strings.isNullOrEmpty( alias );
    m_DatasetFilenameAliasText.setText( alias );
    m_DatasetFilenameAliasText.setEnabled( enabled );
  }

  @Override
  public void setDatasetHistoryItems( List<DataModelXML> p_Datasets )
  {
    m_DatasetHistoryTableViewer.setInput( p_Datasets.toArray() );
    // With rows present the first one is selected, and JFace reports that selection to the
    // listener from addListeners, which enables Open.
    if ( !p_Datasets.isEmpty() )
      m_DatasetHistoryTableViewer.setSelection( new StructuredSelection( p_Datasets.get( 0 ) ) );
  }

  @Override
  public void setDatasetHistoryTableData( ITableViewerData<DataModelXML> p_TableViewerData )
  {
    // Same ordering rule as setColorItemTableData: only a value set before createView reaches the
    // history viewer.
    Preconditions.checkArgument( p_TableViewerData != null, "Table viewer data cannot be null." );
    m_DatasetHistoryTableViewerData = p_TableViewerData;
  }

  @Override
  public void setDatasetVariableAlias( String p_DatasetVariableAlias )
  {
    String alias = MoreObjects.firstNonNull( p_DatasetVariableAlias, "" ).trim();
    // Same rules as setDatasetFilenameAlias: null becomes "", text is trimmed, and the field is
    // enabled only when something remains.
    boolean enabled = !Strings.isNullOrEmpty( alias );
    m_DatasetVariableAliasText.setText( alias );
    m_DatasetVariableAliasText.setEnabled( enabled );
  }

  @Override
  public void setDates( List<String> p_DateList )
  {
    // Both combos receive the same array, so an index means the same timestep in either; an empty
    // list leaves both without items.
    String[] array = new String[p_DateList.size()];
    for ( int i = 0; i < array.length; i++ )
      array[i] = p_DateList.get( i );
    m_DateStartCombo.setItems( array );
    m_DateEndCombo.setItems( array );
  }

  @Override
  public void setDateSelectionEnabled( boolean p_Enabled )
  {
    // The two date combos are always enabled or disabled together.
    m_DateStartCombo.setEnabled( p_Enabled );
    m_DateEndCombo.setEnabled( p_Enabled );
  }

  @Override
  public void setFilePath( String p_FilePath )
  {
    m_FilePathText.setText( p_FilePath );
    if ( !Strings.isNullOrEmpty( p_FilePath ) )
      m_FilePathText.setSelection( p_FilePath.length() );
    m_DatasetTabFolder.setSelection( m_DatasetBrowseTabItem );
    // The Browse tab is brought forward so the new path is visible, and the synthetic Selection
    // event raises FILE_PATH_CHANGED as if the user had confirmed the path.
    m_FilePathText.notifyListeners( SWT.Selection, new Event() );
  }

  @Override
  public void setInfoEnabled( boolean p_Enabled )
  {
    m_InfoButton.setEnabled( p_Enabled );
  }

  @Override
  public void setLoadEnabled( boolean p_Enabled )
  {
    m_OkButton.setEnabled( p_Enabled );
  }

  @Override
  public void setMinMax( String p_Min, String p_Max )
  {
    // The text fields show the raw strings, with null shown as empty, even when they are not
    // numbers.
    m_DataRangeMinText.setText( p_Min != null ? p_Min : "" );
    m_DataRangeMaxText.setText( p_Max != null ? p_Max : "" );
    try
    {
      // Both values must parse before either is applied: min "1.5" with max "n/a" fails on max,
      // and the catch clears both ends, so the palette range is never left half set. checkNotNull
      // turns a null into an exception handled the same way.
      Double min = Double.parseDouble( Preconditions.checkNotNull( p_Min ) );
      Double max = Double.parseDouble( Preconditions.checkNotNull( p_Max ) );
      m_ColorRampPaletteEditor.setColorRampRangeMin( Optional.of( min ) );
      m_ColorRampPaletteEditor.setColorRampRangeMax( Optional.of( max ) );
    }
    catch ( Exception e )
    {
      m_ColorRampPaletteEditor.setColorRampRangeMin( Optional.<Double>empty() );
      m_ColorRampPaletteEditor.setColorRampRangeMax( Optional.<Double>empty() );
    }
  }

  @Override
  public void setPalette( Palette p_Palette )
  {
    m_ColorRampPaletteEditor.setPalette( p_Palette );
  }

  @Override
  public void setPalettes( ImmutableSet<Palette> p_Palettes, Palette p_InitialSelection )
  {
    m_ColorRampPaletteEditor.setPalettes( p_Palettes, p_InitialSelection );
  }

  @Override
  public void setTilingEnabled( boolean p_Enabled )
  {
    // Both radios are set because a programmatic setSelection on one SWT radio does not clear its
    // sibling.
    m_TilingDisableRadioButton.setSelection( !p_Enabled );
    m_TilingEnableRadioButton.setSelection( p_Enabled );
  }

  @Override
  public void setVariables( List<String> p_VariableList )
  {
    // Any earlier selection is lost; no variable is selected until selectVariable runs or the user
    // picks one.
    m_VariableCombo.removeAll();
    m_VariableCombo.setItems( p_VariableList.toArray( new String[0] ) );
  }

  @Override
  public void setVariableSelectionEnabled( boolean p_Enabled )
  {
    m_VariableCombo.setEnabled( p_Enabled );
  }

  @Override
  public void setVisible( Boolean p_IsVisible )
  {
    // Hides or shows the shell without disposing it, so the form keeps its state while hidden.
    getShell().setVisible( p_IsVisible );
  }

  @Override
  public ColorRamp showChoiceDialog( ColorRamp[] p_ColorRamps )
  {
    // The choice dialog is parented to the first shell of the workbench display, not to this
    // dialog's shell, and its open result is returned unchanged.
    return new ColorRampChoiceDialog( PlatformUI.getWorkbench().getDisplay().getShells()[0], p_ColorRamps ).open();
  }


}
