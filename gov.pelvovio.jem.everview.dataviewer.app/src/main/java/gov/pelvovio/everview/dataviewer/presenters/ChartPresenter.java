/*
 * Drives a data view's chart panel. It reacts to model events, view events and preference changes
 * by keeping two kinds of chart current. Step charts, a histogram and a pie chart for the model's
 * current date index, are built in a background job. They are kept in in-memory caches keyed by
 * date index and written as XML into the WorldWind data file store, so later requests can reload
 * them. The identify chart plots one time series per identify object and is refetched only when
 * settings, names, objects or date count differ from what the view already holds. Background jobs
 * compute the data and hand it to UI-thread jobs that update the view, and running jobs are
 * cancelled before a new step update starts.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.cache.FileStore;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.models.dataaccess.DataCalc;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.xml.classes.HistogramDatasetXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.PieChartDatasetXML;
import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.dataviewer.util.AnimationAwareJob;
import gov.pelvovio.everview.dataviewer.util.AnimationAwareUIJob;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.charts.HistogramDatasetExt;
import gov.pelvovio.everview.dataviewer.util.charts.ITimeStepChartDataReceiver;
import gov.pelvovio.everview.dataviewer.util.charts.PieChartDatasetExt;
import gov.pelvovio.everview.dataviewer.util.charts.TimeStepCharts;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjectTimeSeriesData;
import gov.pelvovio.everview.dataviewer.util.worldwind.WorldWindUtil;
import gov.pelvovio.everview.dataviewer.views.interfaces.IChartViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataInfoView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ucar.ma2.MAMath;

/**
 * Handles population of charts.
 */
public class ChartPresenter extends AbstractEverVIEWPresenter<IDataModel, IChartViewPart> {
    /**
     * Placeholder shown in both step charts when the model is animating and the preference to show
     * step charts while animating is off.
     */
    private static final String DISABLED_WHILE_ANIMATING = "Disabled while animating.";
    /**
     * Placeholder for both step charts when the model's data range has minimum Double.MAX_VALUE
     * and maximum -Double.MAX_VALUE.
     */
    private static final String NO_DATA = "No Data";
    private static Logger s_Log = Logger.getLogger(ChartPresenter.class);
    /**
     * Prefix for log entries when step chart data cannot be prepared or displayed.
     */
    private static final String UNABLE_TO_SHOW_STEP_CHARTS = "Unable to show charts for current step. ";

    /**
     * Extracts names of identify objects.
     * @param p_IdentifyObjects List of identify objects.
     * @return List of identify object names.
     */
    private static Iterable<String> getIdentifyObjectSeriesNames(
            List<IdentifyObject> p_IdentifyObjects) {
        // Returns a lazy view that computes names during iteration, in list order.
        // setupIdentifyChart compares it element by element with the series keys the view holds.
        return Iterables.transform(
                p_IdentifyObjects, identifyObject -> getSeriesName(identifyObject));
    }

    /**
     * Extracts names of the time series collection.
     * @param p_TimeSeriesCollection Collection to extract names from.
     * @return List of time series collection names.
     */
    private static Iterable<String> getIdentifyObjectSeriesNames(
            TimeSeriesCollection p_TimeSeriesCollection) {
        // Keys are turned into strings with String.valueOf, so a null key compares as the text
        // "null". Order follows the collection's series order.
        return Iterables.transform(p_TimeSeriesCollection.getSeries(), timeSeries ->
        String.valueOf(TimeSeries.class.cast(timeSeries).getKey()));
    }

    /**
     * Formats name for a given identify object.
     * @param p_IdentifyObject Identify object to format.
     * @return Formatted name of the identify object.
     */
    private static String getSeriesName(IdentifyObject p_IdentifyObject) {
        // The ABBREVIATE_IDENTIFY_OBJECT_NAMES preference governs the result.
        // handlePreferenceChange rebuilds the charts when it or its length preference changes,
        // because these names become series keys.
        return Abbreviation.of(
                p_IdentifyObject.getNameValue(), Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES);
    }

    /**
     * Formats name for a given variable.
     * @param p_Name Variable name to format.
     * @return Formatted variable name.
     */
    private static String getVariableName(String p_Name) {
        // The ABBREVIATE_CHART_DATA_VARIABLE_NAME preference governs the result. This name appears
        // in the identify y label and the histogram x label, so changes to it rerun both chart
        // kinds.
        return Abbreviation.of(p_Name, Pref.ABBREVIATE_CHART_DATA_VARIABLE_NAME);
    }

