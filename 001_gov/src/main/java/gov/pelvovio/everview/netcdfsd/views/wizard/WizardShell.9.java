package gov.pelvovio.everview.netcdfsd.views.wizard;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;
import gov.pelvovio.everview.common.listeners.NumberVerifyListener;
import gov.pelvovio.everview.netcdfsd.common.AttributeContextFeatureObjectArrayFactory;
import gov.pelvovio.everview.netcdfsd.common.DefaultedIStructuredContentProvider;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.simple.SimpleFeature;

/**
 * A view part that builds the subsetting wizard's widgets. The shape model and the viewer factory
 * are fixed for the life of the view.
 */
public class WizardShell extends ViewPart {
	private Text m_InputXMLText;

	private final ShapeModel m_ShapeModel;
	private final AttributeContextFeatureObjectArrayFactory m_ShapeViewerFactory;
	private Composite m_SpatialBottomComposite;
	private Button m_SpatialBrowsePointFile;
	private Button m_SpatialClearButton;
	private Button m_SpatialClearPointFile;
	private Button m_SpatialCoordinatesButton;
	private Composite m_SpatialCoordinatesComposite;
	private Button m_SpatialIdentifyObjectButton;
	@SuppressWarnings("unused")
	private Composite m_SpatialIdentifyObjectComposite;
	private Text m_SpatialLoadPointFile;
	private Label m_SpatialMaxXLabel;
	private Text m_SpatialMaxXText;
	private Label m_SpatialMaxXUnitsLabel;
	private Label m_SpatialMaxYLabel;
	private Text m_SpatialMaxYText;
	private Label m_SpatialMaxYUnitsLabel;
	private Label m_SpatialMinXLabel;
	private Text m_SpatialMinXText;
	private Label m_SpatialMinXUnitsLabel;
	private Label m_SpatialMinYLabel;
	private Text m_SpatialMinYText;
	private Label m_SpatialMinYUnitsLabel;
	private Button m_SpatialNoneButton;
	private Composite m_SpatialPointComposite;
	private Button m_SpatialPointListButton;
	private Composite m_SpatialPointListComposite;
	private ScrolledComposite m_SpatialPointListScrolledComposite;
	@SuppressWarnings("unused")
	private Button m_SpatialShapefileBrowse;
	private Button m_SpatialShapefileButton;
	private Composite m_SpatialShapefileComposite;
	@SuppressWarnings("unused")
	private Text m_SpatialShapefileText;
	private Button m_XMLBrowseButton;

	private TabFolder           m_TabFolder;

