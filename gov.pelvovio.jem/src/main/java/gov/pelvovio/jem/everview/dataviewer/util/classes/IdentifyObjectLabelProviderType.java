package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * Supported identify object label providers.
 *
 */
public enum IdentifyObjectLabelProviderType {
	/**
	 * Provider returns the area of the geometry.
	 */
	AREA,

	/**
	 * Provider returns the value of the geometry.
	 */
	STANDARD;
}
