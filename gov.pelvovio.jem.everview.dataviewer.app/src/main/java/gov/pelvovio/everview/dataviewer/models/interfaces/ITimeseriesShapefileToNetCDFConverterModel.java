/*
 * Gathers the inputs for building a NetCDF output from a shapefile plus a timeseries file. These
 * are the two input paths, an optional join attribute, the timeseries variable with its units,
 * data type and reference date, a list of cell names and the output path. Every getter returns an
 * Optional, so each input may be absent, except the cell name list and the flag saying whether a
 * reference date is required.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public interface ITimeseriesShapefileToNetCDFConverterModel extends IModel {
  public Optional<String> getShapefile();
  public Optional<String> getTimeseriesFile();
  public Optional<String> getJoinAttribute();
  public Optional<String> getTimeseriesVariable();
  public Optional<String> getTimeseriesVariableUnits();
  public Optional<Date> getTimeseriesReferenceDate();
  public Optional<NetcdfVarCreator.NcDataType> getTimeseriesDatatype();
  public ImmutableList<String> getCellNames();
  public Optional<String> getOutputNetcdf();
  public boolean getTimeseriesReferenceDateRequired();

  public void setShapefile(String shapefile);
  public void setTimeseriesFile(String timeseriesFile);
  /**
   * Unlike most setters here, this one and setTimeseriesDatatype take an Optional, so a caller can
   * pass an empty value.
   */
  public void setJoinAttribute(Optional<String> joinAttribute);
  public void setTimeseriesVariable(String timeseriesVariable);
  public void setTimeseriesVariableUnits(String timeseriesVariableUnits);
  public void setTimeseriesReferenceDate(Date referenceDate);
  public void setTimeseriesDatatype(Optional<NetcdfVarCreator.NcDataType> datatype);
  public void setCellNames(List<String> cellNames);
  public void setOutputNetcdf(String netcdf);
  public void setTimeseriesReferenceDateRequired(boolean required);
}
