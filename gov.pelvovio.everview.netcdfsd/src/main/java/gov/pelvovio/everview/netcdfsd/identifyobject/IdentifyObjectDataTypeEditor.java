package gov.pelvovio.everview.netcdfsd.identifyobject;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

/** 
 * Combo box editing support for the identify object type column.
 */
public class IdentifyObjectDataTypeEditor extends EditingSupport {
	/** Available cell editor choices */
	protected final String[] m_Choices;
	/**
	 * Same choices as m_Choices in the same order, so a combo index maps straight back to a type
	 * name.
	 */
	protected final List<String> m_ChoicesList;
	
	/** Identify object table viewer */
	protected TableViewer m_Viewer;
	
	/** 
	 * Creates a new IdentifyObjectDataTypeEditor object. 
	 */
	public IdentifyObjectDataTypeEditor(TableViewer p_Viewer) {
		super(p_Viewer);
		
		// Set the viewer
		m_Viewer = p_Viewer;
		
		// Set the avaialable choices
		m_Choices = new String[] {
			IdentifyObjectType.POINT.toString(),
			IdentifyObjectType.MULTIPOINT.toString(),
			IdentifyObjectType.MULTILINE.toString(),
			IdentifyObjectType.POLYGON.toString()
		};
		
		// Arrays.asList wraps m_Choices rather than copying it, so both stay in step.
		m_ChoicesList = Arrays.asList(m_Choices);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected boolean canEdit(Object p_Element) {
		// Only allow edits to editable identify objects that are not single points
		if (((IdentifyObjectData) p_Element).isEditable() && !((IdentifyObjectData) p_Element).getIdentifyObject().getType().equals(IdentifyObjectType.POINT) ) {
			return true;
		}
		
		// Points are never editable here, so a point cannot be changed into a multi-part type.
		return false;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected CellEditor getCellEditor(Object p_Element) {
		// The combo returns the index of the picked choice, which setValue maps back through
		// m_ChoicesList.
		return new ComboBoxCellEditor(m_Viewer.getTable(), m_Choices);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected Object getValue(Object p_Element) {
		// Returns -1 if the type's name is not among the choices; this column works with indexes,
		// not names.
		return m_ChoicesList.indexOf(((IdentifyObjectData) p_Element).getType().toString());
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void setValue(Object p_Element, Object p_Value) {
		int index = Integer.parseInt(p_Value.toString());
		if (index >= 0) {
			((IdentifyObjectData) p_Element).setType(IdentifyObjectType.valueOf(m_ChoicesList.get(index)));
		}
		// Refresh so the type column and any dependent columns redraw after the change.
		m_Viewer.refresh();
	}

}
