package gov.pelvovio.jem.internal.model.interfaces;

/**
 * A builder that collects settings step by step and creates the object at the end.
 *
 * @param <T> the type built
 */
public interface IBuilder<T> {

    /**
     * Creates the object from the settings given so far.
     *
     * @throws Exception when the settings are incomplete or the object cannot be created
     */
    T build() throws Exception;
}
