/*
 * Moves gridded data between NetCDF and other forms: exportToCsv walks a grid's cells and writes
 * them as CSV rows, the getMinMax overloads and getValueFromGrid read values back out of grids,
 * and To3DNetCDF and ToNetCDF build new NetCDF-3 files from ASCII grid text. Small helpers find
 * dimensions, variables, attributes and date indexes by name or value. The two writers share the
 * static origin and cell-size fields, so the coordinate axes they produce are laid out the same
 * way. Each writer first declares dimensions, variables and attributes, then calls create, and
 * only then writes arrays.
 */
package gov.pelvovio.everview.common.netcdf;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.common.ascii.AsciiIO;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GeoGrid;
import ucar.nc2.dt.grid.GridDataset;
import ucar.nc2.util.NamedAnything;
import ucar.nc2.util.NamedObject;

public class NetCDFIO {

	/**
	 * Working directory of the running JVM; the ASCII input folder below is resolved under it.
	 */
	static String execPath = System.getProperty("user.dir");
	/**
	 * Folder that To3DNetCDF reads its per-time-step ASCII depth files from; it is built once when
	 * the class loads.
	 */
	private static String inAscFolder = execPath + "\\crayfish\\output\\01_AverageMonthlyDepths";
	private static final Logger log = Logger.getLogger(NetCDFIO.class);

	/**
	 * Coordinate of the first grid cell; both writers compute every axis value as this origin plus
	 * a whole number of cell steps.
	 */
	private static float START_LAT = 25.225794f;
	private static float START_LON = -81.36535f;

	/**
	 * Step between neighbouring x (lon) values and between neighbouring y (lat) values in both
	 * writers.
	 */
	private static float xcellVal = 0.004004694f;
	private static float ycellVal = 0.003607735f;

