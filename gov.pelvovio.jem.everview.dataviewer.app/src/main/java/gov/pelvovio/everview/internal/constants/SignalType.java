package gov.pelvovio.everview.internal.constants;

/**
 * The enum representing the various signals that will be broadcast using
 * persistent preference store values.
 */
public enum SignalType {
  /** Notify listeners that the API is ready (startup complete).*/
  API_READY,
  /** Notify listeners of post-startup activities. */
  POST_STARTUP,
  /** Notify listeners of pre-shutdown activities. */
  PRE_SHUTDOWN,
  /** Notify listeners of pre-startup activities.  */
  PRE_STARTUP
}
