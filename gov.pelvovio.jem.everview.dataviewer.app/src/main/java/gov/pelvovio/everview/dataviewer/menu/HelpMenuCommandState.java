/*
 * Holds the single state provider for help menu commands. Constructing it registers it for
 * getInstance and marks every HelpMenuCommandType enabled, so each type has an entry before
 * isEnabled is called.
 */
package gov.pelvovio.everview.dataviewer.menu;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.everview.dataviewer.api.util.HelpMenuCommandType;

/**
 * Controlling state of the help menu commands.
 */
public class HelpMenuCommandState extends AbstractMenuState<HelpMenuCommandType> {

	private static IMenuState<HelpMenuCommandType> INSTANCE = null;
	

	/**
	 * Getter for instance
	 * @return The instance, or null if none has been created
	 */
	public static synchronized IMenuState<HelpMenuCommandType> getInstance() {
		return INSTANCE;
	}


	/**
	 * Setter for the instance of IMenuState
	 * @param p_Instance The instance to be set
	 */
	private static synchronized void setInstance(IMenuState<HelpMenuCommandType> p_Instance) {
		INSTANCE = p_Instance;
	}


	/**
	 * Creates an instance of the HelpMenuCommandState class.
	 * Sets each menu state to enabled
	 */
	public HelpMenuCommandState() {	
		// Throws IllegalStateException if a provider was already built, which keeps the static
		// instance from being replaced.
		Preconditions.checkState(INSTANCE == null, 
				"Instance already initialized.");
		setInstance(this);
		
		// Create menu states
		for(HelpMenuCommandType type : HelpMenuCommandType.values()) {
			m_States.put(type, true);
		}
	}
}
