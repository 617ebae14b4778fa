package gov.pelvovio.everview.dataviewer.views.interfaces;

/**
 * An EverVIEW dialog, similar to that from SWT
 * 
 * Intended to have an open and a close method.
 * In addition, this interface can be used to perform extra dialog-specific operations
 */
public interface IEverVIEWDialog <T> extends IEverVIEWView {
  /**
   * Open the dialog window
   * @return the dialog result
   */
  T open();

  /**
   * Close the dialog window
   */
  void close();  
}
