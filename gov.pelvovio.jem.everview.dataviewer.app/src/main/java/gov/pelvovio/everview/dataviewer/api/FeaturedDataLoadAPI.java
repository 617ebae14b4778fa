/*
 * Collects the settings for loading one variable from a NetCDF file (path, variable, date indices,
 * color ramp, palette, tiling) and turns them into Eclipse background jobs that list variables,
 * read dates, compute a min/max range and finally initialize the IDataModel. Results and errors
 * never return to the caller directly; they are reported through firePropertyChange with
 * DataLoadEvent keys. The expected order is openFile, then selectVariable, optionally setDateList
 * or color ramp changes, then loadData. loadData re-enters itself from job listeners until a date
 * list and, if needed, a data range exist. The fields are written both by the calling thread and
 * by job callbacks.
 */
package gov.pelvovio.everview.dataviewer.api;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.dataviewer.models.classes.AbstractEverVIEWModel;
import gov.pelvovio.everview.dataviewer.models.classes.ColorRampModel;
import gov.pelvovio.everview.dataviewer.models.dataaccess.DataCalc;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Palettes;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.everview.dataviewer.api.events.DataLoadEvent;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFeaturedDataLoadAPI;
import gov.pelvovio.jem.everview.dataviewer.api.util.DataLoadProperty;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.ColorRampIO;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoadSource;
import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.processor.JobCompletionTypeListener;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;
import gov.pelvovio.jem.spatial.model.Variables;

import java.awt.Color;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.jfree.swt.SWTUtils;

import ucar.ma2.MAMath.MinMax;
import ucar.nc2.Variable;

