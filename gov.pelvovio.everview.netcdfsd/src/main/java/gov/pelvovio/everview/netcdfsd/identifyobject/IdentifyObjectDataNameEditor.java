/*
 * Lets the table's name column be edited in place for rows whose IdentifyObjectData is editable,
 * writing the typed text back as the row's name.
 */
package gov.pelvovio.everview.netcdfsd.identifyobject;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;

public class IdentifyObjectDataNameEditor extends EditingSupport {
  protected TableViewer m_Viewer;
  private CellEditor m_CellEditor;

  public IdentifyObjectDataNameEditor( TableViewer p_Viewer ) {
    super( p_Viewer );
    m_Viewer = p_Viewer;
  }

  @Override
  protected boolean canEdit( Object p_Element ) {
    return ((IdentifyObjectData) p_Element).isEditable();
  }

  @Override
  protected CellEditor getCellEditor( Object p_Element ) {
    // Created lazily once and reused for every row, since only its value changes between edits.
    if ( m_CellEditor == null ) {
      m_CellEditor = new TextCellEditor( m_Viewer.getTable() );
    }
    return m_CellEditor;
  }

  @Override
  protected Object getValue( Object p_Element ) {
    return ((IdentifyObjectData) p_Element).getName();
  }

  @Override
  protected void setValue( Object p_Element, Object p_Value ) {
    ((IdentifyObjectData) p_Element).setName( p_Value.toString() );
    // Refreshes the whole viewer so the label providers show the new name.
    m_Viewer.refresh();
  }
}
