package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * The source where a layer is loaded from.
 *
 */
public enum LoadSource {
	/**
	 * Signals the layer is loaded from the loader dialog.
	 */
	LOADER_DIALOG,

	/**
	 * Signals the layer is loaded from a state file.
	 */
	STATE_FILE;
}
