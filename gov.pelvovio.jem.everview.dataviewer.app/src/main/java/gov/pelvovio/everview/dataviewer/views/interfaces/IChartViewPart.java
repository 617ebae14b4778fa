/*
 * Chart view part adding histogram, pie chart and identify time-series displays to a data view
 * part. Each show method takes a prepared dataset, and each hide method takes an identifier string
 * instead of the dataset.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.everview.dataviewer.util.charts.PieChartDatasetExt;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjectTimeSeriesData;

import org.jfree.data.statistics.HistogramDataset;

public interface IChartViewPart extends IDataViewPart {
  public void showHistogramForDay(String variableName, String dateString, String dataSetIdAndName, HistogramDataset histogramDataset);

  public void hideHistogram(String dataSetIdAndName);

  public void showPieChartForDay(String dateString, PieChartDatasetExt pieChartDataset);

  public void hidePieChart(String dataSetIdAndName);

  public void showIdentifyTimeSeriesChart(IdentifyObjectTimeSeriesData identifyTimeSeriesData);

  public void hideIdentifyTimeSeriesChart(String identifyObjectId);

  public IdentifyObjectTimeSeriesData getIdentifyTimeSeriesData();

  /**
   * The current date is passed as milliseconds in a Long, and the matching hide call takes no
   * argument.
   */
  public void showCurrentDateOnIdentifyChart(Long dateInMillis);

  public void hideCurrentDateOnIdentifyChart();
}
