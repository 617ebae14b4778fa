package gov.pelvovio.jem.everview.dataviewer.api.util;

/**
 * The commands of the File menu whose enablement can be switched.
 */
public enum FileMenuCommandType implements IMenuType {

	ADD_GLOBE_SECTION,
	OPEN_EVERVIEW_STATE_FILE,
	SAVE_EVERVIEW_STATE_FILE;

	@Override
	public String stateID() {
		return "gov.pelvovio.jem.everview.dataviewer.menu.file." + name().toLowerCase();
	}
}
