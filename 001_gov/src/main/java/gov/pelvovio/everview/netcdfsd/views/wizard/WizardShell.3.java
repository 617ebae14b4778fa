package gov.pelvovio.everview.netcdfsd.views.wizard;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.Messages;
import gov.pelvovio.everview.netcdfsd.dialogs.LoadPointListDialog;
import gov.pelvovio.everview.netcdfsd.subset.NetCDFBox;
import gov.pelvovio.everview.netcdfsd.views.NetCDFModel;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.everview.netcdfsd.views.SubsetModel;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.spatial.model.Variables;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GeoGrid;

public class WizardShell extends ViewPart {

    private static final Logger logger = Logger.getLogger(WizardShell.class);

    private final NetCDFModel            m_NetCDFModel;
    private final PointListModel         m_PointModel;
    private final SubsetModel            m_SubsetModel;
    private WizardFactory                m_WizardFactory;
    private Shell                        m_MyShell;

    private Boolean                      m_FileGridded;
    private Boolean                      m_FileLoaded;
    private int                          m_NumDates;
    private String[]                     m_PtListheaderCols;
    private List<String>                 m_BatchFileList;

    private final SimpleDateFormat       m_DateFormat;

    private Composite                    m_DateFilterComposite;
    private Button                       m_BatchAddMoreFilesButton;
    private Button                       m_DateFilterLoadButton;
    private Button                       m_DateFilterSaveButton;
    private Button                       m_DateRangeFilterAddButton;
    private Button                       m_DateMonthFilterAddButton;
    private Button                       m_NavigationNextButton;
    private ListViewer                   m_SpatialGridListViewer;
    private Label                        m_DataValueRangesLabel;
    private Label                        m_SpatialMaxXUnitsLabel;
    private Label                        m_SpatialMaxYLabel;
    private Label                        m_SpatialMaxYUnitsLabel;
    private Label                        m_SpatialMinXLabel;
    private Label                        m_SpatialMinXUnitsLabel;
    private Label                        m_SpatialMaxXLabel;
    private Label                        m_SpatialMinYLabel;
    private Label                        m_SpatialMinYUnitsLabel;
    private ScrolledComposite            m_DateFilterScrolledComposite;
    private Combo                        m_DateStartCombo;
    private Button                       m_InputFileViewerLaunchButton;
    private Combo                        m_DateEndCombo;
    private Combo                        m_DateMonthFilterCombo;
    private CLabel                       m_FileInformationLabel;
    private Combo                        m_DateStartFilterCombo;
    private Combo                        m_DateEndFilterCombo;
    private Text                         m_SpatialLoadPointFile;

