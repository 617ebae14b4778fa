package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * Defines a loaders type.
 *
 */
public enum LoaderType {
	/**
	 * Load from local file-system.
	 */
	LOCAL,

	/**
	 * Load from remote data source.
	 */
	REMOTE;
}
