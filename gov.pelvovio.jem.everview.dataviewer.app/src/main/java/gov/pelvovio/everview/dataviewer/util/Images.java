/*
 * Provides application-wide constant image descriptors. Each one comes either from a file path
 * inside the application plug-in bundle or from the workbench's shared image registry. Every
 * constant is built when the class first loads, through the two private lookup helpers. The
 * shared-image constants call PlatformUI.getWorkbench(), so the workbench must already be running
 * before any code touches this class. getSystemImage turns a descriptor into an Image through
 * ImageUtil, and a global constant decides whether the image is built at a requested size.
 */
package gov.pelvovio.everview.dataviewer.util;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ImageUtil;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Holds image descriptors for this application.
 * 
 */
@SuppressWarnings("javadoc")
public class Images {

  /**
   * Comes from the workbench's shared images rather than the plug-in's icon folder, as do FOLDER,
   * FORWARD, HELP and WARN.
   */
  public static final ImageDescriptor ADD = getSharedImageDescriptor(ISharedImages.IMG_OBJ_ADD);
  /**
   * Names starting with 16 or 12 are 16-pixel or 12-pixel icons; the 32-pixel arrows are the
   * larger variants.
   */
  public static final ImageDescriptor ADD_SECTION = getImageDescriptor("icons/16-earth-add.png");
  public static final ImageDescriptor ANIMATION = getImageDescriptor("icons/dates.gif");
  public static final ImageDescriptor ANIMATION_CONFIG = getImageDescriptor("icons/16-animation_configure.png");
  public static final ImageDescriptor CALCULATOR = getImageDescriptor("icons/16-calculator.png");
  public static final ImageDescriptor CALENDAR_DATE = getImageDescriptor("icons/16-calendar-date.png");
  /**
   * CHANNEL_A, CHANNEL_B and LOCKED all load the same file, so they look identical even though
   * they are separate descriptors.
   */
  public static final ImageDescriptor CHANNEL_A = getImageDescriptor("icons/16-locked.png");
  public static final ImageDescriptor CHANNEL_B = getImageDescriptor("icons/16-locked.png");
  public static final ImageDescriptor CHART_BAR = getImageDescriptor("icons/16-chart-bar.png");
  public static final ImageDescriptor CHECKED = getImageDescriptor("icons/16-checked.png");
  public static final ImageDescriptor DATESYNC = getImageDescriptor("icons/16-datesync.png");
  public static final ImageDescriptor DELETE = getImageDescriptor("icons/16-delete.png");
  public static final ImageDescriptor DOWN12 = getImageDescriptor("icons/12-down.png");
  public static final ImageDescriptor DOWN16 = getImageDescriptor("icons/16-down.png");
  public static final ImageDescriptor DOWNARROW = getImageDescriptor("icons/32-downarrow.png");
  public static final ImageDescriptor EDIT = getImageDescriptor("icons/16-edit.png");
  /**
   * Shares its file with STOP, so the error and stop icons are the same picture.
   */
  public static final ImageDescriptor ERROR = getImageDescriptor("icons/16-stop.png");
  public static final ImageDescriptor FILENAV = getImageDescriptor("icons/16-layers.png");
  public static final ImageDescriptor FOCUS_DATA = getImageDescriptor("icons/16-zoom-fit.png");
  public static final ImageDescriptor FOLDER = getSharedImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
  public static final ImageDescriptor FORWARD = getSharedImageDescriptor(ISharedImages.IMG_TOOL_FORWARD);
  public static final ImageDescriptor GEORSS = getImageDescriptor("icons/16-georss.png");
  public static final ImageDescriptor GT = getImageDescriptor("icons/12-gt.png");
  public static final ImageDescriptor GTE = getImageDescriptor("icons/12-gte.png");
  public static final ImageDescriptor HELP = getSharedImageDescriptor(ISharedImages.IMG_LCL_LINKTO_HELP);
  /**
   * Loads the same file as INFORMATION.
   */
  public static final ImageDescriptor ID = getImageDescriptor("icons/16-info.png");
  public static final ImageDescriptor IDENTIFY = getImageDescriptor("icons/16-earth.png");
  public static final ImageDescriptor INFORMATION = getImageDescriptor("icons/16-info.png");
  public static final ImageDescriptor KML = getImageDescriptor("icons/16-kml.png");
  /**
   * Loads the same file as KML, so layers and KML entries show the same icon.
   */
  public static final ImageDescriptor LAYERS = getImageDescriptor("icons/16-kml.png");
  public static final ImageDescriptor LEFT = getImageDescriptor("icons/16-left.png");
  public static final ImageDescriptor LOCKED = getImageDescriptor("icons/16-locked.png");
  public static final ImageDescriptor LT = getImageDescriptor("icons/12-lt.png");
  public static final ImageDescriptor LTE = getImageDescriptor("icons/12-lte.png");
  public static final ImageDescriptor MINUS = getImageDescriptor("icons/12-minus.png");
  public static final ImageDescriptor NEXT = getImageDescriptor("icons/16-next.png");
  public static final ImageDescriptor NOAA = getImageDescriptor("icons/16-noaa.png");
  public static final ImageDescriptor OPEN = getImageDescriptor("icons/16-open.png");
  public static final ImageDescriptor OPEN_BATCH_NETCDF = getImageDescriptor("icons/16-batch-open-netcdf.png");
  public static final ImageDescriptor OPEN_EVERVIEW_STATE = getImageDescriptor("icons/16-open_everview_state.png");
  public static final ImageDescriptor OPEN_GLOBE_STATE = getImageDescriptor("icons/16-open_globe_state.png");
  public static final ImageDescriptor OPEN_NETCDF = getImageDescriptor("icons/16-open-netcdf.png");
  public static final ImageDescriptor OPEN_WMS = getImageDescriptor("icons/16-open-wms.png");
  public static final ImageDescriptor PAUSE = getImageDescriptor("icons/16-pause.png");
  public static final ImageDescriptor PLAY = getImageDescriptor("icons/16-play.png");
  public static final ImageDescriptor PLUS = getImageDescriptor("icons/12-plus.png");
  public static final ImageDescriptor PREFERENCES = getImageDescriptor("icons/16-preferences.png");
  public static final ImageDescriptor PREVIOUS = getImageDescriptor("icons/16-previous.png");
  public static final ImageDescriptor REMOVE = getImageDescriptor("icons/16-remove.png");
  public static final ImageDescriptor REMOVE_ALL = getImageDescriptor("icons/16-removeall.png");
  public static final ImageDescriptor RIGHT = getImageDescriptor("icons/16-right.png");
  public static final ImageDescriptor SAVE = getImageDescriptor("icons/16-save.png");
  public static final ImageDescriptor SAVE_EVERVIEW_STATE = getImageDescriptor("icons/16-save_everview_state.png");
  public static final ImageDescriptor SAVE_GLOBE_STATE = getImageDescriptor("icons/16-save_globe_state.png");
  /**
   * This is one of the few GIF icons, along with ANIMATION; the rest are PNG.
   */
  public static final ImageDescriptor SPEED = getImageDescriptor("icons/16-sconfig.gif");
  public static final ImageDescriptor STOP = getImageDescriptor("icons/16-stop.png");
  public static final ImageDescriptor TABLE = getImageDescriptor("icons/16-table.png");
  public static final ImageDescriptor UNCHECKED = getImageDescriptor("icons/16-unchecked.png");
  public static final ImageDescriptor UNLOCKED = getImageDescriptor("icons/16-unlocked.png");
  public static final ImageDescriptor UP12 = getImageDescriptor("icons/12-up.png");
  public static final ImageDescriptor UP16 = getImageDescriptor("icons/16-up.png");
  public static final ImageDescriptor UPARROW = getImageDescriptor("icons/32-uparrow.png");
  /**
   * This warning icon comes from the shared registry, while Message uses the shared warning Image
   * directly.
   */
  public static final ImageDescriptor WARN = getSharedImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
  public static final ImageDescriptor WEB_BROWSER = getImageDescriptor("icons/16-browser.png");

