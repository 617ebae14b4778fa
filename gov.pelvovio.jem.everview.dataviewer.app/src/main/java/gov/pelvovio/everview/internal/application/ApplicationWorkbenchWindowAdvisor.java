/*
 * Drives start-up of the application window through the workbench window lifecycle. A static flag
 * shared by every advisor records whether start-up has already run. Until that flag is set,
 * preWindowOpen gets the StartupManager from the manager handler factory and hands it the window
 * configurer. Also until then, createActionBarAdvisor supplies the application's own action bar
 * advisor, and postWindowOpen sets the flag and calls postStartup once. Windows opened after that
 * get a plain ActionBarAdvisor and skip start-up, and before any shell closes the index of its
 * monitor is saved to a preference for the next launch.
 */
package gov.pelvovio.everview.internal.application;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.PrefInternal;
import gov.pelvovio.jem.internal.manager.ManagerHandlerFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * General configuration for the active workbench window
 */
class ApplicationWorkbenchWindowAdvisor
		extends
			WorkbenchWindowAdvisor {
	private static final Logger log = Logger
			.getLogger(ApplicationWorkbenchWindowAdvisor.class);
	/**
	 * Static, so once the first window has opened it stays true for every later advisor in the
	 * process.
	 */
	private static Boolean s_Configured = false;

	private StartupManager m_Manager;

	/**
	 * Set preference configuration flag
	 * 
	 * @param p_IsConfigured
	 */
	private static void setConfigured(boolean p_IsConfigured) {
		s_Configured = p_IsConfigured;
	}

	/**
	 * Constructor
	 * 
	 * @param configurer
	 *            The workbench window configurer
	 */
	ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);

		// Registers this advisor with the shared WorkbenchManager as soon as it is built, before
		// any lifecycle callback runs.
		WorkbenchManager.getInstance().setWorkbenchWindowAdvisor(this);

		log.setLevel(Level.INFO);

	}

	public ActionBarAdvisor createActionBarAdvisor(
			IActionBarConfigurer configurer) {

		if (!s_Configured) {
			if (Debug.debug())
				log.debug("Creating action bar advisor");

			return new ApplicationActionBarAdvisor(configurer);
		} else {
			return new ActionBarAdvisor(configurer);
		}
	}

	@Override
	public void postWindowClose() {
		super.postWindowClose();
		if (Debug.debug())
			log.debug("Post window close.");
	}

	@Override
	public void postWindowOpen() {
		super.postWindowOpen();

		if (Debug.debug())
			log.debug("Post window open.");

		if (!s_Configured) {
			// The flag is set before postStartup is called, so start-up work runs only once
			// however many windows open afterwards.
			setConfigured(true);
			m_Manager.postStartup();
		}
	}

	@Override
	public void preWindowOpen() {
		super.preWindowOpen();

		if (Debug.debug())
			log.debug("Pre window open.");

		if (!s_Configured) {
			try {
				// The manager comes from the Handler the factory creates, and Handler holds its
				// manager in a static field shared by all handlers.
				m_Manager =
						ManagerHandlerFactory
								.create(Handler.class, StartupManager.class)
								.createHandler().getManager();
				m_Manager.setWorkbenchWindowConfigurer(getWindowConfigurer());
			} catch (InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException
					| NoSuchMethodException | SecurityException e) {
				// A reflection failure is only logged, and m_Manager is left unset.
				Logger.getLogger(ApplicationWorkbenchWindowAdvisor.class)
						.error(e);
			}
		}

	}

	@Override
	public boolean preWindowShellClose() {
		if (Debug.debug())
			log.debug("Pre window shell close.");

		// Saved before the superclass decides on closing, while the shell can still report its
		// monitor; the superclass result still decides whether the close goes ahead.
		saveMonitorIndex();
		return super.preWindowShellClose();
	}

	private void saveMonitorIndex() {
		try {
			Monitor shellMonitor =
					getWindowConfigurer().getWindow().getShell().getMonitor();
			// indexOf yields -1 when the shell's monitor is not in the display's list;
			// StartupManager.getPreferredMonitor ignores negative values, so that save leads to
			// the default monitor next time.
			int monitorIndex =
					Arrays.asList(Display.getDefault().getMonitors())
							.indexOf(shellMonitor);
			PrefInternal.MONITOR.setInteger(monitorIndex);
		} catch (Exception e) {
			log.error("Unable to save current monitor.", e);
		}
	}

}