class FeaturedDataLoadAPI extends AbstractEverVIEWModel implements
    IFeaturedDataLoadAPI {
  // Data Model to load the data to.
  private final IDataModel m_DataModel;
  // File path and variables name to load, and optional alias.
  private String m_FilePath;
  /**
   * Aliases are only passed through to the data model in loadData; openFile resets them to null.
   */
  private String m_FilePathAlias;
  private String m_DataVariableName;
  private String m_DataVariableAlias;
  // List of all date indices selected to be loaded.
  private List<Integer> m_DateIndexList;
  // Whether the selected variable has temporal data.
  private boolean m_HasTemporalData;
  // Current date index to load (if no date index list available).
  private int m_DateIndex;
  // Custom cache file override path.
  private String m_CacheOverride;

  // Data min max range cached from the min/max calc tool.
  private MinMax m_DataRange;

  // Color ramp min/max range given through setColorRampFromRange.
  private MinMax m_ColorRampMinMax;

  // Color ramp to colorize the data with.
  private ColorRamp m_ColorRamp;
  // Date format for friendly date display.
  private final DateFormat m_DateFormat;

  // Palette for color ramp generation. (Unused if colorramp is specified)
  private Palette m_Palette;

  // Tiling enabled for tile map.
  private boolean m_TilingEnabled;

  /**
   * The ramp starts empty, the palette is the first preset and tiling follows the preference, so
   * loadData can run with no color setup at all.
   */
  FeaturedDataLoadAPI(IDataModel p_Model) {
    m_DataModel = checkNotNull(p_Model);
    // Gives m_ColorRamp an empty ColorRampModel before any method dereferences it.
    initColorRamp(null);
    // UTC date format.
    m_DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
    // UTC is set so the literal 'Z' in the pattern matches the printed time.
    m_DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    m_Palette = Palettes.getPresetPalettes().iterator().next();
    // Only a default; initialize replaces it when its properties carry TILING.
    m_TilingEnabled = Pref.TILING_ENABLED.getBoolean();

    m_HasTemporalData = false;
    m_CacheOverride = null;
  }

  @Override
  public boolean addColorItem(ColorItem p_ColorItem) {
    checkNotNull(p_ColorItem);
    // Starts false so the finally block still has a value if addColorItem throws; the error event
    // then fires and the exception propagates.
    Boolean success = false;
    try {
      success = m_ColorRamp.addColorItem(p_ColorItem);
      return success;
    } finally {
      // The event fires after the return value is computed but before the caller receives it.
      if (success) {
        firePropertyChange(
            DataLoadEvent.COLORRAMP,
            m_ColorRamp.getColorItems());
      } else {
        firePropertyChange(
            DataLoadEvent.MESSAGEERROR,
            "Unable to add color item to color ramp: "
                + p_ColorItem);
      }
    }
  }

  @Override
  public void calculateMinMax() {
    // The seed is the widest inverted range, so any real data value narrows it.
    m_DataRange = new MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);
    int startDateIndex = 0;
    int endDateIndex = 0;
    // The range uses the first and last entries of the list, not its smallest and largest: for [3,
    // 7, 5] the calculation covers indices 3 to 5. An empty list gives 0 to 0.
    if (m_DateIndexList != null && m_DateIndexList.size() > 0) {
      startDateIndex = m_DateIndexList.get(0);
      endDateIndex = m_DateIndexList.get(m_DateIndexList.size() - 1);
    }
    IJobChangeListener listener = new JobChangeAdapter() {
      @Override
      public void done(IJobChangeEvent p_Event) {
        // Any non-OK job result clears the range, so MINMAX is fired with null on failure.
        if (!p_Event.getResult().isOK()) {
          m_DataRange = null;
        }
        firePropertyChange(DataLoadEvent.MINMAX, m_DataRange);
      }
    };
    // The same MinMax instance is handed to the calculation and later fired and returned by
    // getMinMax.
    DataCalc.minMax(m_FilePath, m_DataVariableName, startDateIndex, endDateIndex,
        listener, m_DataRange);
  }

  @Override
  public void generatePresetColorItems(double p_MinValue, double p_MaxValue, int p_NumberOfColors) {
    // Equal bounds are accepted; only min greater than max is rejected.
    Preconditions.checkArgument(p_MinValue <= p_MaxValue, "Min value cannot be greater than max value.");
    checkArgument(checkNotNull(p_NumberOfColors) > 0, "Number of colors must be greater than 0.");
    // Replaces the whole ramp with a preset of p_NumberOfColors classes spread from p_MinValue to
    // p_MaxValue, discarding any items added earlier.
    initColorRamp(
        ColorRampModel.createPreset(Palette.createPalette("Jetmap", Palette.getDefaultColorMap(), p_NumberOfColors),
        p_MinValue, p_MaxValue));
    firePropertyChange(DataLoadEvent.COLORRAMP,
          m_ColorRamp.getColorItems());
  }

  @Override
  public Optional<ColorItem> getColorItemForValue(Number p_Value) {
    return m_ColorRamp.getColorItemForValue(p_Value, null);
  }

  @Override
  public ImmutableList<ColorItem> getColorItems() {
    // A snapshot: later changes to the ramp do not show in the returned list.
    return ImmutableList.copyOf(m_ColorRamp.getColorItems());
  }

  @Override
  public MinMax getMinMax() {
    return m_DataRange;
  }

  @Override
  public boolean hasTemporalData() {
    // False until initialize receives non-empty indices or a date lookup finds at least one date.
    return m_HasTemporalData;
  }

  /**
   * The assignment is done inside runInSyncUIThread, and the method returns whatever m_ColorRamp
   * holds after that call. A null argument yields a new empty ramp. Callers here ignore the return
   * value.
   */
  private ColorRamp initColorRamp(final ColorRamp p_ColorRamp) {
    ViewUtil.runInSyncUIThread(new RunnableChecked() {
      @Override
      public void runChecked() throws Exception {
        m_ColorRamp = p_ColorRamp == null ? ColorRampModel
            .of() : p_ColorRamp;
      }
    });
    return m_ColorRamp;
  }

  /**
   * Every property is optional and read with getOptionalCast; absent values come back null and are
   * defaulted below. Fields not covered, such as the data range or palette, keep their previous
   * values.
   */
  @Override
  public void initialize(Properties p_Properties) {
    Preconditions.checkNotNull(p_Properties, "argument cannot be null.");

    m_FilePath = p_Properties.getOptionalCast(DataLoadProperty.FILE_PATH);
    m_FilePathAlias = p_Properties.getOptionalCast(DataLoadProperty.FILE_ALIAS);
    m_DataVariableName = p_Properties.getOptionalCast(DataLoadProperty.VARIABLE_NAME);
    m_DataVariableAlias = p_Properties.getOptionalCast(DataLoadProperty.VARIABLE_ALIAS);

    Integer[] dateIndices = p_Properties.getOptionalCast(DataLoadProperty.DATE_INDICES);
    // When DATE_INDICES is absent the existing list is left as is. An empty array gives an empty
    // list and no temporal flag, so loadData will fetch the dates itself.
    if (dateIndices != null) {
      m_DateIndexList = Lists.newArrayList(dateIndices);
      m_HasTemporalData = !m_DateIndexList.isEmpty();
    }
    Integer dateIndex = p_Properties.getOptionalCast(DataLoadProperty.DATE_INDEX);
    // With no DATE_INDEX the index is 0.
    m_DateIndex = MoreObjects.firstNonNull(dateIndex, 0);
    m_CacheOverride = p_Properties.getOptionalCast(DataLoadProperty.CACHE_OVERRIDE);

    Boolean tiling = p_Properties.getOptionalCast(DataLoadProperty.TILING);
    m_TilingEnabled = MoreObjects.firstNonNull(tiling, Pref.TILING_ENABLED.getBoolean());

    String colorRampFile = p_Properties.getOptionalCast(DataLoadProperty.COLOR_RAMP_FILE);
    ColorItem[] colorItems = p_Properties.getOptionalCast(DataLoadProperty.COLOR_ITEMS);

    // A ramp file wins over inline color items. A missing file throws IllegalArgumentException out
    // of initialize, because that check runs before the try in loadColorRampInternal. Read errors
    // are only logged, with no event fired.
    if (!Strings.isNullOrEmpty(colorRampFile)) {
      loadColorRampInternal(colorRampFile, false);
    } else if (colorItems != null) {
      ImmutableList<ColorItem> colorItemList = ImmutableList.copyOf(colorItems);
      ColorRamp colorRamp = ColorRampModel.of(colorItemList);
      initColorRamp(colorRamp);
    }
  }

  @Override
  public boolean loadColorRamp(String p_FilePath) {
    return loadColorRampInternal(p_FilePath, true);
  }

  /**
   * Only the first ramp in the file is used, wrapped in a ColorRampModel. Any exception from
   * reading it, including the empty-file checkState, is logged and turned into false.
   * p_FireProperties decides whether COLORRAMP or MESSAGEERROR events are sent.
   */
  private boolean loadColorRampInternal(String p_FilePath, boolean p_FireProperties) {
    checkNotNull(p_FilePath);
    checkArgument(
        new File(p_FilePath).exists(),
        "The file path %s does not refer to an existing file.",
        p_FilePath);

    try {
      List<ColorRamp> colorRamps = ColorRampIO.open(p_FilePath);
      checkState(colorRamps.size() > 0,
          "No color ramps found in file: %s", p_FilePath);

      initColorRamp(ColorRampModel.of(colorRamps.get(0)));
      if (p_FireProperties) {
        firePropertyChange(
            DataLoadEvent.COLORRAMP,
            m_ColorRamp.getColorItems());
      }
      return true;
    } catch (Exception e) {
      String message = String.format("Unable to load color ramp from file: %s", p_FilePath);
      log.error(message, e);
      if (p_FireProperties) {
        firePropertyChange(DataLoadEvent.MESSAGEERROR, message);
      }
    }
    return false;
  }

  @Override
  public void loadData() {
    // Both null and empty lists trigger the date lookup.
    if (m_DateIndexList == null || m_DateIndexList.size() == 0) {
      final List<Date> dates = new ArrayList<Date>();
      IJobChangeListener jobListener = new JobCompleteListener() {
        @Override
        public void completedNormal(IStatus p_Status) {
          // Builds every index for the file: four dates give [0, 1, 2, 3], and no dates give [0]
          // so the list is never empty on the next pass.
          m_HasTemporalData = dates.size() > 0;
          if (m_HasTemporalData) {
            m_DateIndexList = new ArrayList<Integer>();
            for (int i = 0; i < dates.size(); i++) {
              m_DateIndexList.add(i);
            }
          } else {
            m_DateIndexList = new ArrayList<Integer>();
            m_DateIndexList.add(0);
          }
          // Re-entering with a non-empty list moves on to the range or load pass.
          loadData();
        }
        @Override
        public void terminated(IStatus p_Status) {
          // Resetting to null makes the next loadData call retry the date lookup.
          m_DateIndexList = null;
        }
      };

      Job job = new Job("Updating date list") {
        @Override
        protected IStatus run(IProgressMonitor p_Monitor) {
          try {
            Logging.beginTask(p_Monitor, "Retrieving dates from file...", IProgressMonitor.UNKNOWN);
            dates.addAll(Variables.getDates(m_FilePath, m_DataVariableName));
          } catch (Exception e) {
            log.error(
                "Unable to retrieve date range from file "
                    + "{file=" + m_FilePath + ",variable=" + m_DataVariableName
                    + "}",
                e);
            // A read failure ends the job as cancelled, not as an error, so the listener's
            // terminated path runs.
            return Status.CANCEL_STATUS;
          }
          setName("");
          return Status.OK_STATUS;
        }
      };

      job.setPriority(Job.LONG);

      job.addJobChangeListener(jobListener);
      job.schedule();
      return;
    }

    // Generate the color ramp automatically if no specified color ramp is to be used.
    final boolean generateAutoColorRamp = m_ColorRamp.getColorItems().isEmpty()
        || m_ColorRamp.isAutoColorRamp();

    // Start calculation of min/max if not already done
    if (generateAutoColorRamp && m_ColorRampMinMax == null
        && m_DataRange == null) {
      // On success the range is in place and loadData continues to the load pass. Otherwise the
      // range is cleared so a later call recalculates it.
      IJobChangeListener jobListener = new JobCompleteListener() {
        @Override
        public void completedNormal(IStatus p_Status) {
          loadData();
        }
        @Override
        public void terminated(IStatus p_Status) {
          m_DataRange = null;
        }
      };
      // The NaN seed makes m_DataRange non-null while the calculation runs, so a second loadData
      // call skips starting another calculation. The re-entry from the listener also skips this
      // block and goes to the load pass.
      m_DataRange = new MinMax(Double.NaN, Double.NaN);
      DataCalc.minMax(m_FilePath, m_DataVariableName, m_DateIndexList.get(0),
          m_DateIndexList.get(m_DateIndexList.size() - 1),
          jobListener, m_DataRange);
      return;
    }

    // The fields are read when the job runs, not when it is scheduled, so changes made in between
    // are used.
    Job job = new Job("Loading data...") {
      @Override
      public IStatus run(IProgressMonitor p_Monitor) {
        try {
          // The array alternates keys and values. MIN_MAX may be null when an explicit ramp or
          // range made the calculation unnecessary.
          Properties properties = new Properties(new Object[]{
              DataLoadProperty.FILE_PATH, m_FilePath,
              DataLoadProperty.FILE_ALIAS, m_FilePathAlias,
              DataLoadProperty.VARIABLE_NAME, m_DataVariableName,
              DataLoadProperty.VARIABLE_ALIAS, m_DataVariableAlias,
              DataLoadProperty.DATE_INDICES, m_DateIndexList,
              DataLoadProperty.DATE_INDEX, m_DateIndex,
              DataLoadProperty.MIN_MAX, m_DataRange,
              DataLoadProperty.TILING, m_TilingEnabled
          });
          m_DataModel.initializeDataAccess(properties);
          // Cancellation is checked after each costly step, and every exit resets the model so no
          // half-initialized data remains.
          if (p_Monitor.isCanceled()) {
            m_DataModel.reset();
            return Status.CANCEL_STATUS;
          }
          // A range from setColorRampFromRange takes precedence over the computed data range. If
          // both are null, no ramp is set on the model.
          if (generateAutoColorRamp) {
            if (m_ColorRampMinMax != null) {
              m_DataModel.setColorRampFromRange(m_Palette,
                  m_ColorRampMinMax.min,
                  m_ColorRampMinMax.max);
            } else if (m_DataRange != null) {
              m_DataModel.setColorRampFromRange(m_Palette,
                  m_DataRange.min,
                  m_DataRange.max);
            }
          } else { // If a color saved ramp was loaded
            // A loaded or hand-edited ramp that is not marked auto is given to the model
            // unchanged.
            m_DataModel.setColorRamp(m_ColorRamp);
          }
          if (m_CacheOverride != null) {
            m_DataModel.setCacheOverride(m_CacheOverride);
          }
          if (p_Monitor.isCanceled()) {
            m_DataModel.reset();
            return Status.CANCEL_STATUS;
          }
          m_DataModel.dataLoaded(LoadSource.LOADER_DIALOG);
          if (p_Monitor.isCanceled()) {
            m_DataModel.reset();
            return Status.CANCEL_STATUS;
          }
        } catch (Exception e) {
          log.error("Could not load data.", e);
          m_DataModel.reset();
          // An ERROR status makes the listener below report completedWithError.
          return new Status(Status.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", "Could not load data.", e);
        }
        return Status.OK_STATUS;
      }
    };
    // As a user job it is shown to the user with progress, unlike the background date and variable
    // jobs.
    job.setUser(true);
    job.setPriority(Job.LONG);
    job.addJobChangeListener(new JobCompletionTypeListener() {
      @Override
      public void cancelled() {
        firePropertyChange(DataLoadEvent.MESSAGEERROR, "Data load cancelled.");
      }

      @Override
      public void completedOk(String p_message) {
        firePropertyChange(DataLoadEvent.MESSAGEINFO, "Data loaded.");
      }

      @Override
      public void completedWithError(String p_message, Throwable p_exception) {
        m_DataModel.reset();
        // Passes both the job's message and a fallback text to listeners of MESSAGEERROR.
        firePropertyChange(DataLoadEvent.MESSAGEERROR, p_message, "Couldn't load data.");
      }

      @Override
      public void completedWithWarning(String p_message) {
        m_DataModel.reset();
        firePropertyChange(DataLoadEvent.MESSAGEERROR, p_message, "Couldn't load data.");
      }
    });
    job.schedule();
  }

  /**
   * Resets every per-file selection and empties the ramp, then lists the data variables in a
   * background job. m_ColorRampMinMax, m_Palette and m_TilingEnabled are not reset and carry over
   * to the new file.
   */
  @Override
  public void openFile(String p_FilePath) {
    m_FilePath = checkNotNull(p_FilePath);
    m_FilePathAlias = null;
    m_DataVariableName = null;
    m_DataVariableAlias = null;
    m_DateIndexList = null;
    m_DateIndex = 0;
    m_CacheOverride = null;
    m_HasTemporalData = false;
    m_DataRange = null;

    initColorRamp(null);

    final List<Variable> variableList = new ArrayList<Variable>();

    Job job = new Job("Opening NetCDF file.") {
      @Override
      protected IStatus run(IProgressMonitor p_Monitor) {
        try {
          variableList.addAll(Variables.getDataVariables(m_FilePath));
        } catch (Exception e) {
          log.error(
              "Unable to retrieve list of data variables from file {file="
                  + m_FilePath + "}", e);
          return Status.CANCEL_STATUS;
        }
        setName("");
        return Status.OK_STATUS;
      }
    };
    // A short job, since it only reads the variable list.
    job.setPriority(Job.SHORT);
    job.addJobChangeListener(new JobCompleteListener() {
      @Override
      public void completedNormal(IStatus p_Status) {
        List<String> variableNameList = new ArrayList<String>();
        for (Variable var : variableList) {
          // Only names are sent in VARIABLELIST; the Variable objects stay in this method.
          variableNameList.add(NetcdfUtil.getName(var));
        }
        firePropertyChange(DataLoadEvent.VARIABLELIST, variableNameList);
      }

      @Override
      public void terminated(IStatus p_Status) {
        // Uses the argument, not the field, so the message names the file this call opened.
        firePropertyChange(DataLoadEvent.MESSAGEERROR,
            "Couldn't get variable list from file: " + p_FilePath);
      }
    });
    job.schedule();
  }

  @Override
  public void removeAllColorItems() {
    // Clearing leaves the ramp empty, so a following loadData generates a ramp automatically.
    m_ColorRamp.clear();
    firePropertyChange(DataLoadEvent.COLORRAMP,
        m_ColorRamp.getColorItems());
  }

  @Override
  public void removeColorItem(int p_Index) {
    m_ColorRamp.removeColorItem(p_Index);
    firePropertyChange(DataLoadEvent.COLORRAMP,
        m_ColorRamp.getColorItems());
  }

  @Override
  public void selectDateIndex(int p_DateIndex) {
    // The int is boxed, never null, so the value is stored as given. It is only forwarded as
    // DATE_INDEX when loading.
    m_DateIndex = MoreObjects.firstNonNull(p_DateIndex, 0);
  }

  /**
   * Clears the date state and reads the variable's dates in a background job. For a variable with
   * dates, the list stays null until setDateList is called; if loadData runs first it fetches the
   * dates again and loads all of them.
   */
  @Override
  public void selectVariable(String p_VariableName) {
    m_DataVariableName = checkNotNull(p_VariableName);

    m_DateIndexList = null;
    m_DateIndex = 0;
    m_HasTemporalData = false;
    m_DataRange = null;
    final List<Date> dates = new ArrayList<Date>();

    Job job = new Job("Updating date list") {
      @Override
      protected IStatus run(IProgressMonitor p_Monitor) {
        try {
          Logging.beginTask(p_Monitor, "Retrieving dates from file...", IProgressMonitor.UNKNOWN);
          dates.addAll(Variables.getDates(m_FilePath, m_DataVariableName));
        } catch (Exception e) {
          log.error(
              "Unable to retrieve date range from file "
                  + "{file=" + m_FilePath + ",variable=" + m_DataVariableName
                  + "}",
              e);
          return Status.CANCEL_STATUS;
        }
        setName("");
        return Status.OK_STATUS;
      }
    };

    job.setPriority(Job.LONG);

    job.addJobChangeListener(new JobCompleteListener() {
      @Override
      public void completedNormal(IStatus p_status) {
        List<String> dateStringList = new ArrayList<String>();
        for (Date date : dates) {
          // A date at midnight UTC on 2000-01-01 prints as "2000-01-01 24:00:00Z" because of the
          // kk pattern.
          dateStringList.add(m_DateFormat.format(date));
        }
        m_HasTemporalData = dates.size() > 0;
        firePropertyChange(DataLoadEvent.TEMPORALVARIABLE,
            m_HasTemporalData, m_HasTemporalData);
        if (m_HasTemporalData) {
          // Listeners get both the display strings and the raw Date objects.
          firePropertyChange(DataLoadEvent.DATELIST,
              dateStringList, dates);
        } else {
          // A variable without dates gets the single index 0, so loadData skips the date lookup.
          m_DateIndexList = new ArrayList<Integer>();
          m_DateIndexList.add(0);
        }
      }

      @Override
      public void terminated(IStatus p_status) {
        firePropertyChange(DataLoadEvent.MESSAGEERROR, "Couldn't get date list "
            + "for selected variable.");
      }
    });
    job.schedule();
  }

  @Override
  public void setColorRampFromRange(Color[] p_ColorRampPalette,
      int p_ColorRampPaletteClasses, Number p_ColorRampMin,
      Number p_ColorRampMax) {
    // No event is fired here; the palette and range only take effect in the next loadData.
    checkArgument(checkNotNull(p_ColorRampPalette).length > 0,
        "Color ramp palette must have at least one color.");
    checkArgument(p_ColorRampPaletteClasses > 0,
        "Number of color ramp palette classes must be at least one.");
    initColorRamp(null);

    m_Palette = Palette.createPalette(
        "",
        p_ColorRampPalette,
        p_ColorRampPaletteClasses);

    // Both bounds must be present and ordered: min 10 with max 5 stores null, and loadData then
    // falls back to the computed data range.
    if (p_ColorRampMin == null || p_ColorRampMax == null
        || p_ColorRampMin.doubleValue() > p_ColorRampMax.doubleValue()) {
      m_ColorRampMinMax = null;
    } else {
      m_ColorRampMinMax = new MinMax(p_ColorRampMin.doubleValue(),
          p_ColorRampMax.doubleValue());
    }
  }

  @Override
  public void setDateList(List<Integer> p_DateList) {
    // A null list becomes the fixed-size list [0].
    m_DateIndexList = MoreObjects.firstNonNull(p_DateList, Arrays.asList(new Integer[] {0}));
    m_DataRange = null;
  }

  @Override
  public void setVariableAlias(Optional<String> p_VariableAlias) {
    Preconditions.checkNotNull(p_VariableAlias, "argument cannot be null.");
    // An empty Optional clears the alias to null.
    m_DataVariableAlias = p_VariableAlias.orElse(null);
  }

  @Override
  public void updateColorItem(int p_Index, org.eclipse.swt.graphics.Color p_NewColor) {
    // The SWT color from the UI is converted to an AWT color before it is stored in the ramp.
    m_ColorRamp.updateColorItem(
        p_Index,
        SWTUtils.toAwtColor(checkNotNull(p_NewColor)));
    firePropertyChange(
        DataLoadEvent.COLORRAMP,
        m_ColorRamp.getColorItems());
  }
}
