package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * Holds the plug-in identifier.
 */
public class Plugin {
	// The plug-in ID
	public static final String ID = "gov.pelvovio.jem.everview.dataviewer.util"; //$NON-NLS-1$
}
