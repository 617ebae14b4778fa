/*
 * Joins the server list and dataset history contracts, so a single implementation supplies
 * setTitle, open and close for both.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

public interface IThreddsServerListAndDatasetHistoryView extends IThreddsDatasetHistoryView, IThreddsServerListView {

}
