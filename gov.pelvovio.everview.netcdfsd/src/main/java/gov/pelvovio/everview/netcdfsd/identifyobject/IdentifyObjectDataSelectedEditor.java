/*
 * Lets the selected column of editable rows be toggled with a checkbox editor, storing the new
 * flag on the row, keeping a shared selections counter in step and refreshing the viewer.
 */
package gov.pelvovio.everview.netcdfsd.identifyobject;

import gov.pelvovio.everview.netcdfsd.util.SelectionsCounter;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;

public class IdentifyObjectDataSelectedEditor extends EditingSupport {
  protected SelectionsCounter m_Counter;
  protected TableViewer m_Viewer;

  public IdentifyObjectDataSelectedEditor( TableViewer p_Viewer, SelectionsCounter p_Counter ) {
    super( p_Viewer );
    m_Viewer = p_Viewer;
    m_Counter = p_Counter;
  }

  @Override
  protected boolean canEdit( Object p_Element ) {
    return ((IdentifyObjectData) p_Element).isEditable();
  }

  @Override
  protected CellEditor getCellEditor( Object p_Element ) {
    return new CheckboxCellEditor( m_Viewer.getTable() );
  }

  @Override
  protected Object getValue( Object p_Element ) {
    return ((IdentifyObjectData) p_Element).isSelected();
  }

  @Override
  protected void setValue( Object p_Element, Object p_Value ) {
    // The value is read back through toString, so any value whose text is not "true", ignoring
    // case, counts as unselected.
    Boolean selected = Boolean.parseBoolean( p_Value.toString() );
    ((IdentifyObjectData) p_Element).setSelected( selected );
    // The counter moves by the new value alone, without comparing it to the old flag, so it stays
    // accurate only while each edit flips the state.
    if ( selected == true ) {
      m_Counter.increment();
    } else {
      m_Counter.decrement();
    }
    m_Viewer.refresh();
  }
}
