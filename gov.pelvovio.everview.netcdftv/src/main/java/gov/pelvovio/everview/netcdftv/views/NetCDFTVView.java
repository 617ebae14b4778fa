/*
 * Lets a user pick a NetCDF file, choose one of its grids and a time step, and see that step's
 * values in a table with x coordinates as column headers and y coordinates as row headers; a range
 * of time steps can also be exported to CSV. createPartControl builds two form sections. The
 * Browse button leads to loadDataset, which opens the dataset in a background job and then, on the
 * UI thread, fills the grid combo and calls gridChanged. gridChanged refills the time combo and
 * calls timeChanged, which calls displayGridData to rebuild the table. The open dataset in
 * m_Dataset is written by the background job and read by every handler, and the view closes it
 * when it is itself closed.
 */
package gov.pelvovio.everview.netcdftv.views;

import gov.pelvovio.everview.common.dialogs.DateRangeDialog;
import gov.pelvovio.everview.common.netcdf.NetCDFIO;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GeoGrid;
import ucar.nc2.dt.grid.GridDataset;
import ucar.nc2.util.NamedObject;

/**
 * View that shows the values of a NetCDF grid for one time step in a table.
 */

public class NetCDFTVView extends ViewPart implements Listener, IPartListener {

    /**
     * The form that holds both sections; its body uses a one-column grid layout and is reflowed
     * whenever a section is expanded or collapsed.
     */
    private ScrolledForm m_ScrolledForm;
    /**
     * Creates the form widgets and is disposed in dispose.
     */
    private FormToolkit m_Toolkit;
    private Button m_OpenButton;
    private Button m_ExportButton;
    /**
     * Read-only field showing the path of the loaded file; set from the Browse dialog and again by
     * loadDataset.
     */
    private Text m_NcFileOpenText;
    /**
     * Holds the time step names of the selected grid; its selection index is passed on as the time
     * index for readYXData.
     */
    private Combo m_TimeCombo;
    /**
     * Holds the names of the dataset's grids; every handler looks up the selected name with
     * findGridByName.
     */
    private Combo m_GridCombo;
    /**
     * Taken from the view's shell and used to create the wait cursor in timeChanged.
     */
    private Display m_Display;
    /**
     * The value table: one column per x coordinate and one row per y coordinate, with the y value
     * shown in the row header.
     */
    private Grid m_GridTable;
    /**
     * The open dataset, assigned in the background open job only after a successful open and
     * closed before being replaced or when this view closes.
     */
    private GridDataset m_Dataset;
    /**
     * The file name without its directory, used as the part name and to derive the default CSV
     * name.
     */
    private String m_NcFileName;

    /**
     * The ID of the view.
     */
    public static final String ID = NetCDFTVView.class.getName();

    /**
     * Always disposes column 0, because each disposal shifts the remaining columns left; the count
     * is read once beforehand, so 3 columns take 3 disposals of index 0.
     */
    private static void clearTableColumns(final Grid table) {
        final int colCount = table.getColumnCount();
        for (int i = 0; i < colCount; i++) {
            table.getColumn(0).dispose();
        }
    }

    /**
     * Adds a column at the right end of the table with the given header text and a fixed pixel
     * width.
     */
    private static void createTableColumn(final Grid table, final String colName, final int colWidth) {
        final GridColumn tableColumn = new GridColumn(table, SWT.NONE);
        tableColumn.setWidth(colWidth);
        tableColumn.setText(colName);
    }

    /**
     * Maps the array's primitive element type to a name; any other element type gives null, which
     * makes displayGridData stop before it builds any columns.
     */
    private static String getDataType(final Array p_Data) {
        if (p_Data.getElementType() == byte.class) {
            return (new String("byte"));
        } else if (p_Data.getElementType() == short.class) {
            return (new String("short"));
        } else if (p_Data.getElementType() == int.class) {
            return (new String("int"));
        } else if (p_Data.getElementType() == long.class) {
            return (new String("long"));
        } else if (p_Data.getElementType() == float.class) {
            return (new String("float"));
        } else if (p_Data.getElementType() == double.class) {
            return (new String("double"));
        } else {
            return (null);
        }
    }

