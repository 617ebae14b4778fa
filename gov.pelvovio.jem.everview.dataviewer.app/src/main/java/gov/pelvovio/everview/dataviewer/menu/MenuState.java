/*
 * Holds the single state provider for general menu types. Its constructor registers it as the
 * static instance and enables every MenuType before any caller toggles one.
 */
package gov.pelvovio.everview.dataviewer.menu;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.everview.dataviewer.api.util.MenuType;

/**
 * Controlling state of the menu
 */
public class MenuState extends AbstractMenuState<MenuType> {

	private static IMenuState<MenuType> INSTANCE = null;
	

	/**
	 * Getter for instance
	 * @return The instance, or null if none has been created
	 */
	public static synchronized IMenuState<MenuType> getInstance() {
		return INSTANCE;
	}


	/**
	 * Setter for the instance of the menu state
	 * @param p_Instance The instance that is getting set for the menu state
	 */
	private static synchronized void setInstance(IMenuState<MenuType> p_Instance) {
		INSTANCE = p_Instance;
	}

	/**
	 * Creates an instance of the class.
	 * Initializes all the menu types. Will throw an exception if the instance is not null
	 */
	public MenuState() {	
		Preconditions.checkState(INSTANCE == null, 
				"Instance already initialized.");
		setInstance(this);
		
		// Create menu states
		for(MenuType type : MenuType.values()) {
			// Every enum value gets an entry, so getProvidedSourceNames lists the state ID of
			// every MenuType and isEnabled finds a value for each.
			m_States.put(type, true);
		}
	}
}
