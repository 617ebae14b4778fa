/*
 * Builds and runs a modal-style batch dataset loader window: a dataset table with its load
 * options, a data range readout, and a tabbed color ramp designer with custom and automatic modes.
 * The dialog itself holds no load logic. Each control is tagged with an event name and wired to
 * the base class's shared listeners, and `firePropertyChange` is called directly for table
 * selection and open phases, so a separate controller can react and then push state back through
 * the many setters. The order of use is set by the code: table data objects must be supplied
 * before `createView` builds the viewers. Every getter and setter that touches a widget needs
 * `createView` (called from `open`) to have run first. The two embedded editors receive the same
 * property change listeners as the dialog, so their events reach the same observers.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.eventproperty.BatchDataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IBatchEntry;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.controls.ColorItemEditor;
import gov.pelvovio.everview.dataviewer.views.controls.ColorRampPaletteEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IBatchDataLoaderView;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.internal.collect.StructuredSelectionIterable;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ComboCellEditor;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * This dialog is used to display dataset batch loader.
 */
public class BatchDatasetLoaderDialog extends AbstractDialog<Object> implements IBatchDataLoaderView {

  /**
   * Shared by every dialog instance because the field is static, and created once when the class
   * loads; the same holds for the images below.
   */
  private static final Image ADD_IMAGE = Images.ADD.createImage();

  private static final Image CALCULATE_IMAGE = Images.CALCULATOR.createImage();

  private static final Image CALENDAR_DATE_IMAGE = Images.CALENDAR_DATE.createImage();

  private static final Image DELETE_IMAGE = Images.REMOVE.createImage();

  private static final Image DOWN_IMAGE = Images.DOWN16.createImage();

  private static final Image FOLDER_IMAGE = Images.FOLDER.createImage();

  private static final Image HELP_IMAGE = Images.HELP.createImage();

  private static final Image INFO_IMAGE = Images.INFORMATION.createImage();

  private static final Image UP_IMAGE = Images.UP16.createImage();

  /**
   * Scratch layout data, reassigned for each control in `createView`; it holds no state that
   * outlives a single layout step.
   */
  private GridData gd;

  /**
   * Scratch grid layout, reassigned the same way as `gd`.
   */
  private GridLayout gl;

  private Composite m_AutomaticColorRampComposite;

  private CTabItem m_AutomaticColorRampTabItem;

  private TableViewer m_BatchEntryTableViewer;

  /**
   * Placeholder table description with no columns, used until `setBatchEntryTableData` supplies
   * the real one. `createView` reads this field when it builds the viewer, so a replacement set
   * afterwards does not reach the existing table.
   */
  private ITableViewerData<IBatchEntry> m_BatchEntryTableViewerData =
      new AbstractTableViewerData<IBatchEntry>() {
        @Override
        public ImmutableList<ITableViewerColumnData<IBatchEntry>> getColumnData() {
          return ImmutableList.of();
        }
      };

  private Composite m_BrowseButtonsComposite;

  private Label m_BrowseButtonsSpacer;

  private Button m_BrowseFilesButton;

  private Button m_BrowseFolderButton;

  private Button m_CalculateButton;

  private Composite m_CalculateButtonComposite;

  private Label m_CalculateButtonSpacer;

  private Button m_CancelButton;

  private Button m_ClearColorRampButton;

  private ColorItemEditor m_ColorItemEditor;

  private TableViewer m_ColorItemTableViewer;

  /**
   * Placeholder for the color item table, with the same rule: it must be replaced before
   * `createView` for its columns to appear.
   */
  private ITableViewerData<ColorItem> m_ColorItemTableViewerData =
      new AbstractTableViewerData<ColorItem>() {
        @Override
        public ImmutableList<ITableViewerColumnData<ColorItem>> getColumnData() {
          return ImmutableList.of();
        }
      };

  private Group m_ColorRampButtonsGroup;

  private Composite m_ColorRampEditComposite;

  private Group m_ColorRampGroup;

  private Composite m_ColorRampOptionsComposite;

  private ColorRampPaletteEditor m_ColorRampPaletteEditor;

  private CTabFolder m_ColorRampTabFolder;

  private Composite m_CustomColorRampComposite;

  private CTabItem m_CustomColorRampTabItem;

  private Composite m_DataRangeComposite;

  private Label m_DataRangeLabel;

  private Text m_DataRangeMaxText;

  private Text m_DataRangeMinText;

  private Label m_DataRangeSpacerLabel;

  private Composite m_DatasetBrowseComposite;

  private CTabItem m_DatasetBrowseTabItem;

  private CTabFolder m_DatasetTabFolder;

  private Button m_DateSyncButton;

  private Button m_DeleteEntriesButton;

  private Button m_FileLoadAppendCheckButton;

  private Label m_FileLoadCheckLabel;

  private Composite m_FileLoadComposite;

  private Button m_FileLoadOverwriteCheckButton;

  private Label m_HelpLabel;

  private Button m_ImportColorRampButton;

  private Combo m_ImportColorRampCombo;

  private Button m_InfoButton;

  private Button m_LoadAllVariablesCheckButton;

  private Composite m_LoadCancelButtonComposite;

  private Button m_LoadColorRampButton;

  private Button m_LoadOneVariableCheckButton;

  private Label m_LoadVariablesCheckLabel;

  private Composite m_LoadVariablesComposite;

  private Composite m_MainComposite;

  private Button m_OkButton;

  private Button m_PresetColorRampButton;

  private Button m_ReorderCheckButton;

  private Label m_ReorderCheckLabel;

  private Button m_SaveColorRampButton;

  private Button m_SectionIDDecreaseButton;

  private Button m_SectionIDIncreaseButton;

  /**
   * BatchDatasetLoaderDialog Constructor.
   *
   * @param p_Parent dialog swt parent
   * @param p_Style SWT style
   */
  public BatchDatasetLoaderDialog(Shell p_Parent, int p_Style) {
    // Builds no widgets here. Every control field stays null until `createView` runs.
    super(p_Parent, p_Style);

  }

