package gov.pelvovio.jem.internal.view.classes;

import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.ViewPart;

/**
 * Base class of views that are workbench view parts. The workbench builds the widgets through
 * createPartControl; createView only returns the part. Like AbstractView it fires property changes
 * whose source is the part and whose name is the key's text.
 */
public abstract class AbstractViewPart extends ViewPart implements IView {

    /**
     * Named after the concrete class.
     */
    protected final Logger log = Logger.getLogger(getClass());

    private final PropertyChangeSupport m_PropertyChangeSupport;

    protected AbstractViewPart() {
        super();
        m_PropertyChangeSupport = new PropertyChangeSupport(this);
    }

    /**
     * The workbench creates the part's widgets in createPartControl, so there is nothing left to
     * build here.
     */
    @Override
    public IView createView() {
        return this;
    }

    /**
     * Releases the part and removes all property change listeners.
     */
    @Override
    public void dispose() {
        for (PropertyChangeListener listener : m_PropertyChangeSupport.getPropertyChangeListeners()) {
            m_PropertyChangeSupport.removePropertyChangeListener(listener);
        }
        super.dispose();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener p_Listener) {
        m_PropertyChangeSupport.addPropertyChangeListener(p_Listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener p_Listener) {
        m_PropertyChangeSupport.removePropertyChangeListener(p_Listener);
    }

    @Override
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return m_PropertyChangeSupport.getPropertyChangeListeners();
    }

    @Override
    public boolean hasListeners() {
        return m_PropertyChangeSupport.hasListeners(null);
    }

    @Override
    public void firePropertyChange(String p_PropertyName) {
        m_PropertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, p_PropertyName, null, null));
    }

    @Override
    public void firePropertyChange(String p_PropertyName, Object p_NewValue) {
        m_PropertyChangeSupport.firePropertyChange(new PropertyChangeEvent(this, p_PropertyName, null, p_NewValue));
    }

    @Override
    public void firePropertyChange(String p_PropertyName, Object p_OldValue, Object p_NewValue) {
        m_PropertyChangeSupport.firePropertyChange(p_PropertyName, p_OldValue, p_NewValue);
    }

    @Override
    public void firePropertyChange(String p_PropertyName, boolean p_OldValue, boolean p_NewValue) {
        m_PropertyChangeSupport.firePropertyChange(p_PropertyName, p_OldValue, p_NewValue);
    }

    @Override
    public void firePropertyChange(String p_PropertyName, int p_OldValue, int p_NewValue) {
        m_PropertyChangeSupport.firePropertyChange(p_PropertyName, p_OldValue, p_NewValue);
    }

    /**
     * Fires an event named after the key, with no values.
     */
    public void firePropertyChange(Object p_Key) {
        firePropertyChange(String.valueOf(p_Key));
    }

    /**
     * Fires an event named after the key, with the given new value.
     */
    public void firePropertyChange(Object p_Key, Object p_NewValue) {
        firePropertyChange(String.valueOf(p_Key), p_NewValue);
    }

    /**
     * Fires an event named after the key, with the given old and new values.
     */
    public void firePropertyChange(Object p_Key, Object p_OldValue, Object p_NewValue) {
        firePropertyChange(String.valueOf(p_Key), p_OldValue, p_NewValue);
    }

    /**
     * Turns a widget event into a property change named after the widget's "PROPERTY_NAME" data,
     * with the widget event as the new value. Events of widgets without that data are ignored.
     */
    protected void fireWidgetPropertyChange(TypedEvent p_Event) {
        Object propertyName = AbstractView.widgetPropertyName(p_Event);
        if (propertyName == null) {
            log.debug("Widget event without a property name ignored: " + p_Event);
            return;
        }
        firePropertyChange(propertyName, p_Event);
    }

    /**
     * The shell of the part's site, or the active workbench window's shell before the part is
     * placed in a site.
     */
    @Override
    public Shell getShell() {
        if (getSite() != null && getSite().getShell() != null) {
            return getSite().getShell();
        }
        return AbstractView.findDefaultShell(log);
    }

    @Override
    public void runInSyncUIThread(RunnableChecked p_Runnable) {
        AbstractView.syncExec(log, p_Runnable);
    }

    @Override
    public void runInAsyncUIThread(RunnableChecked p_Runnable) {
        AbstractView.asyncExec(log, p_Runnable);
    }

    @Override
    public String showFilePrompt(String p_Title, int p_Style, String[] p_FilterNames,
            String[] p_FilterExtensions, String p_FilterPath) {
        return AbstractView.openFileDialog(log, getShell(), p_Title, p_Style, p_FilterNames,
                p_FilterExtensions, p_FilterPath);
    }

    @Override
    public String[] showMultiFilePrompt(String p_Title, String[] p_FilterNames,
            String[] p_FilterExtensions, String p_FilterPath) {
        return AbstractView.openMultiFileDialog(log, getShell(), p_Title, p_FilterNames,
                p_FilterExtensions, p_FilterPath);
    }

    @Override
    public String showFolderPathPrompt(String p_Title, String p_Message, String p_FilterPath) {
        return AbstractView.openDirectoryDialog(log, getShell(), p_Title, p_Message, p_FilterPath);
    }

    @Override
    public <T> T showChoiceDialog(T[] p_Choices) {
        return AbstractView.openChoiceDialog(log, getShell(), p_Choices);
    }

    @Override
    public void showErrorDialog(String p_Message) {
        AbstractView.openMessageDialog(log, getShell(), MessageDialog.ERROR, "Error", p_Message);
    }

    @Override
    public void showInfoDialog(String p_Message) {
        AbstractView.openMessageDialog(log, getShell(), MessageDialog.INFORMATION, "Information",
                p_Message);
    }

    @Override
    public boolean openQuestion(String p_Title, String p_Message) {
        return AbstractView.openQuestionDialog(log, getShell(), p_Title, p_Message);
    }
}
