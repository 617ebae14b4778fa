package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Date;
import java.util.Optional;

import ucar.ma2.MAMath;

/**
 * Comparable, so entries can be sorted against one another.
 */
public interface IBatchEntry extends IModel,
                                     Comparable<IBatchEntry> {
  public String getDataVariableName();
  
  public Integer getSectionID();
  
  public Optional<String> getDatasetAlias();

  /**
   * This is a primitive int, so unlike the boxed getSectionID it can never be null.
   */
  public int getDateIndexStart();

  public int getDateIndexEnd();

  public String getFilePath();

  public Optional<ColorRamp> getColorRamp();

  public ImmutableList<String> getDataVariableNames();

  public ImmutableList<String> getDateStringsList();

  public ImmutableList<Integer> getDateIndexList();

  public Optional<MAMath.MinMax> getDataRange();

  public boolean isTilingEnabled();
  
  public Boolean hasTemporalData();
  
  public ImmutableList<Date> getDateList();
}
