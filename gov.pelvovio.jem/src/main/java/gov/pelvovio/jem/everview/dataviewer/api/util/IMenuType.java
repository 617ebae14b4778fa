package gov.pelvovio.jem.everview.dataviewer.api.util;

/**
 * A menu or menu command whose enablement is published to the workbench as a source state.
 */
public interface IMenuType {

	/**
	 * The source name under which the enablement state is published; menu contributions test it
	 * with the values "enabled" and "disabled".
	 */
	String stateID();
}