    /**
     * Listener for a pending min/max calculation started by prepareDataRangeJobListener. It is
     * non-null while that calculation is outstanding, which keeps a second one from starting, and
     * is reset to null when the calculation completes normally.
     */
    private IJobChangeListener m_DataRangeListener;
    /**
     * Histogram datasets keyed by date index, filled by the step job and read back by its UI job.
     * Entries can be dropped by size or by the garbage collector, after which the file store copy,
     * if one was saved, is reloaded.
     */
    private final Cache<Integer, HistogramDatasetExt> m_HistogramCache;
    /**
     * Background job that fetches identify series, kept so handleStepChartsUpdate can cancel it.
     */
    private Job m_IdentifyChartJob;
    /**
     * Passed to Job.setUser for the step and identify jobs; the constructor sets it to true.
     */
    private boolean m_IsUserJob = false;
    /**
     * Identify objects as of the last fully completed identify fetch. They are compared element by
     * element with a new list to decide whether to refetch.
     */
    private final List<IdentifyObject> m_LastIdentifyObjects;
    /**
     * Pie datasets keyed by date index, with the same eviction and reload behaviour as the
     * histogram cache.
     */
    private final Cache<Integer, PieChartDatasetExt> m_PieCache;
    /**
     * UI job that displays the step charts. handleStepChartsUpdate cancels it so an older display
     * does not follow a newer request.
     */
    private AnimationAwareUIJob m_ShowStepChartsJob;
    /**
     * Background job that builds step chart datasets; cancelled when a new step update starts.
     */
    private Job m_StepJob;
    /**
     * Result of the latest completed identify fetch. The background job writes it and the UI job
     * scheduled on that job's completion reads it.
     */
    private IdentifyObjectTimeSeriesData m_TimeSeriesData;

    /**
     * Constructor.
     * @param p_Model Model to use.
     * @param p_View View to use.
     * @throws Exception To handle possible errors.
     */
    public ChartPresenter(IDataModel p_Model, IChartViewPart p_View) throws Exception {
        super(p_Model, p_View);
        m_IsUserJob = true;
        // Up to 500 date indices are held per cache. Soft values let the garbage collector reclaim
        // datasets under memory pressure, and the concurrency level matches the processor count
        // because jobs on worker threads write the caches.
        m_HistogramCache = CacheBuilder.newBuilder()
                .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                .maximumSize(500)
                .softValues()
                .build();

        m_PieCache = CacheBuilder.newBuilder()
                .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                .maximumSize(500)
                .softValues()
                .build();

        m_LastIdentifyObjects = Lists.newArrayList();

        // Both step charts start hidden with a progress message until the first step chart update
        // shows or replaces them.
        hideStepCharts("Generating chart...");
    }

    /**
     * Builds the label that the view's current identify data is checked against. It uses the
     * abbreviated alias, or the variable name when there is no alias, and adds units in
     * parentheses when present. For example, alias Stage and units cm give "Stage (cm)" when
     * abbreviation leaves the name unchanged.
     */
    private String createIdentifyObjectTimeSeriesYLabel() {
        String variableName = getVariableName(
                m_Model.getDataVariableAlias().orElse(
                        m_Model.getDataVariableName()));
        if (!Strings.isNullOrEmpty(m_Model.getDataAccess().getUnits())) {
            return String.format("%s (%s)",
                    variableName,
                    m_Model.getDataAccess().getUnits());
        }
        return variableName;
    }

    /**
     * Reads the pattern from ID_CHART_DATE_FORMAT and builds a new instance on every call. An
     * invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which is logged and
     * replaced by the preference's default pattern.
     */
    private SimpleDateFormat createSimpleDateFormat() {
        SimpleDateFormat dateFormat = null;
        String dateFormatString = Pref.ID_CHART_DATE_FORMAT.get().getString();
        try {
            dateFormat = new SimpleDateFormat(dateFormatString);
        } catch (IllegalArgumentException e) {
            log.error(
                    new StringBuilder("Invalid date format used: ")
                            .append(dateFormatString)
                            .toString(),
                            e);
            dateFormat = new SimpleDateFormat(Pref.ID_CHART_DATE_FORMAT.get().getDefaultString());
        }

        return dateFormat;
    }

    /**
     * Relative path in the data file store for the current date index's histogram. For example,
     * index 12 gives the model's cache name followed by histogram_12_v1.xml.
     */
    private String getHistogramCachePath() {
        return String.format("%shistogram_%s_v%s.xml",
                WorldWindUtil.getDataCacheName(m_Model),
                m_Model.getCurrentDateIndex(),
                1);
    }

    /**
     * Looks first in the in-memory cache, then in the data file store. A file hit is parsed and
     * rebuilt into a dataset but not put in the memory cache here; setupStepCharts does that.
     * Returns empty when neither holds the current index.
     */
    private Optional<HistogramDatasetExt> getHistogramIfPresent(IProgressMonitor p_Monitor)
            throws URISyntaxException {
        int currentDateIndex = m_Model.getCurrentDateIndex();
        HistogramDatasetExt dataset = m_HistogramCache.getIfPresent(
            Integer.valueOf(currentDateIndex));

        if (dataset == null) {
            String cacheFilePart = getHistogramCachePath();
            FileStore dataFileStore = WorldWind.getDataFileStore();
            // containsFile is checked before findFile, whose URL is turned into a File. A
            // URISyntaxException from toURI propagates to the step job's catch.
            if (dataFileStore.containsFile(cacheFilePart)) {
                log.info("Histogram dataset from cache.");
                HistogramDatasetXML xml = HistogramDatasetXML.readFrom(
                        new File(WorldWind.getDataFileStore().findFile(cacheFilePart, false).toURI()));
                dataset = HistogramDatasetExt.create(m_Model, xml.getValues(), p_Monitor);
            }
        }

        return Optional.ofNullable(dataset);
    }

