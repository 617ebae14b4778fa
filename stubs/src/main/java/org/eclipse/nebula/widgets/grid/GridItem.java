/*
 * Stand-in for Nebula's org.eclipse.nebula.widgets.grid.GridItem: only the members this project
 * calls. A row of the stand-in Grid, shown as a row of its SWT Table; the row header is the
 * table's first cell.
 */
package org.eclipse.nebula.widgets.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TableItem;

public class GridItem extends Item {

    private final Grid m_Grid;

    private final TableItem m_Row;

    public GridItem(final Grid p_Parent, final int p_Style) {
        super(p_Parent, p_Style);
        m_Grid = p_Parent;
        m_Row = new TableItem(p_Parent.getTable(), SWT.NONE);
        m_Grid.addItem(this);
        addListener(SWT.Dispose, e -> {
            m_Grid.removeItem(this);
            if (!m_Row.isDisposed()) {
                m_Row.dispose();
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

    public void setHeaderText(final String p_Text) {
        checkWidget();
        m_Row.setText(0, p_Text == null ? "" : p_Text);
    }

    public String getHeaderText() {
        checkWidget();
        return m_Row.getText(0);
    }

    /** Sets the text of the cell in the grid column of the index. */
    public void setText(final int p_Column, final String p_Text) {
        checkWidget();
        m_Row.setText(m_Grid.getColumn(p_Column).getTableIndex(), p_Text == null ? "" : p_Text);
    }

    public String getText(final int p_Column) {
        checkWidget();
        return m_Row.getText(m_Grid.getColumn(p_Column).getTableIndex());
    }
}
