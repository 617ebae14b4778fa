/*
 * Opens a separate workbench window for the cache manager, or brings the existing one to the
 * front. The handler keeps the window it opened in a field. On each run it focuses that window if
 * its shell is still non-null, and forgets it otherwise. To open a new one, it asks the
 * application's workbench advisor to use CacheManagerWorkbenchWindowAdvisor for the next window,
 * then opens a window with PERSPECTIVE_ID. Failures are logged and shown in an error dialog.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.cachemanager.CacheManagerWorkbenchWindowAdvisor;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.application.ApplicationWorkbenchAdvisor;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * The handler for the new workbench window for cache manager.
 */
public class CacheManagerCommand extends AbstractHandler implements IHandler {
    private static Logger log = Logger.getLogger(CacheManagerCommand.class);

    // Constants.

    public static final String PERSPECTIVE_ID = "gov.pelvovio.everview.internal.application.CacheManagerCommand";

    // Properties.

    /**
     * The window for the cacheManagar
     */
    private IWorkbenchWindow m_CacheManagerWindow;

    // Constructor.

    /**
     * Constructor
     */
    public CacheManagerCommand() {
    }

    // Methods.

    /**
     * Open the CacheManagerWorkbenchWindowAdvisor (aka the Open cache manager page)
     */
    @Override
    public Object execute(ExecutionEvent p_event) throws ExecutionException {
        if (Debug.debug()) {
            log.debug("Open cache manager activated.");
        }

        // A remembered window with a live shell is reused, so running the command twice gives one
        // window rather than two.
        if (m_CacheManagerWindow != null && m_CacheManagerWindow.getShell() != null) {
            m_CacheManagerWindow.getShell().setFocus();
            return null;
        } else if (m_CacheManagerWindow != null) {
            // A window whose shell is gone is dropped, so the code below opens a fresh one.
            m_CacheManagerWindow = null;
        }

        try {
            WorkbenchAdvisor workbenchAdvisor = WorkbenchManager.getInstance()
                            .getWorkbenchAdvisor();
            // The instanceof test also rejects a null advisor, which is why the message speaks of
            // null.
            if (!(workbenchAdvisor instanceof ApplicationWorkbenchAdvisor)) {
                throw new RuntimeException("Application Workbench Advisor is null.");
            }

            ApplicationWorkbenchAdvisor appWorkbenchAdvisor = (ApplicationWorkbenchAdvisor) workbenchAdvisor;

            // Done before openWorkbenchWindow, so the advisor class is already set when the new
            // window is created.
            appWorkbenchAdvisor.setNextWorkbenchWindowAdvisor(CacheManagerWorkbenchWindowAdvisor.class);

            // Open the new workbench window.
            m_CacheManagerWindow = PlatformUI.getWorkbench().openWorkbenchWindow(PERSPECTIVE_ID,
                            null);
        } catch (Exception e) {
            // On failure m_CacheManagerWindow stays null, so the next run tries to open the window
            // again.
            String message = "Unable to open cache manager window.";
            log.error(message, e);
            ViewUtil.showErrorDialog(message);
        }

        return null;
    }
}
