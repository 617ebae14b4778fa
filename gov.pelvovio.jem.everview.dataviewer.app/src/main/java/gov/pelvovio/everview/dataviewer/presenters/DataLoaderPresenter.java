/*
 * Drives the dataset loader dialog. It reacts to view events that arrive through propertyChange,
 * fills the view with variables, dates, min/max values and color ramp controls, and finally builds
 * a Properties bundle that initializes the data model in a background job. Choosing a file, a
 * variable and dates forms a chain: a file path change lists variables in a job, a variable
 * selection lists dates and color ramp import choices in another job, and a date selection updates
 * the min/max display. m_DataModelProperties carries pending values from a history entry, the
 * active model or VIEW_INIT properties, and each step removes the keys it consumes so that each
 * value applies once. Long work runs in Eclipse jobs while the view is hidden, and results return
 * to the view through runInSyncUIThread or runInAsyncUIThread.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.io.Files;

import gov.pelvovio.everview.dataviewer.eventproperty.ColorRampEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataLoaderViewEvent;
import gov.pelvovio.everview.dataviewer.events.listeners.IThreddsLoadListener;
import gov.pelvovio.everview.dataviewer.managers.DatasetHistoryManager;
import gov.pelvovio.everview.dataviewer.managers.ThreddsLoadManager;
import gov.pelvovio.everview.dataviewer.models.classes.ColorRampModel;
import gov.pelvovio.everview.dataviewer.models.classes.ThreddsCatalogModel;
import gov.pelvovio.everview.dataviewer.models.classes.ThreddsDatasetHistoryModel;
import gov.pelvovio.everview.dataviewer.models.classes.ThreddsServerListModel;
import gov.pelvovio.everview.dataviewer.models.dataaccess.DataCalc;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.xml.classes.DataModelXML;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Palettes;
import gov.pelvovio.everview.dataviewer.views.classes.ThreddsCatalogView;
import gov.pelvovio.everview.dataviewer.views.classes.ThreddsServerListAndDatasetHistoryView;
import gov.pelvovio.everview.dataviewer.views.controls.ColorItemEditor;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataLoaderView;
import gov.pelvovio.everview.internal.constants.HelpTopic;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.everview.dataviewer.api.util.DataLoadProperty;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.colorramp.PaletteUtil;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampIO;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoadSource;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoaderType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.NetCDFUtil;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.numbers.Numbers;
import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.processor.JobCompletionTypeListener;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.spatial.model.Variables;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.jfree.swt.SWTUtils;

import ucar.ma2.MAMath;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;

public class DataLoaderPresenter
    extends AbstractEverVIEWPresenter<IDataModel, IDataLoaderView>
    implements IThreddsLoadListener
{
    
    // Property key holding the range of an auto color ramp, restored into the view on date selection
    private static final String COLOR_RAMP_RANGE = "ColorRampMinMax";
    // Property key toggled on date selection to decide whether the stored min/max is removed
    private static final String MIN_MAX_REMOVE_KEY = "MinMaxRemoveKey";

    /**
     * Builds the column model for the dataset history table, whose rows are DataModelXML entries.
     * Four read-only text columns come first, followed by a color ramp column that paints a
     * palette image instead of text. Each call creates new column objects, and the constructor
     * calls it once, so the table gets one set of columns.
     */
    private static ITableViewerData<DataModelXML> createDatasetHistoryTableViewerData()
    {
        return new AbstractTableViewerData<DataModelXML>()
        {
            // p_ColNum must equal the position at which this column is added in getColumnData,
            // which is 4, the fifth column. The paint listener compares it with the column index
            // of each painted cell, so adding or reordering columns requires updating that
            // argument.
            private ITableViewerColumnData<DataModelXML> createColorRampColumn(final int p_ColNum)
            {
                return new AbstractTableViewerColumnData<DataModelXML>()
                {
                    @Override
                    public boolean canEdit(DataModelXML p_Element)
                    {
                        return true;
                    }

                    @Override
                    public CellEditor getCellEditor(Composite p_Parent, DataModelXML p_Element)
                    {
                        return null;
                    }

                    // Attaches the SWT.PaintItem listener to the table on every call and then
                    // returns the base editing support. A second call would register a second
                    // listener that paints the ramp again.
                    @Override
                    public EditingSupport getEditingSupport(TableViewer p_Viewer)
                    {
                        p_Viewer.getTable().addListener(SWT.PaintItem, new Listener()
                        {
                            @Override
                            public void handleEvent(Event p_Event)
                            {
                                // TableViewerUtil.getCellIndex gives the painted cell as a Point
                                // whose x is the column index. Events for other columns, or events
                                // without a cell, pass through untouched.
                                Optional<Point> pt = TableViewerUtil.getCellIndex(p_Event);
                                if (pt.isPresent() && pt.get().x == p_ColNum) {

                                    // Clears one bit of the event's detail mask before the ramp
                                    // image is drawn over the cell.
                                    p_Event.detail &= ~0x20;
                                    
                                    TableItem item = (TableItem) p_Event.item;
                                    GC gc = p_Event.gc;
                                    int width = item.getBounds(pt.get().x).width;
                                    // The image width comes from the item's column bounds and the
                                    // height from the event, so the image covers the cell area
                                    // being painted.
                                    int height = p_Event.height;

                                    // Paint smooth color ramp
                                    BufferedImage img =
                                            new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

                                    // Each row's data is the DataModelXML given to the table. Its
                                    // stored ramp and palette are rebuilt into a ColorRamp on
                                    // every repaint of the cell.
                                    DataModelXML dataModelXML = DataModelXML.class.cast(item.getData());

                                    ColorRamp colorRamp;
                                    try
                                    {
                                        colorRamp = ColorRampModel.of(ColorRampIO.getColorRamp(
                                                dataModelXML.getColorRamp(), dataModelXML.getPalette()));
                                    }
                                    catch (Exception e)
                                    {
                                        // A ramp that cannot be read ends the paint handler with
                                        // an unchecked exception, because the listener method
                                        // cannot throw checked ones.
                                        throw new RuntimeException("Unable to get color ramp.", e);
                                    }

                                    // The AWT image is filled from the palette and converted to an
                                    // SWT Image, which is then drawn at the event's x and y.
                                    PaletteUtil.fillPaletteImage(img, colorRamp.getPalette());
                                    Image image =
                                            new Image(Display.getDefault(),
                                                    SWTUtils.convertAWTImageToSWT(img));
                                    gc.drawImage(image, p_Event.x, p_Event.y);
                                    image.dispose();
                                }
                            }
                        });
                        return super.getEditingSupport(p_Viewer);
                    }

                    @Override
                    public String getText()
                    {
                        return "Color Ramp";
                    }

                    // The cell text is empty, so the painted palette image is the only content of
                    // this column.
                    @Override
                    public Object getValue(DataModelXML p_Element)
                    {
                        return "";
                    }

                    @Override
                    public int getWidth()
                    {
                        return 100;
                    }

                    @Override
                    public boolean hasEditingSupport()
                    {
                        return true;
                    }

                    // No value is ever written back. Together with the null cell editor, the
                    // column shows the history entry's ramp without changing it.
                    @Override
                    public void setValue(DataModelXML p_Element, Object p_Value)
                    {
                    }
                };
            }

            private ITableViewerColumnData<DataModelXML> createDateEndColumn()
            {
                return new ReadOnlyTableViewerColumnData<DataModelXML>()
                {
                    @Override
                    public String getText()
                    {
                        return "End Date";
                    }

                    @Override
                    public Object getValue(DataModelXML p_Element)
                    {
                        // Shows N/A for an end date that is either null or empty.
                        String endDate = Strings.isNullOrEmpty(p_Element.getDateEnd()) ? "N/A" : p_Element
                                .getDateEnd();
                        return endDate;
                    }

                    @Override
                    public int getWidth()
                    {
                        return 160;
                    }
                };
            }

            private ITableViewerColumnData<DataModelXML> createDateStartColumn()
            {
                return new ReadOnlyTableViewerColumnData<DataModelXML>()
                {
                    @Override
                    public String getText()
                    {
                        return "Start Date";
                    }

                    @Override
                    public Object getValue(DataModelXML p_Element)
                    {
                        // Shows N/A for a start date that is either null or empty, matching the
                        // end date column.
                        String startDate = Strings.isNullOrEmpty(p_Element.getDateStart()) ? "N/A"
                                : p_Element.getDateStart();
                        return startDate;
                    }

                    @Override
                    public int getWidth()
                    {
                        return 160;
                    }
                };
            }

            private ITableViewerColumnData<DataModelXML> createFilenameColumn()
            {
                return new ReadOnlyTableViewerColumnData<DataModelXML>()
                {
                    @Override
                    public String getText()
                    {
                        return "File Name";
                    }

                    @Override
                    public Object getValue(DataModelXML p_Element)
                    {
                        // A path that exists on the local file system is shortened to its file
                        // name, so /data/run1.nc shows as run1.nc. Any other value, such as a
                        // remote dataset address, is shown in full.
                        String name = new File(p_Element.getFilePath()).exists() ? new File(
                                p_Element.getFilePath()).getName() : p_Element.getFilePath();
                        return name;
                    }

                    @Override
                    public int getWidth()
                    {
                        return 150;
                    }
                };
            }

            private ITableViewerColumnData<DataModelXML> createVariableColumn()
            {
                return new ReadOnlyTableViewerColumnData<DataModelXML>()
                {
                    @Override
                    public String getText()
                    {
                        return "Variable";
                    }

                    @Override
                    public Object getValue(DataModelXML p_Element)
                    {
                        return p_Element.getVariable();
                    }

                    @Override
                    public int getWidth()
                    {
                        return 100;
                    }
                };
            }

            @Override
            public ImmutableList<ITableViewerColumnData<DataModelXML>> getColumnData()
            {
                // The order here fixes the table layout: File Name, Variable, Start Date, End
                // Date, Color Ramp. The 4 passed to createColorRampColumn is the index of that
                // last position.
                ImmutableList.Builder<ITableViewerColumnData<DataModelXML>> builder =
                        ImmutableList.builder();
                builder.add(createFilenameColumn());
                builder.add(createVariableColumn());
                builder.add(createDateStartColumn());
                builder.add(createDateEndColumn());
                builder.add(createColorRampColumn(4));
                return builder.build();
            }

        };
    }

    /**
     * Derives the default dataset alias from a path by dropping the folders and the last
     * extension, so /data/run1.nc gives run1.
     */
    private static String getDatasetFilenameAlias(String p_FilePath)
    {
        return Files.getNameWithoutExtension(p_FilePath);
    }

    /* User-specified color ramp */
    private ColorRamp m_ColorRamp;

    /**
     * Holds the color ramp import choices for the selected file and variable. The date retrieval
     * job in handleViewVariableSelection writes it, and the import handler receives it. Each entry
     * carries its display name under DataLoaderPresenterUtil.NAME_KEY.
     */
    private ImmutableList<Properties> m_ColorRampChoices; 
        
    /* User-specified range list values */
    private Range<Double> m_ColorRampRange;

    /**
     * Holds pending values waiting to be applied to the form. The initModelProperties overloads
     * fill it, and the handlers that consume each key drain it. It also holds the internal
     * COLOR_RAMP_RANGE and MIN_MAX_REMOVE_KEY entries and a pending ramp stored under the key
     * ColorRamp.class.toString().
     */
    private final Properties m_DataModelProperties;

    /**
     * Min/max of the current selection. Null means nothing has been computed, a NaN pair means a
     * calculation was started into this instance, and finite values mean it finished.
     * handleDateSelection resets it to null, so a new date range forces a fresh calculation.
     */
    private MAMath.MinMax m_MinMax;

    /**
     * Registers for property change events before wiring the tables, so view events reach
     * propertyChange. The color item table gets a Callable rather than a ramp, so it always reads
     * whichever ramp m_ColorRamp holds after initColorRamp replaces it.
     */
    public DataLoaderPresenter(IDataModel p_Model, IDataLoaderView p_View) throws Exception
    {
        super(p_Model, p_View);

        Events.addPropertyChangeListener(this);

        m_DataModelProperties = new Properties();
        // Range.all() means no user bounds are set on the color ramp range.
        m_ColorRampRange = Range.all();
        m_MinMax = null;
        m_ColorRampChoices = ImmutableList.of();
        
        p_View.setColorItemTableData(DataLoaderPresenterUtil
                .createColorItemTableViewerData(new Callable<ColorRamp>()
                {
                    @Override
                    public ColorRamp call() throws Exception
                    {
                        return m_ColorRamp;
                    }
                }));

        p_View.setDatasetHistoryTableData(createDatasetHistoryTableViewerData());
    }

    /**
     * IThreddsLoadListener callback for a remote selection that ended without a dataset. It shows
     * the dialog again, which handleViewBrowseRemote had hidden, and leaves the form unchanged.
     */
    @Override
    public void cancelRemoteDataset()
    {
        setViewVisible(true);
    }

    /**
     * Starts an asynchronous min/max calculation over the view's file, variable and date range,
     * and hides the view while it runs. A fresh NaN MinMax instance is passed to DataCalc.minMax.
     * The completion handler reads min and max from that same instance, writes them to the view
     * and then runs p_Runnable if one was given. A terminated calculation sets m_MinMax back to
     * null, so later steps recompute it.
     */
    private void handleCalculateMinMax(Runnable p_Runnable)
    {
        String filePath = m_View.getFilePath();
        String selectedVariable = m_View.getVariable();
        Integer dateSelectionStart = m_View.getDateStartSelectionIndex();
        Integer dateSelectionEnd = m_View.getDateEndSelectionIndex();
        m_MinMax = new MAMath.MinMax(Double.NaN, Double.NaN);

        // Single-element holders let the anonymous listener and the runnable share the formatted
        // values. On normal completion they are overwritten before the view reads them.
        String[] minMax =
                new String[]
                { "No Data", "No Data" };
        // Clears the view's min/max fields first, so a terminated calculation leaves them empty
        // rather than showing the previous range.
        m_View.setMinMax(null, null);
        setViewVisible(false);

        IJobChangeListener jobListener = new JobCompleteListener()
        {
            @Override
            public void completedNormal(IStatus p_status)
            {
                minMax[0] = String.valueOf(m_MinMax.min);
                minMax[1] = String.valueOf(m_MinMax.max);
                setViewVisible(true);

                // The view update runs synchronously on the UI thread, so p_Runnable starts only
                // after the new values are shown.
                m_View.runInSyncUIThread(new RunnableChecked()
                {
                    @Override
                    public void runChecked() throws Exception
                    {
                        m_View.setMinMax(minMax[0], minMax[1]);
                    }
                });

                if (p_Runnable != null)
                    p_Runnable.run();
            }

            @Override
            public void terminated(IStatus p_Status)
            {
                m_MinMax = null;
                setViewVisible(true);
            }
        };

        DataCalc.minMax(filePath, selectedVariable, dateSelectionStart, dateSelectionEnd, jobListener,
                m_MinMax);
    }

    /**
     * Handles a settled date range. It enables the min/max button, refreshes the displayed min/max
     * from pending properties and discards m_MinMax, which belonged to the previous range.
     * MIN_MAX_REMOVE_KEY alternates on each call. The first call only reads the pending MIN_MAX.
     * The second call removes it, restores a pending auto color ramp range into the view, and
     * starts the cycle again.
     */
    private void handleDateSelection()
    {
        m_View.setCalculateMinMaxEnabled(true);

        String filePath = m_View.getFilePath();
        String variableName = m_View.getVariable();

        boolean remove = false;
        if (m_DataModelProperties.containsKey(MIN_MAX_REMOVE_KEY))
        {
            remove = true;
            m_DataModelProperties.remove(MIN_MAX_REMOVE_KEY);
        }
        else
        {
            m_DataModelProperties.put(MIN_MAX_REMOVE_KEY, true);
        }
        setViewMinMax(filePath, variableName, remove);
        if (remove)
        {
            // COLOR_RAMP_RANGE is present only when handleViewFilePath restored an auto color
            // ramp. Its bounds are copied to the view, and an unbounded side is passed as an empty
            // Optional. For example, a range of at least 0.5 sets min to 0.5 and leaves max empty.
            Range<?> colorRampRange = (Range<?>) m_DataModelProperties.remove(COLOR_RAMP_RANGE);
            if (colorRampRange != null)
            {
                Optional<Double> min = Optional.empty();
                Optional<Double> max = Optional.empty();
                if (colorRampRange.hasLowerBound())
                {
                    min = Optional.of((Double) colorRampRange.lowerEndpoint());
                }
                if (colorRampRange.hasUpperBound())
                {
                    max = Optional.of((Double) colorRampRange.upperEndpoint());
                }
                m_View.setColorRampRangeMin(min);
                m_View.setColorRampRangeMax(max);
            }
        }

        // Clearing this makes handleViewOk compute a new min/max for the new date range when it
        // needs an auto ramp.
        m_MinMax = null;
    }

    /**
     * Asks for a local file, converts it through DataLoaderPresenterUtil.convertToNetCDF and puts
     * the first converted path into the form. The view stays hidden from the prompt until the
     * conversion listener runs. A cancelled prompt, returning a null or empty path, shows the view
     * again at once.
     */
    private void handleViewBrowseLocal()
    {
        setViewVisible(false);

        Map.Entry<String[], String[]> featuredDataFilters =
                DataLoaderPresenterUtil.getFeaturedDataFilters();
        String path =
                m_View.showFilePrompt("Select Data File", SWT.OPEN, featuredDataFilters.getKey(),
                        featuredDataFilters.getValue(), getLastFilterPath());

        if (Strings.isNullOrEmpty(path))
        {
            setViewVisible(true);
            return;
        }

        // Remember previous filter path
        setLastFilterPath(path);

        // Receives the converted file paths. The form is reset even when the list is empty, and
        // only the first path is used, with its file name without extension as the alias.
        Consumer<List<String>> conversionListener = new Consumer<List<String>>()
        {
            @Override
            public void accept(final List<String> p_Param)
            {
                m_View.runInSyncUIThread(new RunnableChecked()
                {
                    @Override
                    public void runChecked() throws Exception
                    {
                        m_View.resetForm();

                        if (!p_Param.isEmpty())
                        {
                            String filePath = p_Param.get(0);
                            m_View.setFilePath(filePath);
                            m_View.setDatasetFilenameAlias(DataLoaderPresenter
                                    .getDatasetFilenameAlias(filePath));
                        }
                    }
                });

                setViewVisible(true);
            }
        };

        DataLoaderPresenterUtil.convertToNetCDF(m_View.getShell(), path, conversionListener);
    }

    /**
     * Opens the THREDDS catalog browser with this presenter as its load listener, and keeps the
     * dialog hidden until loadRemoteDataset or cancelRemoteDataset shows it again. If the manager
     * cannot be built, the exception is logged, the dialog is shown and the view displays an error
     * message.
     */
    private void handleViewBrowseRemote()
    {
        final IThreddsLoadListener loadListener = this;
        
        setViewVisible(false);

        try
        {
            new ThreddsLoadManager(ThreddsServerListModel.class, 
                    ThreddsDatasetHistoryModel.class, ThreddsCatalogModel.class, 
                    ThreddsServerListAndDatasetHistoryView.class, ThreddsServerListAndDatasetHistoryView.class,
                    ThreddsCatalogView.class, loadListener);
        }
        catch (Exception e1)
        {
            String message = "Unable to create THREDDS manager for browsing catalog.";
            log.error(message, e1);
            setViewVisible(true);

            m_View.setErrorMessage("Unable to create THREDDS manager for browsing catalog.");
        }
    }

    private void handleViewCalculateMinMax()
    {
        handleCalculateMinMax(null);
    }

    /**
     * Replacing the ramp with a fresh empty one detaches this presenter's listener from the ramp
     * being edited before the dialog closes.
     */
    private void handleViewCancel()
    {
        initColorRamp(null);

        m_View.close();
    }

    /**
     * Keeps the start date at or before the end date when the end date changes. An end before the
     * start moves the start to the end and returns: with start 5 and end 2, start 2 is selected.
     * The range is handled only when both combos have a selection (index >= 0) and the order
     * holds.
     */
    private void handleViewDateEndSelection()
    {
        int startIndex = m_View.getDateStartSelectionIndex();
        int endIndex = m_View.getDateEndSelectionIndex();
        if (startIndex >= 0 && endIndex >= 0)
        {
            if (endIndex < startIndex)
            {
                m_View.selectDateStart(endIndex);
                return;
            }

            handleDateSelection();
        }
    }

    /**
     * Mirrors the end date handler. If the start is after the end, or the end-date matching
     * preference is on, the end selection moves to the start index and the method returns without
     * running handleDateSelection. With start 7 and end 3, end 7 is selected.
     */
    private void handleViewDateStartSelection()
    {
        int startIndex = m_View.getDateStartSelectionIndex();
        int endIndex = m_View.getDateEndSelectionIndex();
        if (startIndex >= 0 && endIndex >= 0)
        {
            // Move the end date to the start date if end date matching is enabled
            // or if the start date is after the end date.
            if (startIndex > endIndex || Pref.DATA_LOAD_ENABLE_END_DATE_MATCHING.getBoolean())
            {
                m_View.selectDateEnd(startIndex);
                return;
            }

            handleDateSelection();
        }
    }

    /**
     * Reacts to a new file path by listing its data variables in a background job, then fills the
     * variable list and restores any pending variable, alias and color ramp from
     * m_DataModelProperties. The filename alias comes from a pending non-empty FILE_ALIAS,
     * otherwise from the file name without extension. The color ramp is reset to an empty one
     * before the job starts.
     */
    private void handleViewFilePath()
    {
        final String filePath = m_View.getFilePath();
        setViewVisible(false);

        final String filenameAlias =
                StringUtils.defaultIfEmpty(m_DataModelProperties
                        .containsKey(DataLoadProperty.FILE_ALIAS) ? String.valueOf((Object) m_DataModelProperties
                        .remove(DataLoadProperty.FILE_ALIAS)) : "", getDatasetFilenameAlias(filePath));

        m_View.setDatasetFilenameAlias(filenameAlias);
        m_View.setInfoEnabled(true);
        m_View.setColorRampSaveEnabled(false);

        initColorRamp(null);

        // Attempt to read variables from the file
        final List<Variable> variableList = new Vector<>();
        // The job only collects Variable objects into a synchronized Vector; all view updates
        // happen in the completion listener. On failure it logs, shows the view again and returns
        // an error status. The empty terminated handler leaves the form as it was.
        Job job = new Job("Opening Dataset")
        {
            @Override
            protected IStatus run(IProgressMonitor p_Monitor)
            {
                try
                {
                    beginTask(p_Monitor, "Opening Dataset...", IProgressMonitor.UNKNOWN);
                    variableList.addAll(Variables.getDataVariables(filePath));
                }
                catch (Exception e)
                {
                    final String message = "Unable to retrieve list of data variables from file.";

                    log.error(MoreObjects.toStringHelper(message).add("file", filePath).toString(), e);

                    setViewVisible(true);
                    return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
                }

                return Status.OK_STATUS;
            }
        };
        job.setPriority(Job.SHORT);
        job.addJobChangeListener(new JobCompleteListener()
        {
            @Override
            public void completedNormal(IStatus p_Status)
            {
                // Flatten out the list of variable names
                final List<String> variableNameList = new Vector<String>();
                // The transformer gives each variable its display string. Pending VARIABLE_NAME
                // values are matched against these strings.
                variableNameList.addAll(Lists.transform(variableList,
                        NetCDFUtil.getVariableToStringTransformer()));

                // A missing VARIABLE_NAME becomes the string "null", which matches no entry, so
                // the first variable is selected. A pending name found at position 2 selects index
                // 2.
                String variableName =
                        String.valueOf((Object) m_DataModelProperties.remove(DataLoadProperty.VARIABLE_NAME));
                int listIndex = variableNameList.indexOf(variableName);
                // Set selection
                final int selectionIndex = listIndex >= 0 ? listIndex : 0;

                // A pending non-empty VARIABLE_ALIAS takes precedence. Otherwise the alias is the
                // NetCDF name of the variable at the selected index.
                final String variableAlias =
                        org.apache.commons.lang.StringUtils.defaultIfEmpty(m_DataModelProperties
                                .containsKey(DataLoadProperty.VARIABLE_ALIAS) ? String
                                .valueOf((Object) m_DataModelProperties.remove(DataLoadProperty.VARIABLE_ALIAS))
                                : "", variableList.isEmpty() ? "" : NetcdfUtil.getName(variableList.get(selectionIndex)));

                m_View.runInSyncUIThread(new RunnableChecked()
                {
                    @Override
                    public void runChecked() throws Exception
                    {
                        // Resets the palette to the first preset before any pending ramp is
                        // applied.
                        m_View.setPalette(Palettes.getPresetPalettes().iterator().next());
                        // The initModelProperties overloads store pending ramps under the
                        // ColorRamp class's toString as key. The entry is removed here so it
                        // applies only once.
                        String colorRampKey = ColorRamp.class.toString();
                        if (m_DataModelProperties.containsKey(colorRampKey))
                        {
                            ColorRamp colorRamp =
                                    ColorRamp.class.cast(m_DataModelProperties.remove(colorRampKey));
                            if (colorRamp.isAutoColorRamp())
                            {
                                // Keep the range to restore it into the view on date selection
                                m_DataModelProperties.put(COLOR_RAMP_RANGE, colorRamp.getRange());
                            }

                            // initColorRamp makes the ramp current and moves the listener onto it,
                            // and its return value feeds the range list shown in the view.
                            DataLoaderPresenterUtil.handleColorRampRangeList(m_View,
                                    initColorRamp(colorRamp));
                        }
                        else
                        {
                            DataLoaderPresenterUtil.handleColorRampRangeList(m_View, initColorRamp(null));
                        }

                        m_View.setVariableSelectionEnabled(true);
                        m_View.setVariables(variableNameList);
                        m_View.setInfoMessage("The variable list changed.");

                        log.info(Arrays.toString(variableNameList.toArray()));
                        setViewVisible(true);

                        // Notify selected
                        m_View.selectVariable(selectionIndex);
                        m_View.setDatasetVariableAlias(variableAlias);
                    }
                });
            }

            @Override
            public void terminated(IStatus p_Status)
            {
            }
        });
        job.setUser(true);
        job.schedule();
    }

    /**
     * Restores a history entry. The XML is copied into m_DataModelProperties and the path and
     * alias are applied now. The remaining pending keys (variable, alias, dates, color ramp) stay
     * for the handlers that run after the path change. Tiling comes from the entry, or from the
     * preference when the entry has none. Nothing happens when no entry is selected, and an entry
     * that is not valid makes initModelProperties throw IllegalStateException before the form
     * changes.
     */
    private void handleViewHistoricalDatasetLoad()
    {
        DataModelXML modelXML = m_View.getHistoricalDatasetSelected();

        if (modelXML != null)
        {
            // Restore history dataset
            initModelProperties(modelXML);
            String path =
                    String.valueOf((Object) m_DataModelProperties.remove(DataLoadProperty.FILE_PATH));

            // Set default alias if not already set
            String filenameAlias =
                    StringUtils.defaultIfEmpty(
                            m_DataModelProperties.containsKey(DataLoadProperty.FILE_ALIAS) ? String
                                    .valueOf((Object) m_DataModelProperties.remove(DataLoadProperty.FILE_ALIAS))
                                    : "", DataLoaderPresenter.getDatasetFilenameAlias(path));

            m_View.setFilePath(path);
            m_View.setDatasetFilenameAlias(filenameAlias);
            m_View.setTilingEnabled((boolean) modelXML.isTilingEnabled().orElse(
                    Pref.TILING_ENABLED.getBoolean()));
        }
    }

    /**
     * The button path always allows the automatic min/max calculation to run first.
     */
    private void handleViewOk()
    {
        handleViewOk(true);
    }
    
    /**
     * Collects the form into load properties and loads the model in a background job. The form
     * values and the pending DATE_INDEX are read before the early return, so the second pass sees
     * the form as it stands. The view is hidden in both passes and closed only in the loading
     * pass.
     */
    private void handleViewOk(boolean p_CalculateMinMaxIfColorRampEmpty)
    {
        final String filePath = m_View.getFilePath();
        final String selectedVariable = m_View.getVariable();
        final List<Integer> dateIndexList = Lists.newArrayList();

        final int dateSelectionStart;
        final int dateSelectionEnd;
        final int dateSelection;

        dateSelectionStart = m_View.getDateStartSelectionIndex();
        dateSelectionEnd = m_View.getDateEndSelectionIndex();
        // Consumes a pending DATE_INDEX here. Without one, the current date index defaults to 0.
        dateSelection =
                m_DataModelProperties.containsKey(DataLoadProperty.DATE_INDEX) ? Integer.class
                        .cast(m_DataModelProperties.remove(DataLoadProperty.DATE_INDEX)) : 0;

        final Palette palette = m_View.getPalette();

        // Get user input for generating color items
        final String datasetFilenameAlias =
                m_View.getDatasetFilenameAlias().isEmpty() ? null : m_View
                        .getDatasetFilenameAlias();

        // Empty filename and variable aliases are passed to the model as null.
        final String datasetVariableAlias =
                m_View.getDatasetVariableAlias().isEmpty() ? null : m_View.getDatasetVariableAlias();

        // m_ColorRamp must already be set by initColorRamp, because its items decide between the
        // user's ramp and a generated one.
        final boolean generateAutoColorRamp =
                m_ColorRamp.getColorItems().isEmpty() || m_ColorRamp.isAutoColorRamp();
        final boolean isTilingEnabled = m_View.isTilingEnabled();
        // The user's range replaces m_ColorRampRange here, overwriting any range a preset handler
        // stored earlier.
        m_ColorRampRange = m_View.getColorRampRangeMinMax();

        setViewVisible(false);

        boolean isColorRampRangeUnbounded = DataLoaderPresenterUtil.isUnbounded(m_ColorRampRange);

        // An automatic ramp is needed when there are no color items or the ramp is an auto ramp.
        // If it is needed, no bounds are given and no min/max is known, min/max is calculated
        // first. Then this method is called again with p_CalculateMinMaxIfColorRampEmpty false, so
        // the second pass never starts another calculation.
        if (generateAutoColorRamp && isColorRampRangeUnbounded && m_MinMax == null
                && p_CalculateMinMaxIfColorRampEmpty)
        {
            IJobChangeListener jobListener = new JobCompleteListener()
            {
                @Override
                public void completedNormal(IStatus p_Status)
                {
                    // The rerun is posted asynchronously to the UI thread because it reads view
                    // fields.
                    m_View.runInAsyncUIThread(new RunnableChecked()
                    {
                        @Override
                        public void runChecked() throws Exception
                        {
                            // Restart Ok handler, min and max are set
                            handleViewOk(false);
                        }
                    });
                }

                @Override
                public void terminated(IStatus p_Status)
                {
                    // On termination the min/max is discarded, the view is shown again and the
                    // pending properties are rebuilt from the current model when it is valid.
                    m_MinMax = null;
                    setViewVisible(true);
                    if (m_Model.isValid())
                        initModelProperties(m_Model);
                }
            };

            m_MinMax = new MAMath.MinMax(Double.NaN, Double.NaN);

            DataCalc.minMax(filePath, selectedVariable, dateSelectionStart, dateSelectionEnd,
                    jobListener, m_MinMax);

            return;
        }

        // Builds the closed range of date indices: start 2 and end 5 give [2, 3, 4, 5].
        // Range.closed throws if start exceeds end, which the date selection handlers prevent when
        // both dates are selected.
        dateIndexList.addAll(ContiguousSet.create(
                Range.closed(dateSelectionStart, dateSelectionEnd), DiscreteDomain.integers()));

        m_View.close();

        Job job = new Job("Loading data...")
        {
            @Override
            public IStatus run(IProgressMonitor p_Monitor)
            {
                try
                {
                    // Reads m_MinMax when the job runs, so the second pass carries the values
                    // computed in the first pass.
                    MAMath.MinMax minMax = m_MinMax;

                    Properties properties =
                            new Properties(DataLoadProperty.FILE_PATH, filePath,
                                    DataLoadProperty.FILE_ALIAS, datasetFilenameAlias,
                                    DataLoadProperty.VARIABLE_NAME, selectedVariable,
                                    DataLoadProperty.VARIABLE_ALIAS, datasetVariableAlias,
                                    DataLoadProperty.DATE_INDICES,
                                    dateIndexList.toArray(new Integer[0]), DataLoadProperty.DATE_INDEX,
                                    dateSelection, DataLoadProperty.MIN_MAX, minMax,
                                    DataLoadProperty.TILING, isTilingEnabled);

                    // Initializes the model's data access first. After each later step the job
                    // checks for cancellation and resets the model, so a cancelled load leaves no
                    // partial dataset.
                    m_Model.initializeDataAccess(properties);

                    if (p_Monitor.isCanceled())
                    {
                        m_Model.reset();

                        return Status.CANCEL_STATUS;
                    }

                    // Initialize the color ramp
                    if (!generateAutoColorRamp)
                    {
                        // A user-defined ramp with items is used unchanged.
                        m_Model.setColorRamp(m_ColorRamp);
                    }
                    else if (!isColorRampRangeUnbounded)
                    {
                        log.info(String.format("Using min, max: %s - %s", m_ColorRampRange.lowerEndpoint(), m_ColorRampRange.upperEndpoint()));
                        // A bounded user range supplies the ramp endpoints directly: a range of 0
                        // to 100 spreads the palette from 0 to 100.
                        m_Model.setColorRampFromRange(palette, m_ColorRampRange.lowerEndpoint(), m_ColorRampRange.upperEndpoint());
                    }
                    else if (m_MinMax != null)
                    {
                        log.info(String.format("Using min, max: %s - %s", m_MinMax.min, m_MinMax.max));
                        // The computed min/max fills any side that m_ColorRampRange leaves unset,
                        // and a side the range does bound keeps the user's value. A user lower
                        // bound of 10 with a computed range of 3 to 50 gives a ramp from 10 to 50.
                        double min =
                                m_ColorRampRange.hasLowerBound() ? m_ColorRampRange.lowerEndpoint() : m_MinMax.min;
                        double max =
                                m_ColorRampRange.hasUpperBound() ? m_ColorRampRange.upperEndpoint() : m_MinMax.max;
                        m_Model.setColorRampFromRange(palette, min, max);
                    }

                    if (p_Monitor.isCanceled())
                    {
                        m_Model.reset();

                        return Status.CANCEL_STATUS;
                    }

                    // Reports the finished load with LoadSource.LOADER_DIALOG, followed by one
                    // last cancellation check.
                    m_Model.dataLoaded(LoadSource.LOADER_DIALOG);

                    if (p_Monitor.isCanceled())
                    {
                        m_Model.reset();

                        return Status.CANCEL_STATUS;
                    }
                }
                catch (Exception e)
                {
                    // Any failure is logged with the form values, the model is reset and the job
                    // returns an error status.
                    final String message = "Could not load data.";

                    log.error(
                            MoreObjects
                                    .toStringHelper(message)
                                    .add("file", filePath)
                                    .add("variable", selectedVariable)
                                    .add("dateStart", dateSelectionStart)
                                    .add("dateEnd", dateSelectionEnd)
                                    .add("minMax", m_MinMax)
                                    .add("fileAlias", datasetFilenameAlias)
                                    .add("dataAccessType",
                                            m_Model.getDataAccessType()).toString(), e);

                    m_Model.reset();

                    return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
                }

                return Status.OK_STATUS;
            }
        };
        job.setUser(true);
        job.setPriority(Job.LONG);
        // Handles each outcome. A normal completion records the model in the dataset history
        // through a separate job. A warning resets the model and shows the message, an error
        // resets the model, and a cancel only reports it.
        job.addJobChangeListener(new JobCompletionTypeListener()
        {
            @Override
            public void cancelled()
            {
                fireInfoMessage("Data load cancelled.");
            }

            @Override
            public void completedOk(String p_Message)
            {
                fireInfoMessage("Data loaded.");

                // Add loaded model to the history manager
                runJob(new Function<IProgressMonitor, IStatus>()
                {
                    @Override
                    public IStatus apply(IProgressMonitor p_Monitor)
                    {
                        // A false return from the history manager becomes a warning status of this
                        // follow-up job; the loaded data stays in place.
                        if (!DatasetHistoryManager.getInstance().add(m_Model))
                        {
                            return new Status(IStatus.WARNING, "gov.pelvovio.jem.everview.dataviewer.app",
                                    "Unable to save dataset in history.");
                        }

                        return Status.OK_STATUS;
                    }
                });
            }

            @Override
            public void completedWithError(String p_Message, Throwable p_exception)
            {
                // Clear dataset, since there was an error.
                m_Model.reset();

            }

            @Override
            public void completedWithWarning(String p_Message)
            {
                // Clear dataset, since there was an error.
                m_Model.reset();

                fireErrorMessage(p_Message);
            }
        });
        job.schedule();
    }

    /**
     * For the remote loader type, the catalog browser opens right after the dialog, so the user
     * starts with the THREDDS selection.
     */
    private void handleViewPostOpen()
    {
        if (Objects.equal(m_View.getLoaderType(), LoaderType.REMOTE))
        {
            handleViewBrowseRemote();
        }
    }

    /**
     * Prepares the form before the dialog opens. It reloads the dataset history, resets tiling,
     * color items and ramp controls, lists the history newest first and refreshes palette options.
     * It then fills the file fields, either from pending VIEW_INIT properties or from the active
     * model when the preload preferences allow it; both paths apply only to the local loader type.
     */
    private void handleViewPreOpen()
    {

        // Refresh the dataset history from disk
        DatasetHistoryManager.getInstance().refresh(); 
        m_View.setTilingEnabled(Pref.TILING_ENABLED.getBoolean());
        m_View.setColorItems(new Vector<ColorItem>());
        m_View.setColorRampEditorEnabled(false);
        m_View.setColorRampImportSelections(ImmutableList.of(""), "");
        // Lists.reverse shows the history's last entries first.
        m_View.setDatasetHistoryItems(Lists.reverse(DatasetHistoryManager.getInstance().getDatasets()));
        DataLoaderPresenterUtil.updatePaletteOptions(m_View);

        // Verify if model is to be preloaded
        boolean doPreloadFromInit = m_DataModelProperties.containsKey(DataLoadProperty.FILE_PATH);
        // Preloading the active model requires both the file path display preference and the
        // preload preference. A pending FILE_PATH, such as one from VIEW_INIT, takes priority over
        // it.
        boolean doPreload =
                Pref.DATASET_SHOW_FILE_PATH.getBoolean()
                        && Pref.DATA_LOAD_PRELOAD_ENABLE.getBoolean();

        if (doPreloadFromInit && Objects.equal(m_View.getLoaderType(), LoaderType.LOCAL))
        {
            Object filePath;
            Object fileAlias;
            Object tilingEnabled;
            // Each pending value is removed as it is applied. Variable, date and ramp entries stay
            // for the handlers that run after the path change.
            filePath = m_DataModelProperties.remove(DataLoadProperty.FILE_PATH);
            if (filePath != null)
            {
                m_View.setFilePath(String.valueOf(filePath));
            }

            fileAlias = m_DataModelProperties.remove(DataLoadProperty.FILE_ALIAS);
            if (fileAlias != null)
            {
                m_View.setDatasetFilenameAlias(String.valueOf(fileAlias));
            }
            
            tilingEnabled = m_DataModelProperties.remove(DataLoadProperty.TILING);
            if (tilingEnabled != null)
            {
                m_View.setTilingEnabled((Boolean) tilingEnabled);
            }
        }
        else if (m_Model.isValid() && doPreload
                && Objects.equal(m_View.getLoaderType(), LoaderType.LOCAL))
        {

            // Preload active model
            initModelProperties(m_Model);
            // initModelProperties has just filled FILE_PATH from the model. The path is consumed
            // here, while the variable, dates, min/max and ramp remain pending.
            String path =
                    String.valueOf((Object) m_DataModelProperties.remove(DataLoadProperty.FILE_PATH));

            // Set default alias if not already set
            String filenameAlias =
                    StringUtils.defaultIfEmpty(
                            m_DataModelProperties.containsKey(DataLoadProperty.FILE_ALIAS) ? String
                                    .valueOf((Object) m_DataModelProperties.remove(DataLoadProperty.FILE_ALIAS))
                                    : "", DataLoaderPresenter.getDatasetFilenameAlias(path));

            m_View.setFilePath(path);
            m_View.setDatasetFilenameAlias(filenameAlias);
            m_View.setTilingEnabled(m_Model.isTilingEnabled());
        }
    }

    /**
     * Reacts to a new variable by reading its dates and matching color ramp import choices in a
     * background job, then fills the date combos and import list on the UI thread. The alias is
     * reset to the variable name, and the min/max button is disabled until dates are selected. Any
     * pending MIN_MAX is shown without being removed. The view stays hidden until the job
     * finishes, whatever its outcome.
     */
    private void handleViewVariableSelection()
    {
        final String filePath = m_View.getFilePath();
        final String variableName = m_View.getVariable();
        final List<Date> dates = Lists.newArrayList();
        final List<String> dateStringList = Lists.newArrayList();
        final List<String> colorRampImportChoices = Lists.newArrayList();

        m_View.setDatasetVariableAlias(variableName);
        m_View.setCalculateMinMaxEnabled(false);

        setViewMinMax(filePath, variableName, false);
        setViewVisible(false);
        
        ImmutableList<String> existingDates = m_View.getDates();

        // Captures the old start and end strings before the job, so they can be found again in the
        // new date list.
        final String existingDateStartSelection =
                existingDates.isEmpty() ? "" : existingDates
                        .get(m_View.getDateStartSelectionIndex());
        final String existingDateEndSelection =
                existingDates.isEmpty() ? "" : existingDates.get(m_View.getDateEndSelectionIndex());

        Job job = new Job("Retrieving dates from file")
        {
            @Override
            protected IStatus run(IProgressMonitor p_Monitor)
            {
                try
                {
                    beginTask(p_Monitor, "Retrieving dates from file...", IProgressMonitor.UNKNOWN);

                    // Dates are formatted with the shared date format, so their strings can equal
                    // the ones the view showed before.
                    dates.addAll(Variables.getDates(filePath, variableName));

                    dateStringList.addAll(ImmutableList.copyOf(
                            Lists.transform(dates, date -> DataLoaderPresenterUtil.getDateFormat().format(date))));
                    
                    // m_ColorRampChoices is written from the job thread. The import handler reads
                    // it later through propertyChange.
                    m_ColorRampChoices = DataLoaderPresenterUtil.getColorRampImportSelections(filePath, variableName);
                    colorRampImportChoices.addAll(ImmutableList.copyOf(
                            Lists.transform(m_ColorRampChoices, properties ->
                                (String) properties.getRequiredCast(DataLoaderPresenterUtil.NAME_KEY))));
                    
                }
                catch (Exception e)
                {
                    log.error(
                            MoreObjects.toStringHelper("Unable to retrieve date range from file.")
                                    .add("file", filePath).add("variable", variableName).toString(), e);
                    
                    // On failure the view shows the message and the job returns a cancel status.
                    m_View.setErrorMessage("Unable to retrieve date range from file: "+e.getMessage());

                    return Status.CANCEL_STATUS;
                }

                setName("");

                return Status.OK_STATUS;
            }
        };
        job.setPriority(Job.LONG);
        job.setUser(true);
        job.addJobChangeListener(new JobCompleteListener()
        {
            @Override
            public void completedNormal(IStatus p_Status)
            {
                final boolean hasTemporalData = dates.size() > 0;
                // Pending DATE_INDICES, for example from a history entry, give the range: the
                // first element is the start and the last is the end, so [4, 5, 6] selects 4 to 6.
                final boolean reuseDateList =
                        m_DataModelProperties.containsKey(DataLoadProperty.DATE_INDICES);
                List<Integer> dateList = null;

                dateList = reuseDateList ? Lists.newArrayList((Integer[]) m_DataModelProperties
                        .remove(DataLoadProperty.DATE_INDICES)) : null;

                // Attempt to remember previously selected dates, if enabled
                if (dateList == null
                        && Pref.DATA_LOAD_REMEMBER_DATE_SELECTIONS.getBoolean())
                {
                    // With date remembering on, the previous start and end strings are looked up.
                    // If only one is found, the list has one element and both start and end take
                    // it: start found at 3 with end missing selects 3 to 3.
                    int dateIndexStart = dateStringList.indexOf(existingDateStartSelection);
                    int dateIndexEnd = dateStringList.indexOf(existingDateEndSelection);

                    if (dateIndexStart >= 0 || dateIndexEnd >= 0)
                    {
                        dateList = Lists.newArrayList();
                    }
                    if (dateIndexStart >= 0 && dateList != null)
                    {
                        dateList.add(dateIndexStart);
                    }
                    if (dateIndexEnd >= 0 && dateList != null)
                    {
                        dateList.add(dateIndexEnd);
                    }
                }

                // Without a list, the whole range from 0 to size - 1 is selected. With no dates,
                // the end is clamped to 0, which the single atemporal entry added below makes a
                // valid index.
                final int dateIndexStart = dateList == null ? 0 : dateList.get(0);
                final int dateIndexEnd = dateList == null ? Math.max(dateStringList.size() - 1, 0)
                        : Iterables.getLast(dateList);

                m_View.runInAsyncUIThread(new RunnableChecked()
                {
                    @Override
                    public void runChecked() throws Exception
                    {
                        // Mark if data has dates
                        if (hasTemporalData)
                        {
                            m_View.setDateSelectionEnabled(true);
                        }
                        else
                        {
                            // A file without dates gets one placeholder entry named by the
                            // ATEMPORAL_DATE_NAME preference, and date selection stays disabled.
                            dateStringList.add(Pref.ATEMPORAL_DATE_NAME.getString());
                        }

                        m_View.setLoadEnabled(true);
                        m_View.setDates(dateStringList);
                        m_View.selectDateStart(dateIndexStart);
                        m_View.selectDateEnd(dateIndexEnd);
                        
                        m_View.setColorRampImportSelections(colorRampImportChoices, "");
                        m_View.setColorRampEditorEnabled(true);

                        if (hasTemporalData)
                        {
                            m_View.setInfoMessage("The date list changed.");
                        }
                    }
                });

            }

            @Override
            public void done(IJobChangeEvent p_Event)
            {
                // done runs for every outcome, so the view is shown again even after a failure.
                super.done(p_Event);

                setViewVisible(true);
            }

            @Override
            public void terminated(IStatus p_Status)
            {
            }
        });
        job.schedule();
    }

    /**
     * Makes p_ColorRamp the current ramp, or a new empty ColorRampModel when it is null. This
     * presenter's change listener moves from the old ramp to the new one, so RANGE_LIST_CHANGED
     * events come from the current ramp. The method returns the current ramp so callers can pass
     * it on, as the import, load and preset handlers do through this::initColorRamp.
     */
    private ColorRamp initColorRamp(ColorRamp p_ColorRamp)
    {
        if (m_ColorRamp != null)
        {
            m_ColorRamp.removePropertyChangeListener(this);
        }

        m_ColorRamp = p_ColorRamp == null ? ColorRampModel.of() : p_ColorRamp;
        m_ColorRamp.addPropertyChangeListener(this);

        return m_ColorRamp;
    }

    /**
     * Fills m_DataModelProperties from a history entry after clearing it; the entry must be
     * non-null and valid. A missing dataset alias falls back to the file name without extension,
     * and a missing variable alias falls back to an empty string.
     */
    private void initModelProperties(DataModelXML p_ModelXML)
    {
        Preconditions.checkState(Preconditions.checkNotNull(p_ModelXML).isValid(),
                "Model is not valid.");

        m_DataModelProperties.clear();
        m_DataModelProperties.put(DataLoadProperty.FILE_PATH, p_ModelXML.getFilePathAbsolute());
        m_DataModelProperties.put(DataLoadProperty.FILE_ALIAS,
                MoreObjects.firstNonNull(p_ModelXML.getDatasetAlias(),
                        getDatasetFilenameAlias(p_ModelXML.getFilePathAbsolute())));
        m_DataModelProperties.put(DataLoadProperty.VARIABLE_NAME,
                p_ModelXML.getVariableDisplayString());
        m_DataModelProperties.put(DataLoadProperty.VARIABLE_ALIAS,
                MoreObjects.firstNonNull(p_ModelXML.getVariableAlias(), ""));

        Range<Integer> dateRange = p_ModelXML.getDateRange();

        List<Integer> dateIndexList = Lists.newArrayList();
        // The stored date range needs both bounds. Its closed endpoints become the pending index
        // list: 2 to 4 gives {2, 3, 4}.
        for (int i = dateRange.lowerEndpoint(); i <= dateRange.upperEndpoint(); i++)
        {
            dateIndexList.add(i);
        }

        m_DataModelProperties.put(DataLoadProperty.DATE_INDICES,
                dateIndexList.toArray(new Integer[0]));
        m_DataModelProperties.put(DataLoadProperty.DATE_INDEX, p_ModelXML.getDateIndex());

        // A ramp that cannot be rebuilt is only logged. No pending ramp is stored, so
        // handleViewFilePath starts from an empty one.
        try
        {
            m_DataModelProperties.put(ColorRamp.class.toString(), ColorRampModel.of(ColorRampIO
                    .getColorRamp(p_ModelXML.getColorRamp(), p_ModelXML.getPalette())));
        }
        catch (Exception e)
        {
            log.error("Unable to create color ramp from XML data.", e);
        }
    }

    @SneakyThrows
    private void initModelProperties(IDataModel p_Model)
    {
        Preconditions.checkState(Preconditions.checkNotNull(p_Model).isValid(),
                "Model is not valid.");

        m_DataModelProperties.clear();
        m_DataModelProperties.put(DataLoadProperty.FILE_PATH, p_Model.getFilePath());
        m_DataModelProperties.put(DataLoadProperty.FILE_ALIAS,
                MoreObjects.firstNonNull(p_Model.getDatasetAlias(),
                        getDatasetFilenameAlias(p_Model.getFilePath())));
        
        // The dataset is opened only to find the data variable, and try-with-resources closes it.
        try (NetcdfDataset nc = p_Model.getDataAccess().openNetcdfDataset();)
        {
            m_DataModelProperties.put(DataLoadProperty.VARIABLE_NAME,
                    NetCDFUtil.getVariableToStringTransformer().apply(nc.findVariable(p_Model.getDataAccess()
                        .getDataVariableName())));
        }
        catch (IOException e)
        {
            String message = String.format("Unable to open file.");
            log.error(message, e);
            
            // If the file cannot be opened, the exception message is stored as the variable name.
            // It matches no listed variable, so the first variable is selected later.
            m_DataModelProperties.put(DataLoadProperty.VARIABLE_NAME, e.getMessage());
        }
                
        // The variable alias falls back to the data variable's own name.
        m_DataModelProperties.put(DataLoadProperty.VARIABLE_ALIAS,
                p_Model.getDataVariableAlias().orElse(p_Model.getDataAccess().getDataVariableName()));

        m_DataModelProperties.put(DataLoadProperty.DATE_INDICES, p_Model.getDataAccess()
                .getDateIndexList().toArray(new Integer[0]));
        m_DataModelProperties.put(DataLoadProperty.DATE_INDEX, p_Model.getCurrentDateIndex());
        // MIN_MAX is stored only when the data access reports a range; setViewMinMax reads this
        // entry later.
        if (p_Model.getDataAccess().getDataRange() != null)
        {
            m_DataModelProperties.put(DataLoadProperty.MIN_MAX, p_Model.getDataAccess()
                    .getDataRange());
        }
        m_DataModelProperties.put(ColorRamp.class.toString(),
                ColorRampModel.of(p_Model.getColorRamp()));
    }

    /**
     * Fills m_DataModelProperties from VIEW_INIT properties. Each key is read in its own try
     * block, so a value of the wrong type shows an error dialog and leaves only that field null.
     * The map is cleared after all reads, then receives only the non-null values.
     */
    private void initModelProperties(Properties p_Properties)
    {
        String filePath = null;
        String fileAlias = null;
        String variableName = null;
        String variableAlias = null;
        Integer[] dateIndices = null;
        Integer dateIndex = null;
        MAMath.MinMax minMax = null;
        ColorItem[] colorItems = null;
        String colorRampFile = null;
        Boolean tilingEnabled = null;

        try
        {
            filePath = p_Properties.getOptionalCast(DataLoadProperty.FILE_PATH);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }
        try
        {
            fileAlias = p_Properties.getOptionalCast(DataLoadProperty.FILE_ALIAS);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }
        try
        {
            variableName = p_Properties.getOptionalCast(DataLoadProperty.VARIABLE_NAME);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }
        try
        {
            variableAlias = p_Properties.getOptionalCast(DataLoadProperty.VARIABLE_ALIAS);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }
        try
        {
            dateIndices = p_Properties.getOptionalCast(DataLoadProperty.DATE_INDICES);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }
        try
        {
            dateIndex = p_Properties.getOptionalCast(DataLoadProperty.DATE_INDEX);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }
        try
        {
            minMax = p_Properties.getOptionalCast(DataLoadProperty.MIN_MAX);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }
        try
        {
            colorItems = p_Properties.getOptionalCast(DataLoadProperty.COLOR_ITEMS);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }
        try
        {
            colorRampFile = p_Properties.getOptionalCast(DataLoadProperty.COLOR_RAMP_FILE);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }
        try
        {
            tilingEnabled = p_Properties.getOptionalCast(DataLoadProperty.TILING);
        }
        catch (Throwable t)
        {
            showErrorDialog(t.getMessage());
        }

        m_DataModelProperties.clear();

        if (filePath != null)
        {
            m_DataModelProperties.put(DataLoadProperty.FILE_PATH, filePath);
        }
        if (fileAlias != null)
        {
            m_DataModelProperties.put(DataLoadProperty.FILE_ALIAS, fileAlias);
        }
        if (variableName != null)
        {
            m_DataModelProperties.put(DataLoadProperty.VARIABLE_NAME, variableName);
        }
        if (variableAlias != null)
        {
            m_DataModelProperties.put(DataLoadProperty.VARIABLE_ALIAS, variableAlias);
        }
        if (dateIndices != null)
        {
            m_DataModelProperties.put(DataLoadProperty.DATE_INDICES, dateIndices);
        }
        if (dateIndex != null)
        {
            m_DataModelProperties.put(DataLoadProperty.DATE_INDEX, dateIndex);
        }
        if (minMax != null)
        {
            m_DataModelProperties.put(DataLoadProperty.MIN_MAX, Optional.of(minMax));
        }
        // A color ramp file contributes its first ramp. An unreadable or empty file adds nothing,
        // and a read failure is logged.
        if (colorRampFile != null)
        {
            try
            {
                List<ColorRamp> colorRamps = ColorRampIO.open(colorRampFile);
                if (!colorRamps.isEmpty())
                {
                    m_DataModelProperties.put(ColorRamp.class.toString(), ColorRampModel.of(colorRamps
                            .get(0)));
                }
            }
            catch (Exception e)
            {
                log.error("Unable to load color ramp from file: " + colorRampFile, e);
            }
        }
        // Explicit color items are stored after the file ramp under the same key, so they replace
        // it when both are given.
        if (colorItems != null)
        {
            m_DataModelProperties.put(ColorRamp.class.toString(),
                    ColorRampModel.of(ImmutableList.copyOf(colorItems)));
        }
        if (tilingEnabled != null)
        {
            m_DataModelProperties.put(DataLoadProperty.TILING, tilingEnabled);
        }
    }

    /**
     * Called back with the chosen dataset address. The dialog is shown, the form is reset on the
     * UI thread and the address becomes the file path.
     */
    @Override
    public void loadRemoteDataset(final String p_URL)
    {
        setViewVisible(true);

        m_View.runInSyncUIThread(new RunnableChecked()
        {
            @Override
            public void runChecked() throws Exception
            {
                m_View.resetForm();
                m_View.setFilePath(p_URL);

                // The alias is the last segment after a slash: an address ending in
                // /models/run1.nc gives run1.nc. An empty last segment, as with a trailing slash,
                // falls back to getDatasetFilenameAlias.
                String filenameAlias = Iterables.getLast(Splitter.on("/").split(p_URL));

                m_View.setDatasetFilenameAlias(StringUtils.defaultIfEmpty(filenameAlias,
                        DataLoaderPresenter.getDatasetFilenameAlias(p_URL)));
            }
        });
    }

    /**
     * Single entry point for view and color ramp events. Events whose source is the view, the
     * DataLoaderViewEvent class or a ColorItemEditor are decoded by property name into
     * DataLoaderViewEvent and dispatched. Events whose source is a ColorRamp are decoded as
     * ColorRampEvent. Names that match no constant are ignored, with a debug log when debugging is
     * on.
     */
    @Override
    public void propertyChange(PropertyChangeEvent p_Event)
    {
        Object s = p_Event.getSource();

        if (s.equals(m_View) || s.equals(DataLoaderViewEvent.class) || s instanceof ColorItemEditor)
        {
            DataLoaderViewEvent event = null;
            try
            {
                event = DataLoaderViewEvent.valueOf(p_Event.getPropertyName());
            }
            catch (IllegalArgumentException e)
            {
                if (Debug.debug())
                {
                    log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event != null)
            {
                switch (event)
                {
                    case BROWSE_LOCAL_CLICKED:
                        handleViewBrowseLocal();
                        break;

                    case BROWSE_REMOTE_CLICKED:
                        handleViewBrowseRemote();
                        break;

                    case CALCULATE_MIN_MAX_CLICKED:
                        handleViewCalculateMinMax();
                        break;

                    case CANCEL_CLICKED:
                        handleViewCancel();
                        break;

                    case CLEAR_COLOR_RAMP_CLICKED:
                        // The color ramp handlers in DataLoaderPresenterUtil receive the current
                        // ramp. Those that replace it get this::initColorRamp, so the listener
                        // moves with the ramp.
                        DataLoaderPresenterUtil.handleViewClearColorRamp(m_View, m_ColorRamp);
                        break;

                    case COLOR_RANGE_ADDED:
                        DataLoaderPresenterUtil.handleColorRampRangeAdded(m_View, m_ColorRamp,
                                this::initColorRamp, ColorItem.class.cast(p_Event.getNewValue()));
                        break;

                    case DATE_END_SELECTION_CHANGED:
                        handleViewDateEndSelection();
                        break;

                    case DATE_START_SELECTION_CHANGED:
                        handleViewDateStartSelection();
                        break;

                    case FILE_INFO_CLICKED:
                        DataLoaderPresenterUtil.handleViewFileInfo(m_View.getFilePath());
                        break;

                    case FILE_PATH_CHANGED:
                        handleViewFilePath();
                        break;

                    case HELP_CLICKED:
                        displayHelp(HelpTopic.DATASET_LOADER_DIALOG);
                        break;

                    case HISTORICAL_DATASET_LOAD_CLICKED:
                        handleViewHistoricalDatasetLoad();
                        break;
                        
                    case IMPORT_COLOR_RAMP_CLICKED:
                        DataLoaderPresenterUtil.handleViewImportColorRamp(m_View, m_ColorRamp,
                                m_ColorRampChoices, this::initColorRamp);
                        break;

                    case LOAD_COLOR_RAMP_CLICKED:
                        DataLoaderPresenterUtil.handleViewLoadColorRamp(m_View, m_ColorRamp,
                                this::initColorRamp);
                        break;

                    case OK_CLICKED:
                        handleViewOk();
                        break;

                    case PRESET_COLOR_RAMP_CLICKED: 
                        // The preset handler reaches presenter state through callbacks: the
                        // current m_MinMax as read at call time, a setter for m_ColorRampRange,
                        // and handleCalculateMinMax, which runs the given Runnable after a
                        // calculation completes normally.
                        Callable<MAMath.MinMax> currentMinMax = new Callable<MAMath.MinMax>()
                        {
                            @Override
                            public MAMath.MinMax call() throws Exception
                            {
                                return m_MinMax;
                            }
                        };
                        Consumer<Runnable> minMaxCalculator = this::handleCalculateMinMax;
                        DataLoaderPresenterUtil.handleViewPresetColorRamp(m_View, m_ColorRamp,
                                this::initColorRamp, currentMinMax, (Range<Double> p_Range) -> {
                            m_ColorRampRange = p_Range; }, minMaxCalculator);
                        break;

                    case SAVE_COLOR_RAMP_CLICKED:
                        // The save handler gets the selected variable, which is empty when the
                        // view returns null.
                        DataLoaderPresenterUtil.handleViewSaveColorRamp(m_View, 
                                Optional.ofNullable(m_View.getVariable()), m_ColorRamp);
                        break;

                    case VARIABLE_SELECTION_CHANGED:
                        handleViewVariableSelection();
                        break;

                    case VIEW_INIT:
                        // VIEW_INIT carries a Properties bundle as the event's new value. It fills
                        // the pending values that handleViewPreOpen applies.
                        initModelProperties(Properties.class.cast(p_Event.getNewValue()));
                        break;

                    case VIEW_POST_OPEN:
                        handleViewPostOpen();
                        break;

                    case VIEW_PRE_OPEN:
                        handleViewPreOpen();
                        break;

                    default:
                    {
                        log.warn(String.format("Unhandled event type: %s", event));
                    }
                }
            }
        }
        else if (s instanceof ColorRamp)
        {
            ColorRampEvent event = null;
            try
            {
                event = ColorRampEvent.valueOf(p_Event.getPropertyName());
            }
            catch (IllegalArgumentException e)
            {
                if (Debug.debug())
                {
                    log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event != null)
            {
                switch (event)
                {
                    case RANGE_LIST_CHANGED:
                        // Rebuilds the view's range list from the ramp that fired the change.
                        DataLoaderPresenterUtil.handleColorRampRangeList(m_View, ColorRamp.class.cast(s));
                        break;

                    default:
                    {
                        log.warn(String.format("Unhandled event type: %s", event));
                    }
                }
            }
        }
    }

    /**
     * Shows the pending MIN_MAX, an Optional holding an MAMath.MinMax, with both values cast to
     * the number class of the variable's fill value. p_RemoveFromProperties decides whether the
     * pending value is consumed or left for a later call. Without a pending value, or when the
     * file cannot be opened, the fields are cleared.
     */
    @SneakyThrows
    private void setViewMinMax(String p_FilePath, String p_VariableName, boolean p_RemoveFromProperties)
    {
        Optional<?> minMaxOpt = null;
        if (p_RemoveFromProperties)
        {
            minMaxOpt = (Optional<?>) m_DataModelProperties.remove(DataLoadProperty.MIN_MAX);
        }
        else
        {
            minMaxOpt = (Optional<?>) m_DataModelProperties.get(DataLoadProperty.MIN_MAX);            
        }

        if (minMaxOpt != null && minMaxOpt.isPresent())
        {
            MAMath.MinMax minMax = MAMath.MinMax.class.cast(minMaxOpt.get());
            // The file is opened only to find the variable's fill value, whose class sets the
            // number type. Try-with-resources closes the dataset.
            try (NetcdfDataset dataset = NetcdfDatasets.openDataset(p_FilePath);)
            {
                Variable dataVar = dataset.findVariable(p_VariableName);
                Number fv = NetcdfVarReader.getFillValue(dataVar);

                String minS = String.valueOf(Numbers.cast(minMax.min, fv.getClass()));
                String maxS = String.valueOf(Numbers.cast(minMax.max, fv.getClass()));
                
                m_View.setMinMax(minS, maxS);
            }
            catch (IOException e)
            {
                log.error("Unable to get min, max", e);
                m_View.setMinMax(null, null);
            }
        }
        else
        {
            m_View.setMinMax(null, null);
        }
    }
}
