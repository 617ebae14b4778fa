package gov.pelvovio.jem.internal.model.classes;

import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import org.apache.log4j.Logger;

/**
 * Base class of models. The events a model fires reach its own listeners only; what is meant for
 * the whole application is fired on the bus (Events) by its callers. isValid reports whether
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
}
