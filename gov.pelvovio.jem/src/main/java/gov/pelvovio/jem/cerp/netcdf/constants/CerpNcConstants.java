package gov.pelvovio.jem.cerp.netcdf.constants;

import javax.measure.Unit;
import javax.measure.quantity.Length;

import tec.uom.se.unit.MetricPrefix;
import tec.uom.se.unit.Units;

/**
 * Constants for NetCDF files of the project: length units of projected coordinates.
 */
public final class CerpNcConstants {

    public static final Unit<Length> METER = Units.METRE;

    public static final Unit<Length> KILOMETER = MetricPrefix.KILO(Units.METRE);

    private CerpNcConstants() {
    }
}
