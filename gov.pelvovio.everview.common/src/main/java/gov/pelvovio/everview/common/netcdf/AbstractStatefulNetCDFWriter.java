package gov.pelvovio.everview.common.netcdf;

/**
 * A base class for a stateful NetCDF file writer.
 */
public abstract class AbstractStatefulNetCDFWriter extends
    AbstractNetCDFWriterModel {
}
