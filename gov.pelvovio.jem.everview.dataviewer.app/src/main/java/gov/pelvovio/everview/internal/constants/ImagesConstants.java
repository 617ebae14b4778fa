/*
 * Relative paths to the icon files bundled as internal image resources, one String constant per
 * icon, grouped into globe-section icons and everything else. Several constants name the same file
 * and so always show the same picture. Renaming or replacing a file means updating every constant
 * that names it.
 */
package gov.pelvovio.everview.internal.constants;

/**
 * Paths used for internal image resources.
 */
public final class ImagesConstants {

  /**
   * Private constructor.
   */
  private ImagesConstants() { }
  
  // Icons - globe section
  public static final String PATH_IDENTIFY         = "icons/16-earth.png";
  public static final String PATH_ADD_SECTION      = "icons/16-earth-add.png";
  public static final String PATH_FOCUS_DATA       = "icons/16-zoom-fit.png";
  public static final String PATH_FILENAV          = "icons/16-layers.png";
  public static final String PATH_DATESYNC         = "icons/16-datesync.png";
  /**
   * PATH_CHANNEL_A, PATH_CHANNEL_B and PATH_LOCKED all name icons/16-locked.png, so the two
   * channels look the same; giving one channel its own picture means changing only that constant.
   */
  public static final String PATH_CHANNEL_A        = "icons/16-locked.png";   
  public static final String PATH_CHANNEL_B        = "icons/16-locked.png"; 
  public static final String PATH_HELP             = "icons/16-help.png";
  public static final String PATH_DELETE           = "icons/16-delete.png";
  /**
   * Same file as PATH_ID below; changing one string leaves the other on the old image.
   */
  public static final String PATH_INFORMATION      = "icons/16-info.png";
  /**
   * Shares icons/16-kml.png with PATH_KML, so the layers icon and the KML icon are one picture.
   */
  public static final String PATH_LAYERS           = "icons/16-kml.png";
  
  // Icons - other
  public static final String PATH_OPEN             = "icons/16-open.png";
  public static final String PATH_SAVE             = "icons/16-save.png";
  /**
   * The error icon reuses icons/16-stop.png, the same file as PATH_STOP among the playback icons.
   */
  public static final String PATH_ERROR            = "icons/16-stop.png";
  public static final String PATH_BROWSER          = "icons/16-browser.png";
  public static final String PATH_KML              = "icons/16-kml.png";
  public static final String PATH_WMS              = "icons/16-wms.png";
  public static final String PATH_GEORSS           = "icons/16-georss.png";
  /**
   * Unlike most entries, this path and PATH_SPEED end in .gif, so each extension has to match the
   * real file and cannot be assumed to be .png.
   */
  public static final String PATH_ANIMATION        = "icons/dates.gif";
  public static final String PATH_ANIMATION_CONFIG = "icons/16-animation_configure.png";
  public static final String PATH_SPEED            = "icons/16-sconfig.gif";
  public static final String PATH_EDIT             = "icons/16-edit.png";
  public static final String PATH_PREFERENCES      = "icons/16-preferences.png";
  public static final String PATH_REMOVE           = "icons/16-remove.png";
  public static final String PATH_REMOVE_ALL       = "icons/16-removeall.png";
  /**
   * Up and down icons come as separate 12- and 16-prefixed files, each with its own constant.
   */
  public static final String PATH_UP12             = "icons/12-up.png";
  public static final String PATH_UP16             = "icons/16-up.png";
  public static final String PATH_DOWN12           = "icons/12-down.png";
  public static final String PATH_DOWN16           = "icons/16-down.png";
  public static final String PATH_PLUS             = "icons/12-plus.png";
  public static final String PATH_MINUS            = "icons/12-minus.png";
  /**
   * Checked and unchecked here, plus checkedplus and uncheckedminus further down, are four
   * distinct files.
   */
  public static final String PATH_CHECKED          = "icons/16-checked.png";
  public static final String PATH_UNCHECKED        = "icons/16-unchecked.png";
  /**
   * PATH_STOP in this playback set is the same file as PATH_ERROR.
   */
  public static final String PATH_PLAY             = "icons/16-play.png";
  public static final String PATH_STOP             = "icons/16-stop.png";
  public static final String PATH_PAUSE            = "icons/16-pause.png";
  public static final String PATH_NEXT             = "icons/16-next.png";
  public static final String PATH_PREVIOUS         = "icons/16-previous.png";
  public static final String PATH_OPEN_WMS         = "icons/16-open-wms.png";
  public static final String PATH_OPEN_NETCDF      = "icons/16-open-netcdf.png";
  public static final String PATH_OPEN_GLOBE_STATE = "icons/16-open_globe_state.png";
  public static final String PATH_SAVE_GLOBE_STATE = "icons/16-save_globe_state.png";
  public static final String PATH_OPEN_EVERVIEW_STATE = "icons/16-open_everview_state.png";
  public static final String PATH_SAVE_EVERVIEW_STATE = "icons/16-save_everview_state.png";
  public static final String PATH_TABLE            = "icons/16-table.png";
  public static final String PATH_GTE              = "icons/12-gte.png";
  public static final String PATH_LTE              = "icons/12-lte.png";
  public static final String PATH_GT               = "icons/12-gt.png";
  public static final String PATH_LT               = "icons/12-lt.png";
  /**
   * Same file as both channel constants in the globe-section group.
   */
  public static final String PATH_LOCKED           = "icons/16-locked.png";
  public static final String PATH_UNLOCKED         = "icons/16-unlocked.png";
  public static final String PATH_CHECKED_PLUS     = "icons/16-checkedplus.png";
  public static final String PATH_UNCHECKED_MINUS  = "icons/16-uncheckedminus.png";
  public static final String PATH_OPEN_BATCH_NETCDF = "icons/16-batch-open-netcdf.png";
  public static final String PATH_CHART_BAR        = "icons/16-chart-bar.png";
  public static final String PATH_WINDOWS          = "icons/16-windows.png";
  public static final String PATH_WINDOW_NUM_1     = "icons/16-windows1.png";
  public static final String PATH_WINDOW_NUM_2     = "icons/16-windows2.png";
  /**
   * Same file as PATH_INFORMATION.
   */
  public static final String PATH_ID               = "icons/16-info.png";
  public static final String PATH_CALCULATOR       = "icons/16-calculator.png";
  /**
   * These 32-prefixed arrows are files separate from the 12- and 16-prefixed up and down icons.
   */
  public static final String PATH_UPARROW          = "icons/32-uparrow.png";
  public static final String PATH_DOWNARROW        = "icons/32-downarrow.png";
  public static final String PATH_LEFT             = "icons/16-left.png";
  public static final String PATH_RIGHT            = "icons/16-right.png";
  public static final String PATH_CALENDAR_DATE    = "icons/16-calendar-date.png";
  public static final String PATH_NOAA             = "icons/16-noaa.png";
}
