package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * The communication channel associated with a date synchronization.
 */
public enum DateSyncChannel {
	
	///////////
	// Enums //
	///////////
	
	CHANNEL_A, NO_CHANNEL;

}