    /**
     * The first element of the returned list tells what follows: 1 a fill value,
     * 2 a valid range (min, max), 3 a valid min, 4 a valid max, 5 a valid min and max.
     */
    private static List<Number> getFillValue(final GeoGrid p_Grid) {
        Number validMinNumber = null;
        Number validMaxNumber = null;
        Number fillValue = null;
        final List<Number> tempList = new ArrayList<Number>();
        // Attributes are examined only when the grid reports missing data; otherwise no limits are
        // returned at all.
        if (p_Grid.hasMissingData()) {
            // _FillValue takes precedence over every other attribute; a null result from the
            // lookup counts as absent.
            fillValue = NetCDFIO.getAttributeValue(p_Grid, "_FillValue"); //$NON-NLS-1$
            if (fillValue != null) {
                tempList.add(1);
                tempList.add(fillValue);
                return (tempList);
            } else {
                // missing_value is tried only when there is no _FillValue.
                fillValue = NetCDFIO.getAttributeValue(p_Grid, "missing_value"); //$NON-NLS-1$
                if (fillValue != null) {
                    tempList.add(1);
                    tempList.add(fillValue);
                    return (tempList);
                } else {
                    // valid_range counts only when it is an array of exactly two values; otherwise
                    // the separate valid_min and valid_max attributes are tried.
                    final Attribute validRangeAttribute = p_Grid
                            .findAttributeIgnoreCase("valid_range"); //$NON-NLS-1$
                    if ((validRangeAttribute != null)
                            && (validRangeAttribute.isArray()) && (validRangeAttribute.getLength() == 2)) {
                        // The bounds are read as doubles whatever numeric type the attribute is
                        // stored as.
                        final Double temp1 = validRangeAttribute
                                .getNumericValue(0).doubleValue();
                        final Double temp2 = validRangeAttribute
                                .getNumericValue(1).doubleValue();
                        tempList.add(2);
                        // Taking min and max means a range stored as (10, 0) still yields min 0
                        // and max 10.
                        tempList.add(Math.min(temp1, temp2));
                        tempList.add(Math.max(temp1, temp2));
                        return (tempList);
                    } else {
                        validMinNumber = NetCDFIO.getAttributeValue(p_Grid,
                                "valid_min"); //$NON-NLS-1$
                        validMaxNumber = NetCDFIO.getAttributeValue(p_Grid,
                                "valid_max"); //$NON-NLS-1$
                        // Example: only valid_max present gives the list [4, max]; both present
                        // give [5, min, max].
                        Boolean minSet = false;
                        Boolean maxSet = false;
                        if (validMinNumber != null) {
                            minSet = true;
                        }
                        if (validMaxNumber != null) {
                            maxSet = true;
                        }
                        if ((minSet) && (maxSet)) {
                            tempList.add(5);
                            tempList.add(validMinNumber);
                            tempList.add(validMaxNumber);
                            return (tempList);
                        } else if (minSet) {
                            tempList.add(3);
                            tempList.add(validMinNumber);
                            return (tempList);
                        } else if (maxSet) {
                            tempList.add(4);
                            tempList.add(validMaxNumber);
                            return (tempList);
                        } else {
                            // Missing data is flagged but none of the attributes was found, so
                            // null is returned, as in the no-missing-data case.
                            return (null);
                        }
                    }
                }
            }
        } else {
            return (null);
        }
    }

