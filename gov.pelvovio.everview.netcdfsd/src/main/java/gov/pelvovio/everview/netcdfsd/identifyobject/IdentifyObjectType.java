package gov.pelvovio.everview.netcdfsd.identifyobject;

/** 
 * Type for an identify object.
 */
public enum IdentifyObjectType {
	/**
	 * The editor's combo lists the same constants in a different order, so do not depend on
	 * ordinal order.
	 */
	MULTILINE,
	MULTIPOINT,
	POINT,
	POLYGON
}
