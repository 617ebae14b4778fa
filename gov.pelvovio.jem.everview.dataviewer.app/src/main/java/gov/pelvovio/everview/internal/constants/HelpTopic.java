/*
 * Maps each help topic to a help page path, optionally with a #anchor, and builds the full path
 * for the eclipse help plugin by prefixing ROOT.
 */
package gov.pelvovio.everview.internal.constants;

import com.google.common.base.Preconditions;

/**
 * Helpful 'enumeration' for the various HTML help topics.
 */
public enum HelpTopic {

  ANIMATION("animation.html"),
  /**
   * Shares animation.html with ANIMATION and differs only by the #Controls anchor, as the two
   * synchronization topics below share one page.
   */
  ANIMATION_CONTROLS("animation.html#Controls"),
  BATCH_DATASET_LOADER_DIALOG("load_batch.html"),
  DATASET_LOADER_DIALOG("load_dataset.html#DatasetLoaderDialog"),
  DATE_SYNCHRONIZATION("synchronization.html#Temporal"),
  PREFERENCES("preferences.html"),
  SHAPEFILE_LOADER_DIALOG("supporting_data.html"),
  VIEW_SYNCHRONIZATION("synchronization.html#Spatial");
  
  /* /gov.pelvovio.jem.everview.dataviewer.help/html/animation.html */
  
  /** Root help path. */
  public static final String ROOT = 
      "/gov.pelvovio.jem.everview.dataviewer.help/html";
  
  /** The internal path to the help file. */
  private final String m_Path;
  
  /**
   * Constructs the <code>HelpTopic</code>.
   * @param p_Path the path to the help file (see definitions above)
   */
  HelpTopic(final String p_Path) {
    // A null path throws NullPointerException with the message "Invalid path." while the enum
    // constants are being initialized.
    m_Path = 
        Preconditions.checkNotNull(p_Path, "Invalid path.");
  }
  
  /**
   * Generates the fully-qualified path as used by the 
   * eclipse help plugin.
   * @return A string path.
   */
  public String getPath() {
    // Example: ANIMATION_CONTROLS gives
    // /gov.pelvovio.jem.everview.dataviewer.help/html/animation.html#Controls, with the anchor passed
    // through unchanged.
    return String.format("%s/%s", ROOT, m_Path);
  }
}
