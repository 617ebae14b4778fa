package gov.pelvovio.jem.internal.model.classes;

import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.beans.PropertyChangeEvent;

import org.apache.log4j.Logger;

/**
 * Base class of models. Every event the model fires reaches its own listeners first and is then
 * passed on to the application bus (Events), so bus listeners hear all models; a listener that is
 * registered both on the model and on the bus gets the event once. isValid reports whether
 * validateModel passes.
 */
public abstract class AbstractModel extends PropertyChangeListenable implements IModel {

    /**
     * Named after the concrete class.
     */
    protected final Logger log = Logger.getLogger(getClass());

    protected AbstractModel() {
        super();
    }

    @Override
    public String getModelName() {
        return getClass().getSimpleName();
    }

    @Override
    public Boolean isValid() {
        try {
            validateModel();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void firePropertyChangeEvent(PropertyChangeEvent p_Event) {
        super.firePropertyChangeEvent(p_Event);
        Events.relay(p_Event, getPropertyChangeListeners());
    }
}
