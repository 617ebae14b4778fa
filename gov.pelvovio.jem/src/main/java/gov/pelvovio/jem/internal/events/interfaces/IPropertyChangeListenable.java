package gov.pelvovio.jem.internal.events.interfaces;

import java.beans.PropertyChangeListener;

/**
 * An object that other objects can listen to through java.beans property change events. The
 * property name of a fired event is the text of the key it was fired with (for an enum constant its
 * name), so listeners can turn it back with the enum's valueOf.
 */
public interface IPropertyChangeListenable {

    void addPropertyChangeListener(PropertyChangeListener p_Listener);

    void removePropertyChangeListener(PropertyChangeListener p_Listener);

    PropertyChangeListener[] getPropertyChangeListeners();

    boolean hasListeners();

    /**
     * Fires an event with no old and no new value.
     */
    void firePropertyChange(String p_PropertyName);

    /**
     * Fires an event with the given new value and no old value, so it always reaches the
     * listeners.
     */
    void firePropertyChange(String p_PropertyName, Object p_NewValue);

    /**
     * Fires an event unless both values are equal and not null.
     */
    void firePropertyChange(String p_PropertyName, Object p_OldValue, Object p_NewValue);

    void firePropertyChange(String p_PropertyName, boolean p_OldValue, boolean p_NewValue);

    void firePropertyChange(String p_PropertyName, int p_OldValue, int p_NewValue);
}
