/*
 * The application entry point that Equinox starts. It creates the display, runs the workbench
 * with ApplicationWorkbenchAdvisor until the workbench closes and maps the workbench's return
 * code to the application exit code. It also holds the product version, which Activator reads
 * from everview.product when the bundle starts and StartupManager shows in the window title.
 */
package gov.pelvovio.everview.internal.application;

import org.apache.log4j.Logger;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * This class controls all aspects of the application's execution.
 */
public class Application implements IApplication {

	/** Logging Object.*/
	private static final Logger log = Logger.getLogger(Application.class);

	/** Product version; null until Activator sets it. */
	private static volatile String s_Version;

	/**
	 * Gets the product version.
	 *
	 * @return The version, or null if it was never set.
	 */
	public static String getVersion() {

		return s_Version;
	}

	/**
	 * Sets the product version.
	 *
	 * @param p_Version - Version read from the product definition.
	 */
	public static void setVersion(String p_Version) {

		s_Version = p_Version;
	}

	/**
	 * Creates the display and runs the workbench until it closes.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public Object start(IApplicationContext p_Context) throws Exception {

		Display display = PlatformUI.createDisplay();

		try {

			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());

			log.info("Workbench closed {returnCode=" + returnCode + "}");

			if(returnCode == PlatformUI.RETURN_RESTART) {

				return IApplication.EXIT_RESTART;
			}

			return IApplication.EXIT_OK;
		} finally {

			display.dispose();
		}
	}

	/**
	 * Closes the workbench, on its own display thread, when the application is told to stop.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void stop() {

		if(!PlatformUI.isWorkbenchRunning()) {

			return;
		}

		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();

		display.syncExec(new Runnable() {

			@Override
			public void run() {

				if(!display.isDisposed()) {

					workbench.close();
				}
			}
		});
	}
}
