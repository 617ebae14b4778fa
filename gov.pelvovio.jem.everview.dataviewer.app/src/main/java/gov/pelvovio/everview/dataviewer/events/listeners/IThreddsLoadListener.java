/*
 * Contract for asking that a remote dataset, given by URL, be loaded or that an in-progress load
 * be cancelled.
 */
package gov.pelvovio.everview.dataviewer.events.listeners;

public interface IThreddsLoadListener {

  /**
   * Requests any in progress remote dataset load be canceled
   */
  public void cancelRemoteDataset();

  /**
   * Requests the dataset located at p_DatasetUrl be loaded
   *
   * @param p_DatasetUrl The URL of the remote dataset
   */
  public void loadRemoteDataset(String p_DatasetUrl);
}
