package gov.pelvovio.jem.mail.util;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.WorkbenchErrorHandler;

/**
 * The workbench's error handler for the application: every status the workbench reports is
 * written to the application log (log4j) with its exception, then handled as the workbench does
 * (shown and/or written to the platform log, as the style asks).
 */
public class ApplicationErrorHandler extends WorkbenchErrorHandler {

    private static final Logger s_Log = Logger.getLogger(ApplicationErrorHandler.class);

    public ApplicationErrorHandler() {
        super();
    }

    @Override
    public void handle(StatusAdapter p_StatusAdapter, int p_Style) {
        IStatus status = p_StatusAdapter.getStatus();
        if (status != null) {
            String message = String.format("[%s] %s", status.getPlugin(), status.getMessage());
            switch (status.getSeverity()) {
                case IStatus.ERROR:
                    s_Log.error(message, status.getException());
                    break;
                case IStatus.WARNING:
                    s_Log.warn(message, status.getException());
                    break;
                default:
                    s_Log.info(message, status.getException());
                    break;
            }
        }
        // The workbench shows a dialog only when the style asks for SHOW or BLOCK.
        super.handle(p_StatusAdapter, p_Style);
    }
}
