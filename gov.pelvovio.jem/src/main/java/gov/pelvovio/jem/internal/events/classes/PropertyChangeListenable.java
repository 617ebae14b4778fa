package gov.pelvovio.jem.internal.events.classes;

import gov.pelvovio.jem.internal.events.interfaces.IPropertyChangeListenable;
import gov.pelvovio.jem.internal.util.IDisposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base class for objects that fire java.beans property change events to their own listeners. The
 * source of every event is this object. Keys may be strings or any other object (usually an enum
 * constant); the property name is the key's text, so "DATA_READY" and DataModelEvent.DATA_READY
 * name the same property. As in java.beans, an event whose old and new values are equal and not
 * null is not fired.
 */
public class PropertyChangeListenable implements IPropertyChangeListenable, IDisposable {

    /**
     * Support whose source is this object. Subclasses may fire through it directly; such events
     * reach only this object's own listeners.
     */
    protected final PropertyChangeSupport m_PropertyChangeSupport;

    public PropertyChangeListenable() {
        m_PropertyChangeSupport = new PropertyChangeSupport(this);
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

    /**
     * Removes every listener of this object.
     */
    @Override
    public void dispose() {
        for (PropertyChangeListener listener : m_PropertyChangeSupport.getPropertyChangeListeners()) {
            m_PropertyChangeSupport.removePropertyChangeListener(listener);
        }
    }

    @Override
    public void firePropertyChange(String p_PropertyName) {
        firePropertyChangeEvent(new PropertyChangeEvent(this, p_PropertyName, null, null));
    }

    @Override
    public void firePropertyChange(String p_PropertyName, Object p_NewValue) {
        firePropertyChangeEvent(new PropertyChangeEvent(this, p_PropertyName, null, p_NewValue));
    }

    @Override
    public void firePropertyChange(String p_PropertyName, Object p_OldValue, Object p_NewValue) {
        firePropertyChangeEvent(new PropertyChangeEvent(this, p_PropertyName, p_OldValue, p_NewValue));
    }

    @Override
    public void firePropertyChange(String p_PropertyName, boolean p_OldValue, boolean p_NewValue) {
        firePropertyChange(p_PropertyName, Boolean.valueOf(p_OldValue), Boolean.valueOf(p_NewValue));
    }

    @Override
    public void firePropertyChange(String p_PropertyName, int p_OldValue, int p_NewValue) {
        firePropertyChange(p_PropertyName, Integer.valueOf(p_OldValue), Integer.valueOf(p_NewValue));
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
     * Every fire method ends here.
     */
    protected void firePropertyChangeEvent(PropertyChangeEvent p_Event) {
        m_PropertyChangeSupport.firePropertyChange(p_Event);
    }
}
