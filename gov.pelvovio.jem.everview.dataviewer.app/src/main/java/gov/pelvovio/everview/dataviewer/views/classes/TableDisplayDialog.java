/*
 * Wraps a JFace dialog that shows a list of entries in a resizable table with a single Close
 * button, and opening it does not block the caller. Table configuration, entries and title may be
 * set before the window exists. They are kept in fields and applied when createDialogArea builds
 * the table, while calls made later update the live widgets directly.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.views.interfaces.ITableDisplayDialog;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TableDisplayDialog<T> extends AbstractJFaceDialog 
                                   implements ITableDisplayDialog<T> {
  private Composite m_Container;
  private ImmutableList<T> m_InitialEntries;
  private TableViewer m_TableViewer;
  private ITableViewerData<T> m_TableViewerData;
  private String m_Title;
  
  public TableDisplayDialog() {
    super(ViewUtil.getShell());
    // open returns at once instead of waiting for the dialog to close.
    setBlockOnOpen(false);
  }
  
  private void addListeners() {}
  
  @Override
  protected Dialog createDialog(Shell p_ParentShell) {
    return new Dialog(p_ParentShell) {
      @Override
      protected void createButtonsForButtonBar(Composite p_Parent) {
        // The only button uses the OK id but shows the Close label, so pressing it ends the dialog
        // through the normal OK path.
        createButton(p_Parent, 
            IDialogConstants.OK_ID, 
            IDialogConstants.CLOSE_LABEL, 
            true);
      }
      
      @Override
      protected Control createDialogArea(Composite p_Parent) {
        Preconditions.checkNotNull(m_TableViewerData, 
            "Table view data not set. This is required before opening.");
        
        // Applies a title that setTitle stored before the shell existed.
        if (m_Title != null) {
          super.getShell().setText(m_Title);
        }
        
        m_Container = (Composite) super.createDialogArea(p_Parent);
        m_Container.setLayout(new GridLayout(1, false));
        
        m_TableViewer = TableViewerUtil.createTableViewer(
            m_Container,
            new GridData(SWT.FILL, SWT.FILL,
                true, true, 1, 1),
            m_TableViewerData);
        
        // Now that the table is built, replays the entries stored before the viewer existed.
        if (m_InitialEntries != null) {
          setEntries(m_TableViewerData, m_InitialEntries);
        }
        
        addListeners();
        
        return m_Container;
      }
      
      @Override
      protected Point getInitialSize() {
        return m_This.getInitialSize();
      }

      @Override
      protected boolean isResizable() {
        return true;
      }
      
      @Override
      protected void okPressed() {
        super.okPressed();
      }
    };
  }
  /**
   * @see ITableDisplayDialog#setEntries(ITableViewerData, ImmutableList)
   */
  @Override
  public void setEntries(ITableViewerData<T> p_TableConfigData,
                         ImmutableList<T> p_Entries) {
    if (p_TableConfigData != null) {
      m_TableViewerData = p_TableConfigData;
    }
    
    // Entries are always remembered for the next time the dialog area is built; while the table is
    // live they also go straight to the viewer as an array. A null configuration keeps the one
    // already stored.
    m_InitialEntries = p_Entries;
    if (m_TableViewer == null || m_TableViewer.getControl().isDisposed()) {
      m_InitialEntries = p_Entries;
    }
    else {
      m_TableViewer.setInput(p_Entries.toArray());
    }
  }
  @Override
  public void setTitle(String p_Title) {
    // Sets the title on the shell at once when the shell exists; otherwise keeps it for
    // createDialogArea to apply.
    if (getShell() != null) {
      getShell().setText(p_Title);
    } else {
      m_Title = p_Title;
    }
  }
  
}
