/*
 * Message severity levels that can fire themselves as events.
 */
package gov.pelvovio.everview.dataviewer.eventproperty;

import gov.pelvovio.jem.internal.events.classes.Events;

public enum MessageEvent
{
    ERROR,
    FATAL,
    INFO,
    WARN;


    /**
     * Passes the MessageEvent class, this constant and the message to Events.firePropertyChange.
     */
    public void fire(Object p_Message)
    {
        Events.firePropertyChange(MessageEvent.class, this, p_Message);
    }
}
