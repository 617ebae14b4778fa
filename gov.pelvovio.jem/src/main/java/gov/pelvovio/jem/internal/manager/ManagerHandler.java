package gov.pelvovio.jem.internal.manager;

/**
 * Holds a manager for those who need it; implementations decide how the manager is kept (for
 * example in a static field, so every handler shares one).
 *
 * @param <M> the manager type
 */
public interface ManagerHandler<M> {

    /**
     * The manager held, or null when none is set yet.
     */
    M getManager();

    void setManager(M p_Manager);
}
