/*
 * Declares the view contract for a form that collects the inputs for turning timeseries data
 * joined to a shapefile into a NetCDF file: the shapefile, timeseries and output paths, the join
 * attribute, the variable name, units, datatype and reference date. Getters return Optional, so a
 * field the user has not filled reads as empty. Most setters take plain values.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

public interface ITimeseriesShapefileToNetCDFConverterView extends IEverVIEWView
{
	
	/*
	 * Interface Methods
	 */
	Optional<String> getJoinAttribute();
	Optional<String> getOutputNetcdf();
	Optional<String> getShapefile();
	Optional<NetcdfVarCreator.NcDataType> getTimeseriesDatatype();
	Optional<String> getTimeseriesFile();
	Optional<Date> getTimeseriesReferenceDate();
	Optional<String> getTimeseriesVariable();
	Optional<String> getTimeseriesVariableUnits();

	int open();

	void setJoinAttribute(Optional<String> attribute);
	void setJoinAttributes(
		Map<String, String> attributes,
		Optional<String> selectedAttribute);
	void setOutputNetcdf(String path);
	void setShapefile(String path);
	void setTimeseriesDatatype(Optional<NetcdfVarCreator.NcDataType> datatype);
	void setTimeseriesFile(String path);
	void setTimeseriesReferenceDate(Date date);
	void setTimeseriesReferenceDateEnabled(boolean enabled);
	void setTimeseriesVariable(String variable);
	void setTimeseriesVariableUnits(String units);


}
