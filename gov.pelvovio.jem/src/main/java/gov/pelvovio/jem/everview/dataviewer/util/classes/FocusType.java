package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * The <code>FocusType</code> class represents different focus types.
 */
public enum FocusType {
	
	///////////
	// Enums //
	///////////
	
	CENTER, CENTER_AND_ZOOM, NONE, ZOOM;

}