    /**
     * Updates the selected grids on the model and then initializes the date range. GUI controls are enabled/disabled to match the 
     * current data set.
     */
    protected synchronized void actionGridSelection()
            throws Exception {
        try {
            logger.debug("actionGridSelection");

            // get the selected grids
            final IStructuredSelection selection = (IStructuredSelection) m_SpatialGridListViewer.getSelection();
            final List<GridDatatype> selectedGrids = selection.toList();
            if (selectedGrids.size() != 0) {
                // the selection is valid
                m_FileGridded = true;

                final NetCDFBox bb = NetCDFBox.getBoundingBox(selectedGrids);
                final Double maxX = m_SubsetModel.getRectangularConstraint().getMaxX();
                final Double minX = m_SubsetModel.getRectangularConstraint().getMinX();
                final Double maxY = m_SubsetModel.getRectangularConstraint().getMaxY();
                final Double minY = m_SubsetModel.getRectangularConstraint().getMinY();

                // Infinite bounds, with max at negative and min at positive infinity, mean the
                // constraint has never been set, so it is set to the new grids' box.
                if (Objects.equal(maxX, Double.NEGATIVE_INFINITY) || Objects.equal(maxY, Double.NEGATIVE_INFINITY) ||
                        Objects.equal(minX, Double.POSITIVE_INFINITY) || Objects.equal(minY, Double.POSITIVE_INFINITY)) {
                    // Set area if the bounds have not been set yet
                    m_SubsetModel.getRectangularConstraint().setArea(bb.getMinX(), bb.getMaxX(),
                            bb.getMinY(), bb.getMaxY());

                } else {
                    // Bounds the user has already set that differ from the new box are kept as
                    // they are; setArea runs only when they match.
                    if ((bb.getMaxX() == maxX) && (bb.getMaxY() == maxY) &&
                            (bb.getMinX() == minX) && (bb.getMinY() == minY)) {
                        // Set area if maxX, maxY, minX, and minY are equal to the new values
                        m_SubsetModel.getRectangularConstraint().setArea(bb.getMinX(), bb.getMaxX(),
                                bb.getMinY(), bb.getMaxY());
                    }
                }

                m_SubsetModel.setGridSelection(selectedGrids);
                // The grids must be stored on the model before the date range constraint is
                // reinitialized for them.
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

                String units = m_NetCDFModel.getCoordUnits();
                // Singular meter or degree names are shown in plural; any other unit string is
                // shown unchanged.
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

                final GridData gd = new GridData(GridData.FILL_BOTH);
                m_DateStartCombo.setLayoutData(gd);
                m_DateEndCombo.setLayoutData(gd);
                m_DateStartCombo.removeAll();
                m_DateEndCombo.removeAll();

                // count the time steps of the selected grids
                m_NumDates = 0;
                for (final GridDatatype grid : selectedGrids) {
                    // Every selected grid must be a GeoGrid, or the cast throws.
                    m_NumDates += ((GeoGrid) grid).getTimes().size();
                }

                // Batch mode is decided solely by a non-empty batch file list; a single opened
                // file uses the model's URI instead.
                boolean isBatch = !getBatchFileList().isEmpty();
                // The sorted set removes dates shared by several grids or files and orders them as
                // strings. That matches time order only when the date pattern puts the largest
                // unit first.
                SortedSet<String> timeItems = new TreeSet<>();
                // Collect the dates of each selected grid; in batch mode every file must contain the selected variable
                for (GridDatatype grid : selectedGrids) {
                    if (!isBatch) {
                        // Each selected grid reopens the dataset, and try-with-resources closes it
                        // when the block ends. Any failure is rethrown as a plain Exception
                        // carrying only the message; the cause goes to the log.
                        try (NetcdfFile ncFile = NetcdfDatasets.openDataset(m_NetCDFModel.getURI())) {
                            Variable timeVar =
                                    NetcdfVarReader.getTimeVariable(ncFile, grid.getName());
                            Date[] dates =
                                    NetcdfVarReader.getDatesLocal(
                                            ncFile, NetcdfUtil.getName(timeVar));
                            for (Date date : dates) {
                                timeItems.add(m_DateFormat.format(date));
                            }
                        } catch (IOException ioe) {
                            String m = "Error while closing NetCDF file.";
                            logger.warn(m, ioe);
                            Message.setInfo(m);
                            throw new Exception(m);
                        } catch (Exception e) {
                            String m = String.format(
                                    "Error opening NetCDF file: %s",
                                    m_NetCDFModel.getURI());
                            logger.error(m, e);
                            Message.setError(m);
                            throw new Exception(m);
                        }
                    } else {
                        m_BatchFileList = getBatchFileList();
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
                        // Each file's data variable names are added to the multiset, so a name
                        // counted exactly once per file reaches the file count only when it occurs
                        // in every file. Example: with 3 batch files, a grid name counted 3 times
                        // passes; counted 2 times it fails.
                        if (varNameSet.count(grid.getName()) == m_BatchFileList.size()) {
                            // This is overwritten for each selected grid that passes the check, so
                            // with several grids the last one wins.
                            m_NetCDFModel.setBatchDataVariable(grid.getName());
                            try {
                                // Files are keyed by their first date, so the sorted map orders
                                // them oldest to newest. Two files with the same first date keep
                                // only the later one listed. A file with no dates for the variable
                                // throws on get(0), which is reported and rethrown below.
                                SortedMap<Date, File> dateMap = new TreeMap<>();
                                for (String file : m_BatchFileList) {
                                    dateMap.put(NetcdfVarReader.getDateList(file, m_NetCDFModel.getBatchDataVariable().get())
                                            .get(0), new File(file));
                                }
                                // The map is never empty here because batch mode requires a
                                // non-empty file list, so firstKey and lastKey always exist.
                                m_NetCDFModel.setOldestFile(dateMap.get(dateMap.firstKey()));
                                m_NetCDFModel.setNewestFile(dateMap.get(dateMap.lastKey()));
                                // Only the oldest and newest files feed the date combos; dates
                                // that occur only in files between them are not offered. With a
                                // single file both are the same file, and the set drops the
                                // repeated dates.
                                try {
                                    // Gets dates of the oldest file, puts them in the control
                                    List<Date> oldestDates = NetcdfVarReader.getDateList(m_NetCDFModel.getOldestFile().get()
                                            .getAbsolutePath(),
                                            m_NetCDFModel.getBatchDataVariable().get());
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

                Boolean enabled = timeItems.size() != 0;
                if (enabled) {
                    final String[] timeItemsArray = timeItems.toArray(new String[0]);
                    m_DateStartCombo.setItems(timeItemsArray);
                    m_DateEndCombo.setItems(timeItemsArray);
                    // An earlier start and end are restored only if both are still among the
                    // dates. Otherwise the combos are left with no selection, since setItems has
                    // just cleared it.
                    if (m_NetCDFModel.getStart() != null && m_NetCDFModel.getEnd() != null) {
                        final int startInd = validateDate(timeItemsArray, m_NetCDFModel.getStart());
                        final int endInd = validateDate(timeItemsArray, m_NetCDFModel.getEnd());
                        if (startInd != -1 && endInd != -1) {
                            m_DateStartCombo.select(startInd);
                            m_DateEndCombo.select(endInd);
                        }
                    } else {
                        // With no earlier range, the default selection is the first and last date,
                        // so the full time span.
                        m_DateStartCombo.select(0);
                        m_DateEndCombo.select(m_DateEndCombo.getItemCount() - 1);
                    }

                    // Runs only when there is at least one date, so the constraint always sees a
                    // combo populated from the current grids.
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
                m_DataValueRangesLabel.setText("");

                // Recomputes the scroll area's size after the filter controls change state.
                m_DateFilterScrolledComposite.setMinSize(m_DateFilterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            } else {
                // no grids selected
                m_FileGridded = false;
                // An empty selection resets the whole subset model, including bounds set earlier.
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
        // A null path throws NullPointerException here, outside the try, so it is not reported
        // through Message.
        Preconditions.checkNotNull(path);
        try {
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
        // As with data value filters, a null path throws before any rules are loaded.
        Preconditions.checkNotNull(path);
        try {
            m_SubsetModel.getSeasonalConstraint().loadSavedRules(path);
        } catch (Exception e) {
            final String m = "An error occurred while opening the file: " + e.getMessage();
            logger.error(m, e);
            Message.setError(m);
        }
    }

    protected synchronized void actionLoadViewer() {
        final String fileURI = m_NetCDFModel.getURI();

        // A null URI means no file has been opened yet.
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

        // The argument must be non-null; an empty string only shows an info message.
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
                        // A failed open ends with CANCEL_STATUS, so the listener never enables the
                        // controls.
                        return Status.CANCEL_STATUS;
                    }
                    return Status.OK_STATUS;
                }
            };

            job.setPriority(Job.LONG);
            job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(final IJobChangeEvent p_Event) {
                    // run returns the shared status constants, so comparing by identity tells
                    // success from the cancel path.
                    if (job.getResult() == Status.OK_STATUS) {
                        // Widgets may only be touched on the UI thread, so the control updates are
                        // posted as a UIJob rather than done in this listener.
                        new UIJob("Open successful") {
                            @Override
                            public IStatus runInUIThread(final IProgressMonitor monitor) {
                                m_InputFileViewerLaunchButton.setEnabled(true);
                                m_FileInformationLabel.setVisible(true);
                                m_FileLoaded = true;
                                m_NavigationNextButton.setEnabled(true);
                                m_BatchAddMoreFilesButton.setEnabled(true);
                                m_SpatialGridListViewer.refresh();
                                // Reapplies the existing list selection after the refresh; either
                                // way the job reports OK.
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
                // Blocks until the open finishes, while still holding this object's lock. The UI
                // update runs later as its own job, so the controls may not be enabled yet when
                // this method returns.
                job.join();
            } catch (InterruptedException e) {
                logger.error("The opening file job could not be joined.", e);
                Messages.showErrorMessage(m_MyShell, "The opening file job could not be joined.");
            }
        }
    }

    protected synchronized void actionPointFileHeaderSelect() {
        LoadPointListDialog ptListDialog =
                new LoadPointListDialog(m_MyShell, m_PtListheaderCols, m_CrsSelectText,
                        "Point List Header Column Selection",
                        "Select the columns to associate with x/y values",
                        "Read Points From File");
        // The dialog's value array is read by position: the x column, the y column, the custom CRS
        // flag, then either the CRS text or an index into m_CrsSelectText. Non-numeric entries
        // throw NumberFormatException inside this listener.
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
                // A preset entry's CRS code is the trimmed text after its first comma; for example
                // "Name, EPSG:4326" yields "EPSG:4326".
                epsgText = m_CrsSelectText[index].split(",")[1].trim();
            }
            m_PointModel.setCRS(epsgText);
            // The columns and CRS must be set on the model before the points are read.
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
            Message.setInfo(Messages.getString("NetCDFView.79"));
        } else {
            // start the point file header selection process with the loaded file
            try {
                // The header columns must be stored before the dialog is built, because the dialog
                // is given this field.
                m_PtListheaderCols = m_PointModel.open(fileURI);
                actionPointFileHeaderSelect();
            } catch (Exception e) {
                logger.error("Error opening point file " + fileURI, e);
                Message.setError(e.getMessage());
            }
        }
    }
}