	/**
	 * Builds the Spatial Constraints tab: a row of radio buttons choosing the constraint type over
	 * a stacked area with one page per type. m_TabFolder must already exist, since the tab and its
	 * root composite are created on it.
	 */
	private void createSpatialConstraintsTab() throws IOException {
		TabItem spatialConstraintsTab = new TabItem(m_TabFolder, SWT.NONE);
		spatialConstraintsTab.setText("Spatial Constraints");

		// ------------------------------------------
		// Set the main spatial composite
		// ------------------------------------------
		Composite mainSpatialComposite = new Composite(m_TabFolder, SWT.NONE);
		// The tab shows this composite. Zero margins keep the top and bottom areas flush with the
		// tab edges.
		spatialConstraintsTab.setControl(mainSpatialComposite);
		GridLayout gridLayout_1 = new GridLayout(1, false);
		gridLayout_1.marginWidth = 0;
		gridLayout_1.marginHeight = 0;
		mainSpatialComposite.setLayout(gridLayout_1);

		// ------------------------------------------
		// Set the Top area of the spatial composite
		// ------------------------------------------
		Composite topComposite = new Composite(mainSpatialComposite, SWT.NONE);
		// Five columns give each radio button its own cell. The heading and instruction labels
		// span all five.
		topComposite.setLayout(new GridLayout(5, false));
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblSpatialConstraints = new Label(topComposite, SWT.NONE);
		lblSpatialConstraints.setFont(SWTResourceManager.getFont("Arial", 12, SWT.BOLD));
		lblSpatialConstraints.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
		lblSpatialConstraints.setBounds(0, 0, 49, 13);
		lblSpatialConstraints.setText("Spatial Constraints");

		Label lblPleaseSelectThe_1 = new Label(topComposite, SWT.BORDER | SWT.WRAP);
		lblPleaseSelectThe_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1));
		// The \r\n pairs produce the blank line between the instruction and the warning in this
		// wrapping label.
		lblPleaseSelectThe_1.setText("Please select the type of spatial constraints to use.\r\n\r\nWARNING: May not be"
				+ " accurate if the coordinate variables are not monotonic (either always increasing or decreasing) as specified by the CF Standard.");

		// place a bunch of labels for spacing of the radio buttons
		new Label(topComposite, SWT.NONE);
		// Five empty labels fill one full row of the five-column grid, so the radio buttons below
		// start together on a fresh row.
		new Label(topComposite, SWT.NONE);
		new Label(topComposite, SWT.NONE);
		new Label(topComposite, SWT.NONE);
		new Label(topComposite, SWT.NONE);

		//Set the None button
		m_SpatialNoneButton = new Button(topComposite, SWT.RADIO);
		// The five radio buttons share one parent, so SWT keeps them mutually exclusive. None
		// starts selected, so no constraint applies by default.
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
		// The bottom area takes all spare space in both directions, because the stacked pages
		// differ in height.
		m_SpatialBottomComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// StackLayout shows only its topControl and hides the other children. This method sets no
		// topControl, so the four mode composites below are pages for the radio buttons to bring
		// forward.
		StackLayout stackLayout = new StackLayout();
		stackLayout.marginWidth = 5;
		stackLayout.marginHeight = 5;
		m_SpatialBottomComposite.setLayout(stackLayout);

		{ // =====================================================================
		  // Set the shape file composite
		  // =====================================================================
			m_SpatialShapefileComposite = new Composite(m_SpatialBottomComposite, SWT.NONE);
			// StackLayout also hides every non-top child on layout, so this only matters before
			// the first layout pass.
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
				// The path text grows to fill the row while Browse and Clear keep their natural
				// widths.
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
					// Width hint 55 gives Clear a fixed width instead of one sized from its label.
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
				// A read-only combo accepts only its listed items. It starts disabled, with no
				// items.
				m_SpatialAttributeCombo = new Combo(m_SpatialShapefileComposite, SWT.READ_ONLY);
				m_SpatialAttributeCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
				// Disabled here; nothing in this method enables it.
				m_SpatialAttributeCombo.setEnabled(false);
				m_SpatialAttributeCombo.setBounds(0, 0, 189, 70);
			}
			{
				{
					org.eclipse.swt.widgets.List shapeList = new org.eclipse.swt.widgets.List(m_SpatialShapefileComposite, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
					{
						shapeList.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
						// The list takes one column and five rows of the two-column grid: the
						// combo row, then the separator, description, image and spacer rows in the
						// left column. The status label that follows spans both columns beneath
						// it.
						GridData gd_shapeList = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5);
						gd_shapeList.minimumWidth = 300;
						shapeList.setLayoutData(gd_shapeList);
						shapeList.setBounds(215, 0, 189, 70);
					}
					m_SpatialShapeListViewer = new ListViewer(shapeList);
					// The shape list shows only usable features. The list is empty while the model
					// is not valid, and null features and features without a default geometry are
					// skipped, so every element handed to the factory has a geometry.
					m_SpatialShapeListViewer.setContentProvider(new DefaultedIStructuredContentProvider() {

						// One shared zero-length array serves every call made while the model is
						// invalid, so no new array is allocated for them.
						final private Object[] dummy = new Object[0];

						@Override
						public Object[] getElements(Object inputElement) {
							try {
								if (!m_ShapeModel.isValid()) {
									// Return an empty object array
									return dummy;
								}
								List<SimpleFeature> featureList = new ArrayList<SimpleFeature>();
								// Try-with-resources closes the feature iterator even when reading
								// a feature throws, so the underlying shapefile reader is not left
								// open.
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

								// The factory turns the filtered feature list into the elements
								// the list viewer displays.
								return m_ShapeViewerFactory.toArray(featureList);
							} catch (Throwable undeclared$) {
								// getElements cannot declare checked exceptions, so any failure,
								// including checked ones from reading the feature collection, is
								// rethrown unchanged instead of being wrapped. rethrow$ never
								// returns; its return type only lets this line compile as a throw.
								throw rethrow$(undeclared$);
							}
						}

						// Rethrows any throwable without declaring it
						@SuppressWarnings("unchecked")
						private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
							// The cast to T is erased at run time, so the original throwable
							// escapes as itself without a RuntimeException wrapper.
							throw (T) thrown;
						}
					});

					// In JFace, setInput refreshes the viewer, so getElements runs here during
					// construction. m_ShapeModel and m_ShapeViewerFactory must already be set when
					// this method is called.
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
				// The image sits in the left column, beside the span of the shape list.
				Label labelPolygonImg = new Label(m_SpatialShapefileComposite, SWT.NONE);
				labelPolygonImg.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
				// set image label
				labelPolygonImg.setImage(ResourceManager.getPluginImage("gov.pelvovio.everview.netcdfsd", "icons/shape selection all.png"));
			}
			new Label(m_SpatialShapefileComposite, SWT.NONE);
			{
				m_SpatialShapefileStatusLabel = new Label(m_SpatialShapefileComposite, SWT.NONE);
				// The grid data is kept in a field. horizontalSpan 2 makes the status label run
				// under both the combo column and the shape list.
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
			// Four columns hold two label and field pairs per row: Min X with Max X, then Min Y
			// with Max Y.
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
			// A Verify listener can cancel an edit before it changes the text, so each bound field
			// holds only what NumberVerifyListener accepts.
			m_SpatialMinXText.addListener(SWT.Verify, new NumberVerifyListener());
			m_SpatialMinXText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			m_SpatialMinXUnitsLabel = new Label(minXComp, SWT.NONE);
			m_SpatialMinXUnitsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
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
				// This composite fills one cell of the four-column point grid. The three empty
				// labels after it complete that row.
				choosePointFileComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				// Four columns: path text, Browse, Clear and a spacer. The label and the scrolled
				// list below span all four.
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
					// With both expand flags set, the content is stretched to the viewport and
					// scrolls only once the minimum size exceeds it.
					m_SpatialPointListScrolledComposite.setExpandHorizontal(true);
					m_SpatialPointListScrolledComposite.setExpandVertical(true);
					m_SpatialPointListScrolledComposite.setAlwaysShowScrollBars(true);

					m_SpatialPointListComposite = new Composite(m_SpatialPointListScrolledComposite, SWT.NONE);
					m_SpatialPointListComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
					m_SpatialPointListScrolledComposite.setContent(m_SpatialPointListComposite);
					// The minimum size is taken while the point list composite has no children and
					// no layout yet.
					m_SpatialPointListScrolledComposite.setMinSize(m_SpatialPointListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					// Each loaded point row is laid out in four columns.
					m_SpatialPointListComposite.setLayout(new GridLayout(4, false));
				}
				// These spacers fill the remaining three cells of the row holding the file
				// chooser.
				new Label(m_SpatialPointComposite, SWT.NONE);
				new Label(m_SpatialPointComposite, SWT.NONE);
				new Label(m_SpatialPointComposite, SWT.NONE);
			}
		} // =====================================================================

		{ // =====================================================================
		  // Set the Identify Object composite
		  // =====================================================================
			m_SpatialIdentifyObjectComposite = new Composite(m_SpatialBottomComposite, SWT.NONE);
			// Three columns: the heading plus two empty labels fill the first row, then prompt,
			// path text and Browse share the second.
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
				m_InputXMLText = new Text(m_SpatialIdentifyObjectComposite, SWT.BORDER);
				m_InputXMLText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			}
			{
				m_XMLBrowseButton = new Button(m_SpatialIdentifyObjectComposite, SWT.NONE);
				m_XMLBrowseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
				// The ampersand makes B the mnemonic for this button.
				m_XMLBrowseButton.setText("&Browse");
			}
		} // =====================================================================
	}
	private GridData m_GridData;
	private ListViewer m_SpatialShapeListViewer;
	private Combo m_SpatialAttributeCombo;
	
	private Label m_SpatialShapefileStatusLabel;
}
