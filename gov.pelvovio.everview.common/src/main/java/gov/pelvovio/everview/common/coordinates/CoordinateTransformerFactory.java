/*
 * Builds the CoordinateTransformer subclass that matches a grid's projection, after reading the
 * units of its x and y axis variables from their "units" attributes. Unit text is parsed first by
 * the javax.measure format service and, failing that, against fixed lists of common names. A null
 * result means the grid has no projection, the projection type is not one handled here, or the
 * transformer's constructor threw.
 */
package gov.pelvovio.everview.common.coordinates;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;

import java.util.Arrays;
import java.util.List;

import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.quantity.Angle;
import javax.measure.spi.ServiceProvider;

import org.geotools.referencing.datum.DefaultEllipsoid;

import tec.uom.se.unit.Units;

import ucar.nc2.Attribute;
import ucar.nc2.Variable;
import ucar.nc2.dt.grid.GeoGrid;
import ucar.nc2.dt.grid.GridDataset;
import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.geoloc.projection.AlbersEqualArea;
import ucar.unidata.geoloc.projection.LambertAzimuthalEqualArea;
import ucar.unidata.geoloc.projection.LambertConformal;
import ucar.unidata.geoloc.projection.Mercator;
import ucar.unidata.geoloc.projection.Orthographic;
import ucar.unidata.geoloc.projection.Stereographic;
import ucar.unidata.geoloc.projection.TransverseMercator;
import ucar.unidata.geoloc.projection.UtmProjection;
import ucar.unidata.geoloc.projection.proj4.TransverseMercatorProjection;

public class CoordinateTransformerFactory {

	/**
	 * Same as the three-argument form with no ellipsoid, so projected transformers take the axes
	 * from the projection parameters or fall back to GRS80.
	 */
	public static CoordinateTransformer GetCoordinateTransformerFactory(GridDataset m_Dataset, GeoGrid m_Grid) {
		return GetCoordinateTransformerFactory(m_Dataset, m_Grid, null);
	}
	
	public static CoordinateTransformer GetCoordinateTransformerFactory(GridDataset m_Dataset, GeoGrid m_Grid, DefaultEllipsoid p_Ellipsoid) {
		// Axis variables are found by the names of the grid's x and y dimensions.
		Variable xVar = m_Dataset.getNetcdfFile().findVariable(NetcdfUtil.getName(m_Grid.getXDimension()));
		Variable yVar = m_Dataset.getNetcdfFile().findVariable(NetcdfUtil.getName(m_Grid.getYDimension()));
		Attribute xUnitsAttr = xVar.findAttribute("units");
		Attribute yUnitsAttr = yVar.findAttribute("units");
		String xUnitsString = xUnitsAttr.getStringValue();
		String yUnitsString = yUnitsAttr.getStringValue();
		Unit<? extends Quantity> xUnit = parseUnits(xUnitsString);
		Unit<? extends Quantity> yUnit = parseUnits(yUnitsString);
		ProjectionImpl projection = m_Grid.getProjection();
		if (projection == null) {
			return null;
		}
		try {
			// Lat-lon is tested first, so any lat-lon projection gets LatLonCoordinateTransformer
			// whatever its class.
			if (projection.isLatLon()) {
				return new LatLonCoordinateTransformer(projection, xUnit, yUnit, p_Ellipsoid);
			} else if (projection instanceof TransverseMercator || projection instanceof TransverseMercatorProjection) {
				return new TransverseMercatorCoordinateTransformer(projection, xUnit, yUnit, p_Ellipsoid);
			} else if (projection instanceof UtmProjection) {
				return new UTMCoordinateTransformer(projection, xUnit, yUnit, p_Ellipsoid);
			} else if (projection instanceof Orthographic) {
				return new OrthographicCoordinateTransformer(projection, xUnit, yUnit, p_Ellipsoid);
			} else if (projection instanceof Mercator) {
				return new MercatorCoordinateTransformer(projection, xUnit, yUnit, p_Ellipsoid);
			} else if (projection instanceof LambertAzimuthalEqualArea) {
				return new LambertAzimuthalEqualAreaCoordinateTransformer(projection, xUnit, yUnit, p_Ellipsoid);
			} else if (projection instanceof LambertConformal) {
				return new LambertConformalCoordinateTransformer(projection, xUnit, yUnit, p_Ellipsoid);
			} else if (projection instanceof AlbersEqualArea) {
				return new AlbersEqualAreaCoordinateTransformer(projection, xUnit, yUnit, p_Ellipsoid);
			} else if (projection instanceof Stereographic) {
				return new StereographicCoordinateTransformer(projection, xUnit, yUnit, p_Ellipsoid);
			} else {
				return null;
			}
		} catch (Exception ex){
			return null;
		}
	}
	
	/**
	 * Matches lowercased unit text against fixed name lists; the lists share no names, so at most
	 * one assignment takes effect, and text found in none of them gives null.
	 */
	private static Unit<? extends Quantity> parseNonStandardUnits(String unitString) {
		unitString = unitString.toLowerCase();
		Unit<? extends Quantity> unit = null;
		// Foot and mile are exact multiples of the metre, and the degree is the radian times
		// pi/180.
		final Unit<? extends Quantity> foot = CerpNcConstants.METER.multiply(0.3048);
		final Unit<? extends Quantity> mile = CerpNcConstants.METER.multiply(1609.344);
		final Unit<Angle> degree = Units.RADIAN.multiply(0.017453292519943295);
		
		// North and east degree spellings map to the same angle unit, so both axes of a lat-lon
		// grid parse alike.
		List<String> degreesList = Arrays.asList("degrees", "degrees_north", "degree_north", "degree_n",
				"degrees_n", "degreen", "degreesn", "degrees_east", "degree_east", "degree_e", "degrees_e",
				"degreee", "degreese");
		if (degreesList.contains(unitString)) {
			unit = degree;
		}
		List<String> feetList = Arrays.asList("feet", "foot", "ft");
		if (feetList.contains(unitString)) {
			unit = foot;
		}
		List<String> milesList = Arrays.asList("mile", "miles");
		if (milesList.contains(unitString)) {
			unit = mile;
		}
		List<String> metersList = Arrays.asList("meter", "meters", "metre", "metres", "m");
		if (metersList.contains(unitString)) {
			unit = CerpNcConstants.METER;
		}
		return unit;
	}
	
	private static Unit<? extends Quantity> parseUnits(String unitsString) {
		Unit<? extends Quantity> unit = null;
		// Falls back to the known non-standard unit names when parsing fails.
		try {
			// Text is lowercased before parsing, so unit symbols are only ever tried in lower
			// case.
			unit = ServiceProvider.current().getUnitFormatService().getUnitFormat().parse(unitsString.toLowerCase());
		} catch (Exception e) { }
		if (unit == null) {
			unit = parseNonStandardUnits(unitsString);
		}
		if (unit == null) {
			return null;
		}
		return unit;
	}
}