  /**
   * This is an ordered, immutable two-element list, so index 0 is the first window icon and index
   * 1 is the second. Any other index throws IndexOutOfBoundsException. Because the fields are
   * initialised in source order, this list is built after the constants above it.
   */
  public static final ImmutableList<ImageDescriptor> WINDOW_NUM = ImmutableList
      .of(Images.getImageDescriptor("icons/16-windows1.png"), Images.getImageDescriptor("icons/16-windows2.png"));
  /**
   * This is a single icon for windows in general, unlike the numbered ones in WINDOW_NUM.
   */
  public static final ImageDescriptor WINDOWS = getImageDescriptor("icons/16-windows.png");

  public static final ImageDescriptor WMS = getImageDescriptor("icons/16-wms.png");

  /**
   * Gets an image descriptor from this plugin.
   *
   * @param p_Path
   *          The path of the image file
   * @return the image descriptor
   */
  private static ImageDescriptor getImageDescriptor(String p_Path) {
    // The path is resolved relative to the named bundle. The library returns null when the bundle
    // or the image cannot be found, so a misspelled path gives a null constant rather than an
    // exception at load time.
    return AbstractUIPlugin.imageDescriptorFromPlugin("gov.pelvovio.jem.everview.dataviewer.app", p_Path);
  }

  /**
   * Gets an image descriptor from the shared images.
   *
   * @param p_SymbolicName
   *          The symbolic name of the image as defined in {@link ISharedImages}.
   * @return the image descriptor
   */
  private static ImageDescriptor getSharedImageDescriptor(String p_SymbolicName) {
    // This depends on a running workbench. It is called during static initialisation, so loading
    // this class before the workbench exists fails there.
    return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(p_SymbolicName);
  }

  /**
   * Gets an icon that is appropriate for the use of the system. This will return a larger image if
   * required by the system.
   * 
   * @param p_Descriptor
   *          The image descriptor
   * @param p_TargetSize
   *          The preferred target size
   * @return the image
   */
  public static Image getSystemImage(ImageDescriptor p_Descriptor, Integer p_TargetSize) {
    // The global flag picks the sizing mode. For example, with the flag true and a target size of
    // 32, the call is getImage(descriptor, true, 32, 32).
    if (IConstants.IS_FLOATING_WIDGET_DISABLED) {
      // p_TargetSize is unboxed twice here, so null fails only on this branch.
      return ImageUtil.getImage(p_Descriptor, true, p_TargetSize, p_TargetSize);
    } else {
      // This branch passes false and zero dimensions and ignores p_TargetSize entirely.
      return ImageUtil.getImage(p_Descriptor, false, 0, 0);
    }
  }

}
