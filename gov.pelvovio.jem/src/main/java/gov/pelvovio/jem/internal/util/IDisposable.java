package gov.pelvovio.jem.internal.util;

/**
 * An object that holds registrations or resources which must be released when it is no longer
 * used.
 */
public interface IDisposable {

    /**
     * Releases what this object holds. Calling it twice must be harmless.
     */
    void dispose();
}
