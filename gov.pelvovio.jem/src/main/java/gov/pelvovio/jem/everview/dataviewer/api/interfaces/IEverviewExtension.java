package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

/**
 * A plug-in that extends the data viewer through the extension point
 * gov.pelvovio.everview.dataviewer.api.extension. The viewer also looks up the optional methods
 * getContactInformation, getMajorAPIVersion, getMinorAPIVersion, getMajorAPIVersionMin and
 * getMinorAPIVersionMin by name to check the API versions the extension supports.
 */
public interface IEverviewExtension {

	/** The unique identifier of the extension, usually its plug-in ID. */
	String getIdentifier();

	/** The name shown to the user. */
	String getName();

	/** Called once the workbench window is open. */
	void postStartup();

	/** Called before the workbench shuts down. */
	void preShutdown();

	/** Called before the workbench window opens. */
	void preStartup();

	/** Hands the extension its handle to the viewer's API. */
	void setAPI(IEverviewGlobalAPI p_APIHandle);
}
