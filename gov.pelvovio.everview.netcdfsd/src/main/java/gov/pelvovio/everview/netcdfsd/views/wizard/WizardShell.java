/*
 * Builds an Eclipse view that walks the user through subsetting NetCDF grids. The user picks an
 * input file, optionally with a batch of further files, and an output path, then chooses grids and
 * adds date range, seasonal, data value and spatial constraints before export. createPartControl
 * builds the seven tabs in index order and attaches listeners only afterwards, so every widget
 * field must exist before createAndAttachListeners runs. User actions write into the subset,
 * NetCDF, shape and point models, and those models' property changes come back through the
 * reaction methods, which redraw rule rows, point rows and shape controls. Pressing Next on the
 * last tab starts a background job that subsets the input file and then each batch file, reopening
 * each batch file and reselecting the same grid positions before its subset.
 */
package gov.pelvovio.everview.netcdfsd.views.wizard;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;
import gov.pelvovio.everview.common.dialogs.DateRangeDialog;
import gov.pelvovio.everview.common.jobs.MinMaxJob;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.Messages;
import gov.pelvovio.everview.netcdfsd.common.ActionRemoveDataValueFilter;
import gov.pelvovio.everview.netcdfsd.common.ActionRemoveFilter;
import gov.pelvovio.everview.netcdfsd.common.ActionRemoveSeasonalFilter;
import gov.pelvovio.everview.netcdfsd.common.AttributeContextFeatureObjectArrayFactory;
import gov.pelvovio.everview.netcdfsd.common.DefaultedIStructuredContentProvider;
import gov.pelvovio.everview.netcdfsd.constraints.ConstraintRule;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueRule;
import gov.pelvovio.everview.netcdfsd.constraints.DateRangeConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.IdentifyObjectConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.RectangularConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalRule;
import gov.pelvovio.everview.netcdfsd.dialogs.LoadPointListDialog;
import gov.pelvovio.everview.netcdfsd.dialogs.SelectCrsDialog;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObject;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectData;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataNameEditor;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataNameLabelProvider;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataSelectedEditor;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataSelectedLabelProvider;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataTypeEditor;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataTypeLabelProvider;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectKMLModel;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectXMLModel;
import gov.pelvovio.everview.netcdfsd.preferences.PrefKey;
import gov.pelvovio.everview.netcdfsd.preferences.PrefVal;
import gov.pelvovio.everview.netcdfsd.subset.NetCDFBox;
import gov.pelvovio.everview.netcdfsd.subset.SubsetJob;
import gov.pelvovio.everview.netcdfsd.util.SelectionsCounter;
import gov.pelvovio.everview.netcdfsd.views.NetCDFModel;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.everview.netcdfsd.views.SubsetModel;
import gov.pelvovio.everview.netcdftv.views.NetCDFTVView;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.internal.view.util.classes.NumberVerifyListener;
import gov.pelvovio.jem.spatial.model.GeometryModel;
import gov.pelvovio.jem.spatial.model.Variables;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import gov.pelvovio.jem.spatial.model.shp.ShapefileUtil;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.geotools.data.FeatureSource;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.util.factory.GeoTools;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import ucar.ma2.MAMath;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GeoGrid;

/**
 * The wizard view part, which walks the user through the subset settings and launches subset jobs.
 * <p>
 * It lays out the subsetting wizard as a tab folder with tabs along the bottom, and a right-aligned
 * file information label above the tabs: an Open tab with single-file and hidden batch inputs, a
 * data-series tab, an identify-object table, the date/time and data value filter tabs, and a help and
 * navigation strip. The widget fields are set by the tab builders and stay null until those methods
 * run. The shape model and the viewer factory are fixed for the life of the view.
 * <p>
 * It hosts the wizard tabs and rebuilds its controls when the subset, point and shape models report
 * changes.
 */
public class WizardShell extends ViewPart
{

    /**
     * Public identifier of this view, equal to the fully qualified class name.
     */
    public static final String ID = WizardShell.class.getName();

  /**
   * A class to share logs.
   */
  private static final Logger logger = Logger.getLogger(WizardShell.class);

    /**
     * Display of the view's shell, assigned in createPartControl. It is static so the static
     * helper addListItemToComposite can fetch the hand cursor from it. That makes it null until a
     * view has been created, and every instance of this class shares it.
     */
    private static Display m_MyDisplay;

    /**
     * Position in the shape model's attribute list of the attribute picked in the combo, or -1
     * before any pick. actionSelectAttribute derives it through m_MapAttributeIDToUI, and
     * getAllSelectedFeatures reads feature attributes by it.
     */
    int m_AttribSelIndex = -1;
    /**
     * Toggles the hidden batch composite on the Open tab. It stays disabled until the UI job that
     * follows a successful open enables it.
     */
    private Button                          m_BatchAddMoreFilesButton;

  	// Widget definitions for Batch file mode
		private Composite m_BatchComposite;
    /**
     * Opens a directory dialog whose choice lands in m_BatchDestFolder; a cancelled dialog leaves
     * the field as it was.
     */
    private Button                          m_BatchDestButton;

  /**
   * The destination location to save subsetted netcdf data to.
   */
  private Text m_BatchDestFolder;

  /**
   * The list of batch file from loading a batch file.
   */
  private List<String> m_BatchFileList; // batch view
  /**
   * Holds the batch input paths. The widget's items are the source that counts: getBatchFileList
   * copies them into m_BatchFileList each time a grid selection or an export needs them.
   */
  private ListViewer m_BatchListViewer;
    /**
     * Opens a multi-select file dialog and appends the chosen paths to the batch list.
     */
    private Button                          m_BtnAddInputFile;
    /**
     * Removes every selected batch path; with no selection the handler does nothing.
     */
    private Button                          m_BtnRemoveInputFile;

    /**
     * Passed to the selected-column editor each time createIOTable rebuilds the identify-object
     * table, so all rebuilt tables share one counter for the life of the view.
     */
    protected final SelectionsCounter m_Counter;
    /**
     * Coordinate reference choices for the shapefile and point-list dialogs. Callers keep the text
     * after the first comma, so each entry must be a label, one comma, then the code: "WGS 84,
     * EPSG:4326".split(",")[1].trim() gives "EPSG:4326". The dialogs return the index of the
     * chosen entry, so reordering the array changes which code an index means.
     */
    final String[]                          m_CrsSelectText       = {
            "NAD83 / Florida East (ftUS), EPSG:2236",
            "NAD83(HARN) / Florida East, EPSG:2777",
            "NAD83(HARN) / Florida East (ftUS), EPSG:2881",
            "NAD83 / Florida GDL Albers, EPSG:3086",
            "WGS 84 / World Mercator, EPSG:3395",
            "NAD83(NSRS2007) / Florida East, EPSG:3511",
            "NAD83(NSRS2007) / Florida East (ftUS), EPSG:3512",
            "NAD83(NSRS2007) / Florida GDL Albers, EPSG:3513",
            "NAD83(HARN), EPSG:4140",
            "NAD 83, EPSG:4269",
            "WGS 84, EPSG:4326",
            "WGS 84 (geocentric), EPSG:4328",
            "NAD83(HARN) (geocentric), EPSG:4362",
            "NAD27 / UTM Zone 17N, EPSG:26717",
            "NAD27 / Florida East, EPSG:26758",
            "NAD 83 / UTM Zone 17N, EPSG:26917",
            "NAD 83 / Florida East, EPSG:26958",
            "WGS 72 / UTM Zone 17N, EPSG:32217",
            "WGS 72BE / UTM Zone 17N, EPSG:32417",
            "WGS 84 / UTM Zone 17N, EPSG:32617",
            "WGS 84 / BLM 17N (ftUS), EPSG:32667" };
    /**
     * Shown only while the custom date filtering box is ticked; the listener ties its visibility
     * to the box's selection.
     */
    private Composite                       m_CustomDateFilteringComposite;
    /**
     * Shown only while the data value filtering box is ticked. Export passes the data value
     * constraint only while that box is ticked, whatever rules this composite shows.
     */
    private Composite                       m_DataValueCustomFilteringComposite;

  /**
   * The flag indicating whether the user should enable custom Data Value
   * filtering.
   */
  private Button m_DataValueEnableCustomFilteringCheckButton;
    /**
     * Adds the range typed into the lower and upper fields as a data value rule through
     * actionAddDataValueFilter.
     */
    private Button                          m_DataValueFilterAddButton;
    /**
     * Runs a min/max job over the selected grids and shows the result in m_DataValueRangesLabel.
     */
    private Button                          m_DataValueFilterCalculateButton; // batch view file list
  // Data Value Filter
  private Composite m_DatavalueFilterComposite;
    /**
     * Loads data value rules from an XML file the user chooses.
     */
    private Button                          m_DatavalueFilterLoadButton;
    /**
     * Lower bound of a new data value rule. A NumberVerifyListener filters keystrokes, and
     * actionAddDataValueFilter reads the text when Add is pressed.
     */
    private Text                            m_DatavalueFilterLowerText;
    /**
     * Saves the current data value rules to XML, asking before it overwrites an existing file.
     */
    private Button                          m_DatavalueFilterSaveButton;
    /**
     * Scrolls m_DatavalueFilterComposite; its minimum size is recomputed each time the rule rows
     * are rebuilt, so the bar tracks the row count.
     */
    private ScrolledComposite               m_DatavalueFilterScrolledComposite;
    private Label                           m_DatavalueFilterStatusLabel;
    /**
     * Upper bound of a new data value rule, filtered the same way as the lower field.
     */
    private Text                            m_DatavalueFilterUpperText;
    /**
     * Shows "Min: ... Max: ..." from the last calculation. It is cleared when a calculation starts
     * and when the grid selection changes, so a stale result never sits next to new grids.
     */
    private Label                           m_DataValueRangesLabel;

  // Date/time Filter
  private Combo m_DateEndCombo;
    /**
     * End of a seasonal range. Its items are month-and-day labels from m_DateRangeFormatter, which
     * also parses the chosen text back.
     */
    private Combo                           m_DateEndFilterCombo;
    /**
     * Holds one Remove button and label per seasonal rule. reactionSeasonalUpdate disposes and
     * rebuilds these rows from the rule list on every change.
     */
    private Composite                       m_DateFilterComposite;
    /**
     * Loads seasonal rules from XML; enabled only once the time range has both ends.
     */
    private Button                          m_DateFilterLoadButton;
    /**
     * Saves seasonal rules to XML; enabled and disabled together with the load button.
     */
    private Button                          m_DateFilterSaveButton;
    /**
     * Scrolls the seasonal rule rows; disabled until both time range combos hold a selection that
     * parses.
     */
    private ScrolledComposite               m_DateFilterScrolledComposite;
    private Label                           m_DateFilterStatusLabel;
    /**
     * Pattern of the start and end time combo items. actionSetTimeConstraints parses the chosen
     * text back with it, and validateDate splits the same text on "-" and a space, so both depend
     * on this exact layout. The fixed-width fields also make the items sort chronologically as
     * plain strings in the TreeSet built by actionGridSelection.
     */
    private final SimpleDateFormat          m_DateFormat;
    /**
     * Adds a whole-month seasonal rule; disabled until the time range has both ends.
     */
    private Button                          m_DateMonthFilterAddButton;
    /**
     * Holds twelve hard-coded English month names, which actionAddMonthFilter parses with a
     * "MMMMM" formatter in the default locale.
     */
    private Combo                           m_DateMonthFilterCombo;
    /**
     * Adds the chosen start and end day labels as one seasonal rule.
     */
    private Button                          m_DateRangeFilterAddButton;
    /**
     * Month name and day of month, with no year. It formats the 366 labels of both seasonal range
     * combos and parses them back, so any chosen label parses; the parsed Dates carry the
     * formatter's default year, not a year taken from the data.
     */
    private final SimpleDateFormat m_DateRangeFormatter;
    /**
     * Start of the overall time range. Its items come from the selected grids' time steps, and a
     * selection change updates the date range constraint.
     */
    private Combo                           m_DateStartCombo;
    /**
     * Start of a seasonal range, filled with the same day labels as the end combo.
     */
    private Combo                           m_DateStartFilterCombo;

  /**
   * The flag indicating whether the user should enable custom Temporal
   * filtering.
   */
  private Button m_EnableCustomDateCheckButton;
    /**
     * Editing support for the check column, rebuilt with the table in createIOTable.
     */
    private IdentifyObjectDataSelectedEditor m_EnabledColumnEditor;
    /**
     * Label provider for the check column, rebuilt with the table.
     */
    private IdentifyObjectDataSelectedLabelProvider m_EnabledColumnLabelProvider;

  /**
   * The flag indicating whether the output NetCDF subset is being exported.
   */
  private Boolean m_FileExporting;
    /**
     * True while at least one grid is selected. When a later tab is chosen while this is false,
     * actionSwitchTab sends the user back to the Data Series tab, index 2.
     */
    private Boolean                         m_FileGridded;
    /**
     * Maps each file URI to its information window. A click on the file information label disposes
     * any window already stored for the current URI before it opens and stores a new one.
     */
    private final HashMap<String, Shell>    m_FileInfoList;
    /**
     * Clickable label above the tabs that opens the metadata window; hidden until a file opens.
     */
    private CLabel                          m_FileInformationLabel;
    /**
     * Set true by the UI job that runs after a successful open. While it is false, choosing any
     * tab beyond Open (index 1) sends the user back to Open.
     */
    private Boolean                         m_FileLoaded;

  // Holds references to open NetCDFView(s).
  private final HashMap<String, NetCDFTVView> m_FileViewTV;
    /**
     * Scratch layout data shared by several builders. Each use assigns a fresh GridData before
     * setting it on a widget, so earlier widgets keep their own instance and reassigning this
     * field never changes them.
     */
    private GridData                        m_GridData;

    // "Help Pane" widgets.
    private CLabel                  m_HelpLabel;

  /**
   * The XML identify-object constraint.
   */

  private final IdentifyObjectConstraint m_IdentifyConstraint;
    /**
     * Reads identify objects from .kml and .kmz files; actionFindIOXMLFile chooses between it and
     * the XML model by file extension.
     */
    private final IdentifyObjectKMLModel    m_IdentifyKMLModel;
    /**
     * Reads identify objects from .xml files. It is also the model handed to the XML subset job
     * when the identify object option is chosen.
     */
    private final IdentifyObjectXMLModel    m_IdentifyModel;
    /**
     * Current identify objects. actionFindIOXMLFile replaces the list with the one a model
     * returns, createIOTable shows it, and getCheckedIdentifyObjects collects the entries whose
     * selected flag is set.
     */
    protected List<IdentifyObjectData> m_IdentifyObjectData;
    /**
     * Table inside m_IdentifyObjectsTableViewer, recreated on every createIOTable call.
     */
    private Table                           m_IdentifyObjectsTable;
    /**
     * Group on the spatial stack that holds the identify-object table. createIOTable disposes the
     * old group before making a new one, so the stack never holds two.
     */
    private Group                           m_IdentifyObjectsTableComposite;
    /**
     * Viewer for m_IdentifyObjectData, recreated with its group.
     */
    private TableViewer                     m_IdentifyObjectsTableViewer;
    /**
     * Opens the NetCDF file dialog; the chosen path then opens the file through a Selection event
     * on the path field.
     */
    private Button                          m_InputFileBrowseButton;

  /**
   * The filepath of the input NetCDF file, as holding a Text object field
   * on the Input Input panel.
   */
  private Text m_InputFileText;
    /**
     * Opens the current file in a table view; disabled until an open succeeds.
     */
    private Button                          m_InputFileViewerLaunchButton;

  /**
   * The filepath of the input XML identify-object file, as holding a Text object field
   * on the Input XML panel.
   */
  private Text m_InputXMLText;

    /**
     * Maps each attribute combo position to an index in the shape model's attribute list. Names
     * containing "the_geom" are left out of the combo, so positions shift: for attributes
     * [the_geom, NAME, AREA] the combo shows NAME and AREA, combo 0 maps to 1 and combo 1 to 2.
     * reactionShapeUpdate clears and refills it together with the combo.
     */
    private final List<Integer> m_MapAttributeIDToUI = new ArrayList<>();
    /**
     * Body font of the start tab's welcome text.
     */
    final Font                              m_MedFont            = SWTResourceManager.getFont( "Arial", 10,
                                                                       SWT.NORMAL );
    /**
     * Parent composite given to createPartControl; the information label, the tab folder and the
     * navigation strip are its children.
     */
    private Composite                       m_MyParentComposite;
  // The main Shell of this component.
  private Shell m_MyShell;
    /**
     * Label provider for the name column of the identify-object table.
     */
    private IdentifyObjectDataNameLabelProvider m_NameColumnLabelProvider;

  /**
   * The Button that navigates to the previous panel in the Wizard.
   */
  private Button m_NavigationBackButton;

  /**
   * The Button that submits the NetCDF file subset request.
   */
  private Button m_NavigationNextButton;

    // "Open Tab" widgets.
    private Button                  m_NavigationQuitButton;

  /**
   * The model for the netCDF attributes and data.
   */
  private final NetCDFModel m_NetCDFModel;
    /**
     * Tab count, with indexes 0 to 6: Start, Open, Data Series, Date/Time, Data Value, Spatial,
     * and the summary tab. tabChange reads a move to index 7 as the export request and clamps the
     * index back to 6.
     */
    private final int                       m_NumberOfTabs       = 7;
    /**
     * Total time steps across the selected grids, summed in actionGridSelection. When it is above
     * zero, the Calculate button first asks for a date range among the combo items.
     */
    private int                             m_NumDates;
    /**
     * Opens the save dialog for the single-file output path.
     */
    private Button                          m_OutputFileBrowseButton;

  /**
   * The filepath of the output NetCDF file, as holding a Text object field
   * on the Output Input panel.
   */
  private Text m_OutputFileText;
    /**
     * Filter on the shape list. It is created at the end of createPartControl and is told the
     * selected attribute and the attribute mapping by actionSelectAttribute and
     * reactionShapeUpdate.
     */
    private UniqueAttributeFilter           m_UniqueAttributeFilter;

  /**
   * A Point-list constraint container for the subset job.
   */
  private final PointListModel m_PointModel;
    /**
     * Header column names returned when the point file opens, offered as x and y choices in the
     * column dialog.
     */
    private String[]                        m_PtListheaderCols;
    /**
     * Summary of the batch paths on the last tab.
     */
    private Text                            m_ReviewBatchFileListTxt;
    /**
     * Container of the summary widgets, laid out again after each fill so texts get sizes for new
     * content.
     */
    private Composite                       m_ReviewComposite;
    /**
     * Grid selection summary, written from the selection list's toString.
     */
    private Text                            m_ReviewDataSeriesText;
    private Text                            m_ReviewDatavalueFiltersText;
    private Text                            m_ReviewDateRangeText;
    /**
     * Copy of the input path, set each time the last tab is entered.
     */
    private Text                            m_ReviewInputFileText;
    private Text                            m_ReviewOutputFileText;
    private Text                            m_ReviewSeasonalFiltersText;
    /**
     * Spatial summary; actionFillReview composes it from the chosen radio option and any identify
     * file path.
     */
    private Text                            m_ReviewSpatialConstraintsText;
    /**
     * The last tab of the folder, index 6.
     */
    private TabItem                         m_ReviewTab;

  // Listener for selection changes in the shape list.
  private ISelectionChangedListener m_ShapeListener;

  // The backing data structure for this view. Holds shape file info.
  private final ShapeModel m_ShapeModel;
    /**
     * Features with a geometry from the last opened shapefile, set by setSimpleFeatureList. It is
     * static and has no initial value, so it is null until a shapefile has opened and it is shared
     * by all instances; reactionShapeUpdate and getAllSelectedFeatures read it.
     */
    private static List<SimpleFeature>      m_ShapeModelFeatureList;
    /**
     * Turns features into shape list elements labelled by the selected attribute.
     * reactionShapeUpdate resets its selected attribute to -1 on every shape model change, until
     * actionSelectAttribute sets a new one.
     */
    private final AttributeContextFeatureObjectArrayFactory m_ShapeViewerFactory;

  /**
   * The flag indicating whether the tabular view of the subset should pop up after.
   */
  private Button m_ShowTablesCheckButton;

  // Spatial filters
  private Combo m_SpatialAttributeCombo;

    // "Spatial Subset Tab" widgets.
    private Composite               m_SpatialBottomComposite;
    /**
     * Opens the CSV dialog for the point file.
     */
    private Button                          m_SpatialBrowsePointFile;
    /**
     * Clears the shapefile path, the status text and the shape model.
     */
    private Button                          m_SpatialClearButton;
    /**
     * Clears the point path and resets the point model.
     */
    private Button                          m_SpatialClearPointFile;

  /**
   * The flag indicating whether the user is requesting a Coordinate-based
   * spatial subset request.
   */
  private Button m_SpatialCoordinatesButton;
    /**
     * Coordinate bounds page of the spatial stack.
     */
    private Composite                       m_SpatialCoordinatesComposite;

  /**
   * An interface to render grid selection widgets.
   */
  private ListViewer m_SpatialGridListViewer;

  /**
   * The flag indicating whether the user is requesting specific identify
   * objects for spatial subset requests.
   */
  private Button m_SpatialIdentifyObjectButton;
    /**
     * Identify object page of the spatial stack.
     */
    private Composite                       m_SpatialIdentifyObjectComposite;
    /**
     * Path of the point file. A Selection event on it, sent by actionFindPointFile, opens the
     * file.
     */
    private Text                            m_SpatialLoadPointFile;
    /**
     * Relabelled between longitude and X by actionGridSelection, following the model's coordinate
     * kind.
     */
    private Label                           m_SpatialMaxXLabel;
    /**
     * One of four bounds fields. Keystrokes are filtered by NumberVerifyListener; a Selection
     * event or losing focus pushes all four values into the rectangular constraint, and
     * reactionAreaUpdate writes the stored constraint back into them.
     */
    private Text                            m_SpatialMaxXText;
    /**
     * Units labels start as "meters" and are replaced with the file's coordinate units when grids
     * are selected.
     */
    private Label                           m_SpatialMaxXUnitsLabel;
    private Label                           m_SpatialMaxYLabel;
    private Text                            m_SpatialMaxYText;
    private Label                           m_SpatialMaxYUnitsLabel;
    private Label                           m_SpatialMinXLabel;
    private Text                            m_SpatialMinXText;
    private Label                           m_SpatialMinXUnitsLabel;
    private Label                           m_SpatialMinYLabel;
    private Text                            m_SpatialMinYText;
    private Label                           m_SpatialMinYUnitsLabel;
    /**
     * Default spatial choice. Selecting it hides the bottom stack but leaves the values on its
     * pages in place; export ignores them because it reads only which radio button is set.
     */
    private Button                          m_SpatialNoneButton;
    /**
     * Point list page of the spatial stack.
     */
    private Composite                       m_SpatialPointComposite;

  /**
   * The flag indicating whether the user is requesting a small, spatial subset.
   */
  private Button m_SpatialPointListButton;
  // Spatial Filter
  private Composite m_SpatialPointListComposite;
    /**
     * Scrolls the point rows; its minimum size is recomputed after each row is added.
     */
    private ScrolledComposite               m_SpatialPointListScrolledComposite;
    /**
     * Opens the shapefile dialog.
     */
    private Button                          m_SpatialShapefileBrowse;

  /**
   * The flag indicating whether the user is requesting a shapefile for point
   * inclusive subset request.
   */
  private Button m_SpatialShapefileButton;
    /**
     * Shapefile page of the spatial stack, hidden at creation.
     */
    private Composite                       m_SpatialShapefileComposite;
    /**
     * Guidance text for shape selection, replaced after each attribute pick.
     */
    private Label                           m_SpatialShapefileStatusLabel;
    /**
     * Shapefile path; a Selection event on it, sent by actionFindShapeFile, opens the file.
     */
    private Text                            m_SpatialShapefileText;
    /**
     * Lists shapes of the open shapefile through a content provider that re-reads the feature
     * collection on each refresh.
     */
    private ListViewer                      m_SpatialShapeListViewer;

  /**
   * The model for the netCDF subset constraints and subset state.
   */
  private final SubsetModel m_SubsetModel; // The backing data structure for the main wizard.

  // The main tab folder from Design Composite.
  private TabFolder m_TabFolder;
    /**
     * Gives the name column whatever width the fixed columns leave. createIOTable assigns a new
     * one with each table it builds.
     */
    protected Runnable                      m_TableRelayout;
    /**
     * Base name of the chosen input file, used in the default output name; null until a file is
     * chosen through the dialog.
     */
    private String                          m_InputFileName;
    /**
     * Tab index shared by the navigation handlers, tabChange and actionSwitchTab. actionSwitchTab
     * may overwrite it when a guard sends the user back.
     */
    private int                             m_TempTabIndex;
    /**
     * Label provider for the type column.
     */
    private IdentifyObjectDataTypeLabelProvider m_TypeColumnLabelProvider;
    /**
     * Supplies the file, destination and yes/no dialogs; created in createPartControl from the
     * view's shell, so it is null before that.
     */
    private WizardFactory                   m_WizardFactory;
    /**
     * Opens the identify object file dialog.
     */
    private Button                          m_XMLBrowseButton;