    /**
     * Same path scheme as the histogram, with a pie_ prefix, so both datasets of one date index
     * sit side by side.
     */
    private String getPieCachePath() {
        return String.format("%spie_%s_v%s.xml",
                WorldWindUtil.getDataCacheName(m_Model),
                m_Model.getCurrentDateIndex(),
                1);
    }

    /**
     * Same two-level lookup as getHistogramIfPresent, applied to the pie cache and pie file.
     */
    private Optional<PieChartDatasetExt> getPieIfPresent(IProgressMonitor p_Monitor)
            throws URISyntaxException {
        int currentDateIndex = m_Model.getCurrentDateIndex();
        PieChartDatasetExt dataset = m_PieCache.getIfPresent(
            Integer.valueOf(currentDateIndex));

        if (dataset == null) {
            String cacheFilePart = getPieCachePath();
            FileStore dataFileStore = WorldWind.getDataFileStore();
            if (dataFileStore.containsFile(cacheFilePart)) {
                log.info("Pie dataset from cache.");
                PieChartDatasetXML xml = PieChartDatasetXML.readFrom(
                        new File(WorldWind.getDataFileStore().findFile(cacheFilePart, false).toURI()));
                dataset = PieChartDatasetExt.create(m_Model, xml.getValues(), p_Monitor);
            }
        }
        return Optional.ofNullable(dataset);
    }

    /**
     * Produces the same text as createIdentifyObjectTimeSeriesYLabel. This result is passed as the
     * y label when identify data is built and used as the histogram x label, and
     * setupIdentifyChart compares the stored label with the other method's output.
     */
    private String getVariableAndUnits() {
        String variable = getVariableName(
                m_Model.getDataVariableAlias().orElse(
                        m_Model.getDataVariableName()));
        String units = m_Model.getDataAccess().getUnits();
        if (!Strings.isNullOrEmpty(units)) {
            return String.format("%s (%s)", variable, units);
        }
        return variable;
    }

    /**
     * Does nothing while the model is invalid. Otherwise it runs a full step chart update and then
     * rechecks the identify chart for the model's identify objects.
     */
    private void handleDataReady() {
        if (!m_Model.isValid()) {
            return;
        }

        handleStepChartsUpdate();
        setupIdentifyChart(m_Model.getIdentifyObjects());
    }

    /**
     * The new index is unused; the step charts and date marker read the current index from the
     * model.
     */
    private void handleModelDateIndexChanged(int p_NewIndex) {
        handleStepChartsUpdate();
    }

    @Override
    public void handlePreferenceChange(PrefKey p_Key, Object p_OldValue, Object p_NewValue) {
        // Superclass handling runs before this class reacts.
        super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);

