/*
 * Stand-in for Nebula's org.eclipse.nebula.widgets.grid.Grid: only the members this project
 * calls. A composite holding an SWT Table whose first column shows the row headers; the grid's
 * columns are the table's columns after it.
 */
package org.eclipse.nebula.widgets.grid;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class Grid extends Composite {

    private static final int ROW_HEADER_WIDTH = 80;

    private final Table m_Table;

    private final TableColumn m_RowHeaderColumn;

    private final List<GridColumn> m_Columns = new ArrayList<>();

    private final List<GridItem> m_Items = new ArrayList<>();

    /** Style: SWT.H_SCROLL, SWT.V_SCROLL, SWT.BORDER, SWT.SINGLE or SWT.MULTI. */
    public Grid(final Composite p_Parent, final int p_Style) {
        super(p_Parent, SWT.NONE);
        setLayout(new FillLayout());
        m_Table = new Table(this, p_Style | SWT.FULL_SELECTION);
        m_RowHeaderColumn = new TableColumn(m_Table, SWT.LEFT);
        m_RowHeaderColumn.setWidth(0);
        m_RowHeaderColumn.setResizable(false);
    }

    Table getTable() {
        return m_Table;
    }

    void addColumn(final GridColumn p_Column) {
        m_Columns.add(p_Column);
    }

    void removeColumn(final GridColumn p_Column) {
        m_Columns.remove(p_Column);
    }

    void addItem(final GridItem p_Item) {
        m_Items.add(p_Item);
    }

    void removeItem(final GridItem p_Item) {
        m_Items.remove(p_Item);
    }

    public void setHeaderVisible(final boolean p_Visible) {
        checkWidget();
        m_Table.setHeaderVisible(p_Visible);
    }

    public void setRowHeaderVisible(final boolean p_Visible) {
        checkWidget();
        // Here the row header is a table column of fixed 80-pixel width, hidden by width 0, while
        // Nebula's Grid draws its own row headers and sizes them to their content.
        m_RowHeaderColumn.setWidth(p_Visible ? ROW_HEADER_WIDTH : 0);
        m_RowHeaderColumn.setResizable(p_Visible);
    }

    public int getColumnCount() {
        checkWidget();
        return m_Columns.size();
    }

    public GridColumn getColumn(final int p_Index) {
        checkWidget();
        if (p_Index < 0 || p_Index >= m_Columns.size()) {
            SWT.error(SWT.ERROR_INVALID_RANGE);
        }
        return m_Columns.get(p_Index);
    }

    public GridItem[] getItems() {
        checkWidget();
        return m_Items.toArray(new GridItem[0]);
    }

    public int getItemCount() {
        checkWidget();
        return m_Items.size();
    }

    /** Removes and disposes all rows. */
    public void removeAll() {
        checkWidget();
        for (final GridItem item : getItems()) {
            item.dispose();
        }
        m_Table.removeAll();
    }

    @Override
    public void setEnabled(final boolean p_Enabled) {
        super.setEnabled(p_Enabled);
        m_Table.setEnabled(p_Enabled);
    }
}
