package gov.pelvovio.everview.dataviewer;

import gov.pelvovio.everview.dataviewer.models.classes.DataModel;
import gov.pelvovio.everview.dataviewer.util.Palettes;
import gov.pelvovio.jem.everview.dataviewer.api.util.DataLoadProperty;
import gov.pelvovio.jem.internal.util.Properties;

import java.io.File;
import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.util.PrefUtil;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.ma2.MAMath;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * A small CF lat/lon/time grid written with NetcdfFileWriter, and a DataModel loaded on it with the
 * properties DataLoaderPresenter passes (all dates, TILING given).
 */
public final class TestGrid {

  public static final double[] LATS = {10, 11, 12};
  public static final double[] LONS = {20, 21, 22, 23};
  public static final int STEPS = 3;

  /** The value of temp at (time, lat, lon) indices of the file. */
  public static float value(int t, int y, int x) {
    return t * 100 + y * 10 + x;
  }

  public static File write(File p_Dir) throws Exception {
    File file = new File(p_Dir, "grid.nc");
    NetcdfFileWriter writer =
        NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getAbsolutePath());
    Dimension time = writer.addUnlimitedDimension("time");
    Dimension lat = writer.addDimension(null, "lat", LATS.length);
    Dimension lon = writer.addDimension(null, "lon", LONS.length);
    Variable vTime = writer.addVariable(null, "time", DataType.DOUBLE, Arrays.asList(time));
    vTime.addAttribute(new Attribute("units", "days since 2000-01-01 00:00:00"));
    vTime.addAttribute(new Attribute("standard_name", "time"));
    Variable vLat = writer.addVariable(null, "lat", DataType.DOUBLE, Arrays.asList(lat));
    vLat.addAttribute(new Attribute("units", "degrees_north"));
    vLat.addAttribute(new Attribute("standard_name", "latitude"));
    Variable vLon = writer.addVariable(null, "lon", DataType.DOUBLE, Arrays.asList(lon));
    vLon.addAttribute(new Attribute("units", "degrees_east"));
    vLon.addAttribute(new Attribute("standard_name", "longitude"));
    Variable vTemp =
        writer.addVariable(null, "temp", DataType.FLOAT, Arrays.asList(time, lat, lon));
    vTemp.addAttribute(new Attribute("units", "K"));
    vTemp.addAttribute(new Attribute("_FillValue", -9999f));
    writer.addGroupAttribute(null, new Attribute("Conventions", "CF-1.6"));
    writer.create();

    writer.write(vLat, Array.factory(LATS));
    writer.write(vLon, Array.factory(LONS));
    ArrayDouble.D1 times = new ArrayDouble.D1(STEPS);
    ArrayFloat.D3 temp = new ArrayFloat.D3(STEPS, LATS.length, LONS.length);
    for (int t = 0; t < STEPS; t++) {
      times.set(t, t);
      for (int y = 0; y < LATS.length; y++) {
        for (int x = 0; x < LONS.length; x++) {
          temp.set(t, y, x, value(t, y, x));
        }
      }
    }
    writer.write(vTime, times);
    writer.write(vTemp, temp);
    writer.close();
    return file;
  }

  /**
   * Gives PlatformUI.getPreferenceStore() an in-memory store, as the running workbench would give
   * its own; models and Pref read it.
   */
  public static synchronized void usePreferenceStore() {
    try {
      PlatformUI.getPreferenceStore();
      return; // already given (the callback can be set once per JVM)
    } catch (RuntimeException e) {
      // none yet
    }
    PrefUtil.setUICallback(new PrefUtil.ICallback() {
      private final PreferenceStore m_Store = new PreferenceStore();

      @Override
      public IPreferenceStore getPreferenceStore() {
        return m_Store;
      }

      @Override
      public void savePreferences() {
      }
    });
  }

  /**
   * A model loaded as DataLoaderPresenter's load job does in its default case (automatic ramp,
   * min/max of the file computed first): with the given file time indices, or all of them.
   */
  public static DataModel load(File p_File, int p_DateIndex, Integer... p_Dates) throws Exception {
    return load(p_File.getAbsolutePath(), p_DateIndex, p_Dates);
  }

  /** The same, on a file path or a dataset URL. */
  public static DataModel load(String p_Location, int p_DateIndex, Integer... p_Dates)
      throws Exception {
    usePreferenceStore();
    DataModel model = new DataModel(1);
    Integer[] dates = p_Dates;
    if (dates.length == 0) {
      dates = new Integer[STEPS];
      for (int t = 0; t < STEPS; t++) {
        dates[t] = t;
      }
    }
    MAMath.MinMax minMax = new MAMath.MinMax(value(0, 0, 0),
        value(STEPS - 1, LATS.length - 1, LONS.length - 1));
    model.initializeDataAccess(new Properties(DataLoadProperty.FILE_PATH, p_Location,
        DataLoadProperty.FILE_ALIAS, null, DataLoadProperty.VARIABLE_NAME, "temp",
        DataLoadProperty.VARIABLE_ALIAS, null, DataLoadProperty.DATE_INDICES, dates,
        DataLoadProperty.DATE_INDEX, p_DateIndex, DataLoadProperty.MIN_MAX, minMax,
        DataLoadProperty.TILING, false));
    model.setColorRampFromRange(Palettes.getPresetPalettes().iterator().next(), minMax.min,
        minMax.max);
    return model;
  }

  private TestGrid() {
  }
}
