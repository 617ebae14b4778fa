/*
 * Builds and drives the passive SWT view of a dialog that loads a shapefile layer: a file path,
 * the attribute to show, display aliases, a data range, the features to include, and a custom or
 * automatic color ramp. open() calls createView, which builds every widget and ends by calling
 * addListeners, then fires VIEW_PRE_OPEN, shows the shell and fires VIEW_POST_OPEN. User actions
 * leave the view as ShapefileLoaderViewEvent property changes, either through widgets tagged with
 * an event constant or through the two embedded editors. Results come back in through the setters.
 * Table data must be supplied before createView, because both table viewers are built from the
 * field values held at that moment.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.eventproperty.ShapefileLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.controls.ColorItemEditor;
import gov.pelvovio.everview.dataviewer.views.controls.ColorRampPaletteEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IShapefileDataLoaderDialog;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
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
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wb.swt.SWTResourceManager;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Holds no model state of its own besides widget references and the two table-data fields; every
 * value is read from or written to a widget, so most getters and setters need createView to have
 * run first.
 */
public class ShapefileDataLoaderDialog extends AbstractDialog<Boolean>
        implements IShapefileDataLoaderDialog {

    /** Calculate button image */
    private static final Image CALCULATE_IMAGE = Images.CALCULATOR.createImage();
    /** Browse button image */
    private static final Image FOLDER_IMAGE = Images.FOLDER.createImage();
    /** Help label image */
    private static final Image HELP_IMAGE = Images.HELP.createImage();

    /** Attribute combo box allowing the user to select which variable is displayed */
    private Combo m_AttributeCombo;
    /** The composite containing automatic color ramp widgets */
    private Composite m_AutomaticColorRampComposite;
    /** The tab item containing automatic color ramp widgets */
    private CTabItem m_AutomaticColorRampTabItem;
    /** Button to launch the OS file explorer */
    private Button m_BrowseLocalButton;
    /** The composite containing the bottom widgets */
    private Composite m_ButtonComposite;
    /** Datarange calculate button, used to start a calculate min/max request */
    private Button m_CalculateButton;
    /** Composite containing calculate button and its spacer */
    private Composite m_CalculateButtonComposite;
    /** Label to stretch the calculate button to the right */
    private Label m_CalculateButtonSpacer;
    /** Cancel button on main composite */
    private Button m_CancelButton;
    /** Label explaining how to select shapes */
    private Label m_ChooseShapesLabel;
    /** Button used to remove the set color ramp classes */
    private Button m_ClearColorRampButton;
    /** The custom color ramp editor */
    private ColorItemEditor m_ColorItemEditor;
    /** The color ramp value table viewer */
    private TableViewer m_ColorItemTableViewer;
    /** Group holding the color ramp designer widgets */
    private Group m_ColorRampButtonsGroup;
    /** Group holding the user defined color ramp table */
    private Group m_ColorRampGroup;

    /** Composite hosting the color ramp options and the color item editor */
    private Composite m_ColorRampEditComposite;
    /**
     * Seven-column row holding, in order, the import combo, the Import button, a separator, and
     * the Clear, Preset, Load and Save buttons.
     */
    private Composite m_ColorRampOptionsComposite;
    /** The table viewer data for the color widget */
    private ITableViewerData<ColorItem> m_ColorItemTableViewerData;
    /** The composite containing custom color ramp widgets */
    private Composite m_CustomColorRampComposite;
    /** The tab item containing custom color ramp widgets */
    private CTabItem m_CustomColorRampTabItem;
    /** The palette editor */
    private ColorRampPaletteEditor m_ColorRampPaletteEditor;
    /** The tab folder containing the custom and automatic color ramp tabs */
    private CTabFolder m_ColorRampTabFolder;
    /** Composite hosting the min/max text boxes */
    private Composite m_DataRangeComposite;
    /** Label for the data range */
    private Label m_DataRangeLabel;
    /** The maximum data range filter component */
    private Text m_DataRangeMaxText;
    /** The minimum data range filter component */
    private Text m_DataRangeMinText;
    /** Separator between the min and max text boxes */
    private Label m_DataRangeSpacerLabel;
    /** Composite containing the alias text boxes */
    private Composite m_DatasetAliasComposite;
    /**
     * Right-aligned "Display as:" label placed in front of the two alias boxes.
     */
    private Label m_DatasetAliasLabel;
    /** Spacer between the alias text boxes */
    private Label m_DatasetAliasSpacerLabel;
    /** Composite hosting file - min/max - attribute input */
    private Composite m_DatasetBrowseComposite;
    /** Text fields for the dataset filename and variable aliases */
    private Text m_DatasetFilenameAliasText;
    /**
     * Alias shown for the attribute in place of its name; trimmed when read, and enabled only when
     * setDatasetAttributeAlias gives it a non-empty value.
     */
    private Text m_DatasetVariableAliasText;
    /** Table viewer listing the shapefile features */
    private TableViewer m_FeaturesTableViewer;
    /**
     * Column and label data for the feature table; createView hands this to the viewer, and
     * setShapeTableData can replace it later.
     */
    private ITableViewerData<SimpleFeature> m_FeaturesTableViewerData;
    /** Composite containing the browse button and the text box showing the path */
    private Composite m_FileBrowseComposite;
    /**
     * Editable path box; it fires FILE_PATH_CHANGED through the shared selection listener, and
     * setFilePath raises that event by hand when the path is set from code.
     */
    private Text m_FilePathText;
    /** Label describing the user input, currently set to 'File' */
    private Label m_FileURLLabel;
    /** Help label button, for presenting help info on a context */
    private Label m_HelpLabel;

    /** Button used to import a defined color ramp */
    private Button m_ImportColorRampButton;
    /** A combo box containing a list of bundled color ramps */
    private Combo m_ImportColorRampCombo;
    /** Button used to load a color ramp */
    private Button m_LoadColorRampButton;

    /** The main composite */
    private Composite m_MainComposite;
    /** Load button on main composite */
    private Button m_OkButton;
    /** Button used to generate the user defined color ramp classes from a preset */
    private Button m_PresetColorRampButton;
    /** Button used to save a color ramp */
    private Button m_SaveColorRampButton;
    /** Select All button on main composite */
    private Button m_SelectAllButton;
    /** Composite holding select all none inverse buttons */
    private Composite m_SelectButtonsComposite;
    /** Select inverse button on main composite */
    private Button m_SelectInverseButton;
    /** Label indicating number of shapes selected */
    private Label m_SelectionCountLabel;
    /** Select None button on main composite */
    private Button m_SelectNoneButton;
    /**
     * Right-aligned "Attribute:" label placed in front of the attribute combo.
     */
    private Label m_SelectAttributeLabel;

    /** The shell size */
    private final Point m_ShellSize = new Point(640, 480);

    /**
     * Only seeds the feature table data; no widget exists until createView runs, so most setters
     * would fail if called before that.
     */
    public ShapefileDataLoaderDialog(Shell p_Parent, int p_Style) {
        super(p_Parent, p_Style);
        // A default with no columns means createView can always build the feature viewer, even if
        // setShapeTableData never runs before it; the color item data gets no such default.
        m_FeaturesTableViewerData = new AbstractTableViewerData<SimpleFeature>() {

            @Override
            public ImmutableList<ITableViewerColumnData<SimpleFeature>> getColumnData() {
                return ImmutableList.of();
            }

        };
    }

    /**
     * Before createView the combo is null, and a listener passed in then is dropped rather than
     * kept for later.
     */
    @Override
    public void addAttributeSelectionListener(SelectionListener p_Listener) {
        if (m_AttributeCombo != null) {
            m_AttributeCombo.addSelectionListener(p_Listener);
        }
    }

    /**
     * Must run only after createView has built every widget, because each field here is
     * dereferenced without a null check; createView calls it as its last step.
     */
    private void addListeners() {
        // Local handler for the three selection buttons only; OK and Cancel are also given it
        // below, but they match no branch, so it does nothing for them.
        SelectionListener buttonListener = new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent p_Event) {
                Object b = p_Event.getSource();
                if (b == m_SelectAllButton) {
                    Table table = m_FeaturesTableViewer.getTable();
                    table.selectAll();
                    // Selecting from code does not make SWT send a Selection event, so one is
                    // raised here so that anything hooked to the table's selection, such as the
                    // selection count, follows the change.
                    table.notifyListeners(SWT.Selection, new Event());
                } else if (b == m_SelectNoneButton) {
                    Table table = m_FeaturesTableViewer.getTable();
                    table.deselectAll();
                    table.notifyListeners(SWT.Selection, new Event());
                } else if (b == m_SelectInverseButton) {
                    Table table = m_FeaturesTableViewer.getTable();
                    // The inverse is computed over the viewer, then the same manual Selection
                    // event is raised as for Select All and Select None.
                    TableViewerUtil.selectInverse(m_FeaturesTableViewer);
                    table.notifyListeners(SWT.Selection, new Event());
                }
            }
        };

        // OK and Cancel get this local handler for no effect; their real event wiring is added at
        // the end of this method.
        m_OkButton.addSelectionListener(buttonListener);
        m_CancelButton.addSelectionListener(buttonListener);
        m_SelectAllButton.addSelectionListener(buttonListener);
        m_SelectNoneButton.addSelectionListener(buttonListener);
        m_SelectInverseButton.addSelectionListener(buttonListener);

        // Listeners registered before createView reached only the superclass because the editors
        // did not exist yet; copying them here, together with the forwarding in
        // addPropertyChangeListener, lets each listener reach the editors exactly once, whenever
        // it was added.
        PropertyChangeListener[] propertyChangeListeners = getPropertyChangeListeners();
        for (PropertyChangeListener listener : propertyChangeListeners) {
            m_ColorItemEditor.addPropertyChangeListener(listener);
            m_ColorRampPaletteEditor.addPropertyChangeListener(listener);
        }

        // Each widget gets the listener from getSelectionListener and a PROPERTY_NAME tag that
        // pairs the widget with its ShapefileLoaderViewEvent constant.
        m_BrowseLocalButton.addSelectionListener(getSelectionListener());
        m_BrowseLocalButton.setData("PROPERTY_NAME",
                ShapefileLoaderViewEvent.BROWSE_LOCAL_CLICKED);
        // On a Text, a Selection event arrives here; setFilePath sends one from code so that a
        // path set programmatically takes the same route.
        m_FilePathText.addSelectionListener(getSelectionListener());
        m_FilePathText.setData("PROPERTY_NAME",
                ShapefileLoaderViewEvent.FILE_PATH_CHANGED);
        // selectAttribute notifies Selection on this combo, so choosing an attribute from code
        // also produces ATTRIBUTE_SELECTION_CHANGED.
        m_AttributeCombo.addSelectionListener(getSelectionListener());
        m_AttributeCombo.setData("PROPERTY_NAME",
                ShapefileLoaderViewEvent.ATTRIBUTE_SELECTION_CHANGED);
        m_CalculateButton.addSelectionListener(getSelectionListener());
        m_CalculateButton.setData("PROPERTY_NAME",
                ShapefileLoaderViewEvent.CALCULATE_MIN_MAX_CLICKED);
        m_ImportColorRampButton.addSelectionListener(getSelectionListener());
        m_ImportColorRampButton.setData("PROPERTY_NAME",
                ShapefileLoaderViewEvent.IMPORT_COLOR_RAMP_CLICKED);
        m_ClearColorRampButton.addSelectionListener(getSelectionListener());
        m_ClearColorRampButton.setData("PROPERTY_NAME",
                ShapefileLoaderViewEvent.CLEAR_COLOR_RAMP_CLICKED);
        m_PresetColorRampButton.addSelectionListener(getSelectionListener());
        m_PresetColorRampButton.setData("PROPERTY_NAME",
                ShapefileLoaderViewEvent.PRESET_COLOR_RAMP_CLICKED);
        m_LoadColorRampButton.addSelectionListener(getSelectionListener());
        m_LoadColorRampButton.setData("PROPERTY_NAME",
                ShapefileLoaderViewEvent.LOAD_COLOR_RAMP_CLICKED);
        m_SaveColorRampButton.addSelectionListener(getSelectionListener());
        m_SaveColorRampButton.setData("PROPERTY_NAME",
                ShapefileLoaderViewEvent.SAVE_COLOR_RAMP_CLICKED);
        // A Label has no selection events, so the help icon uses a mouse-down listener.
        m_HelpLabel.addMouseListener(getMouseDownListener());
        m_HelpLabel.setData("PROPERTY_NAME", ShapefileLoaderViewEvent.HELP_CLICKED);
        // From here on, Cancel and Load each carry two selection listeners: the local one, which
        // ignores them, and the tagged one.
        m_CancelButton.addSelectionListener(getSelectionListener());
        m_CancelButton.setData("PROPERTY_NAME", ShapefileLoaderViewEvent.CANCEL_CLICKED);
        m_OkButton.addSelectionListener(getSelectionListener());
        m_OkButton.setData("PROPERTY_NAME", ShapefileLoaderViewEvent.OK_CLICKED);

        // CANCEL_CLICKED fires on any disposal of the shell, including closing by the window frame
        // and any disposal that follows Load, so listeners must cope with receiving it after
        // OK_CLICKED.
        getShell().addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent p_Event) {
                firePropertyChange(ShapefileLoaderViewEvent.CANCEL_CLICKED);
            }
        });
    }

    /**
     * Forwards to the editors only once they exist; a listener added earlier is copied to them
     * later by addListeners.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener p_Listener) {
        super.addPropertyChangeListener(p_Listener);
        if (m_ColorItemEditor != null) {
            m_ColorItemEditor.addPropertyChangeListener(p_Listener);
        }
        if (m_ColorRampPaletteEditor != null) {
            m_ColorRampPaletteEditor.addPropertyChangeListener(p_Listener);
        }
    }

    /**
     * Requires createView to have run; unlike the attribute variant, this method has no null check
     * on the viewer.
     */
    @Override
    public void addShapeSelectionChangedListener(ISelectionChangedListener p_Listener) {
        m_FeaturesTableViewer.addSelectionChangedListener(p_Listener);
    }

    /**
     * Builds the widget tree top to bottom: a two-column input grid, the feature table, the color
     * ramp tab folder, and a bottom button row; then packs, centres, and wires the listeners.
     */
    @Override
    public IView createView() {
        setShell(new Shell(getParent(), getShellStyle()));
        // The pack call at the end of this method resizes the shell to its preferred size,
        // replacing this 640x480.
        getShell().setSize(m_ShellSize);
        getShell().setText("Shapefile Selection");
        getShell().setLayout(new GridLayout(1, false));

        m_MainComposite = new Composite(getShell(), SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginWidth = 0;
        m_MainComposite.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        m_MainComposite.setLayoutData(gd);

        // Two-column grid in which each row pairs a right-aligned label on the left with its input
        // on the right; empty labels fill the left cell where a row has no caption.
        m_DatasetBrowseComposite = new Composite(m_MainComposite, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        m_DatasetBrowseComposite.setLayoutData(gd);
        gl = new GridLayout(2, false);
        gl.verticalSpacing = 2;
        m_DatasetBrowseComposite.setLayout(gl);

        m_FileURLLabel = new Label(m_DatasetBrowseComposite, SWT.NONE);
        m_FileURLLabel.setAlignment(SWT.RIGHT);
        m_FileURLLabel.setText("File:");
        gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        m_FileURLLabel.setLayoutData(gd);

        // Composite holding the file path text and the browse button
        m_FileBrowseComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
        gl = new GridLayout(2, false);
        gl.horizontalSpacing = 0;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        m_FileBrowseComposite.setLayout(gl);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        m_FileBrowseComposite.setLayoutData(gd);

        m_FilePathText = new Text(m_FileBrowseComposite, SWT.BORDER);
        m_FilePathText.setToolTipText("Shapefile Path");
        m_FilePathText.setBackground(
                PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
        // Sets the preferred width of the path box, which sets the width of the right-hand column
        // and, after pack, much of the shell's width.
        gd.widthHint = 450;
        m_FilePathText.setLayoutData(gd);
        m_FilePathText.setEditable(true);

        m_BrowseLocalButton = new Button(m_FileBrowseComposite, SWT.NONE);
        m_BrowseLocalButton.setToolTipText("Browse for a file on the local filesystem");
        m_BrowseLocalButton.setImage(FOLDER_IMAGE);
        m_BrowseLocalButton.setText("&Browse...");

        m_SelectAttributeLabel = new Label(m_DatasetBrowseComposite, SWT.NONE);
        m_SelectAttributeLabel.setAlignment(SWT.RIGHT);
        m_SelectAttributeLabel.setText("Attribute:");
        m_SelectAttributeLabel.setToolTipText("Attribute to display.");
        gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        m_SelectAttributeLabel.setLayoutData(gd);

        // Read-only and disabled until setAttributes fills it and setAttributeSelectionEnabled
        // turns it on; resetForm returns it to this state.
        m_AttributeCombo = new Combo(m_DatasetBrowseComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        m_AttributeCombo.setLayoutData(gd);
        m_AttributeCombo.setEnabled(false);
        m_AttributeCombo.setToolTipText("Attribute to display.");

        m_DatasetAliasLabel = new Label(m_DatasetBrowseComposite, SWT.NONE);
        m_DatasetAliasLabel
                .setToolTipText("An alias to use for the shapefile instead of displaying the filename.");
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        m_DatasetAliasLabel.setLayoutData(gd);
        m_DatasetAliasLabel.setText("Display as:");

        // Three columns: filename alias, a three-space spacer label, and attribute alias.
        m_DatasetAliasComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
        gl = new GridLayout(3, false);
        gl.horizontalSpacing = 0;
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        m_DatasetAliasComposite.setLayout(gl);
        gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
        m_DatasetAliasComposite.setLayoutData(gd);

        // Text box for file name alias
        m_DatasetFilenameAliasText = new Text(m_DatasetAliasComposite, SWT.BORDER);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
        gd.horizontalIndent = 0;
        m_DatasetFilenameAliasText.setLayoutData(gd);
        // Stays disabled unless setDatasetFilenameAlias supplies a non-empty alias, so the user
        // cannot type a first alias into an empty box.
        m_DatasetFilenameAliasText.setEnabled(false);
        m_DatasetFilenameAliasText
                .setToolTipText("An alias to use for the shapefile instead of displaying the filename.");

        m_DatasetAliasSpacerLabel = new Label(m_DatasetAliasComposite, SWT.NONE);
        m_DatasetAliasSpacerLabel.setText("   ");

        // Text box for file variable alias
        m_DatasetVariableAliasText = new Text(m_DatasetAliasComposite, SWT.BORDER);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
        gd.horizontalIndent = 0;
        m_DatasetVariableAliasText.setLayoutData(gd);
        m_DatasetVariableAliasText.setEnabled(false);
        m_DatasetVariableAliasText
                .setToolTipText("An alias to use for the attribute instead of displaying its name.");

        m_DataRangeLabel = new Label(m_DatasetBrowseComposite, SWT.NONE);
        m_DataRangeLabel.setAlignment(SWT.RIGHT);
        m_DataRangeLabel.setText("Data Range:");
        gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        m_DataRangeLabel.setLayoutData(gd);

        m_DataRangeComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
        m_DataRangeComposite.setLayoutData(gd);
        gl = new GridLayout(3, false);
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        m_DataRangeComposite.setLayout(gl);

        // Read-only; filled only by setMinMax and cleared by resetForm. The white background keeps
        // it from looking greyed out.
        m_DataRangeMinText = new Text(m_DataRangeComposite, SWT.BORDER | SWT.READ_ONLY | SWT.CENTER);
        m_DataRangeMinText.setBackground(
                PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
        m_DataRangeMinText.setLayoutData(gd);
        m_DataRangeSpacerLabel = new Label(m_DataRangeComposite, SWT.NONE);
        m_DataRangeSpacerLabel.setText(" - ");
        gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        m_DataRangeSpacerLabel.setLayoutData(gd);
        m_DataRangeMaxText = new Text(m_DataRangeComposite, SWT.BORDER | SWT.READ_ONLY | SWT.CENTER);
        m_DataRangeMaxText.setBackground(
                PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
        m_DataRangeMaxText.setLayoutData(gd);

        // Empty placeholder in the label column so that the Calculate row lines up under the
        // inputs.
        new Label(m_DatasetBrowseComposite, SWT.NONE);
        m_CalculateButtonComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
        m_CalculateButtonComposite.setLayoutData(gd);
        gl = new GridLayout(2, false);
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        m_CalculateButtonComposite.setLayout(gl);
        // Grabs the spare horizontal space so that the Calculate button is pushed to the right
        // edge.
        m_CalculateButtonSpacer = new Label(m_CalculateButtonComposite, SWT.NONE);
        gd = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        m_CalculateButtonSpacer.setLayoutData(gd);
        m_CalculateButton = new Button(m_CalculateButtonComposite, SWT.PUSH);
        m_CalculateButton.setText("Calculate");
        m_CalculateButton.setToolTipText("Calculate min and max for selected attribute");
        m_CalculateButton.setImage(CALCULATE_IMAGE);
        // Disabled until setCalculateMinMaxEnabled turns it on.
        m_CalculateButton.setEnabled(false);

        // Shape selection table
        m_ChooseShapesLabel = new Label(m_DatasetBrowseComposite, SWT.NONE);
        m_ChooseShapesLabel
                .setText("Select features (ctrl+click or shift+click for multiple):");
        m_ChooseShapesLabel.setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // Spans both grid columns so that the feature table takes the full width under the inputs.
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.heightHint = 150;
        gd.widthHint = 640;
        // Built from whatever m_FeaturesTableViewerData holds now, which is the no-column default
        // unless setShapeTableData ran first; MULTI allows the ctrl/shift multi-selection
        // described by the label.
        m_FeaturesTableViewer =
                TableViewerUtil.createTableViewer(m_DatasetBrowseComposite,
                        SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION, gd,
                        m_FeaturesTableViewerData);

        // Same placeholder technique as above, keeping the select buttons in the right-hand
        // column.
        new Label(m_DatasetBrowseComposite, SWT.NONE);
        m_SelectButtonsComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
        gd = new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1);
        m_SelectButtonsComposite.setLayoutData(gd);
        gl = new GridLayout(3, false);
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        m_SelectButtonsComposite.setLayout(gl);

        m_SelectInverseButton = new Button(m_SelectButtonsComposite, SWT.NONE);
        m_SelectInverseButton.setText("&Invert Selection");

        m_SelectAllButton = new Button(m_SelectButtonsComposite, SWT.NONE);
        m_SelectAllButton.setText("Select &All");

        m_SelectNoneButton = new Button(m_SelectButtonsComposite, SWT.NONE);
        m_SelectNoneButton.setText("Select &None");

        // Holds the Custom and Automatic tabs; which tab is selected is changed only by code,
        // through the two set...Selected methods and the default set near the end of this method.
        m_ColorRampTabFolder = new CTabFolder(m_MainComposite, SWT.TOP | SWT.MULTI);
        m_ColorRampTabFolder.setSimple(false);
        m_ColorRampTabFolder.setSelectionBackground(
                SWTResourceManager.getColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
        m_ColorRampTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        m_CustomColorRampTabItem = new CTabItem(m_ColorRampTabFolder, SWT.NONE);
        m_CustomColorRampTabItem.setText("Custom Color Ramp");
        m_CustomColorRampTabItem.setToolTipText("Custom Color Ramp Designer");
        m_CustomColorRampComposite = new Composite(m_ColorRampTabFolder, SWT.NONE);
        m_CustomColorRampTabItem.setControl(m_CustomColorRampComposite);
        gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        m_CustomColorRampComposite.setLayout(gl);

        m_ColorRampButtonsGroup = new Group(m_CustomColorRampComposite, SWT.NONE);
        gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        m_ColorRampButtonsGroup.setLayout(gl);
        m_ColorRampButtonsGroup
                .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_ColorRampButtonsGroup.setText("Color Ramp Designer");

        m_ColorRampEditComposite = new Composite(m_ColorRampButtonsGroup, SWT.NONE);
        gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.verticalSpacing = 0;
        m_ColorRampEditComposite.setLayout(gl);
        m_ColorRampEditComposite
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // Options Comp
        m_ColorRampOptionsComposite = new Composite(m_ColorRampEditComposite, SWT.NONE);
        m_ColorRampOptionsComposite
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        // Seven columns, one per control created below, so adding or removing a control in this
        // row means changing this count.
        gl = new GridLayout(7, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.horizontalSpacing = 0;
        m_ColorRampOptionsComposite.setLayout(gl);

        // Import choice combo
        m_ImportColorRampCombo = new Combo(m_ColorRampOptionsComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        m_ImportColorRampCombo.setToolTipText("Bundled color ramp selection");
        m_ImportColorRampCombo.setEnabled(false);
        m_ImportColorRampCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Import color ramp button
        m_ImportColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
        m_ImportColorRampButton.setText("&Import");
        m_ImportColorRampButton.setToolTipText("Import the selected bundled color ramp");
        m_ImportColorRampButton.setEnabled(false);
        ViewUtil.setButtonLayoutData(new Button[] {m_ImportColorRampButton});

        Label separatorLabel = new Label(m_ColorRampOptionsComposite, SWT.SEPARATOR);
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gd.horizontalIndent = 2;
        gd.widthHint = 4;
        // The separator's height is taken from the Import button's computed size, so it matches
        // that button's height.
        gd.heightHint = m_ImportColorRampButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
        separatorLabel.setLayoutData(gd);

        // Clear color ramp button
        m_ClearColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
        m_ClearColorRampButton.setText("Clear");
        m_ClearColorRampButton.setToolTipText("Clear the custom color color classes defined");
        m_ClearColorRampButton.setEnabled(false);
        ViewUtil.setButtonLayoutData(new Button[] {m_ClearColorRampButton});

        // Preset color ramp button
        m_PresetColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
        m_PresetColorRampButton.setText("&Preset");
        m_PresetColorRampButton
                .setToolTipText("Generate custom color ramp classes from a preset");
        m_PresetColorRampButton.setEnabled(false);
        ViewUtil.setButtonLayoutData(new Button[] {m_PresetColorRampButton});

        // Load color ramp button
        m_LoadColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
        m_LoadColorRampButton.setText("L&oad...");
        m_LoadColorRampButton
                .setToolTipText("Load a color ramp from a color ramp file");
        m_LoadColorRampButton.setEnabled(false);
        ViewUtil.setButtonLayoutData(new Button[] {m_LoadColorRampButton});

        // Save color ramp button
        m_SaveColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
        m_SaveColorRampButton.setText("&Save...");
        m_SaveColorRampButton.setToolTipText("Save custom color ramp to a color ramp file");
        m_SaveColorRampButton.setEnabled(false);
        ViewUtil.setButtonLayoutData(new Button[] {m_SaveColorRampButton});

        // Custom color ramp editor
        m_ColorItemEditor = new ColorItemEditor(m_ColorRampEditComposite, SWT.NONE);
        m_ColorItemEditor.getComposite()
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

        // Custom color ramp table
        m_ColorRampGroup = new Group(m_CustomColorRampComposite, SWT.NONE);
        gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        m_ColorRampGroup.setLayout(gl);
        m_ColorRampGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_ColorRampGroup.setText("User Defined Color Ramp");
        gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.widthHint = 600;
        gd.heightHint = 150;
        // Uses the value stored by setColorItemTableData, which is null unless that setter ran
        // before createView; a later call to the setter updates only the field and never reaches
        // this viewer.
        m_ColorItemTableViewer =
                TableViewerUtil.createTableViewer(m_ColorRampGroup,
                        SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION, gd,
                        m_ColorItemTableViewerData);

        // Automatic color ramp composite and tab
        m_AutomaticColorRampTabItem = new CTabItem(m_ColorRampTabFolder, SWT.NONE);
        m_AutomaticColorRampTabItem.setText("Automatic Color Ramp");
        m_AutomaticColorRampTabItem.setToolTipText("Continuous color ramp customizer");
        m_AutomaticColorRampComposite = new Composite(m_ColorRampTabFolder, SWT.NONE);
        m_AutomaticColorRampTabItem.setControl(m_AutomaticColorRampComposite);
        m_AutomaticColorRampComposite.setLayout(new GridLayout(1, false));

        m_ColorRampPaletteEditor = new ColorRampPaletteEditor(m_AutomaticColorRampComposite,
                SWT.NONE);
        m_ColorRampPaletteEditor.getColorRampEditorComposite()
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        // Four columns: help icon, selection count, Cancel, Load.
        m_ButtonComposite = new Composite(m_MainComposite, SWT.NONE);
        m_ButtonComposite
                .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        gl = new GridLayout(4, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        m_ButtonComposite.setLayout(gl);

        m_HelpLabel = new Label(m_ButtonComposite, SWT.PUSH);
        m_HelpLabel.setAlignment(SWT.CENTER);
        m_HelpLabel.setImage(HELP_IMAGE);
        m_HelpLabel.setText("");
        m_HelpLabel.setToolTipText("Launch help");
        gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        m_HelpLabel.setLayoutData(gd);

        m_SelectionCountLabel = new Label(m_ButtonComposite, SWT.NONE);
        m_SelectionCountLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        m_CancelButton = new Button(m_ButtonComposite, SWT.NONE);
        m_CancelButton.setText("&Cancel");

        m_OkButton = new Button(m_ButtonComposite, SWT.NONE);
        m_OkButton.setText("&Load");

        gd = ViewUtil.setButtonLayoutData(new Button[] {m_OkButton, m_CancelButton,
                m_SelectInverseButton, m_SelectAllButton, m_SelectNoneButton, m_CalculateButton,
                m_BrowseLocalButton});

        // The Custom tab is shown by default.
        m_ColorRampTabFolder.setSelection(m_CustomColorRampTabItem);
        // Pressing Enter in the shell activates Load.
        getShell().setDefaultButton(m_OkButton);
        getShell().pack();

        // Centres the shell over its parent. For a parent at x=100 with a width of 800 and a shell
        // width of 640: 100 + 400 - 320 = 180; y is computed the same way.
        getShell().setLocation(
                (getParent().getLocation().x + getParent().getSize().x / 2) - (getShell().getSize().x / 2),
                (getParent().getLocation().y + getParent().getSize().y / 2) - (getShell().getSize().y / 2));

        // Listener wiring comes last because it references widgets created throughout this method.
        addListeners();

        return this;
    }

    /**
     * Keeps the text before the first " (", so a combo entry such as "DEPTH (Double)" gives
     * "DEPTH"; text without that marker is returned whole, and an empty combo gives "".
     */
    @Override
    public String getAttribute() {
        return m_AttributeCombo.getText().split(" \\(")[0];
    }

    /**
     * Returns -1 both before createView and when nothing is selected.
     */
    @Override
    public int getAttributeSelectedIndex() {
        if (m_AttributeCombo != null) {
            return m_AttributeCombo.getSelectionIndex();
        }
        return -1;
    }

    @Override
    public Composite getColorRampEditorComposite() {
        return m_ColorRampPaletteEditor.getColorRampEditorComposite();
    }

    /**
     * Has no null check, so it requires createView to have run; returns -1 when no item is
     * selected.
     */
    @Override
    public int getColorRampImportSelectionIndex() {
        return m_ImportColorRampCombo.getSelectionIndex();
    }

    @Override
    public Optional<Double> getColorRampRangeMax() {
        return m_ColorRampPaletteEditor.getColorRampRangeMax();
    }

    @Override
    public Optional<Double> getColorRampRangeMin() {
        return m_ColorRampPaletteEditor.getColorRampRangeMin();
    }

    @Override
    public Range<Double> getColorRampRangeMinMax() {
        return m_ColorRampPaletteEditor.getColorRampRangeMinMax();
    }

    /**
     * Trimmed, so an alias of only whitespace comes back as an empty string.
     */
    @Override
    public String getDatasetAttributeAlias() {
        return m_DatasetVariableAliasText.getText().trim();
    }

    @Override
    public String getDatasetFilenameAlias() {
        return m_DatasetFilenameAliasText.getText().trim();
    }

    /**
     * Returned untrimmed, unlike the two alias getters.
     */
    @Override
    public String getFilePath() {
        return m_FilePathText.getText();
    }

    @Override
    public Palette getPalette() {
        return m_ColorRampPaletteEditor.getPalette();
    }

    @Override
    public IStructuredSelection getShapeSelection() {
        // The cast relies on the JFace table viewer returning a structured selection.
        return (IStructuredSelection) m_FeaturesTableViewer.getSelection();
    }

    /**
     * The order matters: widgets must exist before VIEW_PRE_OPEN listeners call setters, and
     * VIEW_POST_OPEN fires only after the shell is visible and the browse button has focus.
     */
    @Override
    public Boolean open() {
        // Build the view
        createView();
        // Notify that the view is about to be opened, while in an uninitialized state
        firePropertyChange(ShapefileLoaderViewEvent.VIEW_PRE_OPEN);
        // Open and layout the view

        Shell parent = getParent();
        // Repeats the centring arithmetic from createView, this time guarded against a missing
        // shell or parent.
        if (getShell() != null && parent != null) {
            getShell().setLocation(
                    (getParent().getLocation().x + getParent().getSize().x / 2) - (getShell().getSize().x / 2),
                    (getParent().getLocation().y + getParent().getSize().y / 2) - (getShell().getSize().y / 2));
        }

        if (getShell() != null) {
            // Opens the shell before laying it out, so that the layout runs at the size the shell
            // actually opens with.
            getShell().open();
            getShell().layout();
        }

        // Focus goes to Browse because picking a file is the first step; no other input has any
        // use until attributes arrive.
        m_BrowseLocalButton.setFocus();
        // Notify that the view has been opened and is initialized
        firePropertyChange(ShapefileLoaderViewEvent.VIEW_POST_OPEN);

        // Return the dialog result to the caller
        return getResult();
    }

    /**
     * Mirrors addPropertyChangeListener so that a removed listener also stops hearing from both
     * editors.
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener p_Listener) {
        super.removePropertyChangeListener(p_Listener);
        if (m_ColorItemEditor != null) {
            m_ColorItemEditor.removePropertyChangeListener(p_Listener);
        }
        if (m_ColorRampPaletteEditor != null) {
            m_ColorRampPaletteEditor.removePropertyChangeListener(p_Listener);
        }
    }

    /**
     * Besides detaching the listener, it refreshes the feature table when an attribute is
     * selected; any failure in that step is logged instead of thrown, so removal itself always
     * completes.
     */
    @Override
    public void removeShapeSelectionChangedListener(ISelectionChangedListener p_Listener) {
        m_FeaturesTableViewer.removeSelectionChangedListener(p_Listener);
        try {
            if (m_AttributeCombo.getSelectionIndex() != -1) {
                m_FeaturesTableViewer.refresh();
            }
        } catch (Exception e) {
            log.error("Unable to get selection index and refresh shapefile viewer.", e);
        }
    }

    /**
     * Clears only the attribute, Load, Calculate and data-range state; the file path, aliases,
     * feature table and color ramp editors are left as they are.
     */
    @Override
    public void resetForm() {
        m_AttributeCombo.removeAll();
        m_AttributeCombo.setEnabled(false);
        m_OkButton.setEnabled(false);
        m_CalculateButton.setEnabled(false);
        m_DataRangeMinText.setText("");
        m_DataRangeMaxText.setText("");
    }

    /**
     * Combo.select sends no event, so a Selection event is raised to produce
     * ATTRIBUTE_SELECTION_CHANGED as if the user had chosen the item; SWT ignores an out-of-range
     * index, but the event is sent anyway.
     */
    @Override
    public void selectAttribute(int p_Index) {
        m_AttributeCombo.select(p_Index);
        m_AttributeCombo.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Before createView this silently does nothing; the new items start with no selection, so
     * getAttributeSelectedIndex returns -1 until an item is selected.
     */
    @Override
    public void setAttributes(List<String> p_AttributeList) {
        if (m_AttributeCombo == null) {
            return;
        }
        m_AttributeCombo.removeAll();
        m_AttributeCombo.setItems(p_AttributeList.toArray(new String[0]));
    }

    @Override
    public void setAttributeSelectionEnabled(Boolean p_IsEnabled) {
        if (m_AttributeCombo != null) {
            m_AttributeCombo.setEnabled(p_IsEnabled);
        }
    }

    @Override
    public void setAutomaticColorRampSelected() {
        m_ColorRampTabFolder.setSelection(m_AutomaticColorRampTabItem);
    }

    @Override
    public void setCalculateMinMaxEnabled(boolean p_IsEnabled) {
        m_CalculateButton.setEnabled(p_IsEnabled);
    }

    /**
     * The list is passed to the viewer as an array, and the viewer works from that array.
     */
    @Override
    public void setColorItems(List<ColorItem> p_ColorRampList) {
        m_ColorItemTableViewer.setInput(p_ColorRampList.toArray());
    }

    /**
     * Only stores the data; it has effect only if called before createView, where the color item
     * viewer is built from it.
     */
    @Override
    public void setColorItemTableData(ITableViewerData<ColorItem> p_TableViewerData) {
        Preconditions.checkArgument(p_TableViewerData != null,
                "Table viewer data cannot be null.");
        m_ColorItemTableViewerData = p_TableViewerData;
    }

    /**
     * Loads the item into the editor and gives the editor focus so that the user can change it at
     * once.
     */
    @Override
    public void setColorItemToEdit(ColorItem p_ColorItem) {
        m_ColorItemEditor.setFrom(p_ColorItem);
        m_ColorItemEditor.setFocus();
    }

    /**
     * The Save button is left out on purpose, because setColorRampSaveEnabled controls it on its
     * own.
     */
    @Override
    public void setColorRampEditorEnabled(boolean p_Enabled) {
        m_ImportColorRampButton.setEnabled(p_Enabled);
        m_ImportColorRampCombo.setEnabled(p_Enabled);
        m_ClearColorRampButton.setEnabled(p_Enabled);
        m_PresetColorRampButton.setEnabled(p_Enabled);
        m_LoadColorRampButton.setEnabled(p_Enabled);
        m_ColorItemEditor.setEnabled(p_Enabled);
    }

    /**
     * Falls back to the first item when the initial selection is not in the list: with choices [A,
     * B, C], "B" selects index 1 and "Z" selects index 0. With an empty list, select(0) is out of
     * range and SWT ignores it.
     */
    @Override
    public void setColorRampImportSelections(List<String> p_Choices, String p_InitialSelection) {
        Preconditions.checkArgument(p_Choices != null, "Choices may not be null.");
        Preconditions.checkArgument(p_InitialSelection != null,
                "Initial selection may not be null");
        m_ImportColorRampCombo.removeAll();
        int selectionIndex = p_Choices.indexOf(p_InitialSelection);
        m_ImportColorRampCombo.setItems(p_Choices.toArray(new String[0]));
        m_ImportColorRampCombo.select(selectionIndex >= 0 ? selectionIndex : 0);
    }

    @Override
    public void setColorRampRangeMax(Optional<Double> p_MaxValue) {
        m_ColorRampPaletteEditor.setColorRampRangeMax(p_MaxValue);
    }

    @Override
    public void setColorRampRangeMin(Optional<Double> p_MinValue) {
        m_ColorRampPaletteEditor.setColorRampRangeMin(p_MinValue);
    }

    @Override
    public void setColorRampSaveEnabled(boolean p_Enabled) {
        m_SaveColorRampButton.setEnabled(p_Enabled);
    }

    @Override
    public void setCustomColorRampSelected() {
        m_ColorRampTabFolder.setSelection(m_CustomColorRampTabItem);
    }

    /**
     * Null is treated as empty; the box is enabled only for a non-empty trimmed alias, so "  "
     * shows as blank and stays disabled.
     */
    @Override
    public void setDatasetAttributeAlias(String p_DatasetAttributeAlias) {
        String alias = MoreObjects.firstNonNull(p_DatasetAttributeAlias, "").trim();
        boolean enabled = !Strings.isNullOrEmpty(alias);

        m_DatasetVariableAliasText.setText(alias);
        m_DatasetVariableAliasText.setEnabled(enabled);
    }

    @Override
    public void setDatasetFilenameAlias(String p_DatasetFilenameAlias) {
        String alias = MoreObjects.firstNonNull(p_DatasetFilenameAlias, "").trim();
        boolean enabled = !Strings.isNullOrEmpty(alias);

        m_DatasetFilenameAliasText.setText(alias);
        m_DatasetFilenameAliasText.setEnabled(enabled);
    }

    /**
     * The path must not be null, since SWT's Text.setText rejects null. The caret is placed after
     * the last character, and a Selection event is then raised so
     * that FILE_PATH_CHANGED fires even for an empty path.
     */
    @Override
    public void setFilePath(String p_FilePath) {
        m_FilePathText.setText(p_FilePath);
        if (!Strings.isNullOrEmpty(p_FilePath)) {
            m_FilePathText.setSelection(p_FilePath.length());
        }
        m_FilePathText.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Before createView the model is dropped; it is not kept for later.
     */
    @Override
    public void setInput(Object p_Model) {
        if (m_FeaturesTableViewer != null) {
            m_FeaturesTableViewer.setInput(p_Model);
        }
    }

    @Override
    public void setLoadEnabled(boolean p_Enabled) {
        m_OkButton.setEnabled(p_Enabled);
    }

    /**
     * The boxes show the raw strings, with null shown as empty, while the editor's bounds are set
     * only if both values parse. Given "0.5" and "12", the bounds become 0.5 and 12; given "0.5"
     * and "n/a", both bounds are cleared, because min is applied only after max has parsed too.
     */
    @Override
    public void setMinMax(String p_Min, String p_Max) {
        m_DataRangeMinText.setText(p_Min != null ? p_Min : "");
        m_DataRangeMaxText.setText(p_Max != null ? p_Max : "");

        try {
            Double min = Double.parseDouble(Preconditions.checkNotNull(p_Min));
            Double max = Double.parseDouble(Preconditions.checkNotNull(p_Max));
            m_ColorRampPaletteEditor.setColorRampRangeMin(Optional.of(min));
            m_ColorRampPaletteEditor.setColorRampRangeMax(Optional.of(max));
        } catch (Exception e) { // NOSONAR
            m_ColorRampPaletteEditor.setColorRampRangeMin(Optional.empty());
            m_ColorRampPaletteEditor.setColorRampRangeMax(Optional.empty());
        }
    }

    @Override
    public void setPalette(Palette p_Palette) {
        m_ColorRampPaletteEditor.setPalette(p_Palette);
    }

    @Override
    public void setPalettes(ImmutableSet<Palette> p_Palettes, Palette p_InitialSelection) {
        m_ColorRampPaletteEditor.setPalettes(p_Palettes, p_InitialSelection);
    }

    /**
     * Called from outside, typically after selection changes, since this class never computes the
     * count itself.
     */
    @Override
    public void setSelectionCountText(String p_Text) {
        m_SelectionCountLabel.setText(p_Text);
    }

    @Override
    public void setShapeSelection(IStructuredSelection p_SelectedFeatures) {
        m_FeaturesTableViewer.setSelection(p_SelectedFeatures);
    }

    /**
     * Besides disabling the table, it changes the background to the widget grey, because a
     * disabled table may otherwise still look active.
     */
    @Override
    public void setShapeSelectionEnabled(boolean p_IsEnabled) {
        if (m_FeaturesTableViewer == null) {
            return;
        }
        Table table = m_FeaturesTableViewer.getTable();
        table.setEnabled(p_IsEnabled);
        table.setBackground(
                PlatformUI.getWorkbench().getDisplay().getSystemColor(
                        p_IsEnabled ? SWT.COLOR_WHITE : SWT.COLOR_WIDGET_BACKGROUND));
    }

    /**
     * Replaces the stored data and, once the viewer exists, applies it at once; before createView
     * the new value is simply picked up when the viewer is built.
     */
    @Override
    public void setShapeTableData(ITableViewerData<SimpleFeature> p_TableViewerData) {
        Preconditions.checkArgument(p_TableViewerData != null,
                "Table viewer data cannot be null.");
        m_FeaturesTableViewerData = p_TableViewerData;
        if (m_FeaturesTableViewer != null) {
            TableViewerUtil.setTableViewerData(m_FeaturesTableViewer, Optional.empty(),
                    m_FeaturesTableViewerData);
        }
    }

    /**
     * Takes a boxed Boolean, so a null argument fails when it is unboxed for SWT.
     */
    @Override
    public void setVisible(Boolean p_IsVisible) {
        getShell().setVisible(p_IsVisible);
    }

    /**
     * The choice dialog is parented to the first shell of the workbench display, not to this
     * dialog's shell; whatever that dialog's open returns is passed straight back.
     */
    @Override
    public ColorRamp showChoiceDialog(ColorRamp[] p_ColorRamps) {
        return new ColorRampChoiceDialog(PlatformUI.getWorkbench().getDisplay().getShells()[0],
                p_ColorRamps).open();
    }
}
