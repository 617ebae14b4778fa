package gov.pelvovio.jem.everview.dataviewer.api.util;

/**
 * The top level menus of the viewer's menu bar.
 */
public enum MenuType implements IMenuType {

	FILE,
	VIEW,
	WINDOW,
	HELP;

	@Override
	public String stateID() {
		return "gov.pelvovio.jem.everview.dataviewer.menu." + name().toLowerCase();
	}
}