    /**
     * Builds the Open section: a right-aligned label, the read-only path field that grabs spare
     * width, and the Browse button.
     */
    private void createOpenSection(final String title, final String description,
            final Boolean grabVertSpace) {
        final Section section = createSection(title, description, grabVertSpace);
        final Composite sectionClient = m_Toolkit.createComposite(section);
        sectionClient.setData("FormWidgetFactory.drawBorder", "textBorder"); //$NON-NLS-1$ //$NON-NLS-2$
        m_Toolkit.paintBordersFor(sectionClient);
        final TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 4;
        sectionClient.setLayout(layout);
        m_Toolkit.createLabel(sectionClient, "NetCDF File", SWT.RIGHT);
        m_NcFileOpenText = m_Toolkit.createText(sectionClient, "", SWT.SINGLE);
        m_NcFileOpenText.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
        // Not editable, so a path reaches this field only through the Browse dialog or
        // loadDataset.
        m_NcFileOpenText.setEditable(false);
        m_OpenButton = m_Toolkit.createButton(sectionClient, "Browse...", SWT.NONE);
        m_OpenButton.setSize(250, 50);
        // The click is handled by this view in handleEvent.
        m_OpenButton.addListener(SWT.Selection, this);
        section.setClient(sectionClient);
    }

    /**
     * This is a callback that will allow us to create the viewer and
     * initialize it.
     */
    @Override
    public void createPartControl(final Composite parent) {
        // The listener is registered on the whole page, so partClosed is called for every part
        // closed there and must filter for this view; it is removed again in dispose.
        getSite().getPage().addPartListener(this);
        // Stored so that timeChanged can create cursors later.
        m_Display = getViewSite().getShell().getDisplay();
        m_Toolkit = new FormToolkit(parent.getDisplay());
        m_ScrolledForm = m_Toolkit.createScrolledForm(parent);
        m_ScrolledForm.setText("NetCDF Table Viewer");
        m_Toolkit.decorateFormHeading(m_ScrolledForm.getForm());
        final GridLayout layout = new GridLayout(1, false);
        m_ScrolledForm.getBody().setLayout(layout);
        // The Open section takes no extra height; the Table section below does, so the table grows
        // with the view.
        createOpenSection("Open", null, false);
        createTableSection("Table", null, true);
        // Lays out the whole widget tree now that all children exist.
        parent.layout(true, true);
    }

