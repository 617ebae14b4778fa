/*
 * Declares how a per-type enabled flag is read and changed, with the flags exposed as an Eclipse
 * source provider.
 */
package gov.pelvovio.everview.dataviewer.menu;

import org.eclipse.ui.ISourceProvider;

/**
 * Interface for controlling menu command states.
 */
public interface IMenuState<IMenuType> extends ISourceProvider {
	
	/**
	 * The string values published for each type's state variable, chosen by the flag's boolean
	 * value.
	 */
	public static final String DISABLED = "disabled";
	public static final String ENABLED = "enabled";


	/**
	 * Getter for enabled
	 * @param p_Type The menu type that is intended to be enabled
	 * @return If the provided menu type is enabled or not
	 */
	boolean isEnabled(IMenuType p_Type);


	/**
	 * Setter for enabled
	 * @param p_Type The menu type that is intended to be enabled
	 * @param p_IsEnabled If the menu type is to be enabled or not
	 */
	void setEnabled(IMenuType p_Type, boolean p_IsEnabled);
 }
