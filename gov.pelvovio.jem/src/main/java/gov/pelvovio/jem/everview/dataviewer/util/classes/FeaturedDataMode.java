package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * The mode of a featured data plot panel.
 */
public enum FeaturedDataMode {
	
	///////////////////////
	// Enum declarations //
	///////////////////////
	
	ANIMATE, IDENTIFY, NAVIGATE;


}
