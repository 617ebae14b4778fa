/*
 * Holds the text, attached data object and checked state for one check box entry; all three can be
 * changed through setters.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

public class CheckBoxData {
	
	/////////////
	// Objects //
	/////////////

	private Object m_Data;
	
	//////////////
	// Booleans //
	//////////////
	
	private Boolean m_Selection;
	
	/////////////
	// Strings //
	/////////////
	
	private String m_Text;
	
	
	public CheckBoxData(String p_Text, Object p_Data, Boolean p_Selection) {
		m_Text = p_Text;
		m_Data = p_Data;
		m_Selection = p_Selection;
	}

	////////////////////
	// Getter methods //
	////////////////////
	
	public Object getData() {
		return m_Data;
	}
	
	public boolean getSelection() {
		// The Boolean field is unboxed here, so a null selection passed to the constructor makes
		// this throw NullPointerException.
		return m_Selection;
	}
	
	public String getText() {
		return m_Text;
	}
	
	////////////////////
	// Setter methods //
	////////////////////
	
	public void setData(Object p_Data) {
		m_Data = p_Data;
	}
	
	public void setSelection(boolean p_Selection) {
		m_Selection = p_Selection;
	}
	
	public void setText(String p_Text) {
		m_Text = p_Text;
	}
}