    /**
     * Creates an expanded, collapsible titled section in the form body; the title and description
     * are set only when they are given.
     */
    private Section createSection(final String title,
            final String description, final Boolean grabVertSpace) {
        final Section section = m_Toolkit.createSection(m_ScrolledForm.getBody(), ExpandableComposite.TWISTIE
                | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR
                | Section.DESCRIPTION);
        section.addExpansionListener(new ExpansionAdapter() {

            @Override
            public void expansionStateChanged(final ExpansionEvent e) {
                // Reflowing makes the form recompute its sizes and scrollbars after a section
                // opens or closes.
                m_ScrolledForm.reflow(true);
            }
        });
        if (title != null) {
            section.setText(title);
        }
        if (description != null) {
            section.setDescription(description);
        }
        // Always fills horizontally; grabVertSpace decides whether the section takes spare height.
        section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, grabVertSpace));
        return section;
    }

    /**
     * Builds the Table section: the grid combo, the time combo and the export button in one row of
     * a five-column layout, with the value table below.
     */
    private void createTableSection(final String title, final String description,
            final Boolean grabVertSpace) {
        final Section section = createSection(title, description, grabVertSpace);
        final Composite sectionClient = m_Toolkit.createComposite(section);
        sectionClient.setData("FormWidgetFactory.drawBorder", "textBorder"); //$NON-NLS-1$ //$NON-NLS-2$
        m_Toolkit.paintBordersFor(sectionClient);
        GridLayout layout = new GridLayout();
        layout.numColumns = 5;
        sectionClient.setLayout(layout);
        final Label gridLabel = m_Toolkit.createLabel(sectionClient, "Grid: ", SWT.NONE);
        GridData gd = new GridData(SWT.BEGINNING);
        gridLabel.setLayoutData(gd);
        m_GridCombo = new Combo(sectionClient, SWT.READ_ONLY);
        gd = new GridData(SWT.BEGINNING);
        gd.widthHint = 150;
        m_GridCombo.setLayoutData(gd);
        // Plain and default selection both reach gridChanged through handleEvent.
        m_GridCombo.addListener(SWT.Selection, this);
        m_GridCombo.addListener(SWT.DefaultSelection, this);
        final Label timeLabel = m_Toolkit.createLabel(sectionClient, "Time Step: ", SWT.NONE);
        gd = new GridData(SWT.BEGINNING);
        timeLabel.setLayoutData(gd);
        m_TimeCombo = new Combo(sectionClient, SWT.READ_ONLY);
        gd = new GridData(SWT.CENTER);
        gd.widthHint = 150;
        m_TimeCombo.setLayoutData(gd);
        m_TimeCombo.addListener(SWT.Selection, this);
        m_TimeCombo.addListener(SWT.DefaultSelection, this);
        m_ExportButton = m_Toolkit.createButton(sectionClient,
                "Export to CSV", SWT.END);
        gd = new GridData(SWT.END);
        gd.horizontalAlignment = SWT.END;
        gd.verticalAlignment = SWT.CENTER;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = false;
        m_ExportButton.setLayoutData(gd);
        m_ExportButton.addListener(SWT.Selection, this);
        // Scrollbars let large grids be browsed; the 100 by 100 hints only set a starting size,
        // while the fill and grab flags let the table grow.
        m_GridTable = new Grid(sectionClient, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        gd = new GridData(100, 100);
        // Spans all five columns, so the table sits on its own row below the controls.
        gd.horizontalSpan = 5;
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.heightHint = 100;
        gd.widthHint = 100;
        m_GridTable.setLayoutData(gd);
        m_GridTable.setHeaderVisible(true);
        m_GridTable.setRowHeaderVisible(true);
        // Stays disabled until displayGridData has filled it.
        m_GridTable.setEnabled(false);
        section.setClient(sectionClient);
    }

    /**
     * Fills the table with the values of the grid at the given time step.
     *
     * @param grid
     * @param timeIndex
     */
    public void displayGridData(final GeoGrid grid, final int timeIndex) {
        // The table is disabled while it is rebuilt; the finally re-enables it on every exit,
        // including the early returns, so a failed read leaves an empty but enabled table.
        m_GridTable.setEnabled(false);
        try {
            // Rows and then columns are removed; both are rebuilt from scratch for each time step.
            m_GridTable.removeAll();
            clearTableColumns(m_GridTable);
            // Only the first vertical level is read.
            final int zLev = 0;
            Array data = null;
            try {
                // readYXData gives a two-dimensional array indexed by y, then x, and the index
                // lookups below rely on that order.
                data = grid.readYXData(timeIndex, zLev);
            } catch (final IOException e) {
                e.printStackTrace();
                return;
            }
            final Index dataIndex = data.getIndex();
            final String yName = grid.getYDimension().getShortName();
            final String xName = grid.getXDimension().getShortName();
            // Coordinate values come from the variables in m_Dataset's file that share the names
            // of the grid's x and y dimensions, so the grid must belong to m_Dataset.
            final Variable yVar = m_Dataset.getNetcdfFile().findVariable(yName);
            final Variable xVar = m_Dataset.getNetcdfFile().findVariable(xName);
            Array xCoords = null;
            Array yCoords = null;
            try {
                xCoords = xVar.read();
                yCoords = yVar.read();
            } catch (final IOException e) {
                e.printStackTrace();
                return;
            }
            final List<Number> fillValueList = getFillValue(grid);
            if (fillValueList != null) {
                if (fillValueList.get(0).equals(1)) {
                    final Number fillValue = fillValueList.get(1);
                }
                if (fillValueList.get(0).equals(2)) {
                    final Number validMin = fillValueList.get(1);
                    final Number validMax = fillValueList.get(2);
                }
                if (fillValueList.get(0).equals(3)) {
                    final Number validMin = fillValueList.get(1);
                }
                if (fillValueList.get(0).equals(4)) {
                    final Number validMax = fillValueList.get(1);
                }
                if (fillValueList.get(0).equals(5)) {
                    final Number validMin = fillValueList.get(1);
                    final Number validMax = fillValueList.get(2);
                }
            }
            // Coordinates are converted to double whatever their stored type, so a value of 10
            // appears in a header as "10.0".
            final double[] xCoordsArray = (double[]) xCoords.get1DJavaArray(double.class);
            final double[] yCoordsArray = (double[]) yCoords.get1DJavaArray(double.class);
            String sVal = "";
            final String dataType = getDataType(data);
            // Any element type other than the six primitives ends the method here, after the table
            // has already been cleared.
            if (dataType == null) {
                return;
            }
            // Columns are shown with x ascending, rows with y descending.
            Boolean reverseX = false;
            Boolean reverseY = false;
            // Only the first two values decide the direction. Example: for x = [30, 20, 10], 30 is
            // not less than 20, so reverseX becomes true; equal first values also reverse. With a
            // single value nothing is reversed.
            if (xCoordsArray.length > 1) {
                if (Double.compare(xCoordsArray[0], xCoordsArray[1]) < 0) {
                    reverseX = false;
                } else {
                    reverseX = true;
                }
            }
            // Example: for y = [1, 2, 3], y[0] is not greater than y[1], so reverseY becomes true
            // and the first row shows 3.
            if (yCoordsArray.length > 1) {
                if (Double.compare(yCoordsArray[0], yCoordsArray[1]) > 0) {
                    reverseY = false;
                } else {
                    reverseY = true;
                }
            }
            // Reversed headers are read from the end: for x = [30, 20, 10], column 0 gets x[2] =
            // 10 and column 2 gets x[0] = 30.
            for (int i = 0; i < xCoordsArray.length; i++) {
                if (reverseX == false) {
                    createTableColumn(m_GridTable,
                            String.valueOf(xCoordsArray[i]), 65);
                } else {
                    createTableColumn(m_GridTable,
                            String.valueOf(xCoordsArray[xCoordsArray.length - (i + 1)]), 65);
                }
            }
            // Each row stands for one y coordinate, taken from the end of the array when reverseY
            // is set.
            for (int j = 0; j < yCoordsArray.length; j++) {
                final GridItem item = new GridItem(m_GridTable, SWT.NONE);
                if (reverseY == false) {
                    item.setHeaderText(String.valueOf(yCoordsArray[j]));
                } else {
                    item.setHeaderText(String.valueOf(yCoordsArray[yCoordsArray.length - (j + 1)]));
                }
                // Each cell reads the data at the same mirrored positions as its headers. Example:
                // in a 3 by 3 grid with both axes reversed, row 0, column 0 reads data[2][2]; with
                // neither reversed it reads data[0][0]. The single Index is reset for every cell.
                for (int i = 0; i < xCoordsArray.length; i++) {
                    if (reverseX == true) {
                        if (reverseY == true) {
                            sVal = data.getObject(dataIndex.set(yCoordsArray.length - (j + 1),
                                    xCoordsArray.length - (i + 1))).toString();
                        } else {
                            sVal = data.getObject(dataIndex.set(j, xCoordsArray.length - (i + 1))).toString();
                        }
                    } else if (reverseY == true) {
                        sVal = data.getObject(dataIndex.set(yCoordsArray.length - (j + 1), i)).toString();
                    } else {
                        sVal = data.getObject(dataIndex.set(j, i)).toString();
                    }
                    // The cell shows the element's toString form, so a float 1.5 appears as "1.5".
                    item.setText(i, sVal);
                }
            }
        } finally {
            m_GridTable.setEnabled(true);
        }
    }

    /**
     * Refills the time combo from the selected grid's times and shows that grid's first time step;
     * when nothing is selected, the first grid is selected first.
     */
    private void gridChanged() {
        int index = m_GridCombo.getSelectionIndex();
        if (index == -1) {
            index = 0;
            m_GridCombo.select(0);
        }
        // The grid is found by its displayed name, so the combo items must match grid names in
        // m_Dataset.
        final GeoGrid grid = m_Dataset.findGridByName(m_GridCombo.getItem(index));
        m_TimeCombo.removeAll();
        final List<NamedObject> times = grid.getTimes();
        final String[] items = new String[times.size()];
        for (int i = 0; i < times.size(); i++) {
            items[i] = times.get(i).getName();
        }
        m_TimeCombo.setItems(items);
        // Selecting an item from code fires no selection event, so timeChanged is called
        // explicitly.
        m_TimeCombo.select(0);
        timeChanged();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets .Event)
     */
    @Override
    public void handleEvent(final Event event) {
        // Every registered widget sends its events here and is told apart by identity; an
        // exception from any branch is printed rather than passed back to SWT.
        final Widget w = event.widget;
        try {
            if (w == m_GridCombo) {
                gridChanged();
            } else if (w == m_TimeCombo) {
                timeChanged();
            } else if (w == m_OpenButton) {
                final String[] extensions = {"*.nc"};
                final String[] filterNames = {"NetCDF File(*.nc)"};
                // A null path means the dialog was cancelled, and nothing is loaded.
                final String path = showFileDialog(extensions, filterNames, SWT.OPEN);
                if (path != null) {
                    m_NcFileOpenText.setText(path);
                    // The path is read back from the field, so the loaded path is the one shown.
                    loadDataset(m_NcFileOpenText.getText());
                }
            } else if (w == m_ExportButton) {
                String defaultFileName;
                // Example: "rain.nc" gives "rain.csv"; a name that does not end in .nc gives an
                // empty default.
                if (m_NcFileName.endsWith(".nc")) {
                    defaultFileName = m_NcFileName.replace(".nc", ".csv");
                } else {
                    defaultFileName = "";
                }
                // The grid to export is fixed here, from the current combo selection, before the
                // dialog opens.
                final GeoGrid selectedGrid = m_Dataset.findGridByName(m_GridCombo.getItem(m_GridCombo.getSelectionIndex()));
                // The dialog offers the time step names, with both ends of the range starting at
                // the current time step.
                final DateRangeDialog dialog = new DateRangeDialog(this.getSite().getShell(),
                        m_TimeCombo.getItems(), m_TimeCombo.getSelectionIndex(), m_TimeCombo.getSelectionIndex(),
                        "Export to CSV", "Select the date range to export.", "Select");

                // Runs when the dialog reports a property change, whose new value is taken as the
                // chosen range of time indices.
                dialog.addPropertyChangeListener((PropertyChangeEvent evt) -> {
                    // Element 0 is used as the first time index to export and element 1 as the
                    // last.
                    final Integer[] dateIndices = (Integer[]) evt.getNewValue();
                    // Asks for the target file and offers the derived default name.
                    final String path = showFileDialog(new String[]{"*.csv"},
                            new String[]{"CSV File (*.csv)"}, 8192, defaultFileName);
                    // The export job is scheduled only when a target path was chosen.
                    if (path != null) {
                        // The export runs as a background Job, so its progress monitor can be
                        // passed to exportToCsv and the UI stays responsive.
                        Job job = new Job("Export to CSV") {
                            @Override
                            protected IStatus run(final IProgressMonitor monitor) {
                                System.out.println("here1");

                                // The boolean result decides which dialog is shown, while the job
                                // itself always reports OK.
                                final Boolean exportSuccess = NetCDFIO.exportToCsv(m_Dataset, selectedGrid, path,
                                        dateIndices[0], dateIndices[1], false, monitor);
                                System.out.println("here2");
                                // Dialogs must open on the UI thread, so the result is shown from
                                // a UIJob.
                                new UIJob("Export to CSV complete.") {
                                    @Override
                                    public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
                                        if (exportSuccess) {
                                            System.out.println("here3");
                                            MessageDialog.openInformation(getSite().getShell(),
                                                    "Export to CSV", "Successfully exported to " + path + ".");
                                        } else {
                                            System.out.println("here4");
                                            MessageDialog.openError(getSite().getShell(),
                                                    "Export to CSV", "An error occurred while exporting to " + path + ".");
                                        }
                                        return (Status.OK_STATUS);
                                    }
                                }.schedule();
                                return (Status.OK_STATUS);
                            }
                        };
                        job.schedule();
                    }
                });
                // The dialog opens only after its listener is attached.
                dialog.open();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the path and file name at once, then opens the dataset in a background job; after a
     * successful open the grid combo is refilled and the first grid is shown. Because it sets
     * widget text first, it must be called on the UI thread.
     */
    public void loadDataset(final String uri) {
        final File f = new File(uri);
        m_NcFileOpenText.setText(uri);
        m_NcFileName = f.getName();
        setPartName(m_NcFileName);
        final Job job = new Job("Opening dataset..") {
            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                try {
                    // The new dataset is opened before the old one is closed, so a failed open
                    // leaves the previous dataset in place.
                    final GridDataset dataset = GridDataset.open(uri);
                    if (m_Dataset != null) {
                        m_Dataset.close();
                    }
                    m_Dataset = dataset;
                } catch (final IOException e) {
                    // The error is reported on the UI thread, using the exception's message.
                    new UIJob("Error opening dataset!") {
                        @Override
                        public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
                            try {
                                MessageDialog.openError(getSite().getShell(), "NetCDF TableView", e
                                        .getMessage());
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                            return (Status.OK_STATUS);
                        }
                    }.schedule();

                    // A non-OK status makes the done listener skip populating the combos.
                    return (Status.CANCEL_STATUS);
                }
                return (Status.OK_STATUS);
            }
        };
        // LONG marks this as a long-running job for the job scheduler.
        job.setPriority(Job.LONG);
        // Only done does any work; the other callbacks are empty.
        job.addJobChangeListener(new IJobChangeListener() {
            @Override
            public void aboutToRun(final IJobChangeEvent event) {

            }

            @Override
            public void awake(final IJobChangeEvent event) {
            }

            @Override
            public void done(final IJobChangeEvent event) {
                // done runs whether the open worked or not, so a failed open returns here before
                // the combos are touched.
                if (!event.getResult().isOK()) {
                    return;
                }
                // The grid list is read in done, off the UI thread; only the widget updates are
                // passed to the UI job.
                final List<GridDatatype> grids = m_Dataset.getGrids();
                new UIJob("Populating table...") {
                    @Override
                    public IStatus runInUIThread(final IProgressMonitor monitor) {
                        try {
                            m_GridCombo.removeAll();
                            for (final GridDatatype grid : grids) {
                                m_GridCombo.add(grid.getName());
                            }
                            // Selecting the first grid and calling gridChanged fills the time
                            // combo and draws the first time step.
                            m_GridCombo.select(0);
                            gridChanged();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                        return (Status.OK_STATUS);
                    }
                }.schedule();
            }

            @Override
            public void running(final IJobChangeEvent event) {
            }

            @Override
            public void scheduled(final IJobChangeEvent event) {
            }

            @Override
            public void sleeping(final IJobChangeEvent event) {
            }
        });
        job.schedule();
    }

    @Override
    public void partActivated(final IWorkbenchPart part) {
    }

    @Override
    public void partBroughtToTop(final IWorkbenchPart part) {
    }

    /**
     * Acts only when the closed part is this view, matched by view id and secondary id; it then
     * closes the dataset and disposes the table rows and the table in a UI job.
     */
    @Override
    public void partClosed(final IWorkbenchPart part) {

        if (part instanceof IViewPart) {
            final IViewPart viewPart = (IViewPart) part;

            // A null id is treated as no match.
            if (viewPart.getViewSite().getId() != null
                    && viewPart.getViewSite().getId().equals(getViewSite().getId())) {

                // The secondary ids must match, including both being absent.
                if (Objects.equals(viewPart.getViewSite().getSecondaryId(),
                        getViewSite().getSecondaryId())) {

                    // Only IOException from close is caught; with no open dataset, the table is
                    // still disposed.
                    try {
                        if (m_Dataset != null) {
                            m_Dataset.close();
                        }
                        // The item array is fetched now, before scheduling; the UI job disposes
                        // those items and then the table itself.
                        if (!m_GridTable.isDisposed()) {
                            final GridItem items[] = m_GridTable.getItems();
                            new UIJob("Closing table...") {
                                @Override
                                public IStatus runInUIThread(final IProgressMonitor monitor) {
                                    for (final GridItem item : items) {
                                        item.dispose();
                                    }
                                    m_GridTable.dispose();
                                    return (Status.OK_STATUS);
                                }
                            }.schedule();
                        }

                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void partDeactivated(final IWorkbenchPart part) {
    }

    @Override
    public void partOpened(final IWorkbenchPart part) {
    }

    /**
     * Removes the part listener added in createPartControl, so the page stops calling back into
     * this view, and disposes the toolkit that created the form widgets.
     */
    @Override
    public void dispose() {
        getSite().getPage().removePartListener(this);
        if (m_Toolkit != null) {
            m_Toolkit.dispose();
        }
        super.dispose();
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    @Override
    public void setFocus() {
        // Focus goes to the scrolled form that holds both sections.
        this.m_ScrolledForm.setFocus();
    }

    /**
     * Opens the same dialog with an empty default file name.
     */
    private String showFileDialog(final String[] extensions, final String[] filterNames, final int dialogType) {
        return (showFileDialog(extensions, filterNames, dialogType, ""));
    }

    /**
     * Opens a modal file dialog on the workbench window's shell; extensions and filter names are
     * paired by position, and dialogType is passed as the dialog's style.
     */
    private String showFileDialog(final String[] extensions, final String[] filterNames, final int dialogType, final String defaultFileName) {
        FileDialog dialog;
        final IWorkbenchWindow window = getViewSite().getWorkbenchWindow();
        dialog = new FileDialog(window.getShell(), dialogType);
        dialog.setFilterExtensions(extensions);
        dialog.setFilterNames(filterNames);
        dialog.setFileName(defaultFileName);
        // The result is null when the user cancels.
        final String path = dialog.open();
        return (path);
    }

    /**
     * Redraws the table for the currently selected grid and time step; called by gridChanged and
     * by time combo events.
     */
    private void timeChanged() {
        // A new cursor is made on each change; the shell cursor is reset to the default and the
        // wait cursor disposed in finally, even if reading fails.
        final Cursor waitCursor = new Cursor(m_Display, SWT.CURSOR_WAIT);
        try {
            getViewSite().getShell().setCursor(waitCursor);
            // Relies on a grid being selected; a failed lookup ends in the catch and is only
            // printed.
            final GeoGrid grid = m_Dataset.findGridByName(m_GridCombo
                    .getItem(m_GridCombo.getSelectionIndex()));
            // The combo position serves as the time index, because the items were added in the
            // order of the grid's times.
            final int index = m_TimeCombo.getSelectionIndex();
            displayGridData(grid, index);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            getViewSite().getShell().setCursor(null);
            waitCursor.dispose();
        }
    }
}
