package gov.pelvovio.jem.internal.events.classes;

import static com.google.common.base.Preconditions.checkNotNull;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The application-wide event bus. Listeners added here receive every event fired through
 * firePropertyChange; models fire to their own listeners only. The source of an event fired here
 * is the given source object, often the class of an event enum, and its property name is the text
 * of the key. Events are delivered on the calling thread; a listener that throws is logged and the
 * others still receive the event.
 */
public final class Events {

    private static final Logger s_Log = Logger.getLogger(Events.class);

    private static final List<PropertyChangeListener> s_Listeners = new CopyOnWriteArrayList<>();

    private Events() {
    }

    /**
     * Adds a listener to the bus; adding the same listener twice has no further effect.
     */
    public static void addPropertyChangeListener(PropertyChangeListener p_Listener) {
        checkNotNull(p_Listener, "Listener cannot be null.");
        if (!s_Listeners.contains(p_Listener)) {
            s_Listeners.add(p_Listener);
        }
    }

    public static void removePropertyChangeListener(PropertyChangeListener p_Listener) {
        s_Listeners.remove(p_Listener);
    }

    public static PropertyChangeListener[] getPropertyChangeListeners() {
        return s_Listeners.toArray(new PropertyChangeListener[0]);
    }

    public static void firePropertyChange(Object p_Source, Object p_Key) {
        firePropertyChange(p_Source, p_Key, null, null);
    }

    public static void firePropertyChange(Object p_Source, Object p_Key, Object p_NewValue) {
        firePropertyChange(p_Source, p_Key, null, p_NewValue);
    }

    /**
     * Fires an event from the given source to every bus listener, unless the old and new values
     * are equal and not null.
     */
    public static void firePropertyChange(Object p_Source, Object p_Key, Object p_OldValue, Object p_NewValue) {
        checkNotNull(p_Source, "Source cannot be null.");
        if (p_OldValue != null && p_OldValue.equals(p_NewValue)) {
            return;
        }

        PropertyChangeEvent event =
                new PropertyChangeEvent(p_Source, String.valueOf(p_Key), p_OldValue, p_NewValue);
        for (PropertyChangeListener listener : s_Listeners) {
            try {
                listener.propertyChange(event);
            } catch (RuntimeException e) {
                s_Log.error(String.format("Listener %s failed on event %s from %s.", listener,
                        event.getPropertyName(), p_Source), e);
            }
        }
    }
}
