/*
 * Lists two sync channels plus a value meaning no channel.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

public enum SyncChannel {
	CHANNEL_A,
	CHANNEL_B,
	NO_CHANNEL;
}
