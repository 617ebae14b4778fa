/*
 * Base contract extended by every view interface here. It adds to IView a shared file-selection
 * prompt, visibility control, and info and error messages, so a controller can drive any view
 * through these calls.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.internal.view.interfaces.IView;

/**
 * An EverVIEW view with extra common methods to extend SWT widgets
 * 
 * Intended to be used as an interface for EverVIEW views / widgets, SWT shells, dialogs ..etc
 * 
 * In addition, this interface can be used to perform extra dialog-specific operations
 */
public interface IEverVIEWView extends  IView {
  
  /**
   * Display a Generic FileDialog for loading/saving files
   * 
   * @param defaultPath
   * @param filterIndex
   * @param filterExtension is default extension to be used
   * @param filterNames and @param filterExtensions should be same size
   *        example filterNames : [lon-lat Coordinates, IUGG 63 - Spherical]
   *                the filterExtensions:  [*.lla, *.qlat ], etc
   * @return selected file's full path
   */
  String showFilePrompt(String defaultPath, 
      int filterIndex,
      ImmutableList<String> filterNames, 
      ImmutableList<String> filterExtensions,
      String filterExtension);
  
  /**
   * Visibility takes a boxed Boolean, so the argument is an object reference rather than a
   * primitive flag.
   */
  void setVisible(Boolean visible);
  void setInfoMessage(String message);
  void setErrorMessage(String message);
}
