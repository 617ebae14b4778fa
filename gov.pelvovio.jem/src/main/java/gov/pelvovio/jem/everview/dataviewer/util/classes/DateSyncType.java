package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * The date synchronization type.
 */
public enum DateSyncType {
	
	///////////
	// Enums //
	///////////
	
	ABSOLUTE("Absolute"), RELATIVE("Relative");
	
	//////////////////////
	// Private attributes //
	//////////////////////
	
	private final String m_Description;
	
	///////////////////
	// Other methods //
	///////////////////

	/**
	 * Constructor of the date synchronization type.
	 * 
	 * @param p_Description The description of the date synchronization type.
	 */
	private DateSyncType(String p_Description) {
		// The description is the text shown for the type, for example "Absolute" for ABSOLUTE.
		m_Description = p_Description;
	}
	
	////////////////////
	// Getter methods //
	////////////////////
	
	/**
	 * Gets the description of the date synchronization type.
	 * 
	 * @return The description of the date synchronization type.
	 */
	public String getDescription() {
		return m_Description;
	}

}
