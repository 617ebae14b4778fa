/*
 * Base for small modal dialogs that place their controls on a two-column grid under a full-width
 * prompt label and report the user's choices to property-change listeners. Subclasses supply the
 * OK action through createOkListener. The constructor calls it before the subclass constructor
 * body runs, so that listener may touch subclass widgets only when it fires. close hands the
 * chosen values to listeners as the new value of a "changed" event and then closes the shell.
 */
package gov.pelvovio.everview.netcdfsd.dialogs;

import gov.pelvovio.everview.common.listeners.DefaultedSelectionListener;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractSimpleDialog extends PropertyChangeListenable
{    
    protected Shell m_DialogShell;
    protected DefaultedSelectionListener m_okButtonListener;
    private final Shell m_Parent;
    protected AbstractSimpleDialog m_ThisDialog = this;
    
    public AbstractSimpleDialog(Shell p_Parent, int p_width, int p_height, String p_Title, String p_Text)
    {
        m_Parent = p_Parent;
        m_DialogShell = new Shell( p_Parent, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        m_DialogShell.setSize(p_width, p_height);
                
        createOkListener();
        
        m_DialogShell.setLayout(new GridLayout(2,false));
        m_DialogShell.setText(p_Title);
        Label actionLabel = new Label( m_DialogShell, SWT.NONE);
        actionLabel.setLayoutData( new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
        actionLabel.setText(p_Text);        
    }
    
    public void close(Object [] p_selections)
    {        
        m_ThisDialog.m_PropertyChangeSupport.firePropertyChange("changed", new Object[0], p_selections);
        m_DialogShell.close();        
    }
    
    protected abstract void createOkListener();
    
    public void open()
    {
        Rectangle parentSize = m_Parent.getBounds();
        Rectangle mySize = m_DialogShell.getBounds();

        // Centres the dialog on the parent: a 300-wide dialog over an 800-wide parent at x 100
        // lands at x 350.
        Integer locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        Integer locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        m_DialogShell.setLocation(new Point(locationX, locationY));
        
        m_DialogShell.open();
    }
}