  /**
   * Runs once, at the end of `createView`, after every control exists; calling it earlier would
   * fail on null fields. Each control gets the base class's shared selection listener (mouse-down
   * for the help label) and its event name stored under the "PROPERTY_NAME" data key.
   */
  private void addListeners() {
    // Internal property change listeners to propagate such events up
    for (PropertyChangeListener listener : getPropertyChangeListeners()) {
      m_ColorItemEditor.addPropertyChangeListener(listener);
      m_ColorRampPaletteEditor.addPropertyChangeListener(listener);
    }

    // The up-arrow button decreases the section ID, so it is tagged MOVE_UP_SELECTED, and the
    // down-arrow button is tagged MOVE_DOWN_SELECTED.
    m_SectionIDDecreaseButton.addSelectionListener(getSelectionListener());
    m_SectionIDDecreaseButton.setData("PROPERTY_NAME", BatchDataLoaderViewEvent.MOVE_UP_SELECTED);

    m_SectionIDIncreaseButton.addSelectionListener(getSelectionListener());
    m_SectionIDIncreaseButton.setData("PROPERTY_NAME", BatchDataLoaderViewEvent.MOVE_DOWN_SELECTED);

    m_DateSyncButton.addSelectionListener(getSelectionListener());
    m_DateSyncButton.setData("PROPERTY_NAME", BatchDataLoaderViewEvent.DATE_SYNC_SELECTED);

    m_BrowseFilesButton.addSelectionListener(getSelectionListener());
    m_BrowseFilesButton.setData("PROPERTY_NAME", DataLoaderViewEvent.BROWSE_LOCAL_CLICKED);

    m_BrowseFolderButton.addSelectionListener(getSelectionListener());
    m_BrowseFolderButton.setData("PROPERTY_NAME", BatchDataLoaderViewEvent.BROWSE_LOCAL_FOLDER_SELECTED);

    m_InfoButton.addSelectionListener(getSelectionListener());
    m_InfoButton.setData("PROPERTY_NAME", DataLoaderViewEvent.FILE_INFO_CLICKED);

    m_DeleteEntriesButton.addSelectionListener(getSelectionListener());
    m_DeleteEntriesButton.setData("PROPERTY_NAME", BatchDataLoaderViewEvent.REMOVE_ENTRIES_SELECTED);

    m_ReorderCheckButton.addSelectionListener(getSelectionListener());
    m_ReorderCheckButton.setData("PROPERTY_NAME", BatchDataLoaderViewEvent.REORDER_ON_SORT_SELECTED);

    // Both radios share one event name, so an observer cannot tell which was clicked and must read
    // `isEntriesAppendMode`. SWT also fires a selection event on the radio that loses selection,
    // so one click can produce two events.
    m_FileLoadAppendCheckButton.addSelectionListener(getSelectionListener());
    m_FileLoadAppendCheckButton.setData("PROPERTY_NAME", BatchDataLoaderViewEvent.FILE_LOAD_TYPE_SELECTED);

    m_FileLoadOverwriteCheckButton.addSelectionListener(getSelectionListener());
    m_FileLoadOverwriteCheckButton.setData("PROPERTY_NAME", BatchDataLoaderViewEvent.FILE_LOAD_TYPE_SELECTED);

    // Same pattern as the file-load radios: the state must be read back through
    // `isLoadAllVariables`.
    m_LoadAllVariablesCheckButton.addSelectionListener(getSelectionListener());
    m_LoadAllVariablesCheckButton.setData("PROPERTY_NAME",
        BatchDataLoaderViewEvent.VARIABLES_LOAD_TYPE_SELECTED);

    m_LoadOneVariableCheckButton.addSelectionListener(getSelectionListener());
    m_LoadOneVariableCheckButton.setData("PROPERTY_NAME",
        BatchDataLoaderViewEvent.VARIABLES_LOAD_TYPE_SELECTED);

    m_CalculateButton.addSelectionListener(getSelectionListener());
    m_CalculateButton.setData("PROPERTY_NAME", DataLoaderViewEvent.CALCULATE_MIN_MAX_CLICKED);

    m_ImportColorRampButton.addSelectionListener(getSelectionListener());
    m_ImportColorRampButton.setData("PROPERTY_NAME", DataLoaderViewEvent.IMPORT_COLOR_RAMP_CLICKED);

    m_ClearColorRampButton.addSelectionListener(getSelectionListener());
    m_ClearColorRampButton.setData("PROPERTY_NAME", DataLoaderViewEvent.CLEAR_COLOR_RAMP_CLICKED);

    m_PresetColorRampButton.addSelectionListener(getSelectionListener());
    m_PresetColorRampButton.setData("PROPERTY_NAME", DataLoaderViewEvent.PRESET_COLOR_RAMP_CLICKED);

    m_LoadColorRampButton.addSelectionListener(getSelectionListener());
    m_LoadColorRampButton.setData("PROPERTY_NAME", DataLoaderViewEvent.LOAD_COLOR_RAMP_CLICKED);

    m_SaveColorRampButton.addSelectionListener(getSelectionListener());
    m_SaveColorRampButton.setData("PROPERTY_NAME", DataLoaderViewEvent.SAVE_COLOR_RAMP_CLICKED);

    m_HelpLabel.addMouseListener(getMouseDownListener());
    m_HelpLabel.setData("PROPERTY_NAME", DataLoaderViewEvent.HELP_CLICKED);

    m_CancelButton.addSelectionListener(getSelectionListener());
    m_CancelButton.setData("PROPERTY_NAME", DataLoaderViewEvent.CANCEL_CLICKED);

    m_OkButton.addSelectionListener(getSelectionListener());
    m_OkButton.setData("PROPERTY_NAME", DataLoaderViewEvent.OK_CLICKED);

    // The source check limits the event to the dataset table. The color item table gets no
    // selection listener here, so its selection changes are not forwarded.
    ISelectionChangedListener selectionChangedListener =
        new ISelectionChangedListener() {
          @Override
          public void selectionChanged(SelectionChangedEvent p_Event) {
            Object s = p_Event.getSource();
            if (Objects.equal(s, m_BatchEntryTableViewer)) {
              firePropertyChange(String.valueOf(BatchDataLoaderViewEvent.DATASET_SELECTION_CHANGED));
            }
          }
        };
    m_BatchEntryTableViewer.addSelectionChangedListener(selectionChangedListener);
  }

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

