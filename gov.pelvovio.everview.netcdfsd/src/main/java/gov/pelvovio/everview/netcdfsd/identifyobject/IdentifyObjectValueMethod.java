package gov.pelvovio.everview.netcdfsd.identifyobject;

/** 
 * Value method for an identify object
 */
public enum IdentifyObjectValueMethod {
    /**
     * Read from XML by upper-case name; KML input always uses AVERAGE.
     */
    AVERAGE,
    MAXIMUM,
    MINIMUM
}
