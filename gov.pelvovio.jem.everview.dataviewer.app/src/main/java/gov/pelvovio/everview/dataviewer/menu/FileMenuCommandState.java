/*
 * Holds the single state provider for file menu commands, reachable through getInstance once it is
 * constructed. Every FileMenuCommandType starts enabled.
 */
package gov.pelvovio.everview.dataviewer.menu;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.everview.dataviewer.api.util.FileMenuCommandType;

/**
 * Controlling state of the file menu commands.
 */
public class FileMenuCommandState extends AbstractMenuState<FileMenuCommandType> {

	private static IMenuState<FileMenuCommandType> INSTANCE = null;
	

	/**
	 * Returns the instance of the FileMenuCommandState class 
	 * @return The instance, or null if none has been created
	 */
	public static synchronized IMenuState<FileMenuCommandType> getInstance() {
		return INSTANCE;
	}


	private static synchronized void setInstance(IMenuState<FileMenuCommandType> p_Instance) {
		INSTANCE = p_Instance;
	}


	/**
	 * Creates an instance of the FileMenuCommandState class.
	 */
	public FileMenuCommandState() {	
		// A second construction throws IllegalStateException, so the static instance is never
		// replaced. The instance is registered before its states are filled in.
		Preconditions.checkState(INSTANCE == null, 
				"Instance already initialized.");
		setInstance(this);
		
		// Create menu states
		for(FileMenuCommandType type : FileMenuCommandType.values()) {
			m_States.put(type, true);
		}
	}
}
