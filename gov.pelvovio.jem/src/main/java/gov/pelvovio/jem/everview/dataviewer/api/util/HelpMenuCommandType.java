package gov.pelvovio.jem.everview.dataviewer.api.util;

/**
 * The commands of the Help menu whose enablement can be switched.
 */
public enum HelpMenuCommandType implements IMenuType {

	WELCOME,
	ABOUT;

	@Override
	public String stateID() {
		return "gov.pelvovio.jem.everview.dataviewer.menu.help." + name().toLowerCase();
	}
}
