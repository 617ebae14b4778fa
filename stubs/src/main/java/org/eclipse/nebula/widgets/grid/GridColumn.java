/*
 * Stand-in for Nebula's org.eclipse.nebula.widgets.grid.GridColumn: only the members this project
 * calls. A column of the stand-in Grid, shown as a column of its SWT Table.
 */
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableColumn;

public class GridColumn extends Item {

    private final Grid m_Grid;

    private final TableColumn m_Column;

    /** Style: SWT.LEFT, SWT.RIGHT or SWT.CENTER for the cell alignment (SWT.NONE is left). */
    public GridColumn(final Grid p_Parent, final int p_Style) {
        super(p_Parent, p_Style);
        m_Grid = p_Parent;
        final int align = p_Style & (SWT.LEFT | SWT.RIGHT | SWT.CENTER);
        m_Column = new TableColumn(p_Parent.getTable(), align == 0 ? SWT.LEFT : align);
        m_Grid.addColumn(this);
        addListener(SWT.Dispose, e -> {
            m_Grid.removeColumn(this);
            if (!m_Column.isDisposed()) {
                m_Column.dispose();
            }
        });
    }

    @Override
    protected void checkSubclass() {
        // Subclassing Item is allowed here.
    }

    public Grid getParent() {
        return m_Grid;
    }

    @Override
    public void setText(final String p_Text) {
        super.setText(p_Text);
        m_Column.setText(p_Text);
    }

    public void setWidth(final int p_Width) {
        checkWidget();
        m_Column.setWidth(p_Width);
    }

    public int getWidth() {
        checkWidget();
        return m_Column.getWidth();
    }

    /** The index of this column's cells in the table rows (after the row-header column). */
    int getTableIndex() {
        return m_Grid.getTable().indexOf(m_Column);
    }
}
