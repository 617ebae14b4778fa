package gov.pelvovio.everview.netcdfsd.views.wizard;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.swtdesigner.SWTResourceManager;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.common.AttributeContextFeatureObjectArrayFactory;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueRule;
import gov.pelvovio.everview.netcdfsd.constraints.IdentifyObjectConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalRule;
import gov.pelvovio.everview.netcdfsd.dialogs.SelectCrsDialog;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectData;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataNameLabelProvider;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataSelectedEditor;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataSelectedLabelProvider;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectDataTypeLabelProvider;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectKMLModel;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectXMLModel;
import gov.pelvovio.everview.netcdfsd.util.SelectionsCounter;
import gov.pelvovio.everview.netcdfsd.views.NetCDFModel;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.everview.netcdfsd.views.SubsetModel;
import gov.pelvovio.everview.netcdftv.views.NetCDFTVView;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.geotools.data.FeatureSource;
import org.geotools.feature.FeatureIterator;
import org.joda.time.LocalDate;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class WizardShell extends ViewPart
{

    /**
     * The view ID is the fully qualified class name.
     */
    public static final String ID = WizardShell.class.getName();

    private static final Logger logger = Logger.getLogger( WizardShell.class );


    /**
     * Static, because the static helper that builds remove buttons needs a display without an
     * instance.
     */
    private static Display m_MyDisplay;
    /**
     * Starts at -1, the same no-selection value SWT uses.
     */
    int                                     m_AttribSelIndex = -1;
    private Button                          m_BatchAddMoreFilesButton;
    private Composite                       m_BatchComposite;
    private Button                          m_BatchDestButton;
    private Text                            m_BatchDestFolder;
    private List<String>                    m_BatchFileList;
    private ListViewer                      m_BatchListViewer;
    private Button                          m_BtnAddInputFile;
    private Button                          m_BtnRemoveInputFile;
    protected final SelectionsCounter       m_Counter;
    /**
     * Order matters because the CRS dialog reports a choice by its index here. Each entry needs
     * exactly one comma, between the description and the EPSG code, since the shapefile CRS
     * handler splits on it and takes piece 1.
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
    private Composite                       m_CustomDateFilteringComposite;
    private Composite                       m_DataValueCustomFilteringComposite;
    private Button                          m_DataValueEnableCustomFilteringCheckButton;
    private Button                          m_DataValueFilterAddButton;
    private Button                          m_DataValueFilterCalculateButton;
    private Composite                       m_DatavalueFilterComposite;
    private Button                          m_DatavalueFilterLoadButton;
    private Text                            m_DatavalueFilterLowerText;
    private Button                          m_DatavalueFilterSaveButton;
    private ScrolledComposite               m_DatavalueFilterScrolledComposite;
    private Label                           m_DatavalueFilterStatusLabel;
    private Text                            m_DatavalueFilterUpperText;
    private Label                           m_DataValueRangesLabel;
    private Combo                           m_DateEndCombo;
    private Combo                           m_DateEndFilterCombo;
    private Composite                       m_DateFilterComposite;
    private Button                          m_DateFilterLoadButton;
    private Button                          m_DateFilterSaveButton;
    private ScrolledComposite               m_DateFilterScrolledComposite;
    private Label                           m_DateFilterStatusLabel;
    private final SimpleDateFormat          m_DateFormat;
    private Button                          m_DateMonthFilterAddButton;
    private Combo                           m_DateMonthFilterCombo;
    private Button                          m_DateRangeFilterAddButton;
    private final SimpleDateFormat          m_DateRangeFormatter;
    private Combo                           m_DateStartCombo;
    private Combo                           m_DateStartFilterCombo;
    private Button                          m_EnableCustomDateCheckButton;
    private IdentifyObjectDataSelectedEditor m_EnabledColumnEditor;
    private IdentifyObjectDataSelectedLabelProvider m_EnabledColumnLabelProvider;
    private Boolean                         m_FileExporting;
    private Boolean                         m_FileGridded;
    private final HashMap<String, Shell>    m_FileInfoList;
    private CLabel                          m_FileInformationLabel;
    private Boolean                         m_FileLoaded;
    private final HashMap<String, NetCDFTVView> m_FileViewTV;
    private GridData                        m_GridData;
    private CLabel                          m_HelpLabel;
    private final IdentifyObjectConstraint  m_IdentifyConstraint;
    private final IdentifyObjectKMLModel    m_IdentifyKMLModel;
    private final IdentifyObjectXMLModel    m_IdentifyModel;
    protected List<IdentifyObjectData>      m_IdentifyObjectData;
    private Table                           m_IdentifyObjectsTable;
    private Group                           m_IdentifyObjectsTableComposite;
    private TableViewer                     m_IdentifyObjectsTableViewer;
    private Button                          m_InputFileBrowseButton;
    private Text                            m_InputFileText;
    private Button                          m_InputFileViewerLaunchButton;
    private Text                            m_InputXMLText;
    private final List<Integer>             m_MapAttributeIDToUI = new ArrayList<Integer>(  );
    final Font                              m_MedFont            = SWTResourceManager.getFont( "Arial", 10,
                                                                       SWT.NORMAL );
    private Composite                       m_MyParentComposite;
    private Shell                           m_MyShell;
    private IdentifyObjectDataNameLabelProvider m_NameColumnLabelProvider;
    private Button                          m_NavigationBackButton;
    private Button                          m_NavigationNextButton;
    private Button                          m_NavigationQuitButton;
    private final NetCDFModel               m_NetCDFModel;
    /**
     * Fixed count of wizard tabs.
     */
    private final int                       m_NumberOfTabs       = 7;
    private int                             m_NumDates;
    private Button                          m_OutputFileBrowseButton;
    private Text                            m_OutputFileText;
    private UniqueAttributeFilter           m_PersonalFilter;
    private final PointListModel            m_PointModel;
    private String[]                        m_PtListheaderCols;
    private Text                            m_ReviewBatchFileListTxt;
    private Composite                       m_ReviewComposite;
    private Text                            m_ReviewDataSeriesText;
    private Text                            m_ReviewDatavalueFiltersText;
    private Text                            m_ReviewDateRangeText;
    private Text                            m_ReviewInputFileText;
    private Text                            m_ReviewOutputFileText;
    private Text                            m_ReviewSeasonalFiltersText;
    private Text                            m_ReviewSpatialConstraintsText;
    private TabItem                         m_ReviewTab;
    private ISelectionChangedListener       m_ShapeListener;
    private final ShapeModel                m_ShapeModel;
    /**
     * Static, so all instances share one feature list, and each successful shapefile read
     * overwrites it.
     */
    private static List<SimpleFeature>      m_ShapeModelFeatureList;
    private final AttributeContextFeatureObjectArrayFactory m_ShapeViewerFactory;
    private Button                          m_ShowTablesCheckButton;
    private Combo                           m_SpatialAttributeCombo;
    private Composite                       m_SpatialBottomComposite;
    private Button                          m_SpatialBrowsePointFile;
    private Button                          m_SpatialClearButton;
    private Button                          m_SpatialClearPointFile;
    private Button                          m_SpatialCoordinatesButton;
    private Composite                       m_SpatialCoordinatesComposite;
    private ListViewer                      m_SpatialGridListViewer;
    private Button                          m_SpatialIdentifyObjectButton;
    private Composite                       m_SpatialIdentifyObjectComposite;
    private Text                            m_SpatialLoadPointFile;
    private Label                           m_SpatialMaxXLabel;
    private Text                            m_SpatialMaxXText;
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
    private Button                          m_SpatialNoneButton;
    private Composite                       m_SpatialPointComposite;
    private Button                          m_SpatialPointListButton;
    private Composite                       m_SpatialPointListComposite;
    private ScrolledComposite               m_SpatialPointListScrolledComposite;
    private Button                          m_SpatialShapefileBrowse;
    private Button                          m_SpatialShapefileButton;
    private Composite                       m_SpatialShapefileComposite;
    private Label                           m_SpatialShapefileStatusLabel;
    private Text                            m_SpatialShapefileText;
    private ListViewer                      m_SpatialShapeListViewer;
    private final SubsetModel               m_SubsetModel;
    private TabFolder                       m_TabFolder;
    protected Runnable                      m_TableRelayout;
    private String                          m_TempFileName;
    private int                             m_TempTabIndex;
    private IdentifyObjectDataTypeLabelProvider m_TypeColumnLabelProvider;
    private WizardFactory                   m_WizardFactory;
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
        removeButton.setText( "Remove" );
        removeButton.setSize( 65, 23 );
        // The cursor comes from the static display, which must be set before this helper runs.
        removeButton.setCursor( new Cursor( m_MyDisplay, SWT.CURSOR_HAND ) );
        // The key stored on the button lets its selection handler tell which list entry to delete.
        removeButton.setData( p_Key );

        // The label is created after its button, so each entry adds a button and then a label to
        // the composite's children.
        Label displayLabel = new Label( p_Composite, SWT.NONE );
        displayLabel.setText( p_DisplayText );
        displayLabel.setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE ) );

        return removeButton;
    }

    private static boolean includesAttribute( final Object p_Att, final List<Object> p_AttribList )
    {
        // Membership is checked first by equals and then by matching toString, so two different
        // objects with the same text count as the same attribute. p_Att and every element must be
        // non-null once the fallback loop runs.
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

    private static Double parseDouble( final Text component )
    {
        final String text = component.getText();
        // A null text fails here with NullPointerException. Empty or non-numeric text gets past
        // this check and fails in Double.parseDouble with NumberFormatException.
        Preconditions.checkNotNull( text );

        return Double.parseDouble( text );
    }

    /**
     * Logs the call and changes no state.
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
        // getChildren returns an array, so disposing controls during the loop does not disturb the
        // iteration.
        Control[] controls = p_Composite.getChildren();
        for( final Control control : controls )
        {
            control.dispose();
        }
        // The full relayout lets the composite and its descendants give back the space the removed
        // controls used.
        p_Composite.layout( true, true );
    }

    private static void setSimpleFeatureList(
            final FeatureSource<SimpleFeatureType, SimpleFeature> p_FeatureSource )
            throws Exception
            {
        try
        {
            final List<SimpleFeature> featureList = new ArrayList<SimpleFeature>();

            // try-with-resources closes the feature iterator on both the normal path and the
            // failure path.
            try( FeatureIterator<SimpleFeature> iterator = p_FeatureSource.getFeatures().features() )
            {
                while( iterator.hasNext() )
                {
                    final SimpleFeature feature = iterator.next();
                    // Null features and features without a default geometry are dropped, so every
                    // listed feature has a geometry.
                    if( ( feature != null ) && ( feature.getDefaultGeometry() != null ) )
                    {
                        featureList.add( feature );
                    }
                }
                // The shared list is replaced only after the whole iteration succeeds. If reading
                // fails, the previous list stays in place.
                m_ShapeModelFeatureList = featureList;
            }
            catch( final Exception ex )
            {
                logger.error( ex.getMessage() );
                // Only the message is carried into the new exception. The original cause and stack
                // trace appear only as the logged message.
                throw new Exception( ex.getMessage() );
            }
        }
        catch( final Throwable undeclared )
        {
            throw rethrow$( undeclared );
        }
            }

    private static int validateDate( final String[] p_TimeItems, final LocalDate p_Date )
    {
        int index = 0;
        for( final String timeInstance: p_TimeItems )
        {
            // Each time item must look like "yyyy-MM-dd ...", for example "2005-03-14 00:00:00Z".
            // Splitting on "-" gives "2005", "03" and "14 00:00:00Z", and the day is the part
            // before the first space. A malformed item throws instead of being skipped.
            final String[] timePieces = timeInstance.split( "-" );

            final int year = Integer.valueOf( timePieces[0] );
            final int month = Integer.valueOf( timePieces[1] );
            final String[] dayPiece = timePieces[2].split( " " );
            final int day = Integer.valueOf( dayPiece[0] );

            final LocalDate thisTimeInstance = new LocalDate( year, month, day );
            // Only year, month and day are compared, so any time of day in the item is ignored.
            // The result is the position of the first matching item, or -1 if none match.
            if( WizardShell.isEqual( thisTimeInstance, p_Date ) )
            {
                return index;
            }

            index++;
        }

        return -1;
    }

    /**
     * Only formatters, models and collections are made here. Every widget field stays null until
     * the controls are built.
     */
    public WizardShell()
    {
        // Set up formatters for different use cases
        m_DateRangeFormatter = new SimpleDateFormat( "MMMMM d" );
        // 'Z' is a quoted literal, not a zone pattern, so the text always ends in Z and no offset
        // is parsed or printed.
        m_DateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss'Z'" );

        m_SubsetModel = new SubsetModel();
        m_NetCDFModel = new NetCDFModel();
        m_ShapeModel = new ShapeModel();
        m_PointModel = new PointListModel();
        m_IdentifyModel = new IdentifyObjectXMLModel();
        m_IdentifyKMLModel = new IdentifyObjectKMLModel();
        m_ShapeViewerFactory = new AttributeContextFeatureObjectArrayFactory();
        // The status flags are boxed Booleans, so they are set here to keep them from being null.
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

        // getText can throw if a text widget is already disposed. That case is reported and the
        // action stops before any rule is built.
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

        // Both bounds are required. If either field is empty, no rule is added and only an error
        // message is shown.
        if( ( lowerValue.length() == 0 ) || ( upperValue.length() == 0 ) )
        {
            logger.error( "Error: must have both values specified for range." );
            Message.setError( "Error: must have both values specified for range." );
            return;
        }

        final DataValueConstraint dataValueConstraint = m_SubsetModel.getDataValueConstraint();
        // The rule takes the lower bound first and the upper bound second, in the order the two
        // fields are read.
        final DataValueRule rule = new DataValueRule( Double.parseDouble( lowerValue ), Double
                .parseDouble( upperValue ) );
        dataValueConstraint.addRule( rule );
    }

    /**
     * Add the selected date range to the seasonal constraints list
     */
    protected synchronized void actionAddDateRangeFilter()
    {
        final SeasonalConstraint seasonalConstraint = m_SubsetModel.getSeasonalConstraint();

        // An index of -1 is SWT's value for no selection. Typed text that does not select a list
        // item is rejected here before any parsing.
        if( ( m_DateStartFilterCombo.getSelectionIndex() == -1 ) || ( m_DateEndFilterCombo
                .getSelectionIndex() == -1 ) )
        {
            logger.error( "Either start date or end date is not selected." );
            Message.setError( "Either start date or end date is not selected." );
            return;
        }

        try
        {
            // "MMMMM d" parses a full month name and a day, such as "March 14". With no year in
            // the text, the Date falls in 1970, so only the month and day carry meaning.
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
        // Parsing a bare month name such as "March" yields the first day of that month in 1970.
        // Only the month is meaningful to the rule.
        final SimpleDateFormat formatter = new SimpleDateFormat( "MMMMM" );

        // As with the date range, a month must be chosen from the list. Typed text alone is
        // refused.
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
        final SelectCrsDialog shpCrsDialog = new SelectCrsDialog( m_MyShell, m_CrsSelectText,
                "Shapefile CRS Selection",
                "Unable to read CRS from shapefile. Please select a Coordinate Reference System",
                "Assign CRS" );
        shpCrsDialog.addPropertyChangeListener(
                p_Event -> {
                    // The event value is an Object[] with at least two slots: slot 0 is the
                    // custom-CRS flag as text and slot 1 is either the custom CRS text or a list
                    // index.
                    final Object[] listValues = (Object[]) p_Event.getNewValue();
                    // Boolean.parseBoolean is true only for "true" in any case. Any other text,
                    // including null, takes the list-index path.
                    final boolean customCRS = Boolean.parseBoolean( listValues[0].toString() );
                    String shpCRS = "";
                    if( customCRS )
                    {
                        shpCRS = listValues[1].toString();
                    }
                    else
                    {
                        // Each entry in m_CrsSelectText reads "description, EPSG:code". When no
                        // custom CRS is chosen, listValues[1] is an index into that array, and the
                        // text after the only comma, trimmed, is the code. For example, entry 0
                        // gives "EPSG:2236".
                        shpCRS = m_CrsSelectText[Integer.parseInt( listValues[1].toString() )]
                                .split( "," )[1].trim();
                    }
                }
                );

        shpCrsDialog.open();
    }
}
