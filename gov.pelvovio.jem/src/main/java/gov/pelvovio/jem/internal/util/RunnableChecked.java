package gov.pelvovio.jem.internal.util;

/**
 * A Runnable whose body may throw checked exceptions. run() calls runChecked() and rethrows a
 * checked exception wrapped in a RuntimeException, so the object can be handed to any API that
 * takes a Runnable (for example Display.syncExec). Being a functional interface, it can be written
 * as a lambda.
 */
@FunctionalInterface
public interface RunnableChecked extends Runnable {

    /**
     * The work to run.
     *
     * @throws Exception any failure of the work
     */
    void runChecked() throws Exception;

    @Override
    default void run() {
        try {
            runChecked();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
