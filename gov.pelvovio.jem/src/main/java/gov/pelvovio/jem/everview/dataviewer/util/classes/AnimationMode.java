package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * The animation mode.
 */
public enum AnimationMode {
	
	///////////
	// Enums //
	///////////
	
    DISABLED, ENABLED, PAUSE, PLAY, STOP;

}
