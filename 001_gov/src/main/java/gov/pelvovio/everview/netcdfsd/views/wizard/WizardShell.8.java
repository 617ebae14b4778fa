package gov.pelvovio.everview.netcdfsd.views.wizard;

import com.swtdesigner.SWTResourceManager;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.preferences.PrefKey;
import gov.pelvovio.everview.netcdfsd.preferences.PrefVal;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * Eclipse view that lays out the subsetting wizard as a tab folder with tabs along the bottom. A
 * right-aligned file information label sits above the tabs.
 */
public class WizardShell extends ViewPart
{
	private static final Logger logger = Logger
			.getLogger(WizardShell.class);

	/**
	 * Static, so all instances of this view share one Display. The most recent createPartControl
	 * call sets it.
	 */
	private static Display m_MyDisplay;
	private CLabel m_FileInformationLabel;
	private GridData m_GridData;
	private Composite m_MyParentComposite;
	private Shell m_MyShell;
	private UniqueAttributeFilter m_PersonalFilter;
	private Text m_ReviewBatchFileListTxt;
	private Composite m_ReviewComposite;
	private Text m_ReviewDataSeriesText;
	private Text m_ReviewDatavalueFiltersText;
	private Text m_ReviewDateRangeText;
	private Text m_ReviewInputFileText;
	private Text m_ReviewOutputFileText;
	private Text m_ReviewSeasonalFiltersText;
	private Text m_ReviewSpatialConstraintsText;
	private TabItem m_ReviewTab;
	private ListViewer m_SpatialShapeListViewer;
	private TabFolder m_TabFolder;
	private WizardFactory m_WizardFactory;


	@Override
	public void createPartControl( Composite parentComposite )
	{
		m_MyShell = this.getViewSite().getShell();
		m_MyDisplay = m_MyShell.getDisplay();
		m_WizardFactory = new WizardFactory( m_MyShell );

		m_MyParentComposite = parentComposite;
		// The status line manager is registered with Message from this view's action bars. Each
		// new instance of the view replaces it.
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
		// Hidden at start. GridData.exclude is not set, so the label still takes its cell in the
		// layout while invisible.
		m_FileInformationLabel.setVisible( false );
		// SWT layout data must not be shared between controls, so m_GridData is only a scratch
		// reference and gets a fresh GridData before each assignment.
		m_GridData = new GridData( SWT.RIGHT, SWT.CENTER, true, false );
		m_GridData.horizontalSpan = 2;
		m_FileInformationLabel.setLayoutData( m_GridData );

		m_TabFolder = new TabFolder( m_MyParentComposite, SWT.BOTTOM );
		m_GridData = new GridData( SWT.FILL, SWT.FILL, true, true );
		m_TabFolder.setLayoutData( m_GridData );

		// Tabs appear in the order their TabItems are created, so this call order is the order the
		// user sees, ending with Review.
		createStartTab();
		createOpenTab();
		createGridTab();
		createDateRangeAndSeasonalFilteringTab();
		createDataValueFilteringTab();

		// An IOException while building the spatial tab is only logged. Construction goes on with
		// the Review tab, navigation and listeners.
		try
		{
			createSpatialConstraintsTab();
		}
		catch ( IOException e )
		{
			logger.error( "Unable to create spatial constraints tab.", e );
		}

		createReviewTab();
		createNavigationAndHelp();
		createAndAttachListeners();
		
		
		// Runs after every tab builder and after the listeners are attached, so it reads
		// m_SpatialShapeListViewer only once the whole part is built.
		m_PersonalFilter = new UniqueAttributeFilter();
		
		m_SpatialShapeListViewer.addFilter( m_PersonalFilter );
		
		
	} /* end createPartControl() */

	/**
	 * Builds the last tab, which holds read-only summary fields for source, destination and each
	 * subset constraint. The Text fields are kept as members so they can be filled in elsewhere.
	 */
	private void createReviewTab()
	{
		m_ReviewTab = new TabItem( m_TabFolder, SWT.NONE );
		m_ReviewTab.setText( "Review" );

		m_ReviewComposite = new Composite( m_TabFolder, SWT.NONE );
		m_ReviewTab.setControl( m_ReviewComposite );
		// Two columns: right-aligned bold captions on the left, value controls that grab the extra
		// width on the right.
		m_ReviewComposite.setLayout( new GridLayout( 2, false ) );

		Label lblReview = new Label( m_ReviewComposite, SWT.NONE );
		lblReview.setFont( SWTResourceManager.getFont( "Arial", 12, SWT.BOLD ) );
		lblReview.setText( "Review" );
		// An empty filler cell completes the header row of the two-column grid, so each following
		// label and value pair starts on its own row.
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

		// The expand bar takes all remaining space and scrolls vertically when the expanded items
		// are taller than the tab.
		ExpandBar expandBar = new ExpandBar( m_ReviewComposite, SWT.BORDER
				| SWT.V_SCROLL );
		expandBar.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true,
				1, 1 ) );
		expandBar.setSpacing( 1 );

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
		this.m_ReviewBatchFileListTxt.setBounds( 0, 0, 76, 21 );

		xpndtmBatchFileList.setHeight( xpndtmBatchFileList.getControl()
				.computeSize( SWT.DEFAULT, SWT.DEFAULT ).y );

		ExpandItem xpndtmDataSeries = new ExpandItem( expandBar, 0 );
		// Each constraint item starts expanded or collapsed according to the
		// REVIEW_COMPOSITES_EXPANDED preference. The Batch File List item never gets setExpanded,
		// so it always starts collapsed.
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
		// This hint feeds the computeSize call below, so it sets the item's expanded height: 20
		// pixels of text area here, 30 for dates and 100 for the filter and spatial items.
		m_GridData.heightHint = 20;
		this.m_ReviewDataSeriesText.setLayoutData( m_GridData );
		// These text fields are created without READ_ONLY and made non-editable afterwards. Their
		// background is set to white explicitly.
		this.m_ReviewDataSeriesText.setEditable( false );
		this.m_ReviewDataSeriesText.setBackground( SWTResourceManager
				.getColor( SWT.COLOR_WHITE ) );

		// An ExpandItem has zero height until one is set, so each item's height is taken from its
		// content's preferred size. This must run after the content and its heightHint are in
		// place, or the item opens empty or clipped.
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

} /* end class WizardShell */