        // Abbreviation preferences change series names and axis labels, so they rerun the step
        // charts and the identify check, which then sees differing names. Date format, range
        // buffer and stroke size go through handleDataReady, whose identify check refetches only
        // if the stored values differ. The datetime preference only shows or hides the marker.
        switch (p_Key) {
            case ABBREVIATE_CHART_DATA_VARIABLE_NAME:
                if (m_Model.isValid()) {
                    handleModelDateIndexChanged(m_Model.getCurrentDateIndex());
                    setupIdentifyChart(m_Model.getIdentifyObjects());
                }
                break;
            case ABBREVIATE_CHART_DATA_VARIABLE_NAME_LENGTH:
                if (m_Model.isValid()) {
                    handleModelDateIndexChanged(m_Model.getCurrentDateIndex());
                    setupIdentifyChart(m_Model.getIdentifyObjects());
                }
                break;
            case ABBREVIATE_IDENTIFY_OBJECT_NAMES:
                if (m_Model.isValid()) {
                    handleModelDateIndexChanged(m_Model.getCurrentDateIndex());
                    setupIdentifyChart(m_Model.getIdentifyObjects());
                }
                break;
            case ABBREVIATE_IDENTIFY_OBJECT_NAMES_LENGTH:
                if (m_Model.isValid()) {
                    handleModelDateIndexChanged(m_Model.getCurrentDateIndex());
                    setupIdentifyChart(m_Model.getIdentifyObjects());
                }
                break;
            case ID_CHART_DATE_FORMAT:
                handleDataReady();
                break;
            case ID_CHART_RANGE_PERCENT_BUFFER:
                handleDataReady();
                break;
            case ID_CHART_SERIES_STROKE_SIZE:
                handleDataReady();
                break;
            case SHOW_ID_CHART_DATETIME:
                if (m_Model.isValid()) {
                    setupIdentifyDateMarker();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Central refresh for the current date index. Without a known data range, it starts a min/max
     * calculation and calls itself again when that completes normally; termination leaves the
     * charts as they are. With a range, it cancels running jobs, then hides the step charts while
     * animating unless the preference allows them, or else rebuilds them, and always updates the
     * date marker.
     */
    private void handleStepChartsUpdate() {
        if (!m_Model.isValid()) {
            return;
        }

        Optional<MAMath.MinMax> dataRange = m_Model.getDataAccess().getDataRange();
        if (!dataRange.isPresent()) {
            DataCalc.minMax(m_Model, new JobCompleteListener() {
                @Override
                public void completedNormal(IStatus p_Status) {
                    handleStepChartsUpdate();
                }

                @Override
                public void terminated(IStatus p_Status) {  // Nothing
                }
            });
            return;
        }

        // Job.cancel only requests cancellation. A running step job notices it after preparation,
        // before anything is cached or shown.
        if (m_StepJob != null) {
            m_StepJob.cancel();
        }

        if (m_IdentifyChartJob != null) {
            m_IdentifyChartJob.cancel();
        }

        if (m_ShowStepChartsJob != null) {
            m_ShowStepChartsJob.cancel();
        }

        if (m_Model.getMode() == FeaturedDataMode.ANIMATE
                && !Pref.SHOW_TIME_STEP_CHARTS_WHILE_ANIMATING.getBoolean()) {
            hideStepCharts(DISABLED_WHILE_ANIMATING);
        } else {
            setupStepCharts();
        }

        setupIdentifyDateMarker();
    }

    /**
     * Schedules a UI job that replaces the identify chart with a hint. For data without time
     * steps, the hint says a time plot is unavailable. Failures are logged and end the job with
     * CANCEL_STATUS.
     */
    private void hideIdentifyChart() {
        new AnimationAwareUIJob("Hiding identify chart...", 10) {
            @Override
            public IStatus executeInUIThread(IProgressMonitor p_Monitor) {
                try {
                    if (m_View != null) {
                        String message = "Choose valid identify objects to see XY line plots over time.";

                        if (!m_Model.getDataAccess().hasTemporalData()) {
                            message = "Time plot not available for static data.";
                        }

                        m_View.hideIdentifyTimeSeriesChart(message);
                    }
                } catch (Exception e) {
                    log.warn("Unable to hide identify chart.", e);
                    return Status.CANCEL_STATUS;
                }

                return Status.OK_STATUS;
            }
        }
        .schedule();
    }

    /**
     * Removes the current-date marker from the identify chart on the UI thread. It is used when
     * the marker preference is off or the data has no time steps.
     */
    private void hideIdentifyDateMarker() {
        new AnimationAwareUIJob("Hiding current day on identify chart...", 10) {
            @Override
            public IStatus executeInUIThread(IProgressMonitor p_Monitor) {
                try {
                    m_View.hideCurrentDateOnIdentifyChart();
                } catch (Exception e) {
                    log.warn("Unable to hide identify date marker.", e);
                    return Status.CANCEL_STATUS;
                }

                return Status.OK_STATUS;
            }
        }
        .schedule();
    }

    /**
     * Hides the histogram and the pie chart and shows p_Message in both. The job ends with
     * CANCEL_STATUS if the view is gone or hiding throws.
     */
    private void hideStepCharts(String p_Message) {
        new AnimationAwareUIJob("Hiding step charts...", 10) {
            @Override
            public IStatus executeInUIThread(IProgressMonitor p_Monitor) {
                try {
                    if (m_View == null) {
                        return Status.CANCEL_STATUS;
                    }

                    m_View.hideHistogram(p_Message);
                    m_View.hidePieChart(p_Message);
                } catch (Exception e) {
                    log.warn(
                            MoreObjects.toStringHelper("Unable to hide step charts. ")
                            .add("message", p_Message)
                            .toString(),
                            e);
                    return Status.CANCEL_STATUS;
                }

                return Status.OK_STATUS;
            }
        }
        .schedule();
    }

    /**
     * Starts at most one min/max calculation on behalf of setupStepCharts. On normal completion,
     * the field is cleared so a later call can start another, and the step charts are rebuilt or
     * hidden under the same animation rule as handleStepChartsUpdate. Identify jobs and the date
     * marker are not touched on this path.
     */
    private void prepareDataRangeJobListener() {
        if (m_DataRangeListener != null) {
            return;
        }

        m_DataRangeListener = new JobCompleteListener() {
            @Override
            public void completedNormal(IStatus p_Status) {
                m_DataRangeListener = null;

                if (m_Model.getMode() == FeaturedDataMode.ANIMATE
                        && !Pref.SHOW_TIME_STEP_CHARTS_WHILE_ANIMATING.getBoolean()) {
                    hideStepCharts(DISABLED_WHILE_ANIMATING);
                } else {
                    setupStepCharts();
                }
            }

            @Override
            public void terminated(IStatus p_Status) {  // Nothing
            }
        };

        DataCalc.minMax(m_Model, m_DataRangeListener);
    }

    /**
     * Presenter needs to take action when events occur.
     */
    @Override
    public void propertyChange(PropertyChangeEvent p_Event) {
        // The source type decides which enum names the property: views and info views map to
        // DataViewEvent, models to DataModelEvent. Other sources are ignored.
        Object source = p_Event.getSource();

        if (source instanceof IDataViewPart || source instanceof IDataInfoView) {
            DataViewEvent event = null;
            try {
                // valueOf throws IllegalArgumentException for names outside the enum. Such events
                // are logged only in debug mode and then dropped.
                event = DataViewEvent.valueOf(p_Event.getPropertyName());
            } catch (IllegalArgumentException e) {
                Preconditions.checkNotNull(e);

                if (Debug.debug()) {
                    log.debug(
                            String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event == null) {
                return;
            }

            // No view event leads to action here. The listed names are ignored silently, and any
            // other enum constant is logged as unhandled.
            switch (event) {
                case VIEW_ACTIVATE:     // Nothing
                case SAVE_IDENTIFY_OBJECT_FILE: // Nothing
                case FOCUS_DATASET: // Nothing
                case VIEW_SYNC_CHANNEL: // Nothing
                case DATE_SYNC_CHANNEL: // Nothing
                case IDENTIFY_OBJECT_RENAMED: // Nothing
                case DATE_INDEX:    // Nothing
                case SECTION_CLOSE: // Nothing
                case IDENTIFY_OBJECT_COORDS_ADDED:  // Nothing
                case IDENTIFY_OBJECTS_SET:  // Nothing
                case IDENTIFY_OBJECTS_FOCUSED:  // Nothing
                case IDENTIFY_OBJECTS_REMOVED:  // Nothing
                case IDENTIFY_OBJECTS_SELECTION: // Nothing
                case OPEN_IDENTIFY_OBJECT_FILE: // Nothing
                case ANIMATION_MODE_ENABLED: // Nothing
                case IDENTIFY_MODE_ENABLED: // Nothing
                case IDENTIFY_OBJECT_TYPE_SELECTED: // Nothing
                    break;
                default:
                    log.warn(String.format("Unhandled event type: %s", event));
                    break;
            }
        } else if (source instanceof IDataModel) {
            DataModelEvent event = null;
            try {
                event = DataModelEvent.valueOf(p_Event.getPropertyName());
            } catch (IllegalArgumentException e) {
                Preconditions.checkNotNull(e);

                if (Debug.debug()) {
                    log.debug(
                            String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if (event == null) {
                return;
            }

            // Only three model events act. DATA_READY rebuilds everything, DATE_INDEX_CHANGED
            // refreshes the step charts and the marker, and IDENTIFY_LIST_CHANGED rechecks the
            // identify chart.
            switch (event) {
                case DATA_READY:
                    handleDataReady();
                    break;
                case DATA_RESET:    // Nothing
                case SHAPEFILE_MODELS_ADDED:    // Nothing
                case DATE_SYNC_CHANNEL: // Nothing
                case MODE_CHANGED:  // Nothing
                case SHAPEFILE_MODEL_SELECTED:  // Nothing
                case LOCATION_CENTERED: // Nothing
                case SHAPEFILE_MODELS_REMOVED:  // Nothing
                case INDICATOR_ADDED:   // Nothing
                case INDICATOR_REMOVED:
                case DATA_LOADED:   // Nothing
                case VIEW_SYNC_CHANNEL_CHANGED: // Nothing
                case IDENTIFY_OBJECTS_ADDED: // Nothing
                case IDENTIFY_OBJECTS_SET:  // Nothing
                case IDENTIFY_LIST_SYNC:    // Nothing
                case INDICATOR_LIST_CHANGED:    // Nothing
                case DATA_TILING_CHANGED:   // Nothing
                case IDENTIFY_OBJECT_TEMP_CHANGED:  // Nothing
                    break;
                case DATE_INDEX_CHANGED:
                    // The new value must be an Integer. Another type throws ClassCastException and
                    // null throws NullPointerException out of this listener.
                    handleModelDateIndexChanged(Integer.class.cast(p_Event.getNewValue()).intValue());
                    break;
                case IDENTIFY_LIST_CHANGED:
                    setupIdentifyChart(m_Model.getIdentifyObjects());
                    break;
                default:
                    log.warn(String.format("Unhandled event type: %s", event));
                    break;
            }
        }
    }

    /**
     * Writes a freshly prepared dataset as XML to the file store path for the model's current date
     * index, where getHistogramIfPresent or getPieIfPresent can reload it. It returns false for
     * types other than histogram and pie; otherwise it returns the result of saveXMLDocument.
     */
    private boolean saveDatasetToXML(ITimeStepChartDataReceiver p_Dataset) {
        Document document = XMLUtil.newDocument();
        Element element = null;
        String path = null;
        if (p_Dataset instanceof HistogramDatasetExt) {
            element = new HistogramDatasetXML().of(document, HistogramDatasetExt.class.cast(p_Dataset));
            path = getHistogramCachePath();
        } else if (p_Dataset instanceof PieChartDatasetExt) {
            element = new PieChartDatasetXML().of(document, PieChartDatasetExt.class.cast(p_Dataset));
            path = getPieCachePath();
        } else {
            s_Log.warn(
                    new StringBuilder("Unhandled dataset type: ")
                    .append(p_Dataset.getClass().getSimpleName())
                    .toString());
            return false;
        }

        // The converted dataset element becomes the document root.
        document.appendChild(element);

        boolean status = XMLUtil.saveXMLDocument(
                new File(WorldWind.getDataFileStore().newFile(path).toURI()).getAbsolutePath(),
                document);

        return status;
    }

    /**
     * Decides whether the identify chart needs new data. If so, it fetches the data in a
     * background job and shows it through a UI job scheduled when that job ends. Data without time
     * steps always hides the chart.
     */
    private void setupIdentifyChart(List<IdentifyObject> p_IdentifyList) {
        if (!m_Model.getDataAccess().hasTemporalData()) {
            hideIdentifyChart();
            return;
        }

        // Check to see if we need to bother creating a new identify chart.
        Map<List<Number>, String> dataset = Maps.newLinkedHashMap();
        List<Date> dates = m_Model.getDataAccess().getDateListAsDates();
        SimpleDateFormat dateFormat = createSimpleDateFormat();
        IdentifyObjectTimeSeriesData tmpTimeSeriesData = m_View
                .getIdentifyTimeSeriesData();
        boolean fetchNewData = false;

        // Any mismatch between the view's current data and the present settings forces a refetch.
        // Mismatches include no data yet, a different range buffer, date pattern, stroke size or y
        // label, a different series count or series names, a changed object list, or a different
        // number of time stamps. For example, two shown series against three selected objects fail
        // the count test.
        if (tmpTimeSeriesData == null) {
            fetchNewData = true;
        } else if (!Pref.ID_CHART_RANGE_PERCENT_BUFFER.getDouble().equals(
                tmpTimeSeriesData.getRangeBufferPercent())) {
            fetchNewData = true;
        } else if (!Objects.equal(
                tmpTimeSeriesData.getDateFormatter().toPattern(), dateFormat.toPattern())) {
            fetchNewData = true;
        } else if (!Pref.ID_CHART_SERIES_STROKE_SIZE.getInteger().equals(
                tmpTimeSeriesData.getSeriesStrokeSize())) {
            fetchNewData = true;
        } else if (!Objects.equal(
                tmpTimeSeriesData.getYLabel(), createIdentifyObjectTimeSeriesYLabel())) {
            fetchNewData = true;
        } else if (tmpTimeSeriesData.getTimeSeriesCollection().getSeriesCount()
                != p_IdentifyList.size()) {
            fetchNewData = true;
        } else if (!Iterables.elementsEqual(
                getIdentifyObjectSeriesNames(p_IdentifyList),
                getIdentifyObjectSeriesNames(tmpTimeSeriesData.getTimeSeriesCollection()))) {
            fetchNewData = true;
        } else if (!Iterables.elementsEqual(m_LastIdentifyObjects, p_IdentifyList)) {
            fetchNewData = true;
        } else if (dates.size() != tmpTimeSeriesData.getTimeStamps().size()) {
            fetchNewData = true;
        }

        // An empty identify list hides the chart whatever fetchNewData says.
        if (!p_IdentifyList.isEmpty()) {
            if (!fetchNewData) {
                return;
            }

            if (Debug.debug()) {
                log.debug(
                        String.format("Section #%s fetching new chart data.",
                                m_Model.getSectionID()));
            }

            m_IdentifyChartJob = new Job("Fetching identify chart data...") {
                @Override
                protected IStatus run(IProgressMonitor p_Monitor) {
                    try {
                        beginTask(p_Monitor, "Fetching identify chart data...", IProgressMonitor.UNKNOWN);

                        // Get data for each identify object and update the dataset.
                        for (IdentifyObject obj : p_IdentifyList) {
                            // Checked once per object, so a cancel stops the fetch between objects
                            // and leaves m_LastIdentifyObjects and m_TimeSeriesData as they were.
                            if (p_Monitor.isCanceled()) {
                                setName("");
                                return Status.CANCEL_STATUS;
                            }

                            // Objects without valid snapped indices get no series.
                            if (!obj.hasValidSnappedIndices()) {
                                continue;
                            }

                            // Values arrive as Callables, and transform returns a lazy list, so
                            // the size test below does not invoke them. A series needs exactly one
                            // value per date, for example 365 values for 365 dates; any other
                            // count is skipped.
                            List<Number> data = transform(
                                    m_Model.getIdentifyObjectValues().get(obj));
                            if (data.size() != dates.size()) {
                                continue;
                            }

                            // The value list is the map key and the abbreviated name is the value.
                            // The LinkedHashMap keeps insertion order, so series follow the
                            // identify list's order. Each key equals only itself, so two objects
                            // with equal values keep a series each.
                            dataset.put(new ArrayList<Number>(data) {
                                @Override
                                public boolean equals(Object p_Other) {
                                    return this == p_Other;
                                }

                                @Override
                                public int hashCode() {
                                    return System.identityHashCode(this);
                                }
                            }, getSeriesName(obj));
                        }

                        // Recorded only after the loop finishes, so a cancelled fetch keeps the
                        // old list and the next check refetches.
                        m_LastIdentifyObjects.clear();
                        m_LastIdentifyObjects.addAll(p_IdentifyList);

                        // Published for the UI job below. The range buffer is read from the
                        // preference at this moment, which is the value the next change check
                        // compares.
                        m_TimeSeriesData = new IdentifyObjectTimeSeriesData("Identify Objects", "",
                                getVariableAndUnits(), dataset, dates, dateFormat, null,
                                        Pref.ID_CHART_RANGE_PERCENT_BUFFER.getDouble());
                        setName("");
                        return Status.OK_STATUS;
                    } catch (Exception e) {
                        log.error(
                                MoreObjects
                                .toStringHelper(
                                        "Unable to show identify time series chart. ")
                                .add("model", m_Model)
                                .add("dateIndex", m_Model.getCurrentDateIndex())
                                .toString(),
                                e);
                        setName("");
                        return Status.CANCEL_STATUS;
                    }
                }
            };

            m_IdentifyChartJob.setUser(m_IsUserJob);
            // done fires on every outcome, including cancel and failure. The UI job skips the view
            // only while m_TimeSeriesData is still null, and it places the date marker again
            // because the chart has just been replaced.
            m_IdentifyChartJob.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent p_Event) {
                    new AnimationAwareUIJob("Creating identify chart...", 10) {
                        @Override
                        public IStatus executeInUIThread(IProgressMonitor p_Monitor) {
                            try {
                                if (m_TimeSeriesData == null) {
                                    return Status.CANCEL_STATUS;
                                }

                                m_View.showIdentifyTimeSeriesChart(
                                        m_TimeSeriesData);
                                setupIdentifyDateMarker();
                            } catch (Exception e) {
                                log.warn(MoreObjects.toStringHelper(
                                        "Unable to show identify time series chart. ")
                                        .add("model", m_Model)
                                        .add("dateIndex", m_Model.getCurrentDateIndex())
                                        .toString(),
                                        e);
                                return Status.CANCEL_STATUS;
                            }

                            return Status.OK_STATUS;
                        }
                    }
                    .schedule();
                }
            });

            m_IdentifyChartJob.schedule();
        } else {
            if (Debug.debug()) {
                log.debug("Hiding identify object time series chart.");
            }

            hideIdentifyChart();
        }
    }

    /**
     * Shows a marker at the current date's epoch milliseconds, run synchronously on the UI thread.
     * The date list is indexed by the current date index, so an index outside it throws
     * IndexOutOfBoundsException. The marker is hidden instead when the preference is off or the
     * data has no time steps.
     */
    private void setupIdentifyDateMarker() {
        if (!Pref.SHOW_ID_CHART_DATETIME.getBoolean()
                || !m_Model.getDataAccess().hasTemporalData()) {
            hideIdentifyDateMarker();
            return;
        }

        Date date = m_Model.getDataAccess().getDateListAsDates().get(
            m_Model.getCurrentDateIndex());
        m_View.runInSyncUIThread(new RunnableChecked() {
            @Override
            public void runChecked() throws Exception {
                m_View.showCurrentDateOnIdentifyChart(date.getTime());
            }
        });
    }

    private void setupStepCharts() {
        // With no data range yet, setupStepCharts defers to a min/max calculation that calls back
        // here.
        if (!m_Model.getDataAccess().getDataRange().isPresent()) {
            prepareDataRangeJobListener();
            return;
        }

        // This range counts as no data, and both step charts are hidden with NO_DATA.
        if (m_Model.getDataAccess().getDataRange().get().equals(
            new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE))) {
            hideStepCharts(NO_DATA);
            return;
        }

        // For the date index read at its start, the job takes each dataset from memory or disk. It
        // computes only the missing ones in one TimeStepCharts.prepare pass, saves those to disk,
        // caches both under that index and schedules a UI job to show them.
        m_StepJob = new AnimationAwareJob("Fetching chart data for current step...", 30) {
            @Override
            public IStatus execute(IProgressMonitor p_Monitor) {
                // Captured once, so the cache key and log entries refer to the same step even if
                // the model's index moves on meanwhile.
                int currentDateIndex = m_Model.getCurrentDateIndex();

                try {
                    Date date = new Date();

                    List<ITimeStepChartDataReceiver> chartsToCreate = Lists.newArrayList();

                    HistogramDatasetExt histogramDataset =
                            getHistogramIfPresent(p_Monitor).orElse(null);
                    PieChartDatasetExt pieChartDataset =
                            getPieIfPresent(p_Monitor).orElse(null);

                    if (histogramDataset == null) {
                        histogramDataset = new HistogramDatasetExt(m_Model);
                        chartsToCreate.add(histogramDataset);
                    }

                    if (pieChartDataset == null) {
                        pieChartDataset = new PieChartDatasetExt(m_Model);
                        chartsToCreate.add(pieChartDataset);
                    }

                    // Both new datasets are filled in a single pass. Save failures are only
                    // logged, so the charts are still cached and shown.
                    if (!chartsToCreate.isEmpty()) {
                        final IStatus prepared =
                                TimeStepCharts.prepare(m_Model, chartsToCreate, p_Monitor);
                        if (!prepared.isOK()) {
                            return prepared;
                        }

                        if (p_Monitor.isCanceled()
                                || currentDateIndex != m_Model.getCurrentDateIndex()) {
                            return Status.CANCEL_STATUS;
                        }

                        for (ITimeStepChartDataReceiver chart : chartsToCreate) {
                            boolean saved = saveDatasetToXML(chart);

                            if (!saved) {
                                log.warn(
                                        new StringBuilder("Unable to save dataset: ")
                                        .append(chart.getClass().getSimpleName())
                                        .toString());
                            }
                        }
                    }

                    // A cancel stops here at the latest, before anything is cached or shown.
                    // Files already saved stay in the store.
                    if (p_Monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }

                    // Both caches receive the datasets, including ones loaded from disk, so the
                    // next request for this index skips the file store.
                    final Integer index = Integer.valueOf(currentDateIndex);
                    m_HistogramCache.put(index, histogramDataset);
                    m_PieCache.put(index, pieChartDataset);

                    if (Debug.debug()) {
                        log.debug(
                                new StringBuilder("Chart data for current step: ")
                                .append(new Date().getTime() - date.getTime())
                                .append("ms")
                                .toString());
                    }

                    // The UI job reads the datasets back from the caches by the captured index on
                    // the UI thread.
                    m_ShowStepChartsJob = new AnimationAwareUIJob("Creating histogram chart...", 10) {
                        @Override
                        public IStatus executeInUIThread(IProgressMonitor p_Monitor) {
                            try {
                                if (m_View == null) {
                                    return Status.CANCEL_STATUS;
                                }

                                showHistogram(m_HistogramCache.getIfPresent(index));
                                showPie(m_PieCache.getIfPresent(index));
                            } catch (Exception e) {
                                log.warn(
                                        MoreObjects
                                        .toStringHelper(UNABLE_TO_SHOW_STEP_CHARTS)
                                        .add("model", m_Model)
                                        .add("dateIndex", currentDateIndex)
                                        .toString(),
                                        e);
                                return Status.CANCEL_STATUS;
                            }

                            return Status.OK_STATUS;
                        }
                    };

                    m_ShowStepChartsJob.schedule();
                } catch (Exception e) {
                    log.error(
                            MoreObjects
                            .toStringHelper(UNABLE_TO_SHOW_STEP_CHARTS)
                            .add("model", m_Model)
                            .add("dateIndex", currentDateIndex)
                            .toString(),
                            e);
                }

                return Status.OK_STATUS;
            }
        };

        m_StepJob.setUser(m_IsUserJob);
        m_StepJob.schedule();
    }

    /**
     * The title is the current date's text for data with time steps, otherwise "Value
     * Distribution". The x axis shows the variable with units and the y axis shows counts.
     */
    private void showHistogram(HistogramDatasetExt p_HistogramDataset) {
        final int currentDateIndex = m_Model.getCurrentDateIndex();
        String seriesName = m_Model.getDataAccess().getDateAsString(currentDateIndex);
        final String title =
                m_Model.getDataAccess().hasTemporalData()
                ? seriesName
                        : "Value Distribution";
                final String xLabel = getVariableAndUnits();
                final String yLabel = "Count";

                m_View.showHistogramForDay(title, xLabel, yLabel, p_HistogramDataset);
    }

    /**
     * rebuild runs on the dataset on the UI thread just before display. The title follows the
     * histogram rule, using "Color Distribution" for data without time steps.
     */
    private void showPie(final PieChartDatasetExt p_PieChartDataset) {
        p_PieChartDataset.rebuild();
        final int currentDateIndex = m_Model.getCurrentDateIndex();
        String seriesName = m_Model.getDataAccess().getDateAsString(currentDateIndex);
        final String title =
                m_Model.getDataAccess().hasTemporalData()
                ? seriesName
                        : "Color Distribution";

                m_View.showPieChartForDay(title, p_PieChartDataset);
    }

    /**
     * Returns a lazy Guava view in which every element access calls its Callable again. A Callable
     * that throws is logged and yields null in that position rather than failing the whole list.
     */
    private List<Number> transform(ImmutableList<Callable<Number>> p_Values) {
        return Lists.transform(p_Values, new Function<Callable<Number>, Number>() {
            @Override
            public Number apply(Callable<Number> p_InputValue) {
                try {
                    return p_InputValue.call();
                } catch (Exception e) {
                    log.error("Unable to transform value.", e);
                }

                return null;
            }
        });
    }
}