  @Override
  public IView createView() {
    // Shell
    setShell(new Shell(getParent(), getShellStyle()));

    getShell().setText("Batch Load Datasets");
    getShell().setLayout(new GridLayout(1, false));

    // Main Composite
    m_MainComposite = new Composite(getShell(), SWT.NONE);
    // Zero horizontal margin so the tab folders line up with the shell's own margin.
    gl = new GridLayout(1, false);
    gl.marginWidth = 0;
    m_MainComposite.setLayout(gl);
    m_MainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // Dataset tab folder
    m_DatasetTabFolder = new CTabFolder(m_MainComposite, SWT.TOP | SWT.MULTI);
    m_DatasetTabFolder.setSimple(false);
    m_DatasetTabFolder.setSelectionBackground(
        SWTResourceManager.getColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
    m_DatasetTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    // Dataset browse tab item
    m_DatasetBrowseTabItem = new CTabItem(m_DatasetTabFolder, SWT.NONE);
    m_DatasetBrowseTabItem.setText("Datasets");
    m_DatasetBrowseTabItem.setToolTipText("Browse for local datasets");

    // Dataset browse composite
    m_DatasetBrowseComposite = new Composite(m_DatasetTabFolder, SWT.NONE);
    m_DatasetBrowseTabItem.setControl(m_DatasetBrowseComposite);
    // Two columns: right-aligned captions on the left and their controls on the right. The toolbar
    // and table span both columns.
    gl = new GridLayout(2, false);
    m_DatasetBrowseComposite.setLayout(gl);

    // Browse buttons composite
    m_BrowseButtonsComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
    // Eight columns, matching the eight children added below: three icon buttons, one spacer and
    // four text buttons.
    gl = new GridLayout(8, false);
    gl.horizontalSpacing = 0;
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    m_BrowseButtonsComposite.setLayout(gl);
    m_BrowseButtonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

    // Up button
    m_SectionIDDecreaseButton = new Button(m_BrowseButtonsComposite, SWT.NONE);
    m_SectionIDDecreaseButton.setToolTipText("Decrease section ID");
    m_SectionIDDecreaseButton.setImage(UP_IMAGE);
    // These start disabled. The controller enables them through `setSectionIDButtonsEnabled` and
    // `setDateSyncButtonEnabled`.
    m_SectionIDDecreaseButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_SectionIDDecreaseButton);

    // Down button
    m_SectionIDIncreaseButton = new Button(m_BrowseButtonsComposite, SWT.NONE);
    m_SectionIDIncreaseButton.setToolTipText("Increase section ID");
    m_SectionIDIncreaseButton.setImage(DOWN_IMAGE);
    m_SectionIDIncreaseButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_SectionIDIncreaseButton);