	/**
	 * Writes one CSV row per grid cell and time step: the time label when the grid has a time
	 * dimension, then the y and x coordinate values and the cell value. Returns false on the
	 * failures it logs. Time indexes run inclusive from start to end, and p_Monitor must not be
	 * null.
	 */
	public static boolean exportToCsv(GridDataset p_Dataset, GeoGrid p_Grid, String p_OutFile,
			int p_StartTimeIndex, int p_EndTimeIndex, boolean p_IgnoreFillValue,
			IProgressMonitor p_Monitor) {
		// Held outside the try so the finally block can close it on every return path, including
		// the early false returns.
		PrintWriter out = null;

		try {
			// Get grid info
			String yName = NetcdfUtil.getName(p_Grid.getYDimension());
			String xName = NetcdfUtil.getName(p_Grid.getXDimension());
			Variable yVar = p_Dataset.getNetcdfFile().findVariable(yName);
			Variable xVar = p_Dataset.getNetcdfFile().findVariable(xName);
			Array xCoords = xVar.read();
			Array yCoords = yVar.read();

			// Get fill values
			Number fillValue = NetcdfVarReader.getFillValue(p_Grid.getVariable());
			Number fillValueDefault = NetcdfVarReader.getFillValueDefault(p_Grid.getVariable());

			// Open file
			out = new PrintWriter(new FileWriter(p_OutFile));

			// Print headers
			boolean atemporalData = false;
			// No time dimension selects the header and row layout without a time column.
			if (p_Grid.getTimeDimension() == null) {
				atemporalData = true;
			}
			// Lat/lon coordinate systems label the columns lat,lon; anything else uses generic y,x
			// names.
			if (p_Grid.getCoordinateSystem().isLatLon()) {
				if (atemporalData) {
					out.println("lat,lon," + p_Grid.getName());
				} else {
					out.println("time,lat,lon," + p_Grid.getName());
				}
			} else {
				if (atemporalData) {
					out.println("y,x," + p_Grid.getName());
				} else {
					out.println("time,y,x," + p_Grid.getName());
				}
			}

			// Get grid dimension indexes
			List<Dimension> dimList = p_Grid.getDimensions();
			// -1 marks a dimension not yet found, which the check after the loop relies on;
			// dimensions other than x and y, such as time or z, are only logged.
			int xDimIndex = -1, yDimIndex = -1;
			for (int i = 0; i < dimList.size(); i++) {
				Dimension dim = dimList.get(i);
				String dimName = NetcdfUtil.getName(dim);
				if (dimName.compareTo(xName) == 0) {
					xDimIndex = i;
				} else if (dimName.compareTo(yName) == 0) {
					yDimIndex = i;
				} else {
					log.info(" dim name: " + dimName);
				}
			}
			if ((xDimIndex == -1) || (yDimIndex == -1)) {
				log.error("Could not find x, y indexes");
				return false;
			} else {
				if (atemporalData) {// Atemporal data
					int yLen = p_Grid.getShape()[yDimIndex];
					int xLen = p_Grid.getShape()[xDimIndex];
					if (p_IgnoreFillValue) {
						// -1 asks the monitor for an indeterminate task; otherwise the total is
						// time steps times cells, e.g. 3 steps over a 10 by 20 grid gives 600.
						p_Monitor.beginTask("Exporting to CSV...", -1);
					} else {
						p_Monitor.beginTask("Exporting to CSV...",
								(p_EndTimeIndex - p_StartTimeIndex + 1) * xLen * yLen);
					}
					// Even without a time dimension the loop runs over the requested index range;
					// with start and end both 0 it reads the single slice once.
					for (int t = p_StartTimeIndex; t <= p_EndTimeIndex; t++) { // Time t
						// readYXData(t, 0) reads the 2-D y-x slice at time t and the first z
						// level, so index.set(y, x) addresses it in that order.
						Array data = p_Grid.readYXData(t, 0);
						Index index = data.getIndex();
						for (int y = 0; y < yLen; y++) {
							for (int x = 0; x < xLen; x++) { // index using y, x
								Number dataValue = (Number) data.getObject(index.set(y, x));
								// A cell counts as fill if it equals the variable's fill value or
								// the type's default fill value, or is NaN; Number.equals is
								// type-sensitive, so a Float cell only matches a Float fill value.
								boolean isFill = (dataValue.equals(fillValue) || dataValue.equals(fillValueDefault)
										|| Float.isNaN(dataValue.floatValue())
										|| Double.isNaN(dataValue.doubleValue()));
								if (isFill && p_IgnoreFillValue) {
									p_Monitor.worked(1);
									continue; // Skip fill values
								}
								out.print(yCoords.getObject(y).toString()); // y
								out.print(",");
								out.print(xCoords.getObject(x).toString()); // x
								out.print(",");
								out.println(dataValue);
								p_Monitor.worked(1);
							} // for x
						} // for y
					} // for t
					return true;
				} else {// Spatiotemporal data

					// Get time dimension
					List<NamedObject> times = Lists.newArrayList();
					try {
						NetcdfDataset netcdfDataset = p_Dataset.getNetcdfDataset();
						Date[] dates = NetcdfVarReader.getDates(netcdfDataset,
								NetcdfUtil.getName(p_Grid.getTimeDimension()));
						// The format is pinned to UTC so the output does not depend on the machine's zone.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						for (Date date : dates) {
							times.add(new NamedAnything(dateFormat.format(date), "date/time"));
						}
					} catch (Exception e) {
						String message = "Unable to retrieve dates from file.";
						log.error(message, e);
						return false;
					}

					int yLen = p_Grid.getShape()[yDimIndex];
					int xLen = p_Grid.getShape()[xDimIndex];
					if (p_IgnoreFillValue) {
						p_Monitor.beginTask("Exporting to CSV...", -1);
					} else {
						p_Monitor.beginTask("Exporting to CSV...",
								(p_EndTimeIndex - p_StartTimeIndex + 1) * xLen * yLen);
					}
					for (int t = p_StartTimeIndex; t <= p_EndTimeIndex; t++) { // Time t
						Array data = p_Grid.readYXData(t, 0);
						Index index = data.getIndex();
						for (int y = 0; y < yLen; y++) {
							for (int x = 0; x < xLen; x++) { // index using y, x
								Number dataValue = (Number) data.getObject(index.set(y, x));
								boolean isFill = (dataValue.equals(fillValue) || dataValue.equals(fillValueDefault)
										|| Float.isNaN(dataValue.floatValue())
										|| Double.isNaN(dataValue.doubleValue()));
								if (isFill && p_IgnoreFillValue) {
									p_Monitor.worked(1);
									continue; // Skip fill values
								}
								// times is indexed by t itself, not by t minus the start index, so
								// t must be a valid index into the full date list.
								out.print(times.get(t));
								out.print(",");
								out.print(yCoords.getObject(y).toString()); // y
								out.print(",");
								out.print(xCoords.getObject(x).toString()); // x
								out.print(",");
								out.println(dataValue);
								p_Monitor.worked(1);
							} // for x
						} // for y
					} // for t
					return true;
				}
			}
		} catch (IOException e) {
			log.error("Unable to export to CSV.", e);
			return false;
		} finally {
			if (out != null) {
				log.debug("Closing file handle.");
				out.close();
			}
		}
	}

	/**
	 * Looks up an attribute on the grid by name, ignoring case, and returns its numeric value;
	 * returns null when the attribute is missing, has no numeric value, or the lookup throws.
	 */
	public static Number getAttributeValue(GridDatatype grid, String attributeName) {
		try {
			Attribute fillValueAttribute = grid.findAttributeIgnoreCase(attributeName);
			if (fillValueAttribute == null) {
				return null;
			}
			Number fillValueNumber = fillValueAttribute.getNumericValue();
			if (fillValueNumber == null) {
				return null;
			}
			return fillValueNumber;
		} catch (Exception e) {
			log.error("Unable to get fill value attribute: " + attributeName, e);
			return null;
		}
	}

	/**
	 * Returns the index of the first entry whose time is at or after theDate, or the last index
	 * when theDate is later than every entry. Each entry's toString is parsed with the format
	 * below, so entries must use that text layout or a ParseException is thrown. With entries for
	 * Jan 1, Feb 1 and Mar 1, Jan 15 gives 1, Jan 1 gives 0 and Apr 1 gives 2. The list must not
	 * be empty, since its last entry is always read.
	 */
	public static int getDateIndex(Date theDate, List<NamedObject> dateTimeList) throws ParseException {
		int dateIndex = 0;

		// No time zone is set, so parsing uses the JVM's default zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
		for (int i = 0; i < dateTimeList.size(); i++) {
			Date currentDate = dateFormat.parse(dateTimeList.get(i).toString());
			int result = theDate.compareTo(currentDate);
			if (result == 0 || result < 0) {
				dateIndex = i;
				break;
			}
		}

		// if theDate is greater than last variable datetime return last index
		if (theDate.compareTo(dateFormat.parse(dateTimeList.get(dateTimeList.size() - 1).toString())) > 0) {
			dateIndex = dateTimeList.size() - 1;
		}
		return dateIndex;
	}

	/**
	 * Returns the position of the named dimension in the dataset's dimension list, matched
	 * ignoring case, or -1 if none matches.
	 */
	public static int getDimension(String name, NetcdfDataset ncDS) {
		List<Dimension> ncDims = ncDS.getDimensions();
		for (int i = 0; i < ncDims.size(); i++) {
			String ncDimName = NetcdfUtil.getName(ncDims.get(i));
			if (name.compareToIgnoreCase(ncDimName) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public static int getDimLength(List<Dimension> dims, int index) {
		return dims.get(index).getLength();
	}

	/**
	 * Loops through grid date range to determine min/max
	 */
	public static MAMath.MinMax getMinMax(List<GridDatatype> gridList, Integer startDateIndex, Integer endDateIndex,
			IProgressMonitor p_Monitor) throws Exception {
		// Collects one MinMax per grid and time step, skipping missing data, then folds them into
		// overall extremes. Both indexes null means time index 0 of each grid only; exactly one
		// null throws. Returns null as soon as the monitor reports cancellation. With an empty
		// grid list the result is min Double.MAX_VALUE and max -Double.MAX_VALUE.
		List<MAMath.MinMax> minMaxes = new ArrayList<MAMath.MinMax>();
		double min = Double.MAX_VALUE;
		// Starts at the most negative double so any real maximum replaces it; Double.MIN_VALUE
		// would be the smallest positive value instead.
		double max = -1 * Double.MAX_VALUE;

		if (startDateIndex == null || endDateIndex == null) {
			if (startDateIndex != null || endDateIndex != null) {
				throw new Exception("None or both date indexes must be specified.");
			}

			// Default to first date only
			if (p_Monitor != null) {
				p_Monitor.beginTask("Calculating min/max", gridList.size());
			}
			for (GridDatatype gridDataType : gridList) {
				if (p_Monitor != null && p_Monitor.isCanceled()) {
					return null;
				}
				// Each grid must be a GeoGrid or the cast throws ClassCastException.
				GeoGrid geoGrid = (GeoGrid) gridDataType;
				minMaxes.add(geoGrid.getMinMaxSkipMissingData(geoGrid.readYXData(0, 0)));
				if (p_Monitor != null) {
					p_Monitor.worked(1);
				}
			}
		} else {
			// Start date/time and end date/time
			if (startDateIndex > endDateIndex) {
				throw new Exception("Invalid date indexes.");
			}
			// One unit of work per grid per time step, e.g. 2 grids over indexes 3 to 5 gives 2 *
			// 3 = 6.
			Integer totalWork = (gridList.size() * (endDateIndex - startDateIndex + 1));
			if (p_Monitor != null) {
				p_Monitor.beginTask("Calculating min/max data values...", totalWork);
			}
			for (GridDatatype gridDataType : gridList) {
				if (p_Monitor != null && p_Monitor.isCanceled()) {
					return null;
				}
				GeoGrid geoGrid = (GeoGrid) gridDataType;
				for (int i = startDateIndex; i <= endDateIndex; i++) {
					// Cancellation is checked before each grid and again before each time step, so
					// a long grid can be stopped part way.
					if (p_Monitor != null && p_Monitor.isCanceled()) {
						return null;
					}
					MAMath.MinMax minMax = geoGrid.getMinMaxSkipMissingData(geoGrid.readYXData(i, 0));
					minMaxes.add(minMax);
					if (p_Monitor != null) {
						p_Monitor.worked(1);
					}
				}

			}
		}

		for (MAMath.MinMax minMax : minMaxes) {
			if (minMax.min < min) {
				min = minMax.min;
			}
			if (minMax.max > max) {
				max = minMax.max;
			}
		}
		return new MAMath.MinMax(min, max);
	}

	/**
	 * Shorthand for the first-time-step-only case.
	 */
	public static MAMath.MinMax getMinMax(List<GridDatatype> gridList, IProgressMonitor p_Monitor) throws Exception {
		return getMinMax(gridList, null, null, p_Monitor);
	}

	public static MAMath.MinMax getMinMax(String filePath, String gridName, Integer startDateIndex, Integer endDateIndex,
			IProgressMonitor p_Monitor) throws Exception {
		// Opens the file, keeps the first grid whose name matches ignoring case, and delegates;
		// the finally block closes the dataset whether the delegate returns, returns null on
		// cancel, or throws.
		GridDataset dataset = GridDataset.open(filePath);
		try {
			List<GridDatatype> gridList = new ArrayList<GridDatatype>();
			for (GridDatatype grid : dataset.getGrids()) {
				if (grid.getName().equalsIgnoreCase(gridName)) {
					gridList.add(grid);
					break;
				}
			}
			// A missing grid is reported as an exception rather than a null result.
			if (gridList.size() == 0) {
				throw new Exception("Grid '" + gridName + "' not found in file '" + filePath + "'");
			}
			return getMinMax(gridList, startDateIndex, endDateIndex, p_Monitor);
		} finally {
			dataset.close();
		}
	}

	/**
	 * Reads the values of a single grid cell over a range of time indexes.
	 */
	public synchronized static double[] getValueFromGrid(GridDatatype grid, Integer startDateIndex, Integer endDateIndex,
			Integer xIndex, Integer yIndex) {
		// Returns one value per time index from start to end inclusive for the cell at (yIndex,
		// xIndex), e.g. indexes 2 to 4 give a 3-element array, or null on failure. -1 in either
		// cell index means the point lies outside the grid. The method is synchronized on the
		// class, so calls from several threads run one at a time.
		if (xIndex == -1 || yIndex == -1) {
			// Value outside of grid bounds
			return null;
		}
		try {
			GeoGrid geogrid = (GeoGrid) grid;
			GeoGrid array = null;

			try {
				// Range is inclusive at both ends; the null ranges keep the full z, y and x
				// extents.
				array = geogrid.subset(new Range(startDateIndex, endDateIndex), null, null, null);
			} catch (InvalidRangeException e) {
				log.error("Invalid range for grid: " + startDateIndex + ", " + endDateIndex, e);
				return null;
			}

			Array values = null;
			// -1 keeps every time in the subset, 0 picks the first z level, and the y and x
			// indexes fix one cell, leaving a 1-D array over time.
			values = array.readDataSlice(-1, 0, yIndex, xIndex);
			return (double[]) values.get1DJavaArray(double.class);
		} catch (Exception e) {
			log.error(String.format("Unable to subset grid (grid=%s; index range=%s - %s; x index=%s; y index=%s", grid,
					startDateIndex, endDateIndex, xIndex, yIndex), e);
			return null;
		}
	}

	/**
	 * Linear search by name, ignoring case; returns the first match's position or -1.
	 */
	public static int getVariableIndex(String name, List<Variable> variableList) {
		for (int i = 0; i < variableList.size(); i++) {
			String ncVarName = NetcdfUtil.getName(variableList.get(i));
			if (name.compareToIgnoreCase(ncVarName) == 0) {
				return i;
			}
		}
		return -1;
	}

	public static int getVariableIndex(String name, NetcdfDataset ncDS) {
		List<Variable> ncVars = ncDS.getVariables();
		return getVariableIndex(name, ncVars);
	}

	/**
	 * Reads a whole variable into memory; any exception, including a name that findVariable does
	 * not resolve, yields null.
	 */
	public static Array ReadData(NetcdfDataset nc, String Var) {

		try {
			Variable var = nc.findVariable(Var);
			Array varData = var.read();
			return varData;

		} catch (Exception e) {

			return null;
		}
	}

	/**
	 * Builds a NetCDF-3 file with a depth variable over time, lat and lon, filled from NTIME ASCII
	 * grids read from inAscFolder, one per time step in the order AsciiIO returns them. Lat values
	 * descend, lon values ascend, and time holds 0 to NTIME-1. NROWS and NCOLS must match the
	 * ASCII grids; headerInfo is passed through to AsciiIO.
	 */
	public static void To3DNetCDF(String outNc, int NTIME, int NROWS, int NCOLS, int headerInfo) {
		// create the file
		NetcdfWriter ncfile = null;
		try {
			// Failure to create the writer prints the stack trace and returns without writing
			// anything.
			ncfile = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, outNc);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		// add dimensions
		Dimension timeDim = ncfile.addDimension("time", NTIME);
		Dimension yDim = ncfile.addDimension("lat", NROWS);
		Dimension xDim = ncfile.addDimension("lon", NCOLS);

		// define dimension names
		String timeDimName = NetcdfUtil.getName(timeDim);
		String yDimName = NetcdfUtil.getName(yDim);
		String xDimName = NetcdfUtil.getName(xDim);

		// The space-separated names give the depth variable's shape in order: time, lat, lon.
		String dimString = Joiner.on(" ").join(timeDimName, yDimName, xDimName);

		// define Variable
		Variable sVar = ncfile.addVariable("depth", DataType.FLOAT, dimString);

		Attribute sAtt = new Attribute("long_name", "Average depth");
		sVar.addAttribute(sAtt);

		// Names the lat and lon variables defined below as the depth variable's coordinates.
		Attribute sAtt2 = new Attribute("coordinates", "lat lon");
		sVar.addAttribute(sAtt2);

		Attribute sAtt4 = new Attribute("units", "cm");
		sVar.addAttribute(sAtt4);

		Variable tVar = ncfile.addVariable("time", DataType.INT, timeDimName);

		Attribute tAtt1 = new Attribute("long_name", "Monthly");
		tVar.addAttribute(tAtt1);

		Attribute tAtt2 = new Attribute("units", "Months since 2007-01-01");
		tVar.addAttribute(tAtt2);

		// define Variable
		Variable yVar = ncfile.addVariable("lat", DataType.FLOAT, yDimName);

		Attribute yAtt = new Attribute("long_name", "latitude");
		yVar.addAttribute(yAtt);

		Attribute yAtt1 = new Attribute("standard_name", "y coordinate");
		yVar.addAttribute(yAtt1);

		Attribute yAtt2 = new Attribute("units", "degrees_north");
		yVar.addAttribute(yAtt2);

		// define Variable
		Variable xVar = ncfile.addVariable("lon", DataType.FLOAT, xDimName);

		Attribute xAtt = new Attribute("long_name", "longitude");
		xVar.addAttribute(xAtt);

		Attribute xAtt1 = new Attribute("standard_name", "x coordinate");
		xVar.addAttribute(xAtt1);

		Attribute xAtt2 = new Attribute("units", "degrees_east");
		xVar.addAttribute(xAtt2);

		// create the file
		try {
			// create ends define mode: every dimension, variable and attribute must be added
			// before this call, and data writes come after it.
			ncfile.create();
		} catch (IOException e) {

			log.error("Failed to create file <" + outNc + ">", e);
		}

		// write the data out
		try {

			// create the data
			boolean isUnsigned = false;
			ArrayInt.D1 timeArray = new ArrayInt.D1(timeDim.getLength());
			timeArray.setUnsigned(isUnsigned);
			ArrayFloat.D1 dataY = new ArrayFloat.D1(yDim.getLength());
			ArrayFloat.D1 dataX = new ArrayFloat.D1(xDim.getLength());
			int i, j, t;
			int yLen = yDim.getLength();
			// yLen is decremented before use, so row i gets START_LAT + ycellVal * (rows - 1 - i);
			// with 3 rows the values are START_LAT + 2 steps, + 1 step, then START_LAT, so the
			// first row has the largest latitude.
			for (i = 0; i < yDim.getLength(); i++) {
				yLen = yLen - 1;
				dataY.set(i, START_LAT + (ycellVal * yLen));
			}
			ncfile.write(ncfile.findVariable("lat"), dataY);

			// Longitude rises from START_LON by one xcellVal per column, so column 0 is START_LON.
			for (j = 0; j < xDim.getLength(); j++) {
				dataX.set(j, START_LON + (xcellVal * j));
			}
			ncfile.write(ncfile.findVariable("lon"), dataX);

			// Time values are the step indexes 0, 1, 2 and so on.
			for (t = 0; t < timeDim.getLength(); t++) {
				timeArray.set(t, t);
			}
			ncfile.write(ncfile.findVariable("time"), timeArray);

			/**
			 * Main Code to Read Ascii and Write to netcdf 3d
			 */

			ArrayFloat.D3 dataStage = new ArrayFloat.D3(timeDim.getLength(), yDim.getLength(), xDim.getLength());

			// read all ascii depth files from the input folder
			String[] ascFiles = AsciiIO.readAllAscii(inAscFolder, NROWS, NCOLS, NTIME, headerInfo);
			// parse each ascii file and write out the depth data in
			// a netcdf 3D file
			String[][] inData = null;
			// ascFiles[t] supplies the grid for time step t, so the list needs at least NTIME
			// entries; each cell string is parsed as a float, and a NumberFormatException
			// propagates after the finally block closes the file.
			for (t = 0; t < timeDim.getLength(); t++) {
				inData = AsciiIO.readAscii(ascFiles[t], NROWS, NCOLS, headerInfo);

				for (i = 0; i < yDim.getLength(); i++) {
					for (j = 0; j < xDim.getLength(); j++) {

						dataStage.set(t, i, j, Float.parseFloat(inData[i][j]));
					}

				}

			}

			// write
			int[] origin = new int[3];
			// The origin of zeros writes the whole array starting at the first element of each
			// dimension.
			ncfile.write(ncfile.findVariable("depth"), origin, dataStage);

		} catch (IOException e) {
			log.error("Unable to perform operation.", e);
		} catch (InvalidRangeException e) {
			log.error("Unable to perform operation.", e);
		} finally {
			// close the file
			try {
				// Closing in finally flushes the file even when reading the ASCII data fails part
				// way.
				ncfile.close();
			} catch (IOException e) {
				log.error("Failed to flush/close file <" + outNc + ">", e);
			}
		}
	}

	/**
	 * Writes one grid of numeric strings as a 2-D stage variable over y and x in a new NetCDF-3
	 * file, with axes laid out the same way as in To3DNetCDF. inData must have at least NROWS rows
	 * and NCOLS columns.
	 */
	public static void ToNetCDF(String[][] inData, String fileName, int NROWS, int NCOLS) {
		// create the file
		NetcdfWriter ncfile = null;
		try {
			ncfile = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, fileName);
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		// add dimensions
		String yVarName = "y";
		Dimension yDim = ncfile.addDimension(yVarName, NROWS);
		String xVarName = "x";
		Dimension xDim = ncfile.addDimension(xVarName, NCOLS);

		// define dimension names
		String dimString = Joiner.on(" ").join(NetcdfUtil.getName(yDim), NetcdfUtil.getName(xDim));

		// define Variable
		Variable sVar = ncfile.addVariable("stage", DataType.FLOAT, dimString);

		Attribute sAtt = new Attribute("long_name", "stage");
		sVar.addAttribute(sAtt);

		Attribute sAtt2 = new Attribute("coordinates", "x y");
		sVar.addAttribute(sAtt2);

		Attribute sAtt4 = new Attribute("units", "cm");
		sVar.addAttribute(sAtt4);

		// define Variable
		Variable yVar = ncfile.addVariable("y", DataType.FLOAT, "y");

		Attribute yAtt = new Attribute("long_name", "y coordinate of projection");
		yVar.addAttribute(yAtt);

		Attribute yAtt1 = new Attribute("standard_name", "projection_y_coordinate");
		yVar.addAttribute(yAtt1);

		Attribute yAtt2 = new Attribute("units", "degrees_north");
		yVar.addAttribute(yAtt2);

		// define Variable
		Variable xVar = ncfile.addVariable("x", DataType.FLOAT, "x");

		Attribute xAtt = new Attribute("long_name", "x coordinate of projection");
		xVar.addAttribute(xAtt);

		Attribute xAtt1 = new Attribute("standard_name", "projection_x_coordinate");
		xVar.addAttribute(xAtt1);

		Attribute xAtt2 = new Attribute("units", "degrees_east");
		xVar.addAttribute(xAtt2);

		// create the file
		try {
			ncfile.create();
		} catch (IOException e) {
			log.error("Failed to create file <" + fileName + ">", e);
		}

		// write the data out
		try {

			// create the data
			ArrayFloat.D1 dataY = new ArrayFloat.D1(yDim.getLength());
			ArrayFloat.D1 dataX = new ArrayFloat.D1(xDim.getLength());
			int i, j;
			int yLen = yDim.getLength();

			// Same descending y axis as To3DNetCDF: row i gets START_LAT + ycellVal * (NROWS - 1 -
			// i).
			for (i = 0; i < yDim.getLength(); i++) {
				yLen = yLen - 1;
				dataY.set(i, START_LAT + (ycellVal * yLen));
			}

			ncfile.write(ncfile.findVariable("y"), dataY);

			for (j = 0; j < xDim.getLength(); j++) {
				dataX.set(j, START_LON + (xcellVal * j));
			}

			ncfile.write(ncfile.findVariable("x"), dataX);

			ArrayFloat.D2 dataStage = new ArrayFloat.D2(yDim.getLength(), xDim.getLength());

			for (i = 0; i < yDim.getLength(); i++) {
				for (j = 0; j < xDim.getLength(); j++) {
					// Row i of inData maps to y index i, so the first text row lands at the
					// largest y value.
					dataStage.set(i, j, Float.parseFloat(inData[i][j]));

				}
			}

			// write
			int[] origin = new int[2];
			ncfile.write(ncfile.findVariable("stage"), origin, dataStage);

		} catch (IOException e) {
			log.error("Unable to perform operation.", e);
		} catch (InvalidRangeException e) {
			log.error("Unable to perform operation.", e);
		}

		// close the file
		try {
			// Close runs after both catch blocks, so a caught write failure still flushes and
			// closes the file.
			ncfile.close();
		} catch (IOException e) {
			log.error("Failed to flush/close file <" + fileName + ">", e);
		}

	}

}
