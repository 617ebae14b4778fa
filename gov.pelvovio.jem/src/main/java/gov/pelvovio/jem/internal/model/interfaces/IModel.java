package gov.pelvovio.jem.internal.model.interfaces;

import gov.pelvovio.jem.internal.events.interfaces.IPropertyChangeListenable;
import gov.pelvovio.jem.internal.util.IDisposable;

/**
 * A model of the model/view/presenter pattern: it holds state, fires property changes when the
 * state changes, and can check whether its state is complete.
 */
public interface IModel extends IPropertyChangeListenable, IDisposable {

    /**
     * A short name of the model, used in messages.
     */
    String getModelName();

    /**
     * Whether validateModel passes. Boxed, so implementations may narrow the meaning but callers
     * can always unbox it.
     */
    Boolean isValid();

    /**
     * Checks the model's state and throws, with a message naming the problem, when it is not
     * usable.
     */
    void validateModel() throws Exception;
}
