package gov.pelvovio.everview.internal.constants;

import com.google.common.collect.Range;

/**
 * Commonly used chart-related constants (not Chart API constants).
 */
public final class ChartConstants {

  /**
   * Private constructor (all constants static).
   */
  private ChartConstants() { }
  
  // =======================================================
  // DEFAULT VALUES FOR PREFERENCES
  // =======================================================

  /** Recommended default for ID chart label font delta.*/
  public static final int DEFAULT_LABEL_FONT_DELTA     = -4;
  /** Recommended default for ID chart label tick font delta.*/
  public static final int DEFAULT_TICK_LABEL_FONT_DELTA = -2;
  /** Recommended default for ID chart date axis label.*/
  public static final String DEFAULT_ID_CHART_DATE_FORMAT = "yyyy-MM-dd";
  /** Recommended default for ID chart range buffer percentage.*/
  public static final int DEFAULT_ID_CHART_RANGE_PERCENT_BUFFER = 10;
  
  // =======================================================
  // CACHE VALUES (MAX ENTRIES)
  // =======================================================
  
  /** 
   * Maximum number of pie chart entries stored in the LRU cache. 
   */
  public static final int PIE_CHART_MAX_CACHE_ENTRIES = 500;
  
  /** 
   * Maximum number of histogram chart entries stored in the LRU cache.
   */
  public static final int HISTOGRAM_CHART_MAX_CACHE_ENTRIES = 500;
  
  /** 
   * The number of bins used to plot the histogram.
   */
  public static final int HISTOGRAM_CHART_NUM_BINS = 25;
  
  /** 
   * The range of allowable stroke sizes for ID chart series.
   */
  public static final Range<Integer> ID_CHART_SERIES_STROKE_SIZE_RANGE = 
      Range.closed(1, 10);
  
}