    // Date sync
    m_DateSyncButton = new Button(m_BrowseButtonsComposite, SWT.NONE);
    m_DateSyncButton.setToolTipText("Set common start and/or end date");
    m_DateSyncButton.setImage(CALENDAR_DATE_IMAGE);
    m_DateSyncButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_DateSyncButton);

    // Spacer
    m_BrowseButtonsSpacer = new Label(m_BrowseButtonsComposite, SWT.NONE);
    // The only cell that grabs spare width, so it pushes the four text buttons to the right edge.
    m_BrowseButtonsSpacer
        .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

    // Browse local files button
    m_BrowseFilesButton = new Button(m_BrowseButtonsComposite, SWT.NONE);
    m_BrowseFilesButton.setToolTipText("Browse for files on the local filesystem");
    m_BrowseFilesButton.setImage(ADD_IMAGE);
    m_BrowseFilesButton.setText("&Files...");

    // Browse local folder button
    m_BrowseFolderButton = new Button(m_BrowseButtonsComposite, SWT.NONE);
    m_BrowseFolderButton.setToolTipText("Browse for folder on the local filesystem");
    m_BrowseFolderButton.setImage(FOLDER_IMAGE);
    m_BrowseFolderButton.setText("F&older...");

    // Dataset info button
    m_InfoButton = new Button(m_BrowseButtonsComposite, SWT.PUSH);
    m_InfoButton.setText("File &Info...");
    m_InfoButton.setToolTipText("Show Dataset Information");
    m_InfoButton.setImage(INFO_IMAGE);
    m_InfoButton.setEnabled(false);

    // Delete files button
    m_DeleteEntriesButton = new Button(m_BrowseButtonsComposite, SWT.PUSH);
    m_DeleteEntriesButton.setText("&Delete");
    m_DeleteEntriesButton.setToolTipText("Remove selected entries");
    m_DeleteEntriesButton.setImage(DELETE_IMAGE);
    m_DeleteEntriesButton.setEnabled(false);

    // Each button keeps its own layout data, whose width hint is raised to the widest of the four,
    // so they render at equal width. For example, widths 70, 80, 90 and 75 all become 90.
    GridData browseDataLayoutData = ViewUtil.setButtonLayoutData(m_BrowseFilesButton);
    ViewUtil.setButtonLayoutData(m_BrowseFolderButton);
    ViewUtil.setButtonLayoutData(m_InfoButton);
    ViewUtil.setButtonLayoutData(m_DeleteEntriesButton);
    int maxBrowseDataButtonWidth = ViewUtil.computeMaxWidth(0, m_BrowseFilesButton,
        m_BrowseFolderButton, m_InfoButton, m_DeleteEntriesButton);
    browseDataLayoutData.widthHint = maxBrowseDataButtonWidth;
    ((GridData) m_BrowseFolderButton.getLayoutData()).widthHint = maxBrowseDataButtonWidth;
    ((GridData) m_InfoButton.getLayoutData()).widthHint = maxBrowseDataButtonWidth;
    ((GridData) m_DeleteEntriesButton.getLayoutData()).widthHint = maxBrowseDataButtonWidth;

    // Browse Dataset table
    gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    gd.widthHint = 900;
    gd.heightHint = 180;
    m_BatchEntryTableViewer = TableViewerUtil.createTableViewer(
        m_DatasetBrowseComposite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER,
        gd, m_BatchEntryTableViewerData);

    // Load file check label
    m_FileLoadCheckLabel = new Label(m_DatasetBrowseComposite, SWT.NONE);
    m_FileLoadCheckLabel.setAlignment(SWT.RIGHT);
    m_FileLoadCheckLabel.setText("Loaded Files:");
    m_FileLoadCheckLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

    // Load existing files composite
    m_FileLoadComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    m_FileLoadComposite.setLayoutData(gd);
    gl = new GridLayout(2, false);
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    m_FileLoadComposite.setLayout(gl);

    // Append
    m_FileLoadAppendCheckButton = new Button(m_FileLoadComposite, SWT.RADIO);
    gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    m_FileLoadAppendCheckButton.setLayoutData(gd);
    m_FileLoadAppendCheckButton.setText("Append to existing list");

    // Overwrite
    m_FileLoadOverwriteCheckButton = new Button(m_FileLoadComposite, SWT.RADIO);
    gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    m_FileLoadOverwriteCheckButton.setLayoutData(gd);
    m_FileLoadOverwriteCheckButton.setText("Overwrite existing list");

    // Load variables label
    m_LoadVariablesCheckLabel = new Label(m_DatasetBrowseComposite, SWT.NONE);
    m_LoadVariablesCheckLabel.setAlignment(SWT.RIGHT);
    m_LoadVariablesCheckLabel.setText("Variables:");
    m_LoadVariablesCheckLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

    // Load variables composite
    m_LoadVariablesComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    m_LoadVariablesComposite.setLayoutData(gd);
    gl = new GridLayout(2, false);
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    m_LoadVariablesComposite.setLayout(gl);

    // Load all variables
    m_LoadAllVariablesCheckButton = new Button(m_LoadVariablesComposite, SWT.RADIO);
    gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    m_LoadAllVariablesCheckButton.setLayoutData(gd);
    m_LoadAllVariablesCheckButton.setText("Load all");

    // Only load one variable
    m_LoadOneVariableCheckButton = new Button(m_LoadVariablesComposite, SWT.RADIO);
    gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    m_LoadOneVariableCheckButton.setLayoutData(gd);
    m_LoadOneVariableCheckButton.setText("Load one");

    // Reorder on sort label
    m_ReorderCheckLabel = new Label(m_DatasetBrowseComposite, SWT.NONE);
    m_ReorderCheckLabel.setAlignment(SWT.RIGHT);
    m_ReorderCheckLabel.setText("Ordering:");
    m_ReorderCheckLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    m_ReorderCheckButton = new Button(m_DatasetBrowseComposite, SWT.CHECK);
    gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    m_ReorderCheckButton.setLayoutData(gd);
    m_ReorderCheckButton.setText("Reorder when sorting by column");

    // Data range text boxes
    m_DataRangeLabel = new Label(m_DatasetBrowseComposite, SWT.NONE);
    m_DataRangeLabel.setAlignment(SWT.RIGHT);
    m_DataRangeLabel.setText("Data Range:");
    m_DataRangeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    m_DataRangeComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    m_DataRangeComposite.setLayoutData(gd);
    // Three columns: the min field, a dash label and the max field. Both fields are read-only and
    // filled only by `setMinMax` or cleared by `resetForm`.
    gl = new GridLayout(3, false);
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    m_DataRangeComposite.setLayout(gl);
    // Min
    m_DataRangeMinText = new Text(m_DataRangeComposite, SWT.BORDER | SWT.READ_ONLY | SWT.CENTER);
    // Forced to white, presumably so the read-only fields look like normal input fields on
    // platforms that gray them out.
    m_DataRangeMinText.setBackground(PlatformUI.getWorkbench().getDisplay().getSystemColor(
        SWT.COLOR_WHITE));
    gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
    m_DataRangeMinText.setLayoutData(gd);
    // Dash/Separator
    m_DataRangeSpacerLabel = new Label(m_DataRangeComposite, SWT.NONE);
    m_DataRangeSpacerLabel.setText(" - ");
    gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    m_DataRangeSpacerLabel.setLayoutData(gd);
    // Max
    m_DataRangeMaxText = new Text(m_DataRangeComposite, SWT.BORDER | SWT.READ_ONLY | SWT.CENTER);
    m_DataRangeMaxText.setBackground(PlatformUI.getWorkbench().getDisplay().getSystemColor(
        SWT.COLOR_WHITE));
    gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
    m_DataRangeMaxText.setLayoutData(gd);

    // Dummy label
    new Label(m_DatasetBrowseComposite, SWT.NONE);

    // Calculate button
    m_CalculateButtonComposite = new Composite(m_DatasetBrowseComposite, SWT.NONE);
    gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
    m_CalculateButtonComposite.setLayoutData(gd);
    gl = new GridLayout(2, false);
    gl.horizontalSpacing = 0;
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    m_CalculateButtonComposite.setLayout(gl);
    // Grabs spare width so the calculate button sits at the right edge of its row.
    m_CalculateButtonSpacer = new Label(m_CalculateButtonComposite, SWT.NONE);
    gd = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
    m_CalculateButtonSpacer.setLayoutData(gd);
    m_CalculateButton = new Button(m_CalculateButtonComposite, SWT.PUSH);
    m_CalculateButton.setText("Calculate");
    m_CalculateButton.setToolTipText("Calculate min and max for selected variable and date range");
    m_CalculateButton.setImage(CALCULATE_IMAGE);
    m_CalculateButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_CalculateButton);

    // Ramp tab folder
    m_ColorRampTabFolder = new CTabFolder(m_MainComposite, SWT.TOP | SWT.MULTI);
    m_ColorRampTabFolder.setSimple(false);
    m_ColorRampTabFolder.setSelectionBackground(
        SWTResourceManager.getColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT));
    m_ColorRampTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    // Custom color ramp tab item
    m_CustomColorRampTabItem = new CTabItem(m_ColorRampTabFolder, SWT.NONE);
    m_CustomColorRampTabItem.setText("Custom Color Ramp");
    m_CustomColorRampTabItem.setToolTipText("Custom Color Ramp Designer");

    // Custom color ramp composite
    m_CustomColorRampComposite = new Composite(m_ColorRampTabFolder, SWT.NONE);
    m_CustomColorRampTabItem.setControl(m_CustomColorRampComposite);
    gl = new GridLayout(1, false);
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    gl.verticalSpacing = 0;
    m_CustomColorRampComposite.setLayout(gl);

    // Color ramp buttons group
    m_ColorRampButtonsGroup = new Group(m_CustomColorRampComposite, SWT.NONE);
    gl = new GridLayout(1, false);
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    gl.verticalSpacing = 0;
    m_ColorRampButtonsGroup.setLayout(gl);
    m_ColorRampButtonsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    m_ColorRampButtonsGroup.setText("Color Ramp Designer");

    // Edit composite
    m_ColorRampEditComposite = new Composite(m_ColorRampButtonsGroup, SWT.NONE);
    gl = new GridLayout(1, false);
    gl.marginHeight = 0;
    gl.verticalSpacing = 0;
    m_ColorRampEditComposite.setLayout(gl);
    m_ColorRampEditComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

    // Options composite
    m_ColorRampOptionsComposite = new Composite(m_ColorRampEditComposite, SWT.NONE);
    m_ColorRampOptionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    // Seven columns, one for each child: combo, import, separator, clear, preset, load and save.
    gl = new GridLayout(7, false);
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    gl.horizontalSpacing = 0;
    m_ColorRampOptionsComposite.setLayout(gl);

    // Import color ramp combo
    m_ImportColorRampCombo = new Combo(m_ColorRampOptionsComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
    m_ImportColorRampCombo.setToolTipText("Bundled color ramp selection");
    m_ImportColorRampCombo.setEnabled(false);
    m_ImportColorRampCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // Import Color Ramp button
    m_ImportColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
    m_ImportColorRampButton.setText("&Import");
    m_ImportColorRampButton.setToolTipText("Import the selected bundled color ramp");
    m_ImportColorRampButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_ImportColorRampButton);

    // Dummy separator
    Label separatorLabel = new Label(m_ColorRampOptionsComposite, SWT.SEPARATOR);
    gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
    gd.horizontalIndent = 2;
    gd.widthHint = 4;
    // Matches the separator's height to the import button so the vertical bar spans the button
    // row.
    gd.heightHint = m_ImportColorRampButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
    separatorLabel.setLayoutData(gd);

    // Clear color ramp
    m_ClearColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
    m_ClearColorRampButton.setText("Clear");
    m_ClearColorRampButton.setToolTipText("Clear the custom color color classes defined");
    m_ClearColorRampButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_ClearColorRampButton);

    // Preset color ramp button
    m_PresetColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
    m_PresetColorRampButton.setText("&Preset");
    m_PresetColorRampButton.setToolTipText("Generate custom color ramp classes from a preset");
    m_PresetColorRampButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_PresetColorRampButton);

    // Load Color Ramp button
    m_LoadColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
    m_LoadColorRampButton.setText("L&oad...");
    m_LoadColorRampButton.setToolTipText("Load a color ramp from a color ramp file");
    m_LoadColorRampButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_LoadColorRampButton);

    // Save Color Ramp button
    m_SaveColorRampButton = new Button(m_ColorRampOptionsComposite, SWT.NONE);
    m_SaveColorRampButton.setText("&Save...");
    m_SaveColorRampButton.setToolTipText("Save custom color ramp to a color ramp file");
    // Save is enabled separately from the other ramp buttons, through `setColorRampSaveEnabled`.
    m_SaveColorRampButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_SaveColorRampButton);

    // Color Item Editor
    m_ColorItemEditor = new ColorItemEditor(m_ColorRampEditComposite, SWT.NONE);
    m_ColorItemEditor.getComposite().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

    // Color Ramp Group
    m_ColorRampGroup = new Group(m_CustomColorRampComposite, SWT.NONE);
    gl = new GridLayout(1, false);
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    m_ColorRampGroup.setLayout(gl);
    m_ColorRampGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    m_ColorRampGroup.setText("User Defined Color Ramp");

    // Color Ramp table viewer
    gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    gd.widthHint = 600;
    gd.heightHint = 150;
    // Single selection here, unlike the multi-select dataset table. The rows come from
    // `setColorItems`, which supplies an array.
    m_ColorItemTableViewer = TableViewerUtil.createTableViewer(
        m_ColorRampGroup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER,
        gd, m_ColorItemTableViewerData);

    // Automatic color ramp tab item
    m_AutomaticColorRampTabItem = new CTabItem(m_ColorRampTabFolder, SWT.NONE);
    m_AutomaticColorRampTabItem.setText("Automatic Color Ramp");
    m_AutomaticColorRampTabItem.setToolTipText("Continuous color ramp customizer");

    // Automatic Color Ramp Composite
    m_AutomaticColorRampComposite = new Composite(m_ColorRampTabFolder, SWT.NONE);
    m_AutomaticColorRampTabItem.setControl(m_AutomaticColorRampComposite);
    m_AutomaticColorRampComposite.setLayout(new GridLayout(1, false));

    // Color Ramp Editor
    m_ColorRampPaletteEditor = new ColorRampPaletteEditor(m_AutomaticColorRampComposite, SWT.NONE);
    m_ColorRampPaletteEditor.getColorRampEditorComposite()
        .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    // Load & Cancel buttons composite
    m_LoadCancelButtonComposite = new Composite(m_MainComposite, SWT.NONE);
    // Three columns: the help label grabs the spare width, which pushes cancel and load to the
    // right.
    gl = new GridLayout(3, false);
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    m_LoadCancelButtonComposite.setLayout(gl);
    m_LoadCancelButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

    // Help label
    m_HelpLabel = new Label(m_LoadCancelButtonComposite, SWT.SHADOW_OUT);
    m_HelpLabel.setAlignment(SWT.CENTER);
    m_HelpLabel.setImage(HELP_IMAGE);
    m_HelpLabel.setText("");
    m_HelpLabel.setToolTipText("Launch help");
    m_HelpLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));

    // Cancel button
    m_CancelButton = new Button(m_LoadCancelButtonComposite, SWT.PUSH);
    m_CancelButton.setAlignment(SWT.CENTER);
    m_CancelButton.setText("&Cancel");
    m_CancelButton.setToolTipText("Cancel dataset load operation");
    ViewUtil.setButtonLayoutData(m_CancelButton);

    // OK Button
    m_OkButton = new Button(m_LoadCancelButtonComposite, SWT.CENTER);
    m_OkButton.setAlignment(SWT.CENTER);
    m_OkButton.setText("&Load");
    m_OkButton.setToolTipText("Begin dataset load operation");
    // Load stays disabled until the controller calls `setLoadEnabled(true)`.
    m_OkButton.setEnabled(false);
    ViewUtil.setButtonLayoutData(m_OkButton);

    // Initialize tab selections
    m_DatasetTabFolder.setSelection(m_DatasetBrowseTabItem);
    m_ColorRampTabFolder.setSelection(m_CustomColorRampTabItem);

    // Pack
    getShell().pack();

    // Center
    getShell().setLocation(
        getParent().getLocation().x + getParent().getSize().x / 2 - getShell().getSize().x / 2,
        getParent().getLocation().y + getParent().getSize().y / 2 - getShell().getSize().y / 2);

    // Set default button
    getShell().setDefaultButton(m_OkButton);

    // Add listeners
    addListeners();

    return this;
  }

  @Override
  public Collection<IBatchEntry> getBatchEntries() {
    Object input = m_BatchEntryTableViewer.getInput();
    // The input is set as a collection but may also be an array
    Collection<?> values =
        input instanceof Collection ? (Collection<?>) input : Arrays.asList((Object[]) input);
    List<IBatchEntry> entries =
        values.stream().map(v -> (IBatchEntry) v).collect(Collectors.toList());
    return entries;
  }

  @Override
  public Composite getColorRampEditorComposite() {
    // Forwards to the palette editor, like the range and palette accessors below; all of them need
    // `createView` to have run.
    return m_ColorRampPaletteEditor.getColorRampEditorComposite();
  }

  @Override
  public int getColorRampImportSelectionIndex() {
    // Returns -1 when nothing is selected, which is SWT's convention for `Combo`.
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

  @Override
  public Palette getPalette() {
    return m_ColorRampPaletteEditor.getPalette();
  }

  @Override
  public Collection<IBatchEntry> getSelectedBatchEntries() {
    IStructuredSelection selection = ((IStructuredSelection) m_BatchEntryTableViewer.getSelection());
    return Lists.newArrayList(StructuredSelectionIterable.of(selection));
  }

  @Override
  public boolean isEntriesAppendMode() {
    // Reads the append radio directly; false means overwrite, since `setEntriesAppendMode` keeps
    // the two radios opposite.
    return m_FileLoadAppendCheckButton.getSelection();
  }

  @Override
  public boolean isLoadAllVariables() {
    return m_LoadAllVariablesCheckButton.getSelection();
  }

  @Override
  public boolean isReorderOnSort() {
    return m_ReorderCheckButton.getSelection();
  }

  /**
   * This method opens the shell for the BatchDatasetLoaderDialog.
   *
   * @return null
   */
  @Override
  public Object open() {
    createView();

    firePropertyChange(DataLoaderViewEvent.VIEW_PRE_OPEN);

    // Center main shell
    Shell parent = getParent();
    // The null checks let this tolerate a missing parent, though `createView` has already used the
    // parent unchecked.
    if (getShell() != null && parent != null) {
      getShell().setLocation(
          getParent().getLocation().x + getParent().getSize().x / 2 - getShell().getSize().x / 2,
          getParent().getLocation().y + getParent().getSize().y / 2 - getShell().getSize().y / 2);
    }

    // Open the dialog shell
    if (getShell() != null) {
      getShell().open();
      getShell().layout();
    }

    // Focus moves to Files... so a keyboard user can add datasets at once; VIEW_POST_OPEN then
    // tells listeners the shell is visible.
    m_BrowseFilesButton.setFocus();
    firePropertyChange(DataLoaderViewEvent.VIEW_POST_OPEN);

    return null;
  }

  @Override
  public String[] promptForDateRange(String[] p_Dates, Optional<Integer> p_SelectedStart,
      Optional<Integer> p_SelectedEnd) {

    // The preference switches between a list-style `SIMPLE` combo and a drop-down; both are made
    // read-only below.
    int dateComboStyle = Pref.DATA_LOAD_ENABLE_DATE_SEARCH.getBoolean() ? SWT.NONE | SWT.SIMPLE
        : SWT.NONE | SWT.DROP_DOWN;

    final int START = 0, END = 1;
    // Filled from inside the dialog's dispose listener, because the combos no longer exist once
    // `open` returns.
    final String[] selections = new String[2];

    // Dialog
    Dialog d = new Dialog(getShell()) {
      // These flags follow the check boxes and decide whether a dispose writes a date or null.
      // Both start true to match the checked boxes.
      private boolean m_UseEnd = true;

      private boolean m_UseStart = true;

      @Override
      protected Control createDialogArea(Composite p_DialogParent) {
        p_DialogParent.getShell().setText("Synchronize Selected Dates");
        Composite dialogComposite = (Composite) super.createDialogArea(p_DialogParent);
        // Six columns hold one row: a start label, check box and combo, then an end label, check
        // box and combo. The instruction label spans all six.
        dialogComposite.setLayout(new GridLayout(6, false));

        Label label = new Label(dialogComposite, SWT.NONE);
        label.setText("Choose a date range to apply to selections. Exact or closest match will be used.");
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));

        Label startLabel = new Label(dialogComposite, SWT.NONE);
        startLabel.setText("Start Date: ");

        Button startCheck = new Button(dialogComposite, SWT.CHECK);
        startCheck.setSelection(true);

        final Combo startCombo = new Combo(dialogComposite, dateComboStyle | SWT.READ_ONLY);

        Label endLabel = new Label(dialogComposite, SWT.NONE);
        endLabel.setText("End Date: ");

        Button endCheck = new Button(dialogComposite, SWT.CHECK);
        endCheck.setSelection(true);

        final Combo endCombo = new Combo(dialogComposite, dateComboStyle | SWT.READ_ONLY);

        // Keeps start ≤ end by index. If start is moved past end, end jumps to it; for example,
        // start picked at 5 with end at 3 sets end to 5. Moving end before start pulls start back
        // to it. With the end-date-matching preference on, end always follows start.
        SelectionListener selectionListener = new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent p_Event) {
            Object s = p_Event.getSource();
            if (Objects.equal(s, startCheck)) {
              m_UseStart = startCheck.getSelection();
              startCombo.setEnabled(m_UseStart);
            } else if (Objects.equal(s, endCheck)) {
              m_UseEnd = endCheck.getSelection();
              endCombo.setEnabled(m_UseEnd);
            } else if (Objects.equal(s, startCombo)) {
              if (startCombo.getSelectionIndex() > endCombo.getSelectionIndex()
                  || Pref.DATA_LOAD_ENABLE_END_DATE_MATCHING.getBoolean()) {
                endCombo.select(startCombo.getSelectionIndex());
              }
            } else if (Objects.equal(s, endCombo)) {
              if (endCombo.getSelectionIndex() < startCombo.getSelectionIndex()) {
                startCombo.select(endCombo.getSelectionIndex());
              }
            }
          }
        };

        // Captures each combo's choice when the dialog area is disposed on close. The index is
        // resolved through `ComboCellEditor.getSelectionIndexPreferred` and used into `p_Dates`.
        // This runs on cancel as well, but those values are thrown away below.
        DisposeListener disposeListener = new DisposeListener() {
          @Override
          public void widgetDisposed(DisposeEvent p_Event) {
            Widget w = p_Event.widget;
            if (Objects.equal(w, startCombo)) {
              if (m_UseStart) {
                selections[START] =
                    p_Dates[ComboCellEditor.getSelectionIndexPreferred(startCombo, true)];
              } else {
                selections[START] = null;
              }
            } else if (Objects.equal(w, endCombo)) {
              if (m_UseEnd) {
                selections[END] =
                    p_Dates[ComboCellEditor.getSelectionIndexPreferred(endCombo, true)];
              } else {
                selections[END] = null;
              }
            }
          }
        };

        startCheck.addSelectionListener(selectionListener);
        startCombo.addSelectionListener(selectionListener);
        startCombo.addDisposeListener(disposeListener);
        endCheck.addSelectionListener(selectionListener);
        endCombo.addSelectionListener(selectionListener);
        endCombo.addDisposeListener(disposeListener);

        // Both combos list the same dates, so one index means the same date in either.
        startCombo.setItems(p_Dates);
        endCombo.setItems(p_Dates);

        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // For the list style, the height hint is the smaller of 200 pixels and the combo's natural
        // height.
        if ((dateComboStyle & SWT.SIMPLE) == SWT.SIMPLE) {
          int startComboHeight = startCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
          layoutData.heightHint = Math.min(200, startComboHeight);
        }
        startCombo.setLayoutData(layoutData);
        endCombo.setLayoutData(layoutData);

        // With no start given, this picks index 0; `max` lifts negative values to 0. With no end
        // given, it picks the last date; `min` caps large values at the last index. For example,
        // with 10 dates and no inputs, the range is 0 to 9.
        startCombo.select(Math.max(0, p_SelectedStart.orElse(0).intValue()));
        endCombo.select(Math.min(p_Dates.length - 1,
            p_SelectedEnd.orElse(p_Dates.length - 1).intValue()));

        return dialogComposite;
      }
    };

    // Blocking mode makes `open` return only after the dialog closes, so `selections` has been
    // filled by then.
    d.setBlockOnOpen(true);
    d.open();

    if (d.getReturnCode() == Dialog.OK) {
      return selections;
    }

    // Two nulls on cancel, the same as both check boxes being cleared.
    return new String[2];
  }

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

  @Override
  public void resetForm() {
    m_OkButton.setEnabled(false);
    m_CalculateButton.setEnabled(false);
    m_DateSyncButton.setEnabled(false);
    m_DeleteEntriesButton.setEnabled(false);
    m_InfoButton.setEnabled(false);

    m_DataRangeMinText.setText("");
    m_DataRangeMaxText.setText("");
  }

  @Override
  public void setAutomaticColorRampSelected() {
    m_ColorRampTabFolder.setSelection(m_AutomaticColorRampTabItem);
  }

  @Override
  public void setBatchEntries(Collection<IBatchEntry> p_Entries) {
    // Stores the collection itself as input, which `getBatchEntries` reads back. Replacing the
    // input redraws the whole table.
    m_BatchEntryTableViewer.setInput(p_Entries);
  }

  @Override
  public void setBatchEntryTableData(ITableViewerData<IBatchEntry> p_TableViewerData) {
    Preconditions.checkArgument(p_TableViewerData != null, "Table viewer data cannot be null.");
    m_BatchEntryTableViewerData = p_TableViewerData;
  }

  @Override
  public void setCalculateMinMaxEnabled(boolean p_IsEnabled) {
    m_CalculateButton.setEnabled(p_IsEnabled);
  }

  @Override
  public void setColorItems(List<ColorItem> p_ColorRampList) {
    // Converts the list to an array, so later changes to the caller's list do not appear in the
    // table.
    m_ColorItemTableViewer.setInput(p_ColorRampList.toArray());
  }

  @Override
  public void setColorItemTableData(ITableViewerData<ColorItem> p_TableViewerData) {
    Preconditions.checkArgument(p_TableViewerData != null, "Table viewer data cannot be null.");
    m_ColorItemTableViewerData = p_TableViewerData;
  }

  @Override
  public void setColorItemToEdit(ColorItem p_ColorItem) {
    // Loads the item into the editor and moves focus there so the user can start editing right
    // away.
    m_ColorItemEditor.setFrom(p_ColorItem);
    m_ColorItemEditor.setFocus();
  }

  @Override
  public void setColorRampEditorEnabled(boolean p_Enabled) {
    m_ImportColorRampButton.setEnabled(p_Enabled);
    m_ImportColorRampCombo.setEnabled(p_Enabled);
    m_ClearColorRampButton.setEnabled(p_Enabled);
    m_PresetColorRampButton.setEnabled(p_Enabled);
    m_LoadColorRampButton.setEnabled(p_Enabled);
    m_ColorItemEditor.setEnabled(p_Enabled);
  }

  @Override
  public void setColorRampImportSelections(List<String> p_Choices, String p_InitialSelection) {
    Preconditions.checkArgument(p_Choices != null, "Choices may not be null.");
    Preconditions.checkArgument(p_InitialSelection != null, "Initial selection may not be null");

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

  @Override
  public void setDateSyncButtonEnabled(boolean p_Enabled) {
    m_DateSyncButton.setEnabled(p_Enabled);
  }

  @Override
  public void setDeleteEnabled(boolean p_Enabled) {
    m_DeleteEntriesButton.setEnabled(p_Enabled);
  }

  @Override
  public void setEntriesAppendMode(boolean p_IsEntriesAppendMode) {
    // SWT does not clear the other radio when one is set in code, so both are set to keep exactly
    // one selected.
    m_FileLoadAppendCheckButton.setSelection(p_IsEntriesAppendMode);
    m_FileLoadOverwriteCheckButton.setSelection(!p_IsEntriesAppendMode);
  }

  @Override
  public void setInfoEnabled(boolean p_Enabled) {
    m_InfoButton.setEnabled(p_Enabled);
  }

  @Override
  public void setLoadAllVariables(boolean p_IsLoadAllVariables) {
    // Set as a complementary pair, the same way as the append and overwrite radios.
    m_LoadAllVariablesCheckButton.setSelection(p_IsLoadAllVariables);
    m_LoadOneVariableCheckButton.setSelection(!p_IsLoadAllVariables);
  }

  @Override
  public void setLoadEnabled(boolean p_Enabled) {
    m_OkButton.setEnabled(p_Enabled);
  }

  @Override
  public void setMinMax(String p_Min, String p_Max) {
    // Update min max text
    m_DataRangeMinText.setText(p_Min != null ? p_Min : "");
    m_DataRangeMaxText.setText(p_Max != null ? p_Max : "");

    // Update rendering
    try {
      // `checkNotNull` turns a null into an exception so that null takes the same empty-range path
      // as text that will not parse.
      Double min = Double.parseDouble(Preconditions.checkNotNull(p_Min));
      Double max = Double.parseDouble(Preconditions.checkNotNull(p_Max));

      m_ColorRampPaletteEditor.setColorRampRangeMin(Optional.of(min));
      m_ColorRampPaletteEditor.setColorRampRangeMax(Optional.of(max));
    } catch (Exception p_Exception) {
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

  @Override
  public void setReorderOnSort(boolean p_IsReorderOnSort) {
    m_ReorderCheckButton.setSelection(p_IsReorderOnSort);
  }

  @Override
  public void setSectionIDButtonsEnabled(boolean p_Enabled) {
    // Both arrows are enabled together; there is no separate check for the first or last section.
    m_SectionIDIncreaseButton.setEnabled(p_Enabled);
    m_SectionIDDecreaseButton.setEnabled(p_Enabled);
  }

  @Override
  public void setVisible(Boolean p_IsVisible) {
    // Unboxes the argument, so it expects a non-null value.
    getShell().setVisible(p_IsVisible);
  }

  @Override
  public ColorRamp showChoiceDialog(ColorRamp[] p_ColorRamps) {
    // Parents the choice dialog to the display's first shell, not to this dialog, and returns
    // whatever that dialog's `open` returns.
    return new ColorRampChoiceDialog(
        PlatformUI.getWorkbench().getDisplay().getShells()[0],
        p_ColorRamps).open();
  }

  @Override
  public void sortEntries(List<IBatchEntry> p_Entries) {
    ViewerComparator comparator = m_BatchEntryTableViewer.getComparator();

    if (comparator != null) {
      Collections.sort(
          p_Entries,
          (o1, o2) -> {
            return comparator.compare(m_BatchEntryTableViewer, o1, o2);
          });
    }
  }


}