    /**
     * Add a list item to the composite.  This will add both the text label and the button
     * used to delete the item from a list
     *
     * @param p_Composite
     * @param p_Key
     * @param p_DisplayText
     */
    @SuppressWarnings ( "restriction" )
    private static Button addListItemToComposite( final Composite p_Composite, final Integer p_Key,
            final String p_DisplayText )
    {
        // Each entry gets its own remove button
        Button removeButton = new Button( p_Composite, SWT.NONE );
        // The button's data carries the entry key; the caller attaches the handler that reads it
        // back, so this helper works for rules and points alike.
        removeButton.setText( "Remove" );
        removeButton.setSize( 65, 23 );
        // Depends on the static m_MyDisplay, so it only works after createPartControl has run.
        removeButton.setCursor( m_MyDisplay.getSystemCursor( SWT.CURSOR_HAND ) );
        removeButton.setData( p_Key );

        // The label follows the button, so in a two-column grid every row reads Remove then text,
        // and in a four-column grid two entries share one row.
        Label displayLabel = new Label( p_Composite, SWT.NONE );
        displayLabel.setText( p_DisplayText );
        displayLabel.setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE ) );

        return removeButton;
    }

    /**
     * True when p_AttribList holds p_Att by equals, or holds an element with the same toString
     * text. The second pass lets values of different types match on text, for example Integer 5
     * against Long 5, which equals alone would not match.
     */
    private static boolean includesAttribute( final Object p_Att, final List<Object> p_AttribList )
    {
        if( p_AttribList.contains( p_Att ) )
        {
            return true;
        }
        for( final Object element : p_AttribList )
        {
            if( p_Att.toString().equals( element.toString() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Same calendar day: compares the day, month and year fields and ignores everything else.
     */
    private static boolean isEqual( final LocalDate p_Date1, final LocalDate p_Date2 )
    {
        final int day1 = p_Date1.getDayOfMonth();
        final int day2 = p_Date2.getDayOfMonth();
        final int year1 = p_Date1.getYear();
        final int year2 = p_Date2.getYear();
        final int month1 = p_Date1.getMonthOfYear();
        final int month2 = p_Date2.getMonthOfYear();
        if( ( day1 == day2 ) && ( year1 == year2 ) && ( month1 == month2 ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Null marks a missing or non-numeric value, and actionSetAreaConstraints skips its update
     * when any of the four fields gives null. Double.parseDouble trims surrounding whitespace, so
     * " 12.5 " reads as 12.5.
     */
    private static Double parseDouble( final Text component )
    {
        final String text = component.getText();
        // A null text fails here with NullPointerException. Empty or non-numeric text gets past
        // this check and yields null.
        Preconditions.checkNotNull( text );

        try
        {
            return Double.parseDouble( text );
        }
        catch( final NumberFormatException e )
        {
            return null;
        }
    }

    /**
     * Only logs; a date range change alters no widget.
     */
    private static void reactionDateUpdate()
    {
        logger.debug( "reactionDateUpdate" );
    }

    /**
     * Remove all children from the composite
     *
     * @param p_Composite
     */
    private static synchronized void removeChildren( final Composite p_Composite )
    {
        // Disposes every child and re-lays out the composite. The reaction methods call this
        // before rebuilding rows from a model, so rows are never duplicated and each row's key
        // stays equal to its list position.
        Control[] controls = p_Composite.getChildren();
        for( final Control control : controls )
        {
            control.dispose();
        }
        p_Composite.layout( true, true );
    }

    /**
     * Fills the static feature list from p_FeatureSource, keeping only non-null features that have
     * a default geometry.
     */
    private static void setSimpleFeatureList(
            final FeatureSource<SimpleFeatureType, SimpleFeature> p_FeatureSource )
            throws Exception
            {
        try
        {
            // Built locally and assigned to the static field only after the whole iteration, so a
            // failure part way leaves the previous list in place.
            final List<SimpleFeature> featureList = new ArrayList<SimpleFeature>();

            // try-with-resources closes the iterator on every path, including the failure path
            // below.
            try( FeatureIterator<SimpleFeature> iterator = p_FeatureSource.getFeatures().features() )
            {
                while( iterator.hasNext() )
                {
                    final SimpleFeature feature = iterator.next();
                    if( ( feature != null ) && ( feature.getDefaultGeometry() != null ) )
                    {
                        featureList.add( feature );
                    }
                }
                m_ShapeModelFeatureList = featureList;
            }
            catch( final Exception ex )
            {
                logger.error( ex.getMessage() );
                // Only the message travels into the new Exception; the original stack trace is
                // logged but not chained.
                throw new Exception( ex.getMessage() );
            }
        }
        catch( final Throwable undeclared )
        {
            // Passes any throwable on unchanged, without a checked throws clause for it.
            throw rethrow$( undeclared );
        }
            }

    /**
     * Returns the position of the first item whose date part is the same calendar day as p_Date,
     * or -1 when none is. Items follow m_DateFormat: splitting on "-" gives year, month and "dd
     * HH:mm:ssZ", and splitting that last piece on a space leaves the day. Times are ignored, so
     * when several items share a day the first one wins.
     */
    private static int validateDate( final String[] p_TimeItems, final LocalDate p_Date )
    {
        int index = 0;
        for( final String timeInstance: p_TimeItems )
        {
            final String[] timePieces = timeInstance.split( "-" );

            // Integer.valueOf parses "03" as 3; a malformed item throws NumberFormatException out
            // of the method.
            final int year = Integer.valueOf( timePieces[0] );
            final int month = Integer.valueOf( timePieces[1] );
            final String[] dayPiece = timePieces[2].split( " " );
            final int day = Integer.valueOf( dayPiece[0] );

            final LocalDate thisTimeInstance = new LocalDate( year, month, day );
            if( WizardShell.isEqual( thisTimeInstance, p_Date ) )
            {
                return index;
            }

            index++;
        }

        return -1;
    }

    /**
     * Creates the models and collections only. No widget exists until createPartControl, which
     * also attaches the listeners that connect the models to the widgets.
     */
    public WizardShell()
    {
        // Set up formatters for different use cases
        m_DateRangeFormatter = new SimpleDateFormat( "MMMMM d" );
        // Fixed-width pattern shared by combo filling, parsing in actionSetTimeConstraints and the
        // splitting in validateDate.
        m_DateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss'Z'" );

        m_SubsetModel = new SubsetModel();
        m_NetCDFModel = new NetCDFModel();
        m_ShapeModel = new ShapeModel();
        m_PointModel = new PointListModel();
        m_IdentifyModel = new IdentifyObjectXMLModel();
        m_IdentifyKMLModel = new IdentifyObjectKMLModel();
        m_ShapeViewerFactory = new AttributeContextFeatureObjectArrayFactory();
        // The boxed flags start false, so the tab guards block every tab past Open until a file
        // opens and grids are selected.
        m_FileLoaded = false;
        m_FileGridded = false;
        m_FileExporting = false;
        m_FileInfoList = new HashMap<String, Shell>();
        m_FileViewTV = new HashMap<String, NetCDFTVView>();
        m_IdentifyObjectData = new ArrayList<IdentifyObjectData>();
        m_Counter = new SelectionsCounter();
        m_IdentifyConstraint = new IdentifyObjectConstraint();
        m_BatchFileList = Lists.newArrayList();
    }

    /**
     * Take the current text from the data value filter text fields and add a data value rule
     * to the subset constraint
     */
    protected synchronized void actionAddDataValueFilter()
    {
        String lowerValue = null;
        String upperValue = null;

        // getText throws only when a text widget is disposed; then the error is reported and no
        // rule is added.
        try
        {
            lowerValue = m_DatavalueFilterLowerText.getText();
            upperValue = m_DatavalueFilterUpperText.getText();
        }
        catch( final Exception e )
        {
            logger.error( "An error occurred parsing the data values from the text box.", e );
            Message.setError( "An error occurred parsing the data values from the text box." );
            return;
        }

        // Both bounds are required; one empty field aborts with a message and leaves the
        // constraint unchanged.
        if( ( lowerValue.length() == 0 ) || ( upperValue.length() == 0 ) )
        {
            logger.error( "Error: must have both values specified for range." );
            Message.setError( "Error: must have both values specified for range." );
            return;
        }

        // There is no order check between the bounds here and no success message. Feedback comes
        // from reactionDataValueUpdate, which runs when the subset model reports a change carrying
        // a DataValueConstraint.
        final DataValueConstraint dataValueConstraint = m_SubsetModel.getDataValueConstraint();
        final DataValueRule rule = new DataValueRule( Double.parseDouble( lowerValue ), Double
                .parseDouble( upperValue ) );
        dataValueConstraint.addRule( rule );
    }

    /**
     * Add the selected date range to the seasonal constraints list
     */
    protected synchronized void actionAddDateRangeFilter()
    {
        // Both combos need a selection, because the text of an unselected read-only combo is empty
        // and would not parse.
        final SeasonalConstraint seasonalConstraint = m_SubsetModel.getSeasonalConstraint();

        if( ( m_DateStartFilterCombo.getSelectionIndex() == -1 ) || ( m_DateEndFilterCombo
                .getSelectionIndex() == -1 ) )
        {
            logger.error( "Either start date or end date is not selected." );
            Message.setError( "Either start date or end date is not selected." );
            return;
        }

        try
        {
            // Both labels parse in the formatter's default year, so a range from a December day to
            // a January day gives a start later than its end; the rule receives the two Dates as
            // they are.
            final Date startDate = m_DateRangeFormatter.parse( m_DateStartFilterCombo.getText() );
            final Date endDate = m_DateRangeFormatter.parse( m_DateEndFilterCombo.getText() );

            final SeasonalRule rule = new SeasonalRule( startDate, endDate );
            seasonalConstraint.addRule( rule );
        }
        catch( final ParseException e )
        {
            logger.error( "Couldn't add date range filter.", e );
            Message.setError( "Couldn't add date range filter." );
        }
    }

    /**
     * Add the selected month to the seasonal constraints list
     */
    protected synchronized void actionAddMonthFilter()
    {
        final SeasonalConstraint seasonalConstraint = m_SubsetModel.getSeasonalConstraint();
        // "MMMMM" parses the full month names from the combo; the parsed Date falls on the first
        // day of that month in the formatter's default year.
        final SimpleDateFormat formatter = new SimpleDateFormat( "MMMMM" );

        // Without a selection the read-only combo's text is empty and would not parse, so the
        // method stops with a message.
        if( m_DateMonthFilterCombo.getSelectionIndex() == -1 )
        {
            logger.error( "Couldn't add month filter because no month was selected." );
            Message.setError( "Couldn't add month filter because no month was selected." );
            return;
        }

        try
        {
            final Date date = formatter.parse( m_DateMonthFilterCombo.getText() );

            final SeasonalRule rule = new SeasonalRule( date );
            seasonalConstraint.addRule( rule );
        }
        catch( final ParseException e )
        {
            logger.error( "Couldn't add month filter.", e );
            Message.setError( "Couldn't add month filter." );
        }
    }

    /**
     * Select and apply CRS for the shapefile
     */
    protected synchronized void actionChooseShapeCS()
    {
        // reactionShapeUpdate opens this when the shapefile has no coordinate reference system.
        // The dialog's new value is an array: element 0 tells whether a custom code was typed,
        // element 1 holds that code or an index into m_CrsSelectText.
        final SelectCrsDialog shpCrsDialog = new SelectCrsDialog( m_MyShell, m_CrsSelectText,
                "Shapefile CRS Selection",
                "Unable to read CRS from shapefile. Please select a Coordinate Reference System",
                "Assign CRS" );
        shpCrsDialog.addPropertyChangeListener(
                p_Event -> {
                    final Object[] listValues = (Object[]) p_Event.getNewValue();
                    final boolean customCRS = Boolean.parseBoolean( listValues[0].toString() );
                    String shpCRS = "";
                    if( customCRS )
                    {
                        shpCRS = listValues[1].toString();
                    }
                    else
                    {
                        // Keeps the code after the comma: index 10 selects "WGS 84, EPSG:4326" and
                        // yields "EPSG:4326".
                        shpCRS = m_CrsSelectText[Integer.parseInt( listValues[1].toString() )]
                                .split( "," )[1].trim();
                    }
                    try
                    {
                        // A code the referencing factory cannot resolve ends in an error message;
                        // the dialog is not reopened.
                        m_ShapeModel.setCRS( shpCRS );
                    }
                    catch( final NoSuchAuthorityCodeException | FactoryException e )
                    {
                        logger.error( "Couldn't assign the shapefile CRS.", e );
                        Message.setError( "Couldn't assign the shapefile CRS." );
                    }
                }
                );

        // The assignment happens only inside the listener above, when the dialog fires its
        // property change.
        shpCrsDialog.open();
    }

  /**
   * Rebuilds every text of the last tab from the current widgets and models. actionSwitchTab calls
   * it on each entry to index 6, so the texts always reflect the latest choices. Checked
   * exceptions, for example from closing the feature iterator, leave through rethrow$.
   */
  protected void actionFillReview() {
    // checked exceptions (e.g. from closing the feature iterator) are rethrown unchecked
    try {
      String tempString = "";

      // / update the batch summary
      org.eclipse.swt.widgets.List batchList = m_BatchListViewer.getList();
      // Reads the list widget directly, so paths added or removed since the last grid selection
      // are shown.
      StringBuilder batchFileListBuilder = new StringBuilder(tempString);
      // One path per line after a heading; an empty list shows "No files selected.".
      if (batchList.getItemCount() > 0) {
        String batchItems[] = batchList.getItems();
        for (String item : batchItems) {
          batchFileListBuilder.append(item + "\n");
        }
        // trimToSize only frees buffer space; the text keeps its trailing newline.
        batchFileListBuilder.trimToSize();
        m_ReviewBatchFileListTxt.setText("Files to be batched: \n" + batchFileListBuilder.toString());
      }
      else {
        m_ReviewBatchFileListTxt.setText("No files selected.");
      }

      // / update the data series summary
      List<GridDatatype> gridList = m_SubsetModel.getGridSelection();
      // Null before any grid selection; an empty selection would print "[]".
      if (gridList == null) {
        logger.debug("No Data Series Selected");
        m_ReviewDataSeriesText.setText("No Data Series Selected");
      }
      else {
        String gridListString = gridList.toString();
        logger.debug(gridListString);
        m_ReviewDataSeriesText.setText(gridListString);
      }

      // / update date summary
      int startVal = m_DateStartCombo.getText().length();
      // Either combo without text counts as no interval chosen.
      int endVal = m_DateEndCombo.getText().length();
      if (startVal == 0 || endVal == 0) {
        logger.debug("No time interval chosen.");
        m_ReviewDateRangeText.setText("No time interval chosen.");
      }
      else {
        tempString = "Date/Time Start: " + m_DateStartCombo.getText() + "\n";
        tempString += "Date/Time End:   " + m_DateEndCombo.getText();
        logger.debug(tempString);
        m_ReviewDateRangeText.setText(tempString);
      }

      // / update the Seasonal Filtering summary
      if ((m_EnableCustomDateCheckButton.getSelection())
          && (m_SubsetModel.getSeasonalConstraint().getRuleList().isEmpty() == false)) {
        // Seasonal rules are listed only while the check box is ticked and at least one rule
        // exists. Export uses the same check box to decide whether the seasonal constraint is
        // passed at all.
        tempString = "";
        for (SeasonalRule rule : m_SubsetModel.getSeasonalConstraint().getRuleList()) {
          tempString += rule.toString() + "\n";
        }
        tempString = tempString.trim();
        logger.debug(tempString);
        m_ReviewSeasonalFiltersText.setText(tempString);
      }
      else {
        tempString = "No seasonal filters added.";
        logger.debug(tempString);
        m_ReviewSeasonalFiltersText.setText(tempString);
      }

      // / update the DataValue Filtering summary
      if ((m_DataValueEnableCustomFilteringCheckButton.getSelection())
          && (m_SubsetModel.getDataValueConstraint().getRuleList().isEmpty() == false)) {
        // Same rule for data value filters: listed only while the box is ticked and rules exist.
        tempString = "";
        for (DataValueRule rule : m_SubsetModel.getDataValueConstraint().getRuleList()) {
          tempString += rule.toString() + "\n";
        }
        tempString = tempString.trim();
        logger.debug(tempString);
        m_ReviewDatavalueFiltersText.setText(tempString);
      }
      else {
        tempString = "No data value filters added.";
        logger.debug(tempString);
        m_ReviewDatavalueFiltersText.setText(tempString);
      }

      // / update the spatial constraints summary
      tempString = "";
      // The spatial radio buttons exclude one another, so at most one of the branches below that
      // test them writes text.
      if (m_SpatialNoneButton.getSelection()) {
        tempString += "No spatial constraints selected.";
      }
      else if (m_SpatialShapefileButton.getSelection()) {
        FeatureCollection<SimpleFeatureType, SimpleFeature> features = m_ShapeModel.getFilteredFeatureCollection();
        // Without a filter id, or with an empty filtered collection, no shape has been picked in
        // the list.
        if (m_ShapeModel.getFilterId() == null || features == null || features.isEmpty()) {
          tempString += "No shapes selected.";        
        }
        else {
          tempString += "Selected shapes:";
          // Lists the ID of each feature that passes the shape model's filter; try-with-resources
          // closes the iterator.
          try (FeatureIterator<SimpleFeature> featureIterator = features.features()) {
            while (featureIterator.hasNext()) {
              final SimpleFeature feature = featureIterator.next();
              tempString += "\n  " + feature.getID();
            }
          }
        }
      }
      // Any empty bound replaces the text with a warning rather than listing partial bounds.
      if (m_SpatialCoordinatesButton.getSelection()) {
        // / update SpatialConstraints Filtering summary
        if ((m_SpatialMinXText.getText().isEmpty()) || (m_SpatialMaxXText.getText().isEmpty())
            || (m_SpatialMinYText.getText().isEmpty()) || (m_SpatialMaxYText.getText().isEmpty())) {
          tempString = "No proper spatial constraints were specified.";
        }
        else {
          // Labels follow the model's coordinate kind, matching the labels actionGridSelection
          // sets on the bounds fields.
          if (m_NetCDFModel.isLatLong()) {
            tempString = "Minimum Longitude: " + m_SpatialMinXText.getText() + "\n";
            tempString += "Maximum Longitude:   " + m_SpatialMaxXText.getText() + "\n";
            tempString += "Minimum Latitude: " + m_SpatialMinYText.getText() + "\n";
            tempString += "Maximum Latitude:   " + m_SpatialMaxYText.getText();
          }
          else {
            tempString = "Minimum X: " + m_SpatialMinXText.getText() + "\n";
            tempString += "Maximum X:   " + m_SpatialMaxXText.getText() + "\n";
            tempString += "Minimum Y: " + m_SpatialMinYText.getText() + "\n";
            tempString += "Maximum Y:   " + m_SpatialMaxYText.getText();
          }
        }      
      }
      if (m_SpatialPointListButton.getSelection()) {
        // Lists each loaded point on its own line; an invalid model gives a warning that no
        // spatial constraint will apply.
        if (m_PointModel != null && m_PointModel.isValid()) {
          tempString = "";
          logger.info("# of points : " + m_PointModel.numPoints());
          for (String pointStr : m_PointModel.getPointsAsText()) {
            tempString += pointStr + "\n";
          }
          tempString = tempString.trim();
        }
        else {
          tempString = "No valid points were loaded, there will be no spatial constraints.";
        }
      }
      // Runs whenever an identify file path is present, whatever radio button is chosen, and
      // appends to the text the earlier branch wrote.
      if (!Strings.isNullOrEmpty(m_InputXMLText.getText())) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("The chosen Identify Object XML file is " + m_InputXMLText.getText() + "\n");
        stringBuilder.append("Selected Identify Objects: \n");
        // Only entries whose selected flag is set are listed, each as name then type.
        if (!m_IdentifyObjectData.isEmpty()) {
          for (IdentifyObjectData identifyObjectData : m_IdentifyObjectData) {
            if (identifyObjectData.isSelected()) {
              stringBuilder.append(identifyObjectData.getName() + " " + identifyObjectData.getType() + "\n");
            }
          }
          tempString += stringBuilder.toString();
        }
        else {
          stringBuilder.append(" No Identify Objects Selected.");
          tempString += stringBuilder.toString();
        }
      }
      m_ReviewSpatialConstraintsText.setText(tempString);
      // Lays out again so the texts get sizes that fit their new content.
      m_ReviewComposite.layout(true, true);
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }

  /**
   * Offers the current output path and a default name made of the configured prefix plus the input
   * file name, or plus "file.nc" before any input has been chosen.
   */
  protected synchronized void actionFindDestination() {
    // / choose an output file
    String dir = m_WizardFactory.askForDest(SWT.SAVE,
        new String[] { "*.nc" }, new String[] { "NetCDF File(*.nc)" }, m_OutputFileText
            .getText(), PrefVal.getString(PrefKey.OUTPUT_FILE_PREFIX)
            + ((m_InputFileName != null) ? m_InputFileName : "file.nc"));
    // The dialog's result replaces the output path as returned.
    m_OutputFileText.setText(dir);
  }

  protected synchronized void actionFindIOXMLFile() {
    logger.debug("Finding Identify Object XML/KML File");
    String xmlFileName = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.xml;*.kml;*.kmz" },
        new String[] { " Supported Types  (*.xml, *.kml, *.kmz)"} );
    // A null path throws NullPointerException here, so the body only runs when a path came back.
    if (Preconditions.checkNotNull(xmlFileName) != null) {
      m_InputXMLText.setText(xmlFileName);
      m_InputXMLText.notifyListeners(SWT.Selection, new Event());
      String errorMessage = String.format("Error getting the Identify Objects from the specified file: %s", xmlFileName);
      try {
        // Cleared first, so an extension other than .xml, .kml or .kmz leaves an empty list rather
        // than the previous file's objects.
        m_IdentifyObjectData.clear();
        // The extension checks are case-sensitive, so "FILE.XML" matches neither branch.
        if (xmlFileName.endsWith(".xml")) {
          m_IdentifyObjectData = m_IdentifyModel.setIdentifyObjectDataList(xmlFileName);
        }
        else if (xmlFileName.endsWith(".kml") || xmlFileName.endsWith(".kmz")) {
          m_IdentifyObjectData = m_IdentifyKMLModel.setKMLIdentifyObjectDataList(xmlFileName);
        }
        // Rebuilds the table from the new list; createIOTable returns the same list object it was
        // given.
        m_IdentifyObjectData = createIOTable();
        // Brings the table to the top of the spatial stack only when objects were found; with
        // none, the stack keeps its current page.
        if (!m_IdentifyObjectData.isEmpty()) {
          StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
          sl.topControl = m_IdentifyObjectsTableComposite;
          m_SpatialBottomComposite.layout();
          m_SpatialBottomComposite.setVisible(true);
        }
      } catch (NoSuchAuthorityCodeException e) {
        // Every failure gives the same message naming the file, and the list keeps whatever state
        // the failure left.
        logger.error(errorMessage, e);
        Message.setError(errorMessage);
      } catch (FactoryException e) {
        logger.error(errorMessage, e);
        Message.setError(errorMessage);
      } catch (Exception e) {
        logger.error(errorMessage, e);
        Message.setError(errorMessage);
      }
    }
  }

  protected synchronized void actionFindNetCDFFile() {
    // / choose a NetCDF File
    String inputFileName = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.nc" }, new String[] { "NetCDF File(*.nc)" });
    // A null path throws here, before any field changes.
    inputFileName = Preconditions.checkNotNull(inputFileName);
    m_InputFileText.setText(inputFileName);

    File inputFile = new File(inputFileName);
    m_InputFileName = inputFile.getName();
    // Pattern.quote keeps the dots in the file name from acting as regex wildcards. For
    // "/data/run.nc" the name is "run.nc" and pathParts[0] is "/data/", so the output becomes "/data/"
    // + prefix + "run.nc".
    String[] pathParts = inputFileName.split(Pattern.quote(m_InputFileName));
    // Default output path: the input's directory part plus the configured prefix plus the input's
    // name.
    m_OutputFileText.setText(pathParts[0] + PrefVal.getString(PrefKey.OUTPUT_FILE_PREFIX) + m_InputFileName);
    // The Selection event reaches the listener on m_InputFileText, which opens the file through
    // actionNetCDFFileOpen.
    m_InputFileText.notifyListeners(SWT.Selection, new Event());
  }

  protected synchronized void actionFindPointFile() {
    logger.debug("Finding Point File");
    String pointFileName = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.csv" }, new String[] { "Comma Separated Values(*.csv)" });
    pointFileName = Preconditions.checkNotNull(pointFileName);
    m_SpatialLoadPointFile.setText(pointFileName);
    // Offers CSV files only; the Selection event then runs actionPointFileOpen through the
    // listener on this text.
    m_SpatialLoadPointFile.notifyListeners(SWT.Selection, new Event());
  }

  protected synchronized void actionFindShapeFile() {
    logger.debug("Finding Shape File");
    String shapeFileName = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.shp" }, new String[] { "ESRI ShapeFile(*.shp)" });
    shapeFileName = Preconditions.checkNotNull(shapeFileName);
    m_SpatialShapefileText.setText(shapeFileName);
    // The Selection event runs actionShapefileOpen first; the refresh afterwards re-reads the
    // shape list from the model.
    m_SpatialShapefileText.notifyListeners(SWT.Selection, new Event());
    m_SpatialShapeListViewer.refresh();
  }

  protected synchronized void actionGetPointsFromFile() {
    try {
      // Reads the points using the columns and reference system the column dialog set just before;
      // a failure shows the exception's message.
      m_PointModel.getPointsFromFile();
    } catch (Exception e) {
      String error = e.getMessage();
      logger.error("Error parsing point file: " + error);
      Message.setError(error);
    }
  }

    /**
     * Updates the selected grids on the model and then initializes the date range. GUI controls are enabled/disabled to match the 
     * current data set.
     */
    protected synchronized void actionGridSelection()
            throws Exception {
        // Any throwable leaves unchanged through rethrow$ at the end; the grid list listener and
        // dataGridSelection catch it and report its message.
        try {
            logger.debug("actionGridSelection");

            // get the selected grids
            final IStructuredSelection selection = (IStructuredSelection) m_SpatialGridListViewer.getSelection();
            // Elements are the GridDatatype objects that the grid list's content provider took
            // from the NetCDF model.
            final List<GridDatatype> selectedGrids = selection.toList();
            // An empty selection takes the else branch, which clears the gridded flag and resets
            // the subset model.
            if (selectedGrids.size() != 0) {
                // the selection is valid
                m_FileGridded = true;

                // Bounding box spanning all selected grids.
                final NetCDFBox bb = NetCDFBox.getBoundingBox(selectedGrids);
                final Double maxX = m_SubsetModel.getRectangularConstraint().getMaxX();
                final Double minX = m_SubsetModel.getRectangularConstraint().getMinX();
                final Double maxY = m_SubsetModel.getRectangularConstraint().getMaxY();
                final Double minY = m_SubsetModel.getRectangularConstraint().getMinY();

                // An infinite bound, negative for a maximum or positive for a minimum, counts as
                // unset, so the whole box becomes the area.
                if (Objects.equal(maxX, Double.NEGATIVE_INFINITY) || Objects.equal(maxY, Double.NEGATIVE_INFINITY) ||
                        Objects.equal(minX, Double.POSITIVE_INFINITY) || Objects.equal(minY, Double.POSITIVE_INFINITY)) {
                    // Set area if the bounds have not been set yet
                    m_SubsetModel.getRectangularConstraint().setArea(bb.getMinX(), bb.getMaxX(),
                            bb.getMinY(), bb.getMaxY());

                } else {
                    // Otherwise the area is written only when it already equals the new box, so
                    // bounds the user typed survive a change of grid selection.
                    if ((bb.getMaxX() == maxX) && (bb.getMaxY() == maxY) &&
                            (bb.getMinX() == minX) && (bb.getMinY() == minY)) {
                        // Set area if maxX, maxY, minX, and minY are equal to the new values
                        m_SubsetModel.getRectangularConstraint().setArea(bb.getMinX(), bb.getMaxX(),
                                bb.getMinY(), bb.getMaxY());
                    }
                }

                // Stores the selection before the date range is re-initialised and the combos
                // refilled.
                m_SubsetModel.setGridSelection(selectedGrids);
                m_SubsetModel.getDateRangeConstraint().init();

                if (m_NetCDFModel.isLatLong()) {
                    m_SpatialMinYLabel.setText("Minimum Latitude");
                    m_SpatialMaxYLabel.setText("Maximum Latitude");
                    m_SpatialMinXLabel.setText("Minimum Longitude");
                    m_SpatialMaxXLabel.setText("Maximum Longitude");
                } else {
                    // not lat lon
                    m_SpatialMinYLabel.setText("Minimum Y Coord");
                    m_SpatialMaxYLabel.setText("Maximum Y Coord");
                    m_SpatialMinXLabel.setText("Minimum X Coord");
                    m_SpatialMaxXLabel.setText("Maximum X Coord");
                }

                // "Meter" or "meter" becomes "Meters" and "Degree" or "degree" becomes "Degrees";
                // other units show as the model gives them, and null leaves the labels blank.
                String units = m_NetCDFModel.getCoordUnits();
                if (units != null) {
                    if (units.equals("Meter") || units.equals("meter")) {
                        units = "Meters";
                    }
                    if (units.equals("Degree") || units.equals("degree")) {
                        units = "Degrees";
                    }

                    m_SpatialMinXUnitsLabel.setText(units);
                    m_SpatialMinYUnitsLabel.setText(units);
                    m_SpatialMaxXUnitsLabel.setText(units);
                    m_SpatialMaxYUnitsLabel.setText(units);
                } else {
                    // no units
                    m_SpatialMinXUnitsLabel.setText("");
                    m_SpatialMinYUnitsLabel.setText("");
                    m_SpatialMaxXUnitsLabel.setText("");
                    m_SpatialMaxYUnitsLabel.setText("");
                }

                // New layout data with FILL_BOTH that keeps each combo's width hint, assigned on
                // every selection.
                final GridData gd = new GridData(GridData.FILL_BOTH);
                gd.widthHint = ((GridData) m_DateStartCombo.getLayoutData()).widthHint;
                m_DateStartCombo.setLayoutData(gd);
                final GridData gdEnd = new GridData(GridData.FILL_BOTH);
                gdEnd.widthHint = ((GridData) m_DateEndCombo.getLayoutData()).widthHint;
                m_DateEndCombo.setLayoutData(gdEnd);
                // Old items go before the new time steps are collected.
                m_DateStartCombo.removeAll();
                m_DateEndCombo.removeAll();

                // count the time steps of the selected grids
                m_NumDates = 0;
                for (final GridDatatype grid : selectedGrids) {
                    // Every selected grid must be a GeoGrid for this cast. With two grids of 12
                    // and 24 time steps the count is 36, counted even when steps repeat between
                    // grids.
                    m_NumDates += ((GeoGrid) grid).getTimes().size();
                }

                // Batch mode is on whenever the batch list widget holds at least one path, visible
                // or not.
                boolean isBatch = !getBatchFileList().isEmpty();
                // Sorted and free of duplicates: grids sharing time steps add each formatted time
                // once, and the fixed-width pattern sorts chronologically as text.
                SortedSet<String> timeItems = new TreeSet<>();
                // Collect the dates of each selected grid; in batch mode every file must contain the selected variable
                for (GridDatatype grid : selectedGrids) {
                    if (!isBatch) {
                        // Single-file mode opens the dataset once per selected grid and closes it
                        // through try-with-resources.
                        try (NetcdfFile ncFile = NetcdfDatasets.openDataset(m_NetCDFModel.getURI())) {
                            Variable timeVar =
                                    NetcdfVarReader.getTimeVariable(ncFile, grid.getName());
                            // Dates of the grid's own time variable, formatted with m_DateFormat
                            // as combo items.
                            Date[] dates =
                                    NetcdfVarReader.getDatesLocal(
                                            ncFile, NetcdfUtil.getName(timeVar));
                            for (Date date : dates) {
                                timeItems.add(m_DateFormat.format(date));
                            }
                        } catch (IOException ioe) {
                            // Any IOException ends here, whether from opening or closing: it is
                            // reported as info and rethrown as a checked Exception that stops the
                            // rest of the selection.
                            String m = "Error while closing NetCDF file.";
                            logger.warn(m, ioe);
                            Message.setInfo(m);
                            throw new Exception(m);
                        } catch (Exception e) {
                            // Other failures name the dataset URI and also stop the selection.
                            String m = String.format(
                                    "Error opening NetCDF file: %s",
                                    m_NetCDFModel.getURI());
                            logger.error(m, e);
                            Message.setError(m);
                            throw new Exception(m);
                        }
                    } else {
                        // Batch mode: for each selected grid, the data variables of every batch
                        // file are read again.
                        m_BatchFileList = getBatchFileList();
                        // Counts each variable name once per file that lists it.
                        Multiset<String> varNameSet = HashMultiset.create();
                        for (String file : m_BatchFileList) {
                            try {
                                List<Variable> varList = Variables.getDataVariables(file);
                                varList.stream().map(NetcdfUtil::getName).forEach(name -> varNameSet.add(name));
                            } catch (Exception e) {
                                final String m = e.getMessage();
                                logger.error(
                                        m, e);
                                Message.setError(m);
                                throw new Exception(m, e);
                            }
                        }
                        // A name whose count equals the number of files appears in every file.
                        // With three batch files, a variable found in all three has count 3 and
                        // passes, while count 2 stops the selection with the message below.
                        if (varNameSet.count(grid.getName()) == m_BatchFileList.size()) {
                            // The common variable whose times decide the oldest and newest files.
                            m_NetCDFModel.setBatchDataVariable(grid.getName());
                            try {
                                // Keyed by each file's first date, so the map's first and last
                                // keys give the oldest and newest files; two files with the same
                                // first date keep only the later one in list order.
                                SortedMap<Date, File> dateMap = new TreeMap<>();
                                for (String file : m_BatchFileList) {
                                    dateMap.put(NetcdfVarReader.getDateList(file, m_NetCDFModel.getBatchDataVariable().get())
                                            .get(0), new File(file));
                                }
                                m_NetCDFModel.setOldestFile(dateMap.get(dateMap.firstKey()));
                                m_NetCDFModel.setNewestFile(dateMap.get(dateMap.lastKey()));
                                try {
                                    // Gets dates of the oldest file, puts them in the control
                                    List<Date> oldestDates = NetcdfVarReader.getDateList(m_NetCDFModel.getOldestFile().get()
                                            .getAbsolutePath(),
                                            m_NetCDFModel.getBatchDataVariable().get());
                                    // Only the oldest and newest files' dates fill the combos;
                                    // files in between add nothing to them.
                                    oldestDates.stream().map(m_DateFormat::format).forEach(date -> timeItems.add(date));

                                    // Gets dates of the newest file, puts them in the control
                                    List<Date> newestDates = NetcdfVarReader.getDateList(m_NetCDFModel.getNewestFile().get()
                                            .getAbsolutePath(),
                                            m_NetCDFModel.getBatchDataVariable().get());
                                    newestDates.stream().map(m_DateFormat::format).forEach(date -> timeItems.add(date));
                                } catch (Exception e) {
                                    final String m = e.getMessage();
                                    logger.error(
                                            m,
                                            e);
                                    Message.setError(m);
                                    throw new Exception(m, e);
                                }
                            } catch (Exception e) {
                                final String m = e.getMessage();
                                logger.error(m, e);
                                Message.setError(m);
                                throw new Exception(m, e);
                            }
                        } else {
                            String m = String.format("Selected variable %s does not occur in all files. Please return to "
                                    + "the Open tab and provide a set of files that do contain a common variable.", grid.getName());
                            logger.error(m);
                            Message.setError(m);
                            throw new Exception(m);
                        }
                    }
                }

                // No dates leave the combos empty and disable the date controls below.
                Boolean enabled = timeItems.size() != 0;
                if (enabled) {
                    final String[] timeItemsArray = timeItems.toArray(new String[0]);
                    m_DateStartCombo.setItems(timeItemsArray);
                    m_DateEndCombo.setItems(timeItemsArray);
                    // Restores the model's stored start and end when both are found among the
                    // items; when stored but not found, neither combo gets a selection. Without
                    // stored dates the first and last items are chosen.
                    if (m_NetCDFModel.getStart() != null && m_NetCDFModel.getEnd() != null) {
                        final int startInd = validateDate(timeItemsArray, m_NetCDFModel.getStart());
                        final int endInd = validateDate(timeItemsArray, m_NetCDFModel.getEnd());
                        if (startInd != -1 && endInd != -1) {
                            m_DateStartCombo.select(startInd);
                            m_DateEndCombo.select(endInd);
                        }
                    } else {
                        m_DateStartCombo.select(0);
                        m_DateEndCombo.select(m_DateEndCombo.getItemCount() - 1);
                    }

                    // Pushes the chosen items into the date range constraint and enables the
                    // seasonal controls when both ends parse.
                    actionSetTimeConstraints();
                }
                m_DateStartCombo.setEnabled(enabled);
                m_DateEndCombo.setEnabled(enabled);
                m_DateFilterLoadButton.setEnabled(enabled);
                m_DateFilterSaveButton.setEnabled(enabled);
                m_DateFilterScrolledComposite.setEnabled(enabled);
                m_DateMonthFilterAddButton.setEnabled(enabled);
                m_DateRangeFilterAddButton.setEnabled(enabled);
                m_DateMonthFilterCombo.setEnabled(enabled);
                m_DateStartFilterCombo.setEnabled(enabled);
                m_DateEndFilterCombo.setEnabled(enabled);
                // Any earlier min/max result belonged to the previous selection.
                m_DataValueRangesLabel.setText("");

                // Recomputed so the seasonal rule list scrolls to fit its rows.
                m_DateFilterScrolledComposite.setMinSize(m_DateFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            } else {
                // no grids selected
                m_FileGridded = false;
                // No grid selected: the gridded flag is already cleared, so tabs past Data Series
                // stay blocked, and the subset constraints are reset.
                m_SubsetModel.init();
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * User can Load .xml file that contains existing data filters.
     */
    protected synchronized void actionLoadDataValueFilters() {
        String path = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.xml" },
                new String[] { "XML Data Value Filters File(*.xml)" });
        // A null path throws NullPointerException before the load.
        Preconditions.checkNotNull(path);
        try {
            // Rule rows are redrawn by reactionDataValueUpdate when the subset model reports the
            // change; a failure only shows a message.
            m_SubsetModel.getDataValueConstraint().loadSavedRules(path);
        } catch (Exception e) {
            final String m = "Couldn't open file: " + e.getMessage();
            logger.error(m, e);
            Message.setError(m);
        }
    }

    /**
     * Opens dialog box and user can select a .xml file that will contain the rules.
     */
    protected synchronized void actionLoadDateFilters() {
        String path = m_WizardFactory.askForFile(SWT.OPEN, new String[] { "*.xml" },
                new String[] { "XML Date Filters File(*.xml)" });
        Preconditions.checkNotNull(path);
        try {
            // Same flow as the data value load; rows are redrawn through reactionSeasonalUpdate.
            m_SubsetModel.getSeasonalConstraint().loadSavedRules(path);
        } catch (Exception e) {
            final String m = "An error occurred while opening the file: " + e.getMessage();
            logger.error(m, e);
            Message.setError(m);
        }
    }

    protected synchronized void actionLoadViewer() {
        // URI of the currently opened file; null before any open, which shows an error instead of
        // a view.
        final String fileURI = m_NetCDFModel.getURI();

        if (fileURI == null) {
            Message.setError(Messages.getString("NetCDFView.79"));
        } else {
            this.createTableViewerView(fileURI);
        }
    }

    /**
     * Opens the data file in a job thread in response to the gui. This results in populating the grid widget
     * and in making other GUI control legible. When done, the listener for 'done' calls back on the GUI thread to make the
     * controls available.
     * @param p_FileURI
     *            the URI of the NetCDF file as a String
     */
    protected synchronized void actionNetCDFFileOpen(final String p_FileURI) {

        // An empty path shows an info message and starts nothing; a null path throws.
        if (p_FileURI.equals("")) {
            Message.setInfo(Messages.getString("NetCDFView.78"));
        } else {
            // open the file in a job thread
            final Job job = new Job("Opening file...") {
                @Override
                protected IStatus run(final IProgressMonitor p_Monitor) {
                    try {
                        m_NetCDFModel.open(p_FileURI);
                    } catch (final IOException e) {
                        final String message = "Error opening file: " + e.getMessage();
                        logger.error(message, e);
                        Message.setError(message);
                        // CANCEL_STATUS makes the done listener skip enabling the controls.
                        return Status.CANCEL_STATUS;
                    }
                    return Status.OK_STATUS;
                }
            };

            job.setPriority(Job.LONG);
            job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(final IJobChangeEvent p_Event) {
                    // Compares by identity with the OK singleton that run returns on success.
                    if (job.getResult() == Status.OK_STATUS) {
                        // Done listeners run on the job's thread, so widget changes are posted as
                        // a UI job.
                        new UIJob("Open successful") {
                            @Override
                            public IStatus runInUIThread(final IProgressMonitor monitor) {
                                m_InputFileViewerLaunchButton.setEnabled(true);
                                m_FileInformationLabel.setVisible(true);
                                // Read by actionSwitchTab; tabs unlock only after a successful
                                // open.
                                m_FileLoaded = true;
                                m_NavigationNextButton.setEnabled(true);
                                m_BatchAddMoreFilesButton.setEnabled(true);
                                m_SpatialGridListViewer.refresh();
                                // Selects again the indices already selected after the refresh;
                                // both branches return OK.
                                if (m_SpatialGridListViewer.getList().getSelectionIndices().length > 0) {
                                    final int[] selectionIndices = m_SpatialGridListViewer.getList().getSelectionIndices();
                                    m_SpatialGridListViewer.getList().select(selectionIndices);
                                    return Status.OK_STATUS;
                                } else {
                                    return Status.OK_STATUS;
                                }
                            }
                        }.schedule();

                    }
                }
            });
            job.schedule();
            try {
                // join makes the caller wait until the open finishes, so the subset jobs' batch
                // loops see the new file in m_NetCDFModel before reselecting grids; the UI job
                // above still runs later on the UI thread.
                job.join();
            } catch (InterruptedException e) {
                logger.error("The opening file job could not be joined.", e);
                Messages.showErrorMessage(m_MyShell, "The opening file job could not be joined.");
            }
        }
    }

    protected synchronized void actionPointFileHeaderSelect() {
        // The dialog returns four values: x column index, y column index, a flag for a typed
        // reference code, and either that code or an index into m_CrsSelectText.
        LoadPointListDialog ptListDialog =
                new LoadPointListDialog(m_MyShell, m_PtListheaderCols, m_CrsSelectText,
                        "Point List Header Column Selection",
                        "Select the columns to associate with x/y values",
                        "Read Points From File");
        ptListDialog.addPropertyChangeListener(p_Event -> {
            Object[] listValues = (Object[]) p_Event.getNewValue();
            m_PointModel.setXCol(Integer.parseInt(listValues[0].toString()));
            m_PointModel.setYCol(Integer.parseInt(listValues[1].toString()));
            boolean customCRS = Boolean.parseBoolean(listValues[2].toString());
            String epsgText = "";
            if (customCRS) {
                epsgText = listValues[3].toString();
            } else {
                int index = Integer.parseInt(listValues[3].toString());
                epsgText = m_CrsSelectText[index].split(",")[1].trim();
            }
            // An index of 10 gives the code "EPSG:4326".
            m_PointModel.setCRS(epsgText);
            // Points are read inside the listener, right after the columns and reference system
            // are set.
            actionGetPointsFromFile();
        });
        ptListDialog.open();
    }

    /**
     * Opens the point file named in the point file text field and starts the header column selection.
     */
    protected synchronized void actionPointFileOpen() {
        String fileURI = m_SpatialLoadPointFile.getText();
        if (fileURI.equals("")) {
            // An empty path shows a message and starts nothing.
            Message.setInfo(Messages.getString("NetCDFView.79"));
        } else {
            // start the point file header selection process with the loaded file
            try {
                // Opening returns the header column names that the column dialog offers.
                m_PtListheaderCols = m_PointModel.open(fileURI);
                actionPointFileHeaderSelect();
            } catch (Exception e) {
                logger.error("Error opening point file " + fileURI, e);
                Message.setError(e.getMessage());
            }
        }
    }

    protected synchronized void actionSaveDataValueFilters() {
        String path = m_WizardFactory.askForFile(SWT.SAVE, new String[]{"*.xml"}, new String[]{"XML Data Value Filters File(*.xml)"});
        // A null path throws before anything is written.
        path = Preconditions.checkNotNull(path);

        try {
            Boolean saveFile = true;

            // Three cases: a file already holding data value rules asks before overwriting, any
            // other existing file asks with a different warning, and a new path saves without
            // asking.
            if (m_SubsetModel.getDataValueConstraint().checkType(path)) {
                if (!m_WizardFactory.askYesNo("Overwrite?", "File contains existing data value constraints. \nDo you want to continue and overwrite the existing file?")) {
                    saveFile = false;
                }
            } else {
                File f = new File(path);
                if (f.exists()) {
                    if (!m_WizardFactory.askYesNo("Overwrite?", "File contains data other than data value constraints. \nDo you want to continue and overwrite the existing file?")) {
                        saveFile = false;
                    }
                }
            }

            if (saveFile) {
                // Answering no to either question skips the save without a message.
                m_SubsetModel.getDataValueConstraint().save(path);
            }

        } catch (Exception e) {
            String message = new StringBuilder("Couldn't save file: ").append(path).toString();
            logger.error(message,e);
            Message.setError(message);
        }
    }

    protected synchronized void actionSaveDateFilters() {

        String path = m_WizardFactory.askForFile(SWT.SAVE, new String[]{"*.xml"}, new String[]{"XML Date Filters File(*.xml)"});
        path = Preconditions.checkNotNull(path);

        try {
            Boolean saveFile = true;

            // Same three-way check as the data value save, applied to seasonal rules.
            if (m_SubsetModel.getSeasonalConstraint().checkType(path)) {
                if (!m_WizardFactory.askYesNo("Overwrite?", "This file contains existing seasonal constraints. \nDo you want to continue and overwrite the existing file?")) {
                    saveFile = false;
                }
            } else {
                File f = new File(path);
                if (f.exists()) {
                    if (!m_WizardFactory.askYesNo("Overwrite?", "This file contains data other than seasonal constraints. \nDo you want to continue and overwrite the existing file?")) {
                        saveFile = false;
                    }
                }
            }

            if (saveFile) {
                m_SubsetModel.getSeasonalConstraint().save(path);
            }

        } catch (Exception e) {
            String message = new StringBuilder("An error occurred while saving the file: ").append(path).toString();
            logger.error(message,e);
            Message.setError(message);
        }
    }

    protected synchronized void actionSelectAttribute() {
        logger.debug("actionSelectAttribute");

        ListViewer shapeList = m_SpatialShapeListViewer;
        Combo attribSel = m_SpatialAttributeCombo;

        // -1 means no attribute is chosen.
        int uiSelIndex = attribSel.getSelectionIndex();

        // The list is disabled but still fed again by setInput below.
        if (uiSelIndex < 0) {
            // List is now invalid.
            shapeList.getList().setEnabled(false);
        } else {
            // Update selected attribute index.
            m_AttribSelIndex = m_MapAttributeIDToUI.get(uiSelIndex);

            // Update shape feature object factory.
            m_ShapeViewerFactory.setSelectedAttribute(m_AttribSelIndex);

            // Update unique attribute filter.
            m_UniqueAttributeFilter.setAttribute(m_AttribSelIndex, m_ShapeModel);

            // Enable proper components.
            shapeList.getList().setEnabled(true);

            // Reset filter and status.
            m_ShapeModel.setFilterId(null);
            // The prompt asks for shapes because the filter was just cleared; shapes picked under
            // the old attribute no longer constrain anything.
            m_SpatialShapefileStatusLabel.setText("Select one or more shapes to use as a constraint.");
        }

        // Should always reset list.
        shapeList.setInput(m_ShapeModel);
    }

    protected synchronized void actionSelectShape() {
        ListViewer shapeListViewer = m_SpatialShapeListViewer;
        IStructuredSelection selection = (IStructuredSelection) shapeListViewer.getSelection();

        // Each selected element stands for one attribute value; getAllSelectedFeatures expands it
        // to every feature carrying that value, so choosing a value held by three features puts
        // three feature IDs into the filter.
        if (!selection.isEmpty()) {
            List<Object> selectedShapes = getAllSelectedFeatures(selection.toList());
            // Filter factory built with the GeoTools default hints.
            FilterFactory ff = CommonFactoryFinder.getFilterFactory(GeoTools.getDefaultHints());
            Set<FeatureId> selectionIds = new HashSet<FeatureId>();

            for (Object o : selectedShapes) {
                // Logs each element's class name at error level.
                logger.error("Shape type: " + o.getClass().getName());

                // Elements are decorated features from the viewer factory or plain features; each
                // kind contributes the ID of the feature it wraps, and any other type is skipped.
                if (o instanceof AttributeContextFeatureObjectArrayFactory.DecoratedFeature) {

                    AttributeContextFeatureObjectArrayFactory.DecoratedFeature feature = (AttributeContextFeatureObjectArrayFactory.DecoratedFeature) o;
                    SimpleFeature shape = feature.getFeature();
                    FeatureId featureId = ff.featureId(shape.getID());

                    selectionIds.add(featureId);

                } else if (o instanceof SimpleFeature) {
                    SimpleFeature shape = (SimpleFeature) o;
                    FeatureId featureId = ff.featureId(shape.getID());

                    selectionIds.add(featureId);
                }
            }

            // The set drops repeated IDs, and the Id filter matches exactly these features.
            Id idFilter = ff.id(selectionIds);
            m_ShapeModel.setFilterId(idFilter);
            logger.debug("Set filter");
        } else {
            // An empty selection clears the filter.
            m_ShapeModel.setFilterId(null);
        }

        logger.debug("actionSelectShape");
    }

    protected synchronized void actionSetAreaConstraints() {
        Double minX = parseDouble(m_SpatialMinXText),
                maxX = parseDouble(m_SpatialMaxXText),
                minY = parseDouble(m_SpatialMinYText),
                maxY = parseDouble(m_SpatialMaxYText);

        // All four fields must parse; a single missing value leaves the constraint untouched and
        // sets only a status message.
        if (minX == null || maxX == null || minY == null || maxY == null) {
            logger.info("Area constraints are invalid.");
            Message.setStatus("Area constraints are invalid.");
        } else {
            logger.debug(new StringBuilder("actionSetAreaConstraints: ")
                    .append(Double.toString(minX))
                    .append(",")
                    .append(Double.toString(maxX))
                    .append(",")
                    .append(Double.toString(minY))
                    .append(",")
                    .append(Double.toString(maxY))
                    .toString()
            );

            RectangularConstraint areaC = m_SubsetModel.getRectangularConstraint();

            // reactionAreaUpdate writes the stored bounds back into the four fields whenever the
            // subset model reports a RectangularConstraint change.
            areaC.setArea(minX, maxX, minY, maxY);
            logger.debug(areaC);
            logger.info("Area constraints updated.");
            Message.setStatus("Area constraints updated.");
        }
    }

    /**
     * Copies the combo selections into the date range constraint and enables the seasonal controls
     * only when both ends parse. It always returns true; a parse failure is logged and leaves the
     * controls as they were, after any end already stored.
     */
    private synchronized boolean actionSetTimeConstraints() {

        logger.debug("actionSetTimeConstraints");

        Combo minC = m_DateStartCombo;
        Combo maxC = m_DateEndCombo;

        DateRangeConstraint dateRange = m_SubsetModel.getDateRangeConstraint();

        try {
            Date start = null;
            Date end = null;
            Boolean enableFiltering = false;

            // An unselected combo leaves that end of the constraint as it was.
            if (minC.getSelectionIndex() != -1) {
                start = m_DateFormat.parse(minC.getText());
                dateRange.setStart(start);
            }

            if (maxC.getSelectionIndex() != -1) {
                end = m_DateFormat.parse(maxC.getText());
                dateRange.setEnd(end);
            }

            // Seasonal filtering needs both ends of the range.
            if (start != null && end != null) {
                enableFiltering = true;
            }

            m_DateFilterScrolledComposite.setEnabled(enableFiltering);
            m_DateMonthFilterAddButton.setEnabled(enableFiltering);
            m_DateRangeFilterAddButton.setEnabled(enableFiltering);
            m_DateStartFilterCombo.setEnabled(enableFiltering);
            m_DateEndFilterCombo.setEnabled(enableFiltering);
            m_DateMonthFilterCombo.setEnabled(enableFiltering);
            m_DateFilterLoadButton.setEnabled(enableFiltering);
            m_DateFilterSaveButton.setEnabled(enableFiltering);
        } catch (ParseException e) {
            logger.error("Unable to parse time constraints.", e);
        }

        return true;
    }

    protected synchronized void actionShapefileOpen() {
        String fileURI = m_SpatialShapefileText.getText();

        // An empty path shows a message and opens nothing.
        if (fileURI.equals("")) {
            Message.setInfo(Messages.getString("NetCDFView.78"));
        } else {
            try {
                // Open shape file
                m_ShapeModel.open(fileURI);

                // Set feature list
                FeatureSource<SimpleFeatureType, SimpleFeature> f = m_ShapeModel.getFeatureSource();
                // The static feature list is filled after open returns, from the model's feature
                // source.
                setSimpleFeatureList(f);

            } catch (Exception e) {
                // Any failure in opening or in reading features is reported with the path.
                String message = new StringBuilder("Error opening shapefile ")
                        .append(fileURI)
                        .append(": ")
                        .append(e.getMessage())
                        .toString();

                logger.error(message,e);
                Message.setError(message);
            }
        }
    }

    /**
     * Applies the navigation guards after any tab change. The first failing guard sends the user
     * back to the earliest tab still missing input: tab 1 without an opened file, input or output
     * path; tab 2 without grids; tab 3 without a chosen time range when times exist; tab 5 with
     * empty coordinate bounds. Choosing tab 5 with a file open and both paths set but no grid
     * lands on tab 2 with a message.
     */
    private void actionSwitchTab() {
        // Clears the status text left by the previous tab.
        Message.setStatus("");

        m_TempTabIndex = m_TabFolder.getSelectionIndex();

        if (m_TempTabIndex > 1 && !m_FileLoaded) {
            m_TabFolder.setSelection(m_TempTabIndex = 1);
            logger.warn("File not loaded. Please open a file to start.");
            Message.setError("File not loaded. Please open a file to start.");
        } else if (m_TempTabIndex > 1 && m_InputFileText.getText().equals("")) {
            m_TabFolder.setSelection(m_TempTabIndex = 1);
            logger.warn("Source file not selected. Please open a file to start.");
            Message.setError("Source file not selected. Please open a file to start.");
        } else if (m_TempTabIndex > 1 && m_OutputFileText.getText().equals("")) {
            m_TabFolder.setSelection(m_TempTabIndex = 1);
            logger.warn("Destination file not selected. Please select a destination file.");
            Message.setError("Destination file not selected. Please select a destination file.");
        } else if (m_TempTabIndex > 2 && !m_FileGridded) {
            m_TabFolder.setSelection(m_TempTabIndex = 2);
            logger.warn("Data series not selected. At least one data series must be selected to start constraining.");
            Message.setError("Data series not selected. At least one data series must be selected to start constraining.");
        } else if (m_TempTabIndex > 3
                && (m_DateStartCombo.getSelectionIndex() == -1 || m_DateEndCombo.getSelectionIndex() == -1)
                && m_DateStartCombo.getItemCount() > 0) {
            // This guard applies only when the combos have items; files without times pass
            // through.
            m_TabFolder.setSelection(m_TempTabIndex = 3);
            Message.setInfo(Messages.getString("NetCDFView.50"));
        } else if (m_TempTabIndex > 5
                && m_SpatialCoordinatesButton.getSelection()
                && (m_SpatialMinXText.getText().length() <= 0
                || m_SpatialMinYText.getText().length() <= 0
                || m_SpatialMaxXText.getText().length() <= 0
                || m_SpatialMaxYText.getText().length() <= 0)) {
            m_TabFolder.setSelection(m_TempTabIndex = 5);
            Message.setInfo(Messages.getString("NetCDFView.80"));
        } else if (m_FileExporting) {
            // While an export runs, the user is held on the last tab and the method returns before
            // the buttons below change, so they stay disabled.
            m_TabFolder.setSelection(6);
            return;
        }

        // Defaults for every tab, narrowed by the switch below.
        m_NavigationBackButton.setEnabled(true);
        m_NavigationNextButton.setText("Next");
        m_NavigationNextButton.setEnabled(true);

        switch (m_TempTabIndex) {
            case 0:
                m_NavigationBackButton.setEnabled(false);
                break;
            // Next stays disabled on Open until the file has loaded.
            case 1:
                if (!m_FileLoaded) {
                    m_NavigationNextButton.setEnabled(false);
                }
                break;
            // Entering the last tab copies both paths, refreshes every summary and relabels Next
            // to "Export"; pressing it then moves to index 7, which tabChange reads as the export
            // request.
            case 6:
                m_ReviewInputFileText.setText(m_InputFileText.getText());
                m_ReviewOutputFileText.setText(m_OutputFileText.getText());
                m_NavigationNextButton.setText("Export");

                // Fill review information here.
                actionFillReview();

                break;
        }
    }

    /**
     * Adds a row for one rule; the Remove handler passes the row key to the callback, which
     * removes that rule from the subset model. Keys are list positions, and the reaction methods
     * rebuild all rows from the list, keeping keys equal to positions.
     */
    private synchronized void addFilteredRuleToComposite(Composite p_Composite, Integer p_Key, String p_DisplayText, final ActionRemoveFilter actionCallback) {
        Button removeButton = addListItemToComposite(p_Composite, p_Key, p_DisplayText);

        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent p_Event) {
                Button selectedButton = (Button) p_Event.widget;
                actionCallback.removeFilter(m_SubsetModel, (Integer) selectedButton.getData());
            }
        });

        // Calling this causes the vertical scrollbar to appear if it is necessary to view the new item.
        p_Composite.getParent().layout(true, true);
    }

    protected void addInputFileToBatchList() {

        // Multi-select, so several files can be added at once.
        FileDialog fd = new FileDialog(m_MyShell, SWT.MULTI);
        fd.setFilterNames(new String[]{"NetCDF File(*.nc)"});
        fd.setFilterExtensions(new String[]{"*.nc"});
        fd.setText("Please choose the file(s) to include.");

        String path = fd.open();
        // FileDialog.open returns null on cancel, which throws NullPointerException with "No files
        // selected!" and adds nothing.
        path = Preconditions.checkNotNull(path, "No files selected!");

        StringBuffer buf = null;
        // getFileNames gives bare names relative to getFilterPath, so each full path is rebuilt.
        // Filter path "/data" and name "a.nc" give "/data/a.nc"; a filter path already ending in
        // the separator gets no second one.
        String[] fileNames = fd.getFileNames();
        String[] filePaths = new String[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            buf = new StringBuffer();

            buf.append(fd.getFilterPath());
            if (buf.charAt(buf.length() - 1) != File.separatorChar) {
                buf.append(File.separatorChar);
            }
            buf.append(fileNames[i]);
            filePaths[i] = buf.toString();
        }

        // Paths are appended as they are; a path already listed is added again.
        m_BatchListViewer.add(filePaths);
    }

    protected void checkSubclass() {
    }

	/**
	 * Attaches the selection, mouse, focus and property-change listeners that
	 * connect the wizard's widgets and models to its actions and reactions.
	 */
	private void createAndAttachListeners() {
		// Clicking a tab directly goes through the same guards as Back and Next.
		m_TabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSwitchTab();
			}
		});
		// Opens a separate window with the current file's metadata.
		m_FileInformationLabel.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent p_Event) {
				// Only one information window per file: close the previous one.
				if (m_FileInfoList.containsKey(m_NetCDFModel.getURI())) {
					Shell fileShell = m_FileInfoList.get(m_NetCDFModel.getURI());
					fileShell.dispose();
				}
				// A Shell without a parent is a top-level window, independent of the wizard's
				// shell.
				Shell fileInfoShell = new Shell();
				fileInfoShell.setLayout(new GridLayout());
				fileInfoShell.setText("File Information");
				fileInfoShell.setSize(600, 600);
				fileInfoShell.setImage(SWTResourceManager.getImage(WizardShell.class, "/icons/Knob Info.png"));
				Text infoText = new Text(fileInfoShell, 2634);
				// Replaces "\n" with the platform line delimiter so the metadata shows on separate
				// lines on every platform.
				infoText.setText(m_NetCDFModel.getMetaData().replace("\n", Text.DELIMITER));
				infoText.setBackground(Display.getDefault().getSystemColor(1));
				infoText.setLayoutData(new GridData(4, 4, true, true));
				Button btnClose = new Button(fileInfoShell, 0);
				btnClose.setText("Close");
				btnClose.setLayoutData(new GridData(16384, 16777216, false, false));
				fileInfoShell.open();
				// Stored under the current URI, so the next click for the same file disposes this
				// window first.
				m_FileInfoList.put(m_NetCDFModel.getURI(), fileInfoShell);
				btnClose.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						fileInfoShell.close();
					}
				});
			}
		});
		// Opens the plug-in's getting-started page in the workbench help system.
		m_HelpLabel.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent p_Event) {
				PlatformUI.getWorkbench().getHelpSystem()
						.displayHelpResource("/gov.pelvovio.everview.netcdfsd.help/html/gettingstarted/maintopic.html");
			}
		});
		m_NavigationQuitButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Closes the view site's shell after confirmation; nothing is saved first.
				if (MessageDialog.openConfirm(null, null, "Are you sure you want to quit? All will be lost.")) {
					m_MyShell.close();
				}
			}
		});
		m_NavigationBackButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// tabChange moves one index back and clamps at 0; actionSwitchTab then applies the
				// guards to the new tab.
				m_TempTabIndex = tabChange("back", m_TabFolder.getSelectionIndex());
				m_TabFolder.setSelection(m_TempTabIndex);
				actionSwitchTab();
			}
		});
		m_NavigationNextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Moving past index 6 makes tabChange start the export before it clamps the index
				// back.
				m_TempTabIndex = tabChange("next", m_TabFolder.getSelectionIndex());
				m_TabFolder.setSelection(m_TempTabIndex);
				actionSwitchTab();
			}
		});
		// Reached through the Selection event that actionFindNetCDFFile sends after setting the
		// path.
		m_InputFileText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionNetCDFFileOpen(m_InputFileText.getText());
			}
		});
		m_InputFileBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindNetCDFFile();
			}
		});
		m_BatchAddMoreFilesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Flips the batch composite's visibility on each press.
				if (m_BatchComposite.isVisible()) {
					m_BatchComposite.setVisible(false);
				}
				else if (!m_BatchComposite.isVisible()) {
					m_BatchComposite.setVisible(true);
				}
			}
		});
		m_InputFileViewerLaunchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionLoadViewer();
			}
		});
		m_OutputFileBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindDestination();
			}
		});
		m_BtnAddInputFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				addInputFileToBatchList();
			}
		});
		m_BtnRemoveInputFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				int[] selectionIndices = m_BatchListViewer.getList().getSelectionIndices();
				if (selectionIndices.length > 0) {
					deleteInputFileFromBatchList(selectionIndices);
				}
			}
		});
		m_BatchDestButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				openFolderDialog();
			}
		});
		m_EnableCustomDateCheckButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				m_CustomDateFilteringComposite.setVisible(m_EnableCustomDateCheckButton.getSelection());
			}
		});
		m_DateMonthFilterAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionAddMonthFilter();
			}
		});
		m_DateRangeFilterAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionAddDateRangeFilter();
			}
		});
		m_DateFilterLoadButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionLoadDateFilters();
			}
		});
		m_DateFilterSaveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSaveDateFilters();
			}
		});
		// One listener serves both time combos, so picking either end runs
		// actionSetTimeConstraints again.
		SelectionAdapter timeConstraintUpdater = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSetTimeConstraints();
			}
		};
		m_DateStartCombo.addSelectionListener(timeConstraintUpdater);
		m_DateEndCombo.addSelectionListener(timeConstraintUpdater);
		m_DataValueEnableCustomFilteringCheckButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				m_DataValueCustomFilteringComposite.setVisible(m_DataValueEnableCustomFilteringCheckButton.getSelection());
			}
		});
		m_DataValueFilterAddButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionAddDataValueFilter();
			}
		});
		m_DatavalueFilterLoadButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionLoadDataValueFilters();
			}
		});
		m_DatavalueFilterSaveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSaveDataValueFilters();
			}
		});
		// Two paths, depending on whether the selected grids have time steps.
		m_DataValueFilterCalculateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// With time steps, a dialog picks start and end indices among the start combo's
				// items, preset to the current combo selections.
				if (m_NumDates > 0) {
					// Let the user choose the date range before calculating.
					DateRangeDialog dialog = new DateRangeDialog(m_MyShell,
							m_DateStartCombo.getItems(),
							m_DateStartCombo.getSelectionIndex(),
							m_DateEndCombo.getSelectionIndex(), "Min/Max Data Values",
							"Get min/max data values from file:", "Calculate");
					// The dialog's new value is an Integer array of start and end indices, passed
					// to the min/max job.
					dialog.addPropertyChangeListener(event -> {
						List<GridDatatype> selectedGrids = m_SubsetModel.getGridSelection();
						Integer[] dateIndices = (Integer[]) event.getNewValue();
						MinMaxJob rangeJob = new MinMaxJob("Calculating min/max", selectedGrids, dateIndices[0], dateIndices[1]);
						rangeJob.addJobChangeListener(new JobChangeAdapter() {
							public void done(IJobChangeEvent e) {
								// A cancelled calculation shows nothing.
								if (e.getResult() == Status.CANCEL_STATUS) {
									return;
								}
								if (rangeJob.hasException()) {
									String message = new StringBuilder("Error calculating min/max: ")
											.append(rangeJob.getExceptionMessage()).toString();
									logger.error(message);
									Message.setError(message);
								}
								else {
									// Job listeners run off the UI thread, so the label is written
									// from a UI job.
									new UIJob("Updating min/max") {
										public IStatus runInUIThread(IProgressMonitor monitor) {
											MAMath.MinMax mm = rangeJob.getMinMax();
											m_DataValueRangesLabel.setText(new StringBuilder("Min: ")
													.append(mm.min).append("\t\tMax: ").append(mm.max).toString());
											return Status.OK_STATUS;
										}
									}.schedule();
								}
								// The completion status is set even after an error message.
								logger.info("Min/max calculation complete.");
								Message.setStatus("Min/max calculation complete.");
							}
						});
						rangeJob.setPriority(30);
						// setUser marks the job as user-started, so the platform shows its
						// progress.
						rangeJob.setUser(true);
						// Clears the old result before the job starts.
						m_DataValueRangesLabel.setText("");
						rangeJob.schedule();
					});
					dialog.open();
				}
				else {
					// Without time steps the job runs over the whole selection with no date range.
					List<GridDatatype> gridList = m_SubsetModel.getGridSelection();
					MinMaxJob job = new MinMaxJob("Calculating min/max", gridList);
					job.addJobChangeListener(new JobChangeAdapter() {
						public void done(IJobChangeEvent e) {
							if (job.hasException()) {
								String message = new StringBuilder("Error calculating min/max: ")
										.append(job.getExceptionMessage()).toString();
								logger.error(message);
								Message.setError(message);
							}
							else {
								new UIJob("Updating min/max") {
									public IStatus runInUIThread(IProgressMonitor monitor) {
										MAMath.MinMax mm = job.getMinMax();
										m_DataValueRangesLabel.setText(new StringBuilder("Min: ")
												.append(mm.min).append("\tMax: ").append(mm.max).toString());
										return Status.OK_STATUS;
									}
								}.schedule();
							}
						}
					});
					job.setPriority(30);
					m_DataValueRangesLabel.setText("");
					job.schedule();
				}
			}
		});
		m_SpatialAttributeCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSelectAttribute();
			}
		});
		// Kept in a field so reactionShapeUpdate can detach it while refreshing the list.
		m_ShapeListener = event -> actionSelectShape();
		m_SpatialShapeListViewer.addSelectionChangedListener(m_ShapeListener);
		// Resets path, status and model; the refresh then empties the shape list.
		m_SpatialClearButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				m_SpatialShapefileText.setText("");
				m_SpatialShapefileStatusLabel.setText("");
				m_ShapeModel.reset();
				m_SpatialShapeListViewer.refresh();
			}
		});
		// Hides the option pages; the values on them stay, and export ignores them because it
		// reads only which radio button is set.
		m_SpatialNoneButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				m_SpatialBottomComposite.setVisible(false);
			}
		});
		// Each spatial option brings its own composite to the top of the stack.
		m_SpatialShapefileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				// Each option puts its page on top of the stack, lays it out and shows the stack,
				// which None may have hidden.
				StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
				sl.topControl = m_SpatialShapefileComposite;
				m_SpatialBottomComposite.layout();
				m_SpatialBottomComposite.setVisible(true);
			}
		});
		m_SpatialCoordinatesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
				sl.topControl = m_SpatialCoordinatesComposite;
				m_SpatialBottomComposite.layout();
				m_SpatialBottomComposite.setVisible(true);
			}
		});
		m_SpatialPointListButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
				sl.topControl = m_SpatialPointComposite;
				m_SpatialBottomComposite.layout();
				m_SpatialBottomComposite.setVisible(true);
			}
		});
		m_SpatialIdentifyObjectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				StackLayout sl = (StackLayout) m_SpatialBottomComposite.getLayout();
				sl.topControl = m_SpatialIdentifyObjectComposite;
				m_SpatialBottomComposite.layout();
				m_SpatialBottomComposite.setVisible(true);
			}
		});
		// One listener serves the four bounds fields; a Selection event or losing focus pushes all
		// four values into the rectangular constraint.
		SelectionAdapter areaConstraintUpdater = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionSetAreaConstraints();
			}
		};
		m_SpatialMinXText.addSelectionListener(areaConstraintUpdater);
		m_SpatialMinYText.addSelectionListener(areaConstraintUpdater);
		m_SpatialMaxXText.addSelectionListener(areaConstraintUpdater);
		m_SpatialMaxYText.addSelectionListener(areaConstraintUpdater);
		FocusListener areaFocusUpdater = new FocusAdapter() {
			public void focusLost(FocusEvent p_Event) {
				actionSetAreaConstraints();
			}
		};
		m_SpatialMinXText.addFocusListener(areaFocusUpdater);
		m_SpatialMinYText.addFocusListener(areaFocusUpdater);
		m_SpatialMaxXText.addFocusListener(areaFocusUpdater);
		m_SpatialMaxYText.addFocusListener(areaFocusUpdater);
		m_XMLBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindIOXMLFile();
			}
		});
		m_SpatialShapefileText.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionShapefileOpen();
			}
		});
		m_SpatialShapefileBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindShapeFile();
			}
		});
		// Grid list selection drives actionGridSelection; its checked exception is logged and
		// rethrown unchecked.
		m_SpatialGridListViewer.addSelectionChangedListener(event -> {
			try {
				actionGridSelection();
				return;
			} catch (Exception e) {
				String message = e.getMessage();
				logger.error(message, e);
				throw new RuntimeException(message, e);
			}
		});
		// The input is set here, after createGridTab has installed the content provider.
		m_SpatialGridListViewer.setInput(m_NetCDFModel);
		// Every NetCDF model change refreshes the grid list and clears the time combos through
		// reactionNetCDFUpdate.
		m_NetCDFModel.addPropertyChangeListener(evt -> reactionNetCDFUpdate());
		// Dispatch subset model changes by the kind of constraint that changed.
		m_SubsetModel.addPropertyChangeListener(evt -> {
			// The event's new value tells which constraint changed; a value of any other type is
			// ignored.
			Object arg = evt.getNewValue();
			if (arg instanceof DateRangeConstraint) {
				reactionDateUpdate();
			}
			if (arg instanceof SeasonalConstraint) {
				reactionSeasonalUpdate();
			}
			if (arg instanceof DataValueConstraint) {
				reactionDataValueUpdate();
			}
			if (arg instanceof RectangularConstraint) {
				reactionAreaUpdate();
			}
		});
		// Any shape model change brings the attribute combo and shape list in line with the model.
		m_ShapeModel.addPropertyChangeListener(evt -> reactionShapeUpdate());
		// Any point model change rebuilds the point rows.
		m_PointModel.addPropertyChangeListener(evt -> reactionPointListUpdate());
		// Reached through the Selection event that actionFindPointFile sends.
		m_SpatialLoadPointFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionPointFileOpen();
			}
		});
		m_SpatialBrowsePointFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				actionFindPointFile();
			}
		});
		// Clears path and points; the rows are rebuilt from the reset model by
		// reactionPointListUpdate.
		m_SpatialClearPointFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent p_Event) {
				m_SpatialLoadPointFile.setText("");
				m_PointModel.reset();
			}
		});
	}

    
    /**
     * Create the data value filtering tab
     */
    private void createDataValueFilteringTab() {
        
        // Index 4 in the tab folder, by the creation order in createPartControl.
        TabItem dataValueFilteringTab = new TabItem(m_TabFolder, SWT.NONE);
        dataValueFilteringTab.setText("Data Value Constraints");
        
        Composite dataValueConstraintsMainComposite = new Composite(m_TabFolder, SWT.NONE);
        dataValueFilteringTab.setControl(dataValueConstraintsMainComposite);
        dataValueConstraintsMainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        dataValueConstraintsMainComposite.setLayout(new GridLayout(1, false));
        
        // Ticking it shows the custom filtering composite; export uses its state to include or
        // drop the data value constraint.
        m_DataValueEnableCustomFilteringCheckButton = new Button(dataValueConstraintsMainComposite, SWT.CHECK);
        m_DataValueEnableCustomFilteringCheckButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        m_DataValueEnableCustomFilteringCheckButton.setText("Enable custom data value filtering");
        
        // Hidden until the check box is ticked.
        m_DataValueCustomFilteringComposite = new Composite(dataValueConstraintsMainComposite, SWT.NONE);
        m_DataValueCustomFilteringComposite.setVisible(false);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        m_DataValueCustomFilteringComposite.setLayout(gridLayout);
        m_DataValueCustomFilteringComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Label dataValueConstraintsLabel = new Label(m_DataValueCustomFilteringComposite, SWT.NONE);
        dataValueConstraintsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        dataValueConstraintsLabel.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        dataValueConstraintsLabel.setText("Data Value Constraints");
        
        Composite dataValueConstraintsComposite = new Composite(m_DataValueCustomFilteringComposite, SWT.NONE);
        dataValueConstraintsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        // Five columns: lower label, lower field, upper label, upper field, Add button.
        GridLayout dataValueConstraintsLayout = new GridLayout(5, false);
        dataValueConstraintsLayout.marginHeight = 2;
        dataValueConstraintsComposite.setLayout(dataValueConstraintsLayout);
        
        Label lblLowerRange = new Label(dataValueConstraintsComposite, SWT.NONE);
        lblLowerRange.setText("Lower Value");
        lblLowerRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        
        m_DatavalueFilterLowerText = new Text(dataValueConstraintsComposite, SWT.BORDER | SWT.RIGHT);
        GridData lowerValueTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        lowerValueTextData.widthHint = 75;
        m_DatavalueFilterLowerText.setLayoutData(lowerValueTextData);
        // Filters keystrokes so the field holds numeric text.
        m_DatavalueFilterLowerText.addListener(SWT.Verify, new NumberVerifyListener());
        
        Label lblUpperRange = new Label(dataValueConstraintsComposite, SWT.NONE);
        lblUpperRange.setText("Upper Value");
        lblUpperRange.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        
        m_DatavalueFilterUpperText = new Text(dataValueConstraintsComposite, SWT.BORDER | SWT.RIGHT);
        GridData upperValueTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        upperValueTextData.widthHint = 75;
        m_DatavalueFilterUpperText.setLayoutData(upperValueTextData);
        m_DatavalueFilterUpperText.addListener(SWT.Verify, new NumberVerifyListener());
        
        m_DataValueFilterAddButton = new Button(dataValueConstraintsComposite, SWT.NONE);
        GridData addButtonData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        addButtonData.widthHint = 55;
        m_DataValueFilterAddButton.setLayoutData(addButtonData);
        m_DataValueFilterAddButton.setText("Add");
        
        Composite dataValuesCalculateComposite = new Composite(m_DataValueCustomFilteringComposite, SWT.NONE);
        dataValuesCalculateComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        // Three columns: prompt, Calculate button, result label.
        GridLayout calculateLayout = new GridLayout(3, false);
        calculateLayout.marginHeight = 2;
        dataValuesCalculateComposite.setLayout(calculateLayout);
        
        Label getRangesLabel = new Label(dataValuesCalculateComposite, SWT.NONE);
        getRangesLabel.setText("Get data value range from file:");
        
        m_DataValueFilterCalculateButton = new Button(dataValuesCalculateComposite, SWT.PUSH);
        m_DataValueFilterCalculateButton.setText("Calculate");
        
        m_DataValueRangesLabel = new Label(dataValuesCalculateComposite, SWT.NONE);
        GridData rangesLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        rangesLabelData.horizontalIndent = 30;
        m_DataValueRangesLabel.setLayoutData(rangesLabelData);
        
        // Always shows the vertical bar and expands its content to fill the area.
        m_DatavalueFilterScrolledComposite = new ScrolledComposite(m_DataValueCustomFilteringComposite, SWT.BORDER | SWT.V_SCROLL);
        m_DatavalueFilterScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        m_DatavalueFilterScrolledComposite.setExpandHorizontal(true);
        m_DatavalueFilterScrolledComposite.setExpandVertical(true);
        m_DatavalueFilterScrolledComposite.setAlwaysShowScrollBars(true);
        
        m_DatavalueFilterComposite = new Composite(m_DatavalueFilterScrolledComposite, SWT.NONE);
        m_DatavalueFilterComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        
        // The rule composite is the scrolled content; its minimum size is computed while it is
        // empty and recomputed as rows are added.
        m_DatavalueFilterScrolledComposite.setContent(m_DatavalueFilterComposite);
        m_DatavalueFilterScrolledComposite.setMinSize(m_DatavalueFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // Two columns match addListItemToComposite's button and label, giving one rule per row.
        m_DatavalueFilterComposite.setLayout(new GridLayout(2, false));
        
        // The status label and the load/save group share the last row of the two-column layout.
        m_DatavalueFilterStatusLabel = new Label(m_DataValueCustomFilteringComposite, SWT.NONE);
        m_DatavalueFilterStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        m_DatavalueFilterStatusLabel.setText("");
        
        Composite loadAndSaveDataValueFiltersComposite = new Composite(m_DataValueCustomFilteringComposite, SWT.NONE);
        loadAndSaveDataValueFiltersComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        loadAndSaveDataValueFiltersComposite.setLayout(new GridLayout(2, false));
        
        m_DatavalueFilterLoadButton = new Button(loadAndSaveDataValueFiltersComposite, SWT.NONE);
        m_DatavalueFilterLoadButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_DatavalueFilterLoadButton.setText("Load...");
        
        m_DatavalueFilterSaveButton = new Button(loadAndSaveDataValueFiltersComposite, SWT.NONE);
        m_DatavalueFilterSaveButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_DatavalueFilterSaveButton.setText("Save...");
    }
    
    
    /**
     * Create the date range and seasonal filtering tab
     */
    private void createDateRangeAndSeasonalFilteringTab() {
        
        // Index 3 in the tab folder.
        TabItem dateRangeAndSeasonalFilteringTab = new TabItem(m_TabFolder, SWT.NONE);
        dateRangeAndSeasonalFilteringTab.setText("Date/Time Constraints");
        
        Composite dateTimeComposite = new Composite(m_TabFolder, SWT.NONE);
        dateRangeAndSeasonalFilteringTab.setControl(dateTimeComposite);
        GridLayout gridLayout = new GridLayout(2, false);
        dateTimeComposite.setLayout(gridLayout);
        
        Label lblTimeRange = new Label(dateTimeComposite, SWT.NONE);
        lblTimeRange.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        lblTimeRange.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        lblTimeRange.setText("Time Range");
        
        Composite startTimeComposite = new Composite(dateTimeComposite, SWT.NONE);
        GridLayout startTimeLayout = new GridLayout(2, false);
        startTimeLayout.marginHeight = 2;
        startTimeComposite.setLayout(startTimeLayout);
        GridData startTimeData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        startTimeData.widthHint = 300;
        startTimeComposite.setLayoutData(startTimeData);
        
        Label lblStartTime = new Label(startTimeComposite, SWT.NONE);
        GridData startLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        startLabelData.widthHint = 70;
        lblStartTime.setLayoutData(startLabelData);
        lblStartTime.setText("Start Time:");
        
        // Read-only combos, filled from the selected grids by actionGridSelection.
        m_DateStartCombo = new Combo(startTimeComposite, SWT.READ_ONLY);
        GridData startTimeComboData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        startTimeComboData.widthHint = 110;
        m_DateStartCombo.setLayoutData(startTimeComboData);
        
        Composite endTimeComposite = new Composite(dateTimeComposite, SWT.NONE);
        GridLayout endTimeLayout = new GridLayout(2, false);
        endTimeLayout.marginHeight = 2;
        endTimeComposite.setLayout(endTimeLayout);
        GridData endTimeData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        endTimeData.widthHint = 300;
        endTimeComposite.setLayoutData(endTimeData);
        
        Label lblEndTime = new Label(endTimeComposite, SWT.NONE);
        GridData endLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        endLabelData.widthHint = 70;
        lblEndTime.setLayoutData(endLabelData);
        lblEndTime.setText("End Time:");
        
        m_DateEndCombo = new Combo(endTimeComposite, SWT.READ_ONLY);
        GridData endTimeComboData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        endTimeComboData.widthHint = 110;
        m_DateEndCombo.setLayoutData(endTimeComboData);
        
        Label separatorLabel = new Label(dateTimeComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        separatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        // Ticking it shows the seasonal filtering composite; export passes the seasonal constraint
        // only while it is ticked.
        m_EnableCustomDateCheckButton = new Button(dateTimeComposite, SWT.CHECK);
        m_EnableCustomDateCheckButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        m_EnableCustomDateCheckButton.setText("Enable custom date filtering");
        
        m_CustomDateFilteringComposite = new Composite(dateTimeComposite, SWT.NONE);
        m_CustomDateFilteringComposite.setVisible(false);
        m_CustomDateFilteringComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        GridLayout customDateFilterLayout = new GridLayout(2, false);
        m_CustomDateFilteringComposite.setLayout(customDateFilterLayout);
        
        Label lblFiltering = new Label(m_CustomDateFilteringComposite, SWT.NONE);
        lblFiltering.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        lblFiltering.setText("Filtering");
        lblFiltering.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        
        Label lblFilterByDate = new Label(m_CustomDateFilteringComposite, SWT.NONE);
        lblFilterByDate.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.BOLD));
        lblFilterByDate.setText("Filter by Date Range");

        Label lblFilterByMonth = new Label(m_CustomDateFilteringComposite, SWT.NONE);
        lblFilterByMonth.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.BOLD));
        lblFilterByMonth.setText("Filter by Month");
        
        Composite filterStartDateRangeComposite = new Composite(m_CustomDateFilteringComposite, SWT.NONE);
        GridLayout startRangeLayout = new GridLayout(2, false);
        startRangeLayout.marginHeight = 2;
        filterStartDateRangeComposite.setLayout(startRangeLayout);
        filterStartDateRangeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label lblStartDate = new Label(filterStartDateRangeComposite, SWT.NONE);
        lblStartDate.setText("Start Date:");
        GridData startDateLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        startDateLabelData.widthHint = 70;
        lblStartDate.setLayoutData(startDateLabelData);
        
        // Disabled until both time range ends are chosen; actionSetTimeConstraints enables it.
        m_DateStartFilterCombo = new Combo(filterStartDateRangeComposite, SWT.READ_ONLY);
        m_DateStartFilterCombo.setEnabled(false);
        GridData startDateComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        startDateComboData.widthHint = 110;
        m_DateStartFilterCombo.setLayoutData(startDateComboData);
        
        Composite filterMonthComposite = new Composite(m_CustomDateFilteringComposite, SWT.NONE);
        filterMonthComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        GridLayout monthLayout = new GridLayout(3, false);
        monthLayout.marginHeight = 2;
        filterMonthComposite.setLayout(monthLayout);
        
        Label lblMonth = new Label(filterMonthComposite, SWT.NONE);
        lblMonth.setText("Month:");
        
        m_DateMonthFilterCombo = new Combo(filterMonthComposite, SWT.READ_ONLY);
        GridData monthComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        monthComboData.widthHint = 110;
        m_DateMonthFilterCombo.setLayoutData(monthComboData);
        m_DateMonthFilterCombo.setEnabled(false);
        
        m_DateMonthFilterAddButton = new Button(filterMonthComposite, SWT.NONE);
        GridData monthAddData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        monthAddData.widthHint = 55;
        m_DateMonthFilterAddButton.setLayoutData(monthAddData);
        m_DateMonthFilterAddButton.setText("Add");
        m_DateMonthFilterAddButton.setEnabled(false);
        
        Composite filterEndDateRangeComposite = new Composite(m_CustomDateFilteringComposite, SWT.NONE);
        GridLayout endRangeLayout = new GridLayout(3, false);
        endRangeLayout.marginHeight = 2;
        filterEndDateRangeComposite.setLayout(endRangeLayout);
        filterEndDateRangeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label lblEndDate = new Label(filterEndDateRangeComposite, SWT.NONE);
        lblEndDate.setText("End Date:");
        GridData endDateLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        endDateLabelData.widthHint = 70;
        lblEndDate.setLayoutData(endDateLabelData);
        
        m_DateEndFilterCombo = new Combo(filterEndDateRangeComposite, SWT.READ_ONLY);
        m_DateEndFilterCombo.setEnabled(false);
        GridData endDateComboData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        endDateComboData.widthHint = 110;
        m_DateEndFilterCombo.setLayoutData(endDateComboData);
        
        m_DateRangeFilterAddButton = new Button(filterEndDateRangeComposite, SWT.NONE);
        GridData endDateAddData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        endDateAddData.widthHint = 55;
        m_DateRangeFilterAddButton.setLayoutData(endDateAddData);
        m_DateRangeFilterAddButton.setText("Add");
        m_DateRangeFilterAddButton.setEnabled(false);
        
        // Fills both range combos with 366 consecutive days: each step adds 86,400,000
        // milliseconds, one day, to a fixed base instant, and only month and day are formatted.
        for (int i = 0; i < 366; ++i) {
            String date = m_DateRangeFormatter.format(new Date(63093600000l + 86400000l * i));
            m_DateStartFilterCombo.add(date);
            m_DateEndFilterCombo.add(date);
        }
        
        // actionAddMonthFilter parses these names with "MMMMM" in the default locale, so they
        // parse only where that locale uses English month names.
        m_DateMonthFilterCombo.add("January");
        m_DateMonthFilterCombo.add("February");
        m_DateMonthFilterCombo.add("March");
        m_DateMonthFilterCombo.add("April");
        m_DateMonthFilterCombo.add("May");
        m_DateMonthFilterCombo.add("June");
        m_DateMonthFilterCombo.add("July");
        m_DateMonthFilterCombo.add("August");
        m_DateMonthFilterCombo.add("September");
        m_DateMonthFilterCombo.add("October");
        m_DateMonthFilterCombo.add("November");
        m_DateMonthFilterCombo.add("December");
        
        // padding
        new Label(m_CustomDateFilteringComposite, SWT.NONE);
        
        Label filterSeparatorLabel = new Label(m_CustomDateFilteringComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        filterSeparatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        
        // Disabled until a full time range is chosen.
        m_DateFilterScrolledComposite = new ScrolledComposite(m_CustomDateFilteringComposite, SWT.BORDER | SWT.V_SCROLL);
        m_DateFilterScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        m_DateFilterScrolledComposite.setExpandHorizontal(true);
        m_DateFilterScrolledComposite.setExpandVertical(true);
        m_DateFilterScrolledComposite.setAlwaysShowScrollBars(true);
        m_DateFilterScrolledComposite.setEnabled(false);
        
        m_DateFilterComposite = new Composite(m_DateFilterScrolledComposite, SWT.NONE);
        m_DateFilterComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        
        m_DateFilterScrolledComposite.setContent(m_DateFilterComposite);
        m_DateFilterScrolledComposite.setMinSize(m_DateFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        // Two columns, one seasonal rule per row.
        m_DateFilterComposite.setLayout(new GridLayout(2, false));
        
        m_DateFilterStatusLabel = new Label(m_CustomDateFilteringComposite, SWT.NONE);
        m_DateFilterStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        m_DateFilterStatusLabel.setText("");
        
        Composite loadAndSaveDateFiltersComposite = new Composite(m_CustomDateFilteringComposite, SWT.NONE);
        loadAndSaveDateFiltersComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        loadAndSaveDateFiltersComposite.setLayout(new GridLayout(2, false));
        
        m_DateFilterLoadButton = new Button(loadAndSaveDateFiltersComposite, SWT.NONE);
        m_DateFilterLoadButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_DateFilterLoadButton.setText("Load...");
        
        m_DateFilterSaveButton = new Button(loadAndSaveDateFiltersComposite, SWT.NONE);
        m_DateFilterSaveButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        m_DateFilterSaveButton.setText("Save...");
    }

    /**
     * Builds the Data Series tab, index 2: a multi-select list of the NetCDF model's valid grids.
     * Its selection listener and input are attached later, in createAndAttachListeners.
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
        // setBounds has no lasting effect once the GridLayout arranges the composite.
        lblPleaseSelectThe.setBounds(10, 10, 408, 19);
        lblPleaseSelectThe.setText("Please select the data series to subset (only 2D/3D grids are shown)");

        Label     lblToSelectMultiple = new Label(composite, SWT.NONE);
        lblToSelectMultiple.setBounds(12, 32, 295, 13);
        lblToSelectMultiple.setText("To select multiple grids, hold the Ctrl key");

				// List Box for the data grids.
        //
        org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(composite, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL);
        // The list above is multi-select, so several grids can be chosen with Ctrl.
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        m_SpatialGridListViewer = new ListViewer (list);

        //
        // Add elements for the spatial grid list. We use the list of valid grids
        // known to this application.
        //
        m_SpatialGridListViewer.setContentProvider(new DefaultedIStructuredContentProvider () {

            // Shared empty array returned while no valid file is open.
            private final Object[] dummy= new Object[] {};

            @Override
            public Object[] getElements (
                    final Object inputElement)
            {

                // Only the model's valid grids are listed; before any open, or after a failed one,
                // the list is empty.
                return m_NetCDFModel.isValid() ? m_NetCDFModel.getValidGrids().toArray() : dummy;
            }
        });
    }



    /**
     * Rebuilds the identify-object table on the spatial stack and fills it from
     * m_IdentifyObjectData, returning that same list. It runs after each identify file load, so
     * any earlier group, table and editors are replaced.
     */
    private List<IdentifyObjectData> createIOTable ()
    {

        // First, the content.
        if (m_IdentifyObjectsTableComposite != null && !m_IdentifyObjectsTableComposite.isDisposed()) {
            // The old group is disposed, so the stack holds one table group at a time.
            m_IdentifyObjectsTableComposite.dispose();
        }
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
        // The name column gets the stack's width less 50 and the three fixed widths: a stack 800
        // wide gives 800 - 50 - 325 = 425.
        Integer nameColumnWidth = m_SpatialBottomComposite.getSize().x - 50 - (checkColumnWidth + typeColumnWidth + calculationMethodColumnWidth);

        // Set the columns to behave as we like (editors and functional label providers)
        m_EnabledColumnLabelProvider		= new IdentifyObjectDataSelectedLabelProvider();
        // The check column's editor shares m_Counter with every earlier table.
        m_EnabledColumnEditor 					= new IdentifyObjectDataSelectedEditor(m_IdentifyObjectsTableViewer, m_Counter);
        m_NameColumnLabelProvider		    = new IdentifyObjectDataNameLabelProvider();
        // The name and type editors are constructed for their effect on the viewer; no reference
        // is kept.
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
                    // On relayout the name column takes the table's width less the fixed widths
                    // and 5: a table 700 wide gives 700 - 330 = 370.
                    Integer availTableSpace = m_IdentifyObjectsTable.getSize().x - (checkColumnWidth + typeColumnWidth + calculationMethodColumnWidth + 5);

                    // Attribute the dynamic column
                    nameColumn.getColumn().setWidth(availTableSpace);
                }
            };

        // Important functionality provided by the platform.
        m_IdentifyObjectsTable.setHeaderVisible(true);
        m_IdentifyObjectsTable.setLinesVisible(true);
        // Each element of the input array becomes one row.
        m_IdentifyObjectsTableViewer.setContentProvider(ArrayContentProvider.getInstance());


          // Check if there are any identify objects. Must wire them into table viewer if any.
          if( !m_IdentifyObjectData.isEmpty() || !Objects.equal(m_IdentifyObjectData, null)){
              // The input is an array copy of the list, so later changes to the list need a new
              // setInput.
              m_IdentifyObjectsTableViewer.setInput(m_IdentifyObjectData.toArray(new IdentifyObjectData[0]));
          }

          return m_IdentifyObjectData;
    }

    /**
     * A help pane, followed by a navigation widget
     * comprising Quit, Back, and Next.
     */
    private void createNavigationAndHelp ()
    {

        // Three columns: help, navigation buttons, padding label.
        Composite composite = new Composite(m_MyParentComposite, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        composite.setLayout(new GridLayout(3, false));

        // First, help.
        Composite helpComposite = new Composite(composite, SWT.NONE);
        helpComposite.setLayout(new GridLayout (1, false));
        m_HelpLabel = new CLabel(helpComposite, SWT.NONE);
        // Help cursor over the label.
        m_HelpLabel.setCursor(new Cursor(m_MyDisplay,SWT.CURSOR_HELP));

        m_HelpLabel.setText("Help");
        m_HelpLabel.setImage(SWTResourceManager.getImage(WizardShell.class, "/icons/Knob Help.png"));
        m_HelpLabel.setFont(SWTResourceManager.getFont("Arial", 10, SWT.BOLD));

        // Navigation just comprises three buttons: Quit, Back, and Next.
        Composite   buttonComposite=    new Composite (composite, SWT.NONE);
        buttonComposite.setLayoutData (new GridData (SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
        // Equal column widths for Quit, Back and Next.
        buttonComposite.setLayout (new GridLayout (3, true));

        // 1. Quit.
        m_NavigationQuitButton= new Button (buttonComposite, SWT.NONE);
        GridData gridData_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gridData_1.widthHint = 55;
        m_NavigationQuitButton.setLayoutData(gridData_1);
        m_NavigationQuitButton.setText("&Quit");

        // 2. Back. Disabled at outset.
        m_NavigationBackButton = new Button(buttonComposite, SWT.NONE);
        GridData gridData_11 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gridData_11.widthHint = 55;
        m_NavigationBackButton.setLayoutData(gridData_11);
        m_NavigationBackButton.setText("&Back");
        // Back stays disabled on the Start tab; actionSwitchTab enables it on every other tab.
        m_NavigationBackButton.setEnabled (false);

        // 3. Next.
        m_NavigationNextButton = new Button(buttonComposite, SWT.NONE);
        GridData gridData_12 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gridData_12.widthHint = 55;
        m_NavigationNextButton.setLayoutData(gridData_12);
        // Next is enabled at start so the user can leave the Start tab.
        m_NavigationNextButton.setText("&Next");

        // Finally, pad with a label.
        new Label(composite, SWT.NONE);
    }

    /**
     * Builds the Open tab, index 1: input path with Browse, Add More and View; output path with
     * Browse; and a hidden batch composite holding the destination folder, the batch list and the
     * table check box.
     */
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
        // Three empty labels fill the rest of the first row of four, so path, Browse, Add More and
        // View start the second row.
        new Label(inputFileComposite, SWT.NONE);
        new Label(inputFileComposite, SWT.NONE);
        new Label(inputFileComposite, SWT.NONE);

        // Text to show the name of the of input file.
        m_InputFileText = new Text(inputFileComposite, SWT.BORDER);
        // Only the path field takes extra width.
        m_GridData = new GridData (GridData.FILL, SWT.CENTER, true, false, 1, 1);
        m_InputFileText.setLayoutData(m_GridData);

        // Button to open a file browse dialog for choosing the input file.
        m_InputFileBrowseButton = new Button(inputFileComposite, SWT.NONE);
        m_InputFileBrowseButton.setText("Browse...");

        // The button for the user to be able to add batch files for the subset to be applied to.
        m_BatchAddMoreFilesButton = new Button(inputFileComposite, SWT.NONE);
        m_BatchAddMoreFilesButton.setText("Add More");
        // Enabled by the UI job that follows a successful open.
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
        lblPleaseChooseA_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        lblPleaseChooseA_1.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
        lblPleaseChooseA_1.setText("Please choose a destination file name for the subset");

        // Text to show the name of the of output file.
        m_OutputFileText = new Text(outputFileComposite, SWT.BORDER);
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
				// Hidden until Add More is pressed; paths in the batch list still make a batch run
				// while it is hidden.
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
				// Spells out the batch rules, including where outputs go with and without a
				// destination folder.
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

				new Label(m_DestFolderComposite, SWT.NONE);
				// An empty folder means each batch output goes next to its input and the single
				// output keeps its chosen path.
				m_BatchDestFolder = new Text(m_DestFolderComposite, SWT.BORDER);
				m_BatchDestFolder.setLayoutData(new GridData (GridData.FILL, SWT.CENTER, true, false, 1, 1));
				m_BatchDestButton = new Button(m_DestFolderComposite, SWT.NONE  );
				m_BatchDestButton.setText("&Browse...");

      // BATCH FILES LIST - TOP LEVEL - HALF MAXIMUM - FIRST LABEL - SECOND LIST WITH BUTTONS
  			Composite m_BatchListComposite = new Composite(m_BatchComposite, SWT.NONE);
  			// Spans two rows so the list takes the remaining height.
  			m_BatchListComposite.setLayoutData(new GridData (GridData.FILL, GridData.FILL, true, true, 1, 2));
  			GridLayout gl_m_BatchListComposite = new GridLayout(2, false);
  			gl_m_BatchListComposite.marginWidth = 0;
  			gl_m_BatchListComposite.marginHeight = 0;
  			m_BatchListComposite.setLayout(gl_m_BatchListComposite);

  			  Label lblListOfInput = new Label(m_BatchListComposite, SWT.NONE  );
  			  lblListOfInput.setLayoutData(new GridData (SWT.LEFT, GridData.FILL, true, false, 1, 1));
  			  lblListOfInput.setFont(org.eclipse.wb.swt.SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
			    lblListOfInput.setText("List of Input Files:");

					new Label(m_BatchListComposite, SWT.NONE);
					// Multi-select, so Remove can take several paths at once.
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
			// Off by default; in batch runs its state decides whether each result opens in a
			// table, provided the preference allows tables at all.
			m_ShowTablesCheckButton.setText ("Show the table viewer for each file upon completion");
			m_ShowTablesCheckButton.setSelection(false);
    }


	/**
	 * Builds the whole view. m_MyDisplay must be set before the builders because helpers use it
	 * for cursors, tabs are created in index order, listeners are attached only after every widget
	 * exists, and the unique attribute filter is added last.
	 */
	@Override
	public void createPartControl( Composite parentComposite )
	{
		m_MyShell = this.getViewSite().getShell();
		m_MyDisplay = m_MyShell.getDisplay();
		m_WizardFactory = new WizardFactory( m_MyShell );

		m_MyParentComposite = parentComposite;
		// Routes Message status, info and error text to this view's status line.
		Message.setStatusLineManager( this.getViewSite().getActionBars()
				.getStatusLineManager() );
		m_MyParentComposite.setLayout( new GridLayout( 1, false ) );

		m_FileInformationLabel = new CLabel( m_MyParentComposite, SWT.NONE );
		m_FileInformationLabel.setText( "File Information" );
		m_FileInformationLabel.setImage( SWTResourceManager.getImage(
				WizardShell.class, "/icons/Knob Info.png" ) );
		m_FileInformationLabel.setFont( SWTResourceManager.getFont( "Arial", 10,
				SWT.BOLD ) );
		m_FileInformationLabel
				.setCursor( new Cursor( m_MyDisplay, SWT.CURSOR_HAND ) );
		// Hidden until a file opens.
		m_FileInformationLabel.setVisible( false );
		m_GridData = new GridData( SWT.RIGHT, SWT.CENTER, true, false );
		m_GridData.horizontalSpan = 2;
		m_FileInformationLabel.setLayoutData( m_GridData );

		// Tabs run along the bottom edge.
		m_TabFolder = new TabFolder( m_MyParentComposite, SWT.BOTTOM );
		m_GridData = new GridData( SWT.FILL, SWT.FILL, true, true );
		m_TabFolder.setLayoutData( m_GridData );

		createStartTab();
		createOpenTab();
		createGridTab();
		createDateRangeAndSeasonalFilteringTab();
		createDataValueFilteringTab();

		try
		{
			// A failure here is only logged, and building continues with the remaining tabs.
			createSpatialConstraintsTab();
		}
		catch ( IOException e )
		{
			logger.error( "Unable to create spatial constraints tab.", e );
		}

		createReviewTab();
		createNavigationAndHelp();
		createAndAttachListeners();
		
		
		// Created after the listeners are attached; the shape list filter and the attribute
		// handlers use it.
		m_UniqueAttributeFilter = new UniqueAttributeFilter();
		
		m_SpatialShapeListViewer.addFilter( m_UniqueAttributeFilter );
		
		
	} /* end createPartControl() */

	/**
	 * Builds the last tab, index 6: read-only input and output paths and an expand bar with one
	 * read-only text per constraint group, all filled by actionFillReview.
	 */
	private void createReviewTab()
	{
		m_ReviewTab = new TabItem( m_TabFolder, SWT.NONE );
		m_ReviewTab.setText( "Review" );

		m_ReviewComposite = new Composite( m_TabFolder, SWT.NONE );
		m_ReviewTab.setControl( m_ReviewComposite );
		m_ReviewComposite.setLayout( new GridLayout( 2, false ) );

		Label lblReview = new Label( m_ReviewComposite, SWT.NONE );
		lblReview.setFont( SWTResourceManager.getFont( "Arial", 12, SWT.BOLD ) );
		lblReview.setText( "Review" );
		new Label( m_ReviewComposite, SWT.NONE );

		Label lblSource = new Label( m_ReviewComposite, SWT.RIGHT );
		lblSource.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1 ) );
		lblSource.setFont( SWTResourceManager.getFont( "Arial", 11, SWT.BOLD ) );
		lblSource.setText( "Source" );

		this.m_ReviewInputFileText = new Text( m_ReviewComposite, SWT.BORDER
				| SWT.READ_ONLY );
		this.m_ReviewInputFileText.setLayoutData( new GridData( SWT.FILL,
				SWT.CENTER, true, false, 1, 1 ) );

		Label lblDestination = new Label( m_ReviewComposite, SWT.RIGHT );
		lblDestination.setLayoutData( new GridData( SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1 ) );
		lblDestination.setText( "Destination" );
		lblDestination.setFont( SWTResourceManager.getFont( "Arial", 11,
				SWT.BOLD ) );

		this.m_ReviewOutputFileText = new Text( m_ReviewComposite, SWT.BORDER
				| SWT.READ_ONLY );
		this.m_ReviewOutputFileText.setLayoutData( new GridData( SWT.FILL,
				SWT.CENTER, true, false, 1, 1 ) );

		Label lblSubsetInfo = new Label( m_ReviewComposite, SWT.RIGHT );
		lblSubsetInfo.setLayoutData( new GridData( SWT.RIGHT, SWT.TOP, false,
				false, 1, 1 ) );
		lblSubsetInfo.setText( "Subset Properties" );
		lblSubsetInfo.setFont( SWTResourceManager.getFont( "Arial", 11,
				SWT.BOLD ) );

		// Vertical scrolling lets the expanded groups exceed the visible height.
		ExpandBar expandBar = new ExpandBar( m_ReviewComposite, SWT.BORDER
				| SWT.V_SCROLL );
		expandBar.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true,
				1, 1 ) );
		expandBar.setSpacing( 1 );

		// The batch item's expanded state keeps its default, while the items below follow a stored
		// preference.
		ExpandItem xpndtmBatchFileList = new ExpandItem( expandBar, 0 );
		xpndtmBatchFileList.setText( "Batch File List" );

		final Composite m_BatchFileListComposite = new Composite( expandBar,
				SWT.NONE );
		xpndtmBatchFileList.setControl( m_BatchFileListComposite );
		m_BatchFileListComposite.setLayout( new GridLayout( 1, false ) );

		this.m_ReviewBatchFileListTxt = new Text( m_BatchFileListComposite,
				SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY );
		GridData gd_m_ReviewBatchFileListTxt = new GridData( SWT.FILL,
				SWT.CENTER, true, true, 1, 1 );
		gd_m_ReviewBatchFileListTxt.heightHint = 100;
		this.m_ReviewBatchFileListTxt
				.setLayoutData( gd_m_ReviewBatchFileListTxt );
		// setBounds is overridden by the grid layout.
		this.m_ReviewBatchFileListTxt.setBounds( 0, 0, 76, 21 );

		// Each item's height is its content's preferred height, computed once here.
		xpndtmBatchFileList.setHeight( xpndtmBatchFileList.getControl()
				.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y );

		ExpandItem xpndtmDataSeries = new ExpandItem( expandBar, 0 );
		// Expanded or collapsed according to a stored preference.
		xpndtmDataSeries.setExpanded( PrefVal
				.getBoolean( PrefKey.REVIEW_COMPOSITES_EXPANDED ) );
		xpndtmDataSeries.setText( "Data Series" );

		final Composite dataSeriesComposite = new Composite( expandBar,
				SWT.NONE );
		xpndtmDataSeries.setControl( dataSeriesComposite );
		dataSeriesComposite.setLayout( new GridLayout( 1, true ) );

		this.m_ReviewDataSeriesText = new Text( dataSeriesComposite, SWT.BORDER
				| SWT.V_SCROLL );
		m_GridData = new GridData( SWT.FILL, SWT.FILL, true, true );
		m_GridData.heightHint = 20;
		this.m_ReviewDataSeriesText.setLayoutData( m_GridData );
		this.m_ReviewDataSeriesText.setEditable( false );
		this.m_ReviewDataSeriesText.setBackground( SWTResourceManager
				.getColor( SWT.COLOR_WHITE ) );

		xpndtmDataSeries.setHeight( xpndtmDataSeries.getControl()
				.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y );

		/*
		 * ==========================================================================
		 * =========== date/time
		 */

		final ExpandItem xpndtmDatetimeConstraints = new ExpandItem( expandBar,
				0 );
		xpndtmDatetimeConstraints.setExpanded( PrefVal
				.getBoolean( PrefKey.REVIEW_COMPOSITES_EXPANDED ) );
		xpndtmDatetimeConstraints.setText( "Date/Time Constraints" );

		final Composite dateTimeComposite = new Composite( expandBar, SWT.NONE );
		dateTimeComposite.setLayout( new GridLayout( 1, true ) );

		xpndtmDatetimeConstraints.setControl( dateTimeComposite );

		this.m_ReviewDateRangeText = new Text( dateTimeComposite, SWT.BORDER
				| SWT.V_SCROLL );

		m_GridData = new GridData( SWT.FILL, SWT.FILL, true, true );
		m_GridData.heightHint = 30;
		this.m_ReviewDateRangeText.setLayoutData( m_GridData );
		this.m_ReviewDateRangeText.setEditable( false );
		this.m_ReviewDateRangeText.setBackground( SWTResourceManager
				.getColor( SWT.COLOR_WHITE ) );

		xpndtmDatetimeConstraints.setHeight( xpndtmDatetimeConstraints
				.getControl().computeSize( SWT.DEFAULT, SWT.DEFAULT ).y );

		/*
		 * ==========================================================================
		 * =========== seasonal filters
		 */

		ExpandItem xpndtmSeasonalFilterConstraints = new ExpandItem(
				expandBar, 0 );
		xpndtmSeasonalFilterConstraints.setExpanded( PrefVal
				.getBoolean( PrefKey.REVIEW_COMPOSITES_EXPANDED ) );
		xpndtmSeasonalFilterConstraints.setText( "Seasonal Filter Constraints" );

		final Composite seasonalFilterComposite = new Composite( expandBar,
				SWT.NONE );
		seasonalFilterComposite.setLayout( new GridLayout( 1, true ) );

		xpndtmSeasonalFilterConstraints.setControl( seasonalFilterComposite );

		this.m_ReviewSeasonalFiltersText = new Text( seasonalFilterComposite,
				SWT.BORDER | SWT.V_SCROLL );
		m_GridData = new GridData( SWT.FILL, SWT.FILL, true, true );
		m_GridData.heightHint = 100;
		this.m_ReviewSeasonalFiltersText.setLayoutData( m_GridData );
		this.m_ReviewSeasonalFiltersText.setEditable( false );
		this.m_ReviewSeasonalFiltersText.setBackground( SWTResourceManager
				.getColor( SWT.COLOR_WHITE ) );

		xpndtmSeasonalFilterConstraints
				.setHeight( xpndtmSeasonalFilterConstraints.getControl()
						.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y );

		/*
		 * ==========================================================================
		 * =========== data value filters
		 */

		ExpandItem xpndtmDataValueFilterConstraints = new ExpandItem(
				expandBar, 0 );
		xpndtmDataValueFilterConstraints.setExpanded( PrefVal
				.getBoolean( PrefKey.REVIEW_COMPOSITES_EXPANDED ) );
		xpndtmDataValueFilterConstraints.setText( "Data Value Filter Constraints" );

		final Composite dataValueFilterComposite = new Composite( expandBar,
				SWT.NONE );
		dataValueFilterComposite.setLayout( new GridLayout( 1, true ) );

		xpndtmDataValueFilterConstraints.setControl( dataValueFilterComposite );

		this.m_ReviewDatavalueFiltersText = new Text(
				dataValueFilterComposite, SWT.BORDER | SWT.V_SCROLL );
		m_GridData = new GridData( SWT.FILL, SWT.FILL, true, true );
		m_GridData.heightHint = 100;
		this.m_ReviewDatavalueFiltersText.setLayoutData( m_GridData );
		this.m_ReviewDatavalueFiltersText.setEditable( false );
		this.m_ReviewDatavalueFiltersText.setBackground( SWTResourceManager
				.getColor( SWT.COLOR_WHITE ) );

		xpndtmDataValueFilterConstraints
				.setHeight( xpndtmDataValueFilterConstraints.getControl()
						.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y );

		/*
		 * ==========================================================================
		 * =========== spatial constraints
		 */

		ExpandItem xpndtmSpatialConstraints = new ExpandItem( expandBar, 0 );
		xpndtmSpatialConstraints.setExpanded( PrefVal
				.getBoolean( PrefKey.REVIEW_COMPOSITES_EXPANDED ) );
		xpndtmSpatialConstraints.setText( "Spatial Constraints" );

		final Composite spatialConstraintsComposite = new Composite(
				expandBar, SWT.NONE );
		spatialConstraintsComposite.setLayout( new GridLayout( 1, false ) );

		xpndtmSpatialConstraints.setControl( spatialConstraintsComposite );

		this.m_ReviewSpatialConstraintsText = new Text(
				spatialConstraintsComposite, SWT.BORDER | SWT.V_SCROLL );
		m_GridData = new GridData( SWT.FILL, SWT.FILL, true, true );
		m_GridData.heightHint = 100;
		this.m_ReviewSpatialConstraintsText.setLayoutData( m_GridData );
		this.m_ReviewSpatialConstraintsText.setEditable( false );
		this.m_ReviewSpatialConstraintsText.setBackground( SWTResourceManager
				.getColor( SWT.COLOR_WHITE ) );

		xpndtmSpatialConstraints
				.setHeight( xpndtmSpatialConstraints.getControl().computeSize(
						SWT.DEFAULT, SWT.DEFAULT ).y );

	} /* end createReviewTab() */

	/**
	 * Builds the Spatial Constraints tab, index 5: five radio buttons on top and a stack below
	 * with one page each for shapefile, coordinates, point list and identify objects. The radio
	 * listeners choose which page sits on top, and the IOException in the signature reaches
	 * createPartControl, which logs it.
	 */
	private void createSpatialConstraintsTab() throws IOException {
		TabItem spatialConstraintsTab = new TabItem(m_TabFolder, SWT.NONE);
		spatialConstraintsTab.setText("Spatial Constraints");

		// ------------------------------------------
		// Set the main spatial composite
		// ------------------------------------------
		Composite mainSpatialComposite = new Composite(m_TabFolder, SWT.NONE);
		spatialConstraintsTab.setControl(mainSpatialComposite);
		GridLayout gridLayout_1 = new GridLayout(1, false);
		gridLayout_1.marginWidth = 0;
		gridLayout_1.marginHeight = 0;
		mainSpatialComposite.setLayout(gridLayout_1);

		// ------------------------------------------
		// Set the Top area of the spatial composite
		// ------------------------------------------
		Composite topComposite = new Composite(mainSpatialComposite, SWT.NONE);
		// Five columns, so the five radio buttons share one row.
		topComposite.setLayout(new GridLayout(5, false));
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblSpatialConstraints = new Label(topComposite, SWT.NONE);
		lblSpatialConstraints.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
		lblSpatialConstraints.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
		lblSpatialConstraints.setBounds(0, 0, 49, 13);
		lblSpatialConstraints.setText("Spatial Constraints");

		Label lblPleaseSelectThe_1 = new Label(topComposite, SWT.BORDER | SWT.WRAP);
		lblPleaseSelectThe_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1));
		lblPleaseSelectThe_1.setText("Please select the type of spatial constraints to use.\r\n\r\nWARNING: May not be"
				+ " accurate if the coordinate variables are not monotonic (either always increasing or decreasing) as specified by the CF Standard.");

		// place a bunch of labels for spacing of the radio buttons
		new Label(topComposite, SWT.NONE);
		new Label(topComposite, SWT.NONE);
		new Label(topComposite, SWT.NONE);
		new Label(topComposite, SWT.NONE);
		new Label(topComposite, SWT.NONE);

		//Set the None button
		m_SpatialNoneButton = new Button(topComposite, SWT.RADIO);
		// None is preselected, so a new wizard exports without spatial constraints.
		m_SpatialNoneButton.setSelection(true);
		m_SpatialNoneButton.setBounds(0, 0, 83, 16);
		m_SpatialNoneButton.setText("None");

		//Set the Coordinates button
		m_SpatialCoordinatesButton = new Button(topComposite, SWT.RADIO);
		m_SpatialCoordinatesButton.setToolTipText("Specify the corners of a rectangular region");
		m_SpatialCoordinatesButton.setBounds(0, 0, 83, 16);
		m_SpatialCoordinatesButton.setText("Coordinates");

		//Set the Point list button
		m_SpatialPointListButton = new Button(topComposite, SWT.RADIO);
		m_SpatialPointListButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		m_SpatialPointListButton.setToolTipText("Load a file with a list of points (csv format only)");
		m_SpatialPointListButton.setBounds(0, 0, 83, 16);
		m_SpatialPointListButton.setText("Point File");

		//Set the EverVIEW Identify Object button
		m_SpatialIdentifyObjectButton = new Button(topComposite, SWT.RADIO);
		m_SpatialIdentifyObjectButton.setText("EverVIEW Identify Object File / Google Earth KML/KMZ  ");

		//Set the Shapefile button
		m_SpatialShapefileButton = new Button(topComposite, SWT.RADIO);
		m_SpatialShapefileButton.setToolTipText("Load a shapefile and select features");
		m_SpatialShapefileButton.setBounds(0, 0, 83, 16);
		m_SpatialShapefileButton.setText("Shapefile");

		// -----------------------------------------
		// Set the Bottom area of the spatial composite
		// -----------------------------------------
		m_SpatialBottomComposite = new Composite(mainSpatialComposite, SWT.NONE);
		m_SpatialBottomComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// A StackLayout shows only its topControl; none is set here, so no page shows until an
		// option button is pressed.
		StackLayout stackLayout = new StackLayout();
		stackLayout.marginWidth = 5;
		stackLayout.marginHeight = 5;
		m_SpatialBottomComposite.setLayout(stackLayout);

		{ // =====================================================================
		  // Set the shape file composite
		  // =====================================================================
			m_SpatialShapefileComposite = new Composite(m_SpatialBottomComposite, SWT.NONE);
			// Starts hidden; the stack decides visibility once it has a top control.
			m_SpatialShapefileComposite.setVisible(false);
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 0;
			m_SpatialShapefileComposite.setLayout(gridLayout);

			{
				Label lblShapefile = new Label(m_SpatialShapefileComposite, SWT.NONE);
				lblShapefile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
				lblShapefile.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
				lblShapefile.setText("Shapefile");
			}
			{
				Label lblChooseFile = new Label(m_SpatialShapefileComposite, SWT.NONE);
				lblChooseFile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
				lblChooseFile.setText("Please select a shapefile. Note that it DOES NOT have to be in the same coordinate system as the NetCDF data.");
			}
			{
				Composite composite = new Composite(m_SpatialShapefileComposite, SWT.NONE);
				composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				GridLayout gridLayout_2 = new GridLayout(3, false);
				gridLayout_2.marginWidth = 0;
				composite.setLayout(gridLayout_2);
				{
					m_SpatialShapefileText = new Text(composite, SWT.BORDER);
					m_SpatialShapefileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				}
				{
					m_SpatialShapefileBrowse = new Button(composite, SWT.NONE);
					m_SpatialShapefileBrowse.setText("Browse...");
				}
				{
					m_SpatialClearButton = new Button(composite, SWT.NONE);
					GridData gridData_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
					gridData_1.widthHint = 55;
					m_SpatialClearButton.setLayoutData(gridData_1);
					m_SpatialClearButton.setText("Clear");
				}
			}
			{
				Label lblSelectAnAttribute = new Label(m_SpatialShapefileComposite, SWT.NONE);
				lblSelectAnAttribute.setText("Select an attribute");
			}
			{
				Label lblChooseTheShapes = new Label(m_SpatialShapefileComposite, SWT.NONE);
				lblChooseTheShapes.setText("Choose the shape(s)");
			}
			{
				// Disabled until a shapefile loads.
				m_SpatialAttributeCombo = new Combo(m_SpatialShapefileComposite, SWT.READ_ONLY);
				m_SpatialAttributeCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
				m_SpatialAttributeCombo.setEnabled(false);
				m_SpatialAttributeCombo.setBounds(0, 0, 189, 70);
			}
			{
				{
					// Multi-select, so several attribute values can be picked.
					org.eclipse.swt.widgets.List shapeList = new org.eclipse.swt.widgets.List(m_SpatialShapefileComposite, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
					{
						shapeList.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
						// Spans five rows beside the attribute combo.
						GridData gd_shapeList = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5);
						gd_shapeList.minimumWidth = 300;
						shapeList.setLayoutData(gd_shapeList);
						shapeList.setBounds(215, 0, 189, 70);
					}
					m_SpatialShapeListViewer = new ListViewer(shapeList);
					// Re-reads the feature collection on every refresh, keeps features with a
					// geometry, and lets the viewer factory wrap them for display.
					m_SpatialShapeListViewer.setContentProvider(new DefaultedIStructuredContentProvider() {

						final private Object[] dummy = new Object[0];

						@Override
						public Object[] getElements(Object inputElement) {
							try {
								// An invalid model shows an empty list.
								if (!m_ShapeModel.isValid()) {
									// Return an empty object array
									return dummy;
								}
								List<SimpleFeature> featureList = new ArrayList<SimpleFeature>();
								try (FeatureIterator<SimpleFeature> iterator = m_ShapeModel
										.getFeatureCollection().features()) {
									while (iterator.hasNext()) {
										SimpleFeature simpleFeature = iterator
												.next();

										if ((simpleFeature != null)
												&& (simpleFeature
														.getDefaultGeometry() != null)) {
											featureList.add(simpleFeature);
										}
									}
								}

								// Wrapping depends on the factory's selected attribute, reset to
								// -1 by reactionShapeUpdate.
								return m_ShapeViewerFactory.toArray(featureList);
							} catch (Throwable undeclared$) {
								// Checked exceptions from the feature iterator leave unchanged
								// through the local rethrow$.
								throw rethrow$(undeclared$);
							}
						}

						// Rethrows any throwable without declaring it
						@SuppressWarnings("unchecked")
						private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
							throw (T) thrown;
						}
					});

					// The model is the input; refresh queries it again.
					m_SpatialShapeListViewer.setInput(m_ShapeModel);
				}
			}
			{
				Label label = new Label(m_SpatialShapefileComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			}
			{
				Label lblTheFollowingGraphic = new Label(m_SpatialShapefileComposite, SWT.WRAP);
				lblTheFollowingGraphic.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				lblTheFollowingGraphic.setText("The following graphics illustrate which cells are selected for output when using a shapefile to create a subset."
						+ " The blue lines represent shapefile features. Cells with a yellow background will be "
						+ "included in the subset while white cells will not. The graphic below shows the subset result "
						+ "from polygon, polyline and point features. The lighter shade of blue indicates a buffer that "
						+ "is created to enable grid selection from line or point features.");
			}
			{
				Label labelPolygonImg = new Label(m_SpatialShapefileComposite, SWT.NONE);
				labelPolygonImg.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
				// set image label
				labelPolygonImg.setImage(ResourceManager.getPluginImage("gov.pelvovio.everview.netcdfsd", "icons/shape selection all.png"));
			}
			new Label(m_SpatialShapefileComposite, SWT.NONE);
			{
				m_SpatialShapefileStatusLabel = new Label(m_SpatialShapefileComposite, SWT.NONE);
				m_GridData = new GridData(SWT.FILL, SWT.TOP, true, false);
				m_GridData.horizontalSpan = 2;
				m_SpatialShapefileStatusLabel.setLayoutData(m_GridData);
				m_SpatialShapefileStatusLabel.setText("");

			}
		} // =====================================================================

		{ // =====================================================================
		  // Set the coordinates composite
		  // =====================================================================
			m_SpatialCoordinatesComposite = new Composite(m_SpatialBottomComposite, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			// Four columns: two label-and-field pairs per row.
			layout.numColumns = 4;
			m_SpatialCoordinatesComposite.setLayout(layout);

			// Set the heading
			Label lblCoordinateBounds = new Label(m_SpatialCoordinatesComposite, SWT.NONE);
			lblCoordinateBounds.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
			lblCoordinateBounds.setText("Coordinate Bounds");
			lblCoordinateBounds.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));

			// Set the main label
			Label lblCoordInfo = new Label(m_SpatialCoordinatesComposite, SWT.NONE);
			lblCoordInfo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
			lblCoordInfo.setText("The fields below are initially populated with the maximum bounds of the selected NetCDF Grids.");

			// Set the Min X value
			m_SpatialMinXLabel = new Label(m_SpatialCoordinatesComposite, SWT.NONE);
			m_SpatialMinXLabel.setText("Minimum Longitude");

			Composite minXComp = new Composite(m_SpatialCoordinatesComposite, SWT.NONE);
			minXComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			minXComp.setLayout(new GridLayout(2, false));

			m_SpatialMinXText = new Text(minXComp, SWT.BORDER);
			// Keystroke filter for numeric text.
			m_SpatialMinXText.addListener(SWT.Verify, new NumberVerifyListener());
			m_SpatialMinXText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			m_SpatialMinXUnitsLabel = new Label(minXComp, SWT.NONE);
			m_SpatialMinXUnitsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			// Placeholder units, replaced from the file's coordinate units when grids are chosen.
			m_SpatialMinXUnitsLabel.setText("meters");

			// Set the Max X value
			m_SpatialMaxXLabel = new Label(m_SpatialCoordinatesComposite, SWT.NONE);
			m_SpatialMaxXLabel.setText("Maximum Longitude");

			Composite maxXComp = new Composite(m_SpatialCoordinatesComposite, SWT.NONE);
			maxXComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			maxXComp.setLayout(new GridLayout(2, false));

			m_SpatialMaxXText = new Text(maxXComp, SWT.BORDER);
			m_SpatialMaxXText.addListener(SWT.Verify, new NumberVerifyListener());
			m_SpatialMaxXText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			m_SpatialMaxXUnitsLabel = new Label(maxXComp, SWT.NONE);
			m_SpatialMaxXUnitsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			m_SpatialMaxXUnitsLabel.setText("meters");

			// Set the Min Y value
			m_SpatialMinYLabel = new Label(m_SpatialCoordinatesComposite, SWT.NONE);
			m_SpatialMinYLabel.setText("Minimum Latitude");

			Composite minYComp = new Composite(m_SpatialCoordinatesComposite, SWT.NONE);
			minYComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			minYComp.setLayout(new GridLayout(2, false));

			m_SpatialMinYText = new Text(minYComp, SWT.BORDER);
			m_SpatialMinYText.addListener(SWT.Verify, new NumberVerifyListener());
			m_SpatialMinYText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			m_SpatialMinYUnitsLabel = new Label(minYComp, SWT.NONE);
			m_SpatialMinYUnitsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			m_SpatialMinYUnitsLabel.setText("meters");

			// Set the Max Y value
			m_SpatialMaxYLabel = new Label(m_SpatialCoordinatesComposite, SWT.NONE);
			m_SpatialMaxYLabel.setText("  Maximum Latitude");

			Composite maxYComp = new Composite(m_SpatialCoordinatesComposite, SWT.NONE);
			maxYComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			maxYComp.setLayout(new GridLayout(2, false));

			m_SpatialMaxYText = new Text(maxYComp, SWT.BORDER);
			m_SpatialMaxYText.addListener(SWT.Verify, new NumberVerifyListener());

			m_SpatialMaxYText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			m_SpatialMaxYUnitsLabel = new Label(maxYComp, SWT.NONE);

			m_SpatialMaxYUnitsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			m_SpatialMaxYUnitsLabel.setText("meters");
		} // =====================================================================

		{ // =====================================================================
		  // Set the point area
		  // =====================================================================
			m_SpatialPointComposite = new Composite(m_SpatialBottomComposite, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			layout.numColumns = 4;
			m_SpatialPointComposite.setLayout(layout);

			{
				// Set the heading
				Label lblPointPanel = new Label(m_SpatialPointComposite, SWT.NONE);
				lblPointPanel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
				lblPointPanel.setText("Point Selection");
				lblPointPanel.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));

				// Set the description line 1
				Label lblPointDesc1 = new Label(m_SpatialPointComposite, SWT.NONE);
				lblPointDesc1.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
				lblPointDesc1.setText("Please select a csv file with point data (x, y)");

				// Set the description line 2 that warns users who are missing
				// headers
				Label lblPointDesc2 = new Label(m_SpatialPointComposite, SWT.NONE);
				lblPointDesc2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
				lblPointDesc2.setText("NOTE: Files without a header row cannot be processed. Please add a header row to your file.");

				Composite choosePointFileComposite = new Composite(m_SpatialPointComposite, SWT.NONE);
				choosePointFileComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				GridLayout gridLayoutBrowsePoint = new GridLayout(4, false);
				gridLayoutBrowsePoint.marginWidth = 0;
				choosePointFileComposite.setLayout(gridLayoutBrowsePoint);

				{
					m_SpatialLoadPointFile = new Text(choosePointFileComposite, SWT.BORDER);
					m_SpatialLoadPointFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				}

				{
					m_SpatialBrowsePointFile = new Button(choosePointFileComposite, SWT.NONE);
					m_SpatialBrowsePointFile.setText("Browse...");
				}

				{
					m_SpatialClearPointFile = new Button(choosePointFileComposite, SWT.NONE);
					m_SpatialClearPointFile.setText("Clear");
				}
				// Empty label spacer
				new Label(choosePointFileComposite, SWT.NONE);

				{
					Label lblPointList = new Label(choosePointFileComposite, SWT.NONE);
					lblPointList.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
					lblPointList.setText("Loaded Points X, Y");
				}

				{
					m_SpatialPointListScrolledComposite = new ScrolledComposite(choosePointFileComposite, SWT.BORDER | SWT.V_SCROLL);
					m_SpatialPointListScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
					m_SpatialPointListScrolledComposite.setExpandHorizontal(true);
					m_SpatialPointListScrolledComposite.setExpandVertical(true);
					m_SpatialPointListScrolledComposite.setAlwaysShowScrollBars(true);

					m_SpatialPointListComposite = new Composite(m_SpatialPointListScrolledComposite, SWT.NONE);
					m_SpatialPointListComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
					m_SpatialPointListScrolledComposite.setContent(m_SpatialPointListComposite);
					m_SpatialPointListScrolledComposite.setMinSize(m_SpatialPointListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					// Four columns hold two point entries per row, since each entry is a button
					// and a label.
					m_SpatialPointListComposite.setLayout(new GridLayout(4, false));
				}
				new Label(m_SpatialPointComposite, SWT.NONE);
				new Label(m_SpatialPointComposite, SWT.NONE);
				new Label(m_SpatialPointComposite, SWT.NONE);
			}
		} // =====================================================================

		{ // =====================================================================
		  // Set the Identify Object composite
		  // =====================================================================
			m_SpatialIdentifyObjectComposite = new Composite(m_SpatialBottomComposite, SWT.NONE);
			// Three columns: prompt, path, Browse.
			m_SpatialIdentifyObjectComposite.setLayout(new GridLayout(3, false));
			{
				Label lblEverviewIndentifyObject = new Label(m_SpatialIdentifyObjectComposite, SWT.NONE);
				lblEverviewIndentifyObject.setFont(org.eclipse.wb.swt.SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
				lblEverviewIndentifyObject.setText("EverVIEW Identify Object File Selection");
			}
			new Label(m_SpatialIdentifyObjectComposite, SWT.NONE);
			new Label(m_SpatialIdentifyObjectComposite, SWT.NONE);
			{
				Label lblPleaseSelectThe_2 = new Label(m_SpatialIdentifyObjectComposite, SWT.NONE);
				lblPleaseSelectThe_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
				lblPleaseSelectThe_2.setFont(org.eclipse.wb.swt.SWTResourceManager.getFont("Segoe UI", 9, SWT.NORMAL));
				lblPleaseSelectThe_2.setText("Please Select the XML/KML file you wish to use");
			}
			{
				// A non-empty path here makes tabChange run the XML export instead of the plain
				// one.
				m_InputXMLText = new Text(m_SpatialIdentifyObjectComposite, SWT.BORDER);
				m_InputXMLText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			}
			{
				m_XMLBrowseButton = new Button(m_SpatialIdentifyObjectComposite, SWT.NONE);
				m_XMLBrowseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				m_XMLBrowseButton.setText("&Browse");
			}
		} // =====================================================================
	}

  /**
   * Cached ordinal-to-case table used by the two validation switches; null until first built.
   */
  private static int[] $SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult;

  /**
   * The table the validation switches index by the result's ordinal: each entry is the case label,
   * the constant's position in ConstraintRule.ValidationResult counted from 1 (ERROR_INVALID_RANGE
   * gives case 1). Built on first use.
   */
  private static int[] $SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult() {
    if ($SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult != null) {
      return $SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult;
    }
    int[] table = new int[ConstraintRule.ValidationResult.values().length];
    for (ConstraintRule.ValidationResult result : ConstraintRule.ValidationResult.values()) {
      // The constant at ordinal 3 gets 4, so the case labels count from 1.
      table[result.ordinal()] = result.ordinal() + 1;
    }
    $SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult = table;
    return table;
  }

  /**
   * Rethrows any throwable without declaring it, so checked exceptions leave methods that cannot
   * declare them unchanged rather than wrapped. It never returns; the return type only lets the
   * callers write "throw rethrow$(...)".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable p_Thrown) throws T {
    // The unchecked cast is erased at run time, so no ClassCastException occurs and the original
    // throwable propagates.
    throw (T) p_Thrown;
  }


  /**
   * Builds the Start tab, index 0, with an image and a wrapped welcome text.
   */
  private void createStartTab() {
    TabItem startTab = new TabItem(m_TabFolder, SWT.NONE);
    startTab.setText("Start"); //$NON-NLS-1$

    Composite startComposite = new Composite(m_TabFolder, SWT.NONE);
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    startComposite.setLayout(gridLayout);
    startTab.setControl(startComposite);

    Label lblIntroGraphic = new Label(startComposite, SWT.NONE);
    lblIntroGraphic.setImage(SWTResourceManager.getImage(WizardShell.class, "/icons/s_d.png")); //$NON-NLS-1$
    lblIntroGraphic.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

    Composite textComposite = new Composite(startComposite, SWT.NONE);
    textComposite.setLayout(new GridLayout(1, false));
    textComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    Label lblWelcomeToThe = new Label(textComposite, SWT.NONE);
    lblWelcomeToThe.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
    lblWelcomeToThe.setText("Welcome to the EverVIEW NetCDF Slice and Dice Tool!");

    Label thisWizardAllowsLabel = new Label(textComposite, SWT.WRAP | SWT.SHADOW_OUT);
    thisWizardAllowsLabel.setFont(m_MedFont);
    GridData gridData_1 = new GridData(SWT.FILL, SWT.FILL, true, true);
    // The width hint makes the label wrap instead of widening the view.
    gridData_1.widthHint = 500;
    thisWizardAllowsLabel.setLayoutData(gridData_1);
    thisWizardAllowsLabel.setText(
        "This wizard allows you to subset a NetCDF file using various constraints in a fast and "
            + "efficient manner. It allows you to constrain the initial subset based on date/time, "
            + "seasonal filtering, data value filtering, as as well as spatial constraints. "
            + "After making your various selections, you may then create the subsetted file and "
            + "then view the exported file's data in the table viewer.\n\n"
            + "Click the \"Next\" button to begin.");
  }

  /**
   * Opens a table view for p_FileName, replacing any view this wizard opened earlier for the same
   * file. The view is created from a UI job and recorded in m_FileViewTV.
   */
  private void createTableViewerView(final String p_FileName) {
    // Any earlier view for this file is hidden and forgotten before a new one opens.
    if (m_FileViewTV.containsKey(p_FileName)) {
      NetCDFTVView view = m_FileViewTV.get(p_FileName);
      m_FileViewTV.remove(p_FileName);

      getSite().getPage().hideView(view);
    }

    // Execute the operation in a UI thread.
    UIJob uiJob = new UIJob("Opening table view") {
      @Override
      public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
        final IWorkbenchPage page = WizardShell.this.getSite().getPage();

        try {
          // A random secondary id gives each opening its own view instance.
          final NetCDFTVView tableViewerView = (NetCDFTVView) page.showView(NetCDFTVView.ID,
              UUID.randomUUID().toString(), IWorkbenchPage.VIEW_ACTIVATE);

          tableViewerView.setFocus();
          tableViewerView.loadDataset(p_FileName);

          // Recorded so the next request for the same file hides this view first.
          m_FileViewTV.put(p_FileName, tableViewerView);
        } catch (PartInitException e) {

          // Log the error.
          logger.error("Unable to initialize part.", e);
          // CANCEL_STATUS makes the done listener show the error with the file name.
          return Status.CANCEL_STATUS; // Stop if there is a problem.
        }

        return Status.OK_STATUS; // Everything went ok.
      }
    };

    // When the job completes provide an error message if necessary.
    uiJob.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(final IJobChangeEvent p_Event) {
        if (p_Event.getResult() == Status.CANCEL_STATUS) {
          String message = Messages.getString("NetCDFView.77") + p_FileName; //$NON-NLS-1$
          logger.error(message);
          Message.setError(message);
        }
      }
    });

    uiJob.schedule();
  }

  /**
   * This method returns a job that selects the given grids and applies the grid selection.
   *
   * @param p_SelectionIndices the indices of the grids to select
   *
   * @return the UIJob that applies the grid selection.
   */
  public UIJob dataGridSelection(final int[] p_SelectionIndices) {

    // Widget access must happen on the UI thread, so the selection runs in a UI job that the
    // caller schedules and joins.
    UIJob gridSelectionJob = new UIJob("Get Grid Selection") {
      @Override
      public IStatus runInUIThread(final IProgressMonitor monitor) {
        // Selects by position, so for each batch file the same positions pick whichever grids sit
        // there in the newly opened file.
        if (p_SelectionIndices.length > 0) {
          // Set the UI to show the newly selected grids.
          m_SpatialGridListViewer.getList().select(p_SelectionIndices);

          try {
            actionGridSelection();
          } catch (Exception e) {
            String message = e.getMessage();
            logger.error(message, e);
            // An error status makes the batch loops stop.
            return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd", message); //$NON-NLS-1$
          }
          return Status.OK_STATUS;
        } else {
          return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd",
              "No grid is currently selected. Please check Data Series tab to select a grid");
        }
      };
    };

    // The caller schedules the returned job.
    gridSelectionJob.setPriority(Job.SHORT);
    // Short priority; the batch loops schedule and join it once per file.
    return gridSelectionJob;
  }


  /**
   * Removes the given positions from the list widget; m_BatchFileList catches up the next time
   * getBatchFileList runs.
   */
  protected void deleteInputFileFromBatchList(int[] p_SelectionIndices) {
    m_BatchListViewer.getList().remove(p_SelectionIndices);
  }

  /**
   * Returns all features whose value of the selected attribute is in the given list.
   *
   * @return the matching features
   */
  protected List<Object> getAllSelectedFeatures(List<Object> p_UniqSelAttrib) {
    // When the shape model supplies a mapping, the selected index is translated through it before
    // attributes are read; without one it is used as is. With a mapping that sends 2 to 3,
    // attribute 3 is read.
    int attribIndex =
        m_ShapeModel.getAttributeListMapping() == null ? m_AttribSelIndex
            : m_ShapeModel.getAttributeListMapping().get(m_AttribSelIndex);

    List<Object> outputFeature = Lists.newArrayList();

    // Scans the static feature list of the last opened shapefile.
    for (SimpleFeature feature : m_ShapeModelFeatureList) {
      Object att = feature.getAttribute(attribIndex);
      if (includesAttribute(att, p_UniqSelAttrib)) {
        outputFeature.add(feature);
      }
    }
    return outputFeature;
  }

  /**
   * Returns a fresh copy of the batch list's items. syncExec runs the read on the UI thread and
   * waits, so worker threads in the subset jobs can call it; from the UI thread it runs at once.
   */
  private List<String> getBatchFileList() {
    final List<String> list = Lists.newArrayList();

    PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
      String[] fileNamesArray = m_BatchListViewer.getList().getItems();
      list.addAll(Lists.newArrayList(fileNamesArray));
    });
    return list;
  }

  /**
   * Collects the identify objects whose table row is checked, in list order; the XML job stops
   * with an error when this is empty.
   */
  private List<IdentifyObject> getCheckedIdentifyObjects() {
    List<IdentifyObject> selectedIOs = new ArrayList<IdentifyObject>();

    for (Object element : m_IdentifyObjectData) {
      IdentifyObjectData identifyObjectData = (IdentifyObjectData) element;
      if (identifyObjectData.isSelected()) {
        selectedIOs.add(identifyObjectData.getIdentifyObject());
      }
    }

    return selectedIOs;
  }

  /**
   * Lets the user pick the folder that batch outputs go to.
   */
  public void openFolderDialog() {
    DirectoryDialog dd = new DirectoryDialog(m_MyShell, SWT.OPEN);
    dd.setText("Select a output destination folder");
    String folder = dd.open();
    // The dialog returns null when it is cancelled.
    if (folder != null) {
      m_BatchDestFolder.setText(folder);
    }
  }

  /**
   * This method gets called when the RectangularConstraintChanged event is dispatched.
   */
  private void reactionAreaUpdate() {
    logger.debug("reactionAreaUpdate");

    // Writes the constraint's four bounds into the fields as String.valueOf text, replacing what
    // the user typed with the stored values.
    RectangularConstraint rc = m_SubsetModel.getRectangularConstraint();

    // Update the UI to show the current overall rectangular constraint.
    m_SpatialMinYText.setText(String.valueOf(rc.getMinY()));
    m_SpatialMaxYText.setText(String.valueOf(rc.getMaxY()));
    m_SpatialMinXText.setText(String.valueOf(rc.getMinX()));
    m_SpatialMaxXText.setText(String.valueOf(rc.getMaxX()));
  }

  private void reactionDataValueUpdate() {
    logger.debug("reactionDataValueUpdate");

    ConstraintRule.ValidationResult result =
        m_SubsetModel.getDataValueConstraint().getValidationResult();
    String message = null;

    // Looks up the case through the table, so case n is the constant at ordinal n - 1; case 3 is
    // not listed and, like any unlisted result, shows no message.
    switch ($SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult()[result
        .ordinal()]) {
      case 1:
        message = "Couldn't add filter because of an invalid range.";
        logger.error(message);
        Message.setError(message);
        break;

      case 2:
        message = "Couldn't add filter because of overlap.";
        logger.error(message);
        Message.setError(message);
        break;

      case 4:
        Message.setStatus("Filter added.");
        break;

      case 5:
        Message.setStatus("Load successful.");
        break;

      case 6:
        Message.setStatus("Filter removed.");
        break;

      case 7:
        Message.setInfo("Save successful.");
        break;

      default:
        break;
    }

    // Disposes all rows before rebuilding them from the rule list.
    removeChildren(m_DatavalueFilterComposite);

    List<DataValueRule> rules = m_SubsetModel.getDataValueConstraint().getRuleList();
    // Row keys are list positions, handed to ActionRemoveDataValueFilter when Remove is pressed.
    for (int i = 0; i < rules.size(); i++) {
      addFilteredRuleToComposite(m_DatavalueFilterComposite, i, rules.get(i).toString(),
          new ActionRemoveDataValueFilter());
      m_DatavalueFilterScrolledComposite
          .setMinSize(m_DatavalueFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    m_DatavalueFilterScrolledComposite.layout(true, true);

  }

  /**
   * Load NetCDF Grid into ListViewer when NetCDFLoaded event is fired
   *
   */
  private void reactionNetCDFUpdate() {
    logger.debug("reactionNetCDFUpdate");
    Message.setStatus("File loaded.");

    // Widget work is posted as a UI job, so this method does not touch widgets on the thread that
    // delivers the model event.
    UIJob uiJob = new UIJob("NetCDF Loaded") {
      @Override
      public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
        // Refresh asks the content provider again for the model's valid grids.
        m_SpatialGridListViewer.refresh();

        // Empty out the Start Date and End Date Combo

        m_DateStartCombo.removeAll();
        // Old time steps are cleared; they return when grids are selected again.
        m_DateEndCombo.removeAll();

        return Status.OK_STATUS;
      }
    };

    uiJob.schedule();

  }

  /**
   * This method gets called when the PointListChanged event is posted by the PointListModel.
   */
  protected void reactionPointListUpdate() {
    // Rows are disposed and rebuilt from the model, so keys always equal list positions.
    removeChildren(m_SpatialPointListComposite);

    // An invalid model leaves the list empty.
    if (m_PointModel.isValid()) {
      int index = 0;
      for (String pt : m_PointModel.getPointsAsText()) {
        Button removeBtn = addListItemToComposite(m_SpatialPointListComposite, index++, pt);
        removeBtn.addSelectionListener(new SelectionAdapter() {
          /**
           * When the user presses "remove", remove the point at the button's index.
           */
          @Override
          public void widgetSelected(final SelectionEvent p_Event) {
            Button selectedButton = (Button) p_Event.widget;
            // Removes by the row's key; rows are rebuilt when the point model next reports a
            // change.
            WizardShell.this.m_PointModel.removePointAtIndex((Integer) selectedButton.getData());
          }
        });
        m_SpatialPointListComposite.getParent().layout(true, true);
        m_SpatialPointListScrolledComposite
            .setMinSize(m_SpatialPointListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
      }
    }

    logger.info("Point list updated!");
  }

  /**
   * Same flow as reactionDataValueUpdate, applied to the seasonal constraint and its rows.
   */
  private void reactionSeasonalUpdate() {
    logger.debug("reactionSeasonalUpdate");

    ConstraintRule.ValidationResult result =
        m_SubsetModel.getSeasonalConstraint().getValidationResult();
    String message = null;

    switch ($SWITCH_TABLE$gov$usgs$everview$netcdfsd$constraints$ConstraintRule$ValidationResult()[result
        .ordinal()]) {
      case 1:
        message = "Couldn't add filter because of an invalid range.";
        logger.error(message);
        Message.setError(message);
        break;

      case 2:
        message = "Couldn't add filter because of overlap.";
        logger.error(message);
        Message.setError(message);
        break;

      case 4:
        Message.setStatus("Filter added.");
        break;

      case 5:
        Message.setStatus("Load successful.");
        break;

      case 6:
        Message.setStatus("Filter removed.");
        break;

      case 7:
        Message.setInfo("Save successful.");
        break;

      default:
        break;
    }

    removeChildren(m_DateFilterComposite);

    List<SeasonalRule> rules = m_SubsetModel.getSeasonalConstraint().getRuleList();
    for (int i = 0; i < rules.size(); i++) {
      // Row keys are list positions, handed to ActionRemoveSeasonalFilter when Remove is pressed.
      addFilteredRuleToComposite(m_DateFilterComposite, i, rules.get(i).toString(),
          new ActionRemoveSeasonalFilter());
      m_DateFilterScrolledComposite
          .setMinSize(m_DateFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    m_DateFilterScrolledComposite.layout(true, true);

  }

  /**
   * Refreshes the spatial shape controls after the shape model has changed.
   */
  protected void reactionShapeUpdate() {
    // Brings the shape controls in line with the shape model. A valid model refills the attribute
    // combo and mapping, asks for a reference system when none is known, and auto-selects when
    // there is one feature; an invalid model clears and disables the controls.
    logger.debug("reactionShapeUpdate");

    // The factory and filter learn the model's attribute mapping; the factory's selected attribute
    // returns to -1 until the user picks one.
    m_ShapeViewerFactory.setAttributeMapping(m_ShapeModel.getAttributeListMapping());
    m_UniqueAttributeFilter.setAttributeMapping(m_ShapeModel.getAttributeListMapping());
    m_ShapeViewerFactory.setSelectedAttribute(-1);

    // The loaded document is valid.
    if (m_ShapeModel.isValid()) {

      // Shape file loaded...reset the mapping before populating the Attribute combo box
      m_MapAttributeIDToUI.clear();

      // Populate the Attribute combo, skipping the geometry attribute
      m_SpatialAttributeCombo.removeAll();
      m_SpatialShapeListViewer.refresh();
      List<String> attribList = m_ShapeModel.getAttributesList();

      for (int i = 0; i < attribList.size(); i++) {

        // Geometry columns are skipped; m_MapAttributeIDToUI records the list index of each
        // attribute that is added.
        if (!attribList.get(i).contains("the_geom")) {
          m_SpatialAttributeCombo.add(attribList.get(i));
          m_MapAttributeIDToUI.add(i);
        }

      }

      m_SpatialAttributeCombo.setEnabled(true);

      // Check Coorinate Reference System
      CoordinateReferenceSystem crs = m_ShapeModel.getCoordinateReferenceSystem();

      // If the Coordinate Reference System does not exists, call the CS
      // selection dialog. Which will choose the CRS.
      if (crs == null) {
        // The shape list stays disabled while the reference system dialog is shown.
        m_SpatialShapeListViewer.getList().setEnabled(false);
        m_SpatialShapeListViewer.getList()
            .setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
        actionChooseShapeCS();
      }

      // If The Shape file contains only one feature, Just load that feature
      if (m_ShapeModelFeatureList.size() == 1) {
        // Reached when the static feature list, which setSimpleFeatureList must have filled for
        // this shapefile, holds one feature: the first attribute is chosen, a Selection event runs
        // actionSelectAttribute, then the first list item is selected.
        m_SpatialShapeListViewer.getList().setEnabled(true);
        m_SpatialShapeListViewer.getList()
            .setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
        m_SpatialAttributeCombo.setEnabled(false);
        m_SpatialAttributeCombo.select(0);
        m_SpatialAttributeCombo.notifyListeners(SWT.Selection, new Event());
        m_SpatialShapeListViewer.getList().select(0);
      } else {
        // for MULTI Feature Shape files - Notify user to set the Attribute
        Message.setInfo("Select an Attribute to load the shape list.");
        // Several features: the user must pick an attribute before the list fills.
        m_SpatialShapeListViewer.getList().setEnabled(true);
        m_SpatialShapeListViewer.getList().setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        m_SpatialAttributeCombo.setEnabled(true);
      }

    } else {

      // Load FAILED
      m_SpatialAttributeCombo.removeAll();
      m_SpatialAttributeCombo.setEnabled(false);

      // The error shows only when a path had been entered; a reset with an empty path stays
      // silent.
      if (!m_SpatialShapefileText.getText().equals("")) {
        logger.error("Invalid Shapefile");
        Message.setError("Invalid Shapefile");
      }
      // Clear out the filename and disable the shape list.
      m_SpatialShapefileText.setText("");

      m_SpatialShapeListViewer.getList().setEnabled(false);
      m_SpatialShapeListViewer.getList()
          .setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
    }

    // Detached so selection changes caused by the refresh below do not reach actionSelectShape; it
    // is attached again afterwards, even when the refresh throws.
    m_SpatialShapeListViewer.removeSelectionChangedListener(m_ShapeListener);

    try {
      if (m_SpatialAttributeCombo.getSelectionIndex() != -1) {
        m_SpatialShapeListViewer.refresh();
      }
    } catch (Exception e) {
      logger.error("Unable to get selected shape.", e);
    }
    m_SpatialShapeListViewer.addSelectionChangedListener(m_ShapeListener);
  }

  /**
   * Requests focus for no widget.
   */
  @Override
  public void setFocus() {

  }

  /**
   * Starts the plain export. Widget states are read here on the UI thread into finals, since the
   * job reads them off that thread. The job subsets the input file, then each batch file,
   * reopening every batch file and reselecting the same grid positions first.
   */
  private synchronized void startSubsetGrid() {

    final String inputFileName = m_InputFileText.getText();
    final String outputFileName = m_OutputFileText.getText();
    final String destFolder = m_BatchDestFolder.getText();
    // Positions of the chosen grids, reused for every batch file.
    final int[] selectionIndices = m_SpatialGridListViewer.getList().getSelectionIndices();
    m_BatchFileList = getBatchFileList();
    final boolean isBatch = !m_BatchFileList.isEmpty();
    final boolean enableCustomDateCheckButton = m_EnableCustomDateCheckButton.getSelection();
    final boolean dataValueEnableCustomFilteringCheckButton =
        m_DataValueEnableCustomFilteringCheckButton.getSelection();
    final boolean spatialCoordinatesButton = m_SpatialCoordinatesButton.getSelection();
    final boolean spatialShapefileButton = m_SpatialShapefileButton.getSelection();
    final boolean spatialPointListButton = m_SpatialPointListButton.getSelection();
    final boolean isShowTable = m_ShowTablesCheckButton.getSelection();
    // Created once and scheduled again for each batch file; each run selects the same positions.
    final UIJob gridSelectionJob = dataGridSelection(selectionIndices);
    final Job job = new Job(" starting subset grid") {

      @Override
      public boolean belongsTo(final Object family) {
        // The family name differs from the job's display name.
        return family.equals(" start subset grid");
      }

      @Override
      protected IStatus run(final IProgressMonitor monitor) {
        String outputName, batchOutputName;

        if (!m_BatchFileList.isEmpty()) {
          // One unit per batch file plus one for the input file.
          monitor.beginTask("Subsetting grid(s)", m_BatchFileList.size() + 1);
        } else {
          monitor.beginTask("Subsetting grid", 1);
        }

        // Without a destination folder the input file's subset goes to the chosen output path.
        if (Strings.isNullOrEmpty(destFolder)) { // If an alternative output diretory was not selected
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          batchOutputName = outputFileName;
          subsetGrid(inputFileName, batchOutputName, isBatch, isShowTable,
              enableCustomDateCheckButton, dataValueEnableCustomFilteringCheckButton,
              spatialCoordinatesButton, spatialShapefileButton, spatialPointListButton,
              inputFileName);
          monitor.worked(1);
        } else { // User selected a different output directory
          // With a destination folder, the output path's file name, taken from its last separator
          // on, is placed under that folder.
          outputName = destFolder.concat(File.separator + outputFileName.substring(outputFileName.lastIndexOf(File.separator)));
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          subsetGrid(inputFileName, outputName, isBatch, isShowTable, enableCustomDateCheckButton,
              dataValueEnableCustomFilteringCheckButton, spatialCoordinatesButton,
              spatialShapefileButton, spatialPointListButton, inputFileName);
          monitor.worked(1);
        }


        // Run the subset process for each file name in the batch file list.
        for (final String fileName : m_BatchFileList) {
          try {
            final String batchFileName = fileName;


            // Reopens the batch file and waits for the open, so m_NetCDFModel refers to it before
            // the grids are reselected.
            actionNetCDFFileOpen(batchFileName);


            File file = new File(batchFileName);
            final String prefix =
                PrefVal.getString(PrefKey.OUTPUT_FILE_PREFIX);


            final String name = file.getName();

            if (Strings.isNullOrEmpty(destFolder)) {   // If an alternative output diretory was not selected
              // Keeps the input's directory with its trailing separator: "/data/b.nc" with prefix
              // P gives "/data/" + P + "b.nc".
              final String directory = file.getAbsolutePath().substring(0,
                  file.getAbsolutePath().lastIndexOf(File.separator) + 1);

              batchOutputName = directory.concat(prefix).concat(name);
            } else { // User selected a different output directory
              // With a folder, the output is folder, separator, prefix, name.
              batchOutputName = destFolder.concat(File.separator).concat(prefix).concat(name);
            }

            gridSelectionJob.schedule();
            // The worker waits while the UI job selects the grids and runs actionGridSelection for
            // this file.
            gridSelectionJob.join(); // wait until the job is done before we continue

            // A failed grid selection stops the remaining files and fails the job.
            if (gridSelectionJob.getResult().getSeverity() == IStatus.ERROR) { // Error in finding data grids
              return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd", "ERROR! Finding data grids failed! stopping process....");
            }

            // subsetGrid joins its SubsetJob, so files are subset one after another.
            subsetGrid(batchFileName, batchOutputName, isBatch, isShowTable,
                enableCustomDateCheckButton, dataValueEnableCustomFilteringCheckButton,
                spatialCoordinatesButton, spatialShapefileButton, spatialPointListButton,
                inputFileName);

            // Cancellation is checked after each file; a cancel stops before the next file.
            if (!monitor.isCanceled())
              monitor.worked(1);
            else
              return Status.CANCEL_STATUS;
          } catch (InterruptedException e) {
            // An interrupted wait is logged and the loop moves on to the next file.
            logger.error(String.format("Subset job interrupted for %s.", fileName), e);
          }
        }//end foreach batch file




        return Status.OK_STATUS;
      }
    };

    job.setPriority(Job.LONG);
    job.setUser(true);
    job.schedule();
    // Reopen the original input file and report the outcome
    job.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(final IJobChangeEvent p_Event) {
        // On success the original input file is reopened, so the wizard points at it again after
        // the batch files; messages go through asyncExec to reach the UI thread.
        if (job.getResult().isOK()) {
          actionNetCDFFileOpen(inputFileName);
          PlatformUI.getWorkbench().getDisplay()
          .asyncExec(() -> Message.setInfo("Subset Operation Completed Successfully!"));
        } else {
          PlatformUI.getWorkbench().getDisplay()
          .asyncExec(() -> Message.setInfo("Subset Operation Failed!"));
        }
      }
    });
  }

  /**
   * Create an Identify Object job for the grid wizard.<br>
   * Requires Identify Objects defined in an XML file.
   */
  private synchronized void startSubsetGridwithXML() {

    // Same snapshot as startSubsetGrid, plus the identify option and the identify file path.
    final String inputFileName = m_InputFileText.getText();
    final String outputFileName = m_OutputFileText.getText();
    final String destFolder = m_BatchDestFolder.getText();
    final int[] selectionIndices = m_SpatialGridListViewer.getList().getSelectionIndices();
   
    m_BatchFileList = getBatchFileList();
    final boolean isBatch = !m_BatchFileList.isEmpty();
    final boolean enableCustomDateCheckButton = m_EnableCustomDateCheckButton.getSelection();
    final boolean dataValueEnableCustomFilteringCheckButton =
        m_DataValueEnableCustomFilteringCheckButton.getSelection();
    final boolean spatialCoordinatesButton = m_SpatialCoordinatesButton.getSelection();
    final boolean spatialIdentifyObjectButton = m_SpatialIdentifyObjectButton.getSelection();
    final boolean spatialShapefileButton = m_SpatialShapefileButton.getSelection();
    final boolean spatialPointListButton = m_SpatialPointListButton.getSelection();
    final boolean isShowTable = m_ShowTablesCheckButton.getSelection();
    final String XMLFilePath = m_InputXMLText.getText();

    final Job job = new Job("Subset Grid XML") {
      // Built when the job object is created, like the plain export's grid job.
      private final UIJob gridSelectionJob = dataGridSelection(selectionIndices);
      String outputName, batchOutputName;

      @Override
      public boolean belongsTo(final Object family) {
        return family.equals("Subset Grid XML");
      }

      @Override
      protected IStatus run(final IProgressMonitor monitor) {
        final List<IdentifyObject> selectedObjs = getCheckedIdentifyObjects();

        // With no checked identify objects the job fails before any subset runs.
        if (selectedObjs.isEmpty()) {
          return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd", "Error. No identify objects selected to subset with.");
        }
        // The chosen objects go into the shared identify constraint that subsetGridwithXML passes
        // to the job.
        m_IdentifyConstraint.setIdentifyObjectList(selectedObjs);

        if (!m_BatchFileList.isEmpty()) {
          monitor.beginTask("Subsetting grid(s)", m_BatchFileList.size() + 1);
        } else {
          monitor.beginTask("Subsetting grid", 1);
        }

        if (Strings.isNullOrEmpty(destFolder)) { // If an alternative output diretory was not selected
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          outputName = outputFileName;
          subsetGridwithXML(outputName, isShowTable, isBatch, enableCustomDateCheckButton,
              dataValueEnableCustomFilteringCheckButton, spatialCoordinatesButton,
              spatialShapefileButton,
              spatialPointListButton, spatialIdentifyObjectButton, XMLFilePath, inputFileName);

          monitor.worked(1);
        } else { // User selected a different output directory
          // Same destination folder rule as the plain export.
          outputName = destFolder.concat(File.separator + outputFileName.substring(outputFileName.lastIndexOf(File.separator)));
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          subsetGridwithXML(outputName, isShowTable, isBatch, enableCustomDateCheckButton,
              dataValueEnableCustomFilteringCheckButton, spatialCoordinatesButton,
              spatialShapefileButton, spatialPointListButton, spatialIdentifyObjectButton, XMLFilePath, inputFileName);
          monitor.worked(1);
        }

        // Run the subset process for each file name in the batch file list.
        for (final String fileName : m_BatchFileList) {
          try {
            final String batchFileName = fileName;

            actionNetCDFFileOpen(batchFileName);
            File file = new File(batchFileName);
            final String prefix = PrefVal.getString(PrefKey.OUTPUT_FILE_PREFIX);
            final String name = file.getName();
            if (Strings.isNullOrEmpty(destFolder)) {   // If an alternative output diretory was not selected
              final String directory = file.getAbsolutePath().substring(0,
                  file.getAbsolutePath().lastIndexOf(File.separator) + 1);
              batchOutputName = directory.concat(prefix).concat(name);
            }
            else { // User selected a different output directory
              batchOutputName = destFolder.concat(File.separator).concat(prefix).concat(name);
            }
            gridSelectionJob.schedule();
            gridSelectionJob.join(); // wait until the job is done before we continue

            if (gridSelectionJob.getResult().getSeverity() == IStatus.ERROR) { // Error in finding data grids
              return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd", "ERROR! Finding data grids failed! Stopping process....");
            }
            subsetGridwithXML(batchOutputName, isShowTable, isBatch, enableCustomDateCheckButton,
                dataValueEnableCustomFilteringCheckButton, spatialCoordinatesButton,
                spatialShapefileButton,
                spatialPointListButton, spatialIdentifyObjectButton, XMLFilePath,inputFileName);
            // Unlike the plain export, cancellation is checked only before the input file's
            // subset.
            monitor.worked(1);
          }
          catch (InterruptedException e) {
            logger.error(String.format("Subset job interrupted for %s.", fileName), e);
          }
        }//foreach batch file
        return Status.OK_STATUS;
      }
    };

    job.setPriority(Job.LONG);
    job.setUser(true);
    job.schedule();

    // Reopen the original input file and report the outcome
    job.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(final IJobChangeEvent p_Event) {
        // Only an OK result reopens the original input; the error status from an empty selection
        // fails this test.
        if (job.getResult().equals(Status.OK_STATUS)) {
          actionNetCDFFileOpen(inputFileName);
          PlatformUI.getWorkbench().getDisplay()
          .asyncExec(() -> Message.setInfo("Subset Operation Completed Successfully!"));
        }
        else {
          PlatformUI.getWorkbench().getDisplay()
          .asyncExec(() -> Message.setError("Subset Operation Failed!"));
        }
      }
    });
  }

  /**
   * This method takes the user input selections and subsets the file.
   * @param p_InputFile - The path to a NetCDF file to subset.
   * @param p_OutputFile - The subset file to create.
   * @param p_IsBatch - Whether to subset a batch of files.
   * @param p_ShowTables - Whether to open the output as a table.
   * @param p_EnableCustomDateCheckButton - Whether to use date ranges.
   * @param p_DataValueEnableCustomFilteringCheckButton - Whether to use data-value
   * thresholds.
   * @param p_SpatialCoordinatesButton - Whether to use coordinates to frame the
   * subset.
   * @param p_SpatialShapefileButton - Whether to use a shapefile to frame the subset.
   * @param p_SpatialPointListButton - Whether to use a list of points to frame the
   * subset.
   * @param p_OrigInputFile - The originally selected input file.
   */
  protected synchronized void subsetGrid(final String p_InputFile, final String p_OutputFile,
      final boolean p_IsBatch, final boolean p_ShowTables,
      final boolean p_EnableCustomDateCheckButton,
      final boolean p_DataValueEnableCustomFilteringCheckButton,
      final boolean p_SpatialCoordinatesButton, final boolean p_SpatialShapefileButton,
      final boolean p_SpatialPointListButton, final String p_OrigInputFile) {

    // Only for the originally selected file, the date range ends are copied into the NetCDF model
    // as calendar days, and a missing end clears the model's date. Batch files keep whatever dates
    // the model holds.
    if (m_NetCDFModel.getURI().equals(p_OrigInputFile)) {
      DateTime dateTime;
      final Date start = m_SubsetModel.getDateRangeConstraint().getStart();
      final Date end = m_SubsetModel.getDateRangeConstraint().getEnd();
      if (start != null) {
        // DateTime uses the default time zone, so the calendar day is that zone's day.
        dateTime = new DateTime(start);
        m_NetCDFModel.setStartDate(new LocalDate(dateTime.toLocalDate()));
      } else {
        m_NetCDFModel.setStartDate(null);
      }
      if (end != null) {
        dateTime = new DateTime(end);
        m_NetCDFModel.setEndDate(new LocalDate(dateTime.toLocalDate()));
      } else {
        m_NetCDFModel.setEndDate(null);
      }
    }

    GeometryModel geometryModel = null;
    // A shapefile whose geometry cannot be read is reported, and the job runs with no geometry.
    if (p_SpatialShapefileButton){
      try {
        geometryModel = ShapefileUtil.open(m_ShapeModel.getURI(), m_ShapeModel.getCerpCRS());
      }
      catch (final Exception e) {
        final String message = String.format("Provided Shapefile at %s but could not extract geometry", m_ShapeModel.getURI());
        logger.error(message,e);
        Message.setError(message);
      }
    }

    // Options whose box or button is off pass null, so the job skips that constraint; the date
    // range constraint and the grid selection are always passed.
    final SubsetJob job = new SubsetJob("Subset Grid", m_NetCDFModel.getURI(),
        m_SubsetModel.getGridSelection(), m_SubsetModel.getDateRangeConstraint(),
        p_EnableCustomDateCheckButton ? m_SubsetModel.getSeasonalConstraint() : null,
        p_DataValueEnableCustomFilteringCheckButton ? m_SubsetModel.getDataValueConstraint() : null,
        p_SpatialCoordinatesButton ? m_SubsetModel.getRectangularConstraint() : null,
        p_SpatialPointListButton ? m_PointModel : null, p_OutputFile, m_NetCDFModel.getStart(),
        m_NetCDFModel.getEnd(), geometryModel);

    job.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(final IJobChangeEvent p_Event) {

        // Done listeners run off the UI thread, so result handling runs as a UI job.
        new UIJob("Finishing subset...") {
          @Override
          public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
            // Table decision: the preference must be on; then in batch mode the check box decides,
            // and for a single file the preference alone does. With the preference on, batch mode
            // and the box unticked, no table opens.
            boolean showTablesCheck =
                PrefVal.getBoolean(PrefKey.OPEN_TABLE_AFTER_SUBSET);
            try {
              if (job.getSubsetResult().getStatus()) {
                if (p_IsBatch && p_ShowTables) {
                  showTablesCheck = true;
                } else if (p_IsBatch && !p_ShowTables) {
                  showTablesCheck = false;
                }

                final boolean finalShowTablesCheck = showTablesCheck;
                if (PrefVal.getBoolean(PrefKey.OPEN_TABLE_AFTER_SUBSET)
                    && finalShowTablesCheck) {
                  createTableViewerView(p_OutputFile);
                }
              } else {

                final String message = job.getSubsetResult().getErrorText();
                logger.error(message);
                Message.setError(message);
              }
              // Re-enables navigation and clears the exporting flag whatever the result.
              m_NavigationNextButton.setEnabled(true);
              m_NavigationBackButton.setEnabled(true);
              m_FileExporting = false;
              return Status.OK_STATUS;
            } catch (Exception e) {
              logger.error("Unable to get subset results.", e);
              return Status.OK_STATUS;
            }
          }
        }.schedule();
      }
    });

    job.setPriority(Job.LONG);
    job.setUser(true);
    // Disabling is posted to the UI thread because this method runs on the export job's worker
    // thread.
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      m_NavigationNextButton.setEnabled(false);
      m_NavigationBackButton.setEnabled(false);
    });

    // Holds actionSwitchTab on the last tab until the UI job above clears it.
    m_FileExporting = true;
    job.schedule();
    try {
      // Waits for the subset to finish, so the calling loop runs one file at a time.
      job.join();
    } catch (Exception e) {
      logger.error("Could not join the job....", e);
      Message.setError("Could not join the job....");
    }
  }

  /**
   * Wrapper method to start a subset that has been specified using an XML configuration file.
   *
   * @param p_OutputFile
   *          The full path and name of the output file, including file extension
   * @param p_ShowTables
   *          Whether to show the resulting subset file in tables if successful
   * @param p_IsBatch
   *          If this is a batch run or from the UI
   */
  protected void subsetGridwithXML(String p_OutputFile, boolean p_ShowTables, boolean p_IsBatch,
      boolean p_EnableCustomDateCheckButton,
      boolean p_DataValueEnableCustomFilteringCheckButton, boolean p_SpatialCoordinatesButton,
      boolean p_SpatialShapefileButton, boolean p_SpatialPointListButton,
      boolean p_IdentifyObjectButton, String p_XMLFileName, String p_OriginalInputFile) {
    // Same date copy as subsetGrid, limited to the originally selected file.
    if (m_NetCDFModel.getURI().equals(p_OriginalInputFile)) {
      // Same input file: take the start and end date from the date range constraint
      Date start = m_SubsetModel.getDateRangeConstraint().getStart();
      Date end = m_SubsetModel.getDateRangeConstraint().getEnd();

      if (start != null) {
        m_NetCDFModel.setStartDate(new LocalDate(new DateTime(start).toLocalDate()));
      } else {
        m_NetCDFModel.setStartDate(null);
      }
      if (end != null) {
        m_NetCDFModel.setEndDate(new LocalDate(new DateTime(end).toLocalDate()));
      } else {
        m_NetCDFModel.setEndDate(null);
      }
    }

    GeometryModel geometryModel = null;

    if (p_SpatialShapefileButton) {
      try {
        geometryModel = ShapefileUtil.open(m_ShapeModel.getURI(), m_ShapeModel.getCerpCRS());
      } catch (Exception e) {
        final String message = String
            .format("Provided Shapefile at %s but could not extract geometry",
                m_ShapeModel.getURI());
        logger.error(message, e);
        Message.setError(message);
      }
    }

    // Besides the plain constraints, passes the identify constraint with the checked objects, the
    // identify model when its option is chosen, and the identify file path.
    final SubsetJob job =
        new SubsetJob("Subset Grid XML", m_NetCDFModel.getURI(),
            m_SubsetModel.getGridSelection(), m_SubsetModel.getDateRangeConstraint(),
            p_EnableCustomDateCheckButton ? m_SubsetModel.getSeasonalConstraint() : null,
            p_DataValueEnableCustomFilteringCheckButton ? m_SubsetModel.getDataValueConstraint()
                : null,
            p_SpatialCoordinatesButton ? m_SubsetModel.getRectangularConstraint() : null,
            m_IdentifyConstraint != null ? m_IdentifyConstraint : null,
            p_IdentifyObjectButton ? m_IdentifyModel : null,
            p_SpatialPointListButton ? m_PointModel : null, p_OutputFile, p_XMLFileName,
            m_NetCDFModel.getStart(), m_NetCDFModel.getEnd(), geometryModel);

    job.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(IJobChangeEvent p_Event) {
        new UIJob("Finishing subset...") {
          @Override
          public IStatus runInUIThread(IProgressMonitor p_Monitor) {

            boolean showTablesCheck = PrefVal.getBoolean(PrefKey.OPEN_TABLE_AFTER_SUBSET);
            try {
              if (job.getSubsetResult().getStatus()) {
                if (p_IsBatch && p_ShowTables) {
                  showTablesCheck = true;
                } else if (p_IsBatch && !p_ShowTables) {
                  showTablesCheck = false;
                }
                if (PrefVal.getBoolean(PrefKey.OPEN_TABLE_AFTER_SUBSET) && showTablesCheck) {
                  createTableViewerView(p_OutputFile);
                }
              } else {
                final String message = job.getSubsetResult().getErrorText();
                logger.error(message);
                Message.setError(message);
              }
              // Already on the UI thread; asyncExec posts the enabling to run after this job.
              PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                m_NavigationNextButton.setEnabled(true);
                m_NavigationBackButton.setEnabled(true);
              });

              m_FileExporting = false;

              return Status.OK_STATUS;
            } catch (Exception e) {
              logger.error("Unable to get subset results.", e);
              return Status.OK_STATUS;
            }
          }
        }.schedule();
      }
    });

    job.setPriority(Job.LONG);
    job.setUser(true);
    // Disable the navigation buttons while exporting
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      m_NavigationNextButton.setEnabled(false);
      m_NavigationBackButton.setEnabled(false);
    });
    // Holds actionSwitchTab on the last tab until the UI job clears it.
    m_FileExporting = true;

    job.schedule();
    try {
      // join waits for the job to finish to return
      job.join();
    } catch (final Exception e) {
      // A null message falls back to text such as "Interrupted Exception{JobName=Subset Grid
      // XML}".
      final String message = e.getMessage();
      if (message != null) {
        Messages.showErrorMessage(m_MyShell, message);
      } else {
        Messages
            .showErrorMessage(m_MyShell, MoreObjects.toStringHelper("Interrupted Exception")
                .add("JobName", "Subset Grid XML").toString());
      }
    }
  }

  /**
   * This method will set the currentTab so the user can move through the wizard
   * This becomes the navigation logic.
   */
  private int tabChange(final String action, int currentTab) {
    // "next" and "back" compare without case; any other action keeps the index. Reaching 7 from 6
    // starts the export, then the index is clamped to 6 and actionSwitchTab runs here for index 6
    // before the caller runs it again.
    if (action.equalsIgnoreCase("next")) {
      currentTab++;
    } else if (action.equalsIgnoreCase("back")) {
      currentTab--;
    }

    // An empty identify file path chooses the plain export, and a filled one the XML export.
    if (currentTab == m_NumberOfTabs && Strings.isNullOrEmpty(m_InputXMLText.getText())) {
      this.startSubsetGrid();
    } else if (currentTab == m_NumberOfTabs && !Strings.isNullOrEmpty(m_InputXMLText.getText())) {
      this.startSubsetGridwithXML();
    }

    if (currentTab >= m_NumberOfTabs) {
      currentTab = 6;
    } else if (currentTab < 0) {
      // Back from 0 stays at 0.
      currentTab = 0;
    }

    if (currentTab == 6) {
      actionSwitchTab();
    }
    return currentTab;
  }
}
