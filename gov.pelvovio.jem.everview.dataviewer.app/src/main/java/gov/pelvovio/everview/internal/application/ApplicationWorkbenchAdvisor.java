/*
 * Drives the workbench life cycle for the application. preStartup publishes this advisor, resets
 * UI preferences, points WorldWind at an optional install-folder configuration and a cache folder,
 * and signals extensions. postStartup sets JVM properties, registers NetCDF IO service providers
 * and prunes preference pages. Windows get an advisor class built by reflection, which
 * setNextWorkbenchWindowAdvisor can replace. Because the workbench is told not to exit on last
 * window close, this class listens to windows itself and closes the workbench when the main window
 * closes; on Mac, postShutdown also ends the JVM.
 */
package gov.pelvovio.everview.internal.application;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.WorldWind;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Extensions;
import gov.pelvovio.everview.dataviewer.util.worldwind.WorldWindUtil;
import gov.pelvovio.everview.internal.constants.SignalType;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.everview.internal.preferences.PrefPage;
import gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtil;
import gov.pelvovio.jem.cerp.netcdf.ug.iosp.NetcdfUGIospUtil;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;
import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.mail.util.ApplicationErrorHandler;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.model.ContributionComparator;
import org.eclipse.ui.statushandlers.AbstractStatusHandler;

import ucar.nc2.NetcdfFile;
import ucar.nc2.iosp.IOServiceProvider;

/**
 * Controls much of the Eclipse application.
 *
 *
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor implements IWindowListener {

	/** Logging Object.*/
	private static final Logger log = Logger.getLogger(ApplicationWorkbenchAdvisor.class);
	
	/** Keeps track of the workbenchErrorHandler. */
	private AbstractStatusHandler m_WorkbenchErrorHandler;

	/** Keeps track of the workbenchWindowAdvisor. */
	private Class<? extends WorkbenchWindowAdvisor> m_WorkbenchWindowAdvisor;

	/**
	 * Constructs a new WorkbenchAdvisor.  This class directs what Window
	 * Advisor to use and provides a workbench error handler.
	 */
	public ApplicationWorkbenchAdvisor() {

		// Default advisor class; it stays in effect until setNextWorkbenchWindowAdvisor replaces
		// it, and is not reset after a window is created.
		m_WorkbenchWindowAdvisor = ApplicationWorkbenchWindowAdvisor.class;
	}

	/**
	 * Creates the application workbench window advisor.  This is the
	 * controller class for the AppWindow.
	 */
	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(final IWorkbenchWindowConfigurer p_Configurer) {

		try {

			// The class must declare a constructor taking exactly an IWorkbenchWindowConfigurer;
			// each reflective failure is logged with the class and configurer.
			return m_WorkbenchWindowAdvisor.getDeclaredConstructor(IWorkbenchWindowConfigurer.class).newInstance(
				p_Configurer);
		} catch (IllegalArgumentException p_Exception) {

			log.error("Unable to get constructor for workbench window configurer "
					+ "{wwa=" + m_WorkbenchWindowAdvisor + ",configurer=" + p_Configurer + "}", p_Exception);
		} catch (SecurityException p_Exception) {

			log.error("Unable to get constructor for workbench window configurer "
					+ "{wwa=" + m_WorkbenchWindowAdvisor + ",configurer=" + p_Configurer + "}", p_Exception);
		} catch (InstantiationException p_Exception) {

			log.error("Unable to get constructor for workbench window configurer "
					+ "{wwa=" + m_WorkbenchWindowAdvisor + ",configurer=" + p_Configurer + "}", p_Exception);
		} catch (IllegalAccessException p_Exception) {

			log.error("Unable to get constructor for workbench window configurer "
					+ "{wwa=" + m_WorkbenchWindowAdvisor + ",configurer=" + p_Configurer + "}", p_Exception);
		} catch (InvocationTargetException p_Exception) {

			log.error("Unable to get constructor for workbench window configurer "
					+ "{wwa=" + m_WorkbenchWindowAdvisor + ",configurer=" + p_Configurer + "}", p_Exception);
		} catch (NoSuchMethodException p_Exception) {

			log.error("Unable to get constructor for workbench window configurer "
					+ "{wwa=" + m_WorkbenchWindowAdvisor + ",configurer=" + p_Configurer + "}", p_Exception);
		}

		// Reached only after one of the failures above, so a window still opens with the default
		// advisor.
		return new ApplicationWorkbenchWindowAdvisor(p_Configurer);
	}

	/**
	 * Enable this to see debug information about the contributions that Eclipse
	 * is waiting for.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public ContributionComparator getComparatorFor(String p_ContributionType) {

		if(Debug.debug()) {

			log.debug(p_ContributionType);
		}

		ContributionComparator comparator = super.getComparatorFor(p_ContributionType);


		return comparator;
	}

	/**
     * The 'initial' perspective that is shown on window open.
     */
	@Override
	public String getInitialWindowPerspectiveId() {

		// The perspective ID is the fully qualified class name, so the perspective must be
		// registered under that name.
		return MultiGlobePerspective.class.getName();
	}

	/**
	 * Returns the main preferences page ID for the preferences dialog.
	 */
	@Override
	public String getMainPreferencePageId() {

		return PrefPage.MAIN.getID();
	}

	/**
	 * This will provide the workbench error handler.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public synchronized AbstractStatusHandler getWorkbenchErrorHandler() {

		// Created on first request; the method is synchronized so concurrent callers cannot create
		// two handlers.
		if(m_WorkbenchErrorHandler == null) {

			m_WorkbenchErrorHandler = new ApplicationErrorHandler();
		}

		return m_WorkbenchErrorHandler;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(IWorkbenchConfigurer p_Configurer) {

		super.initialize(p_Configurer);
		// With automatic exit off, windowClosed is what closes the workbench when the main window
		// goes away.
		p_Configurer.setExitOnLastWindowClose(false);
		// Workbench layout is neither saved nor restored between sessions.
		p_Configurer.setSaveAndRestore(false);

		// Registers this advisor for the window events handled at the end of the class.
		PlatformUI.getWorkbench().addWindowListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean openWindows() {

		return super.openWindows();
	}

	/**
	 * This does any work needed to complete after finishing up with Eclipse.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void postShutdown() {

		super.postShutdown();

		if(IConstants.IS_OS_MAC) {

			// Ends the JVM outright on Mac once shutdown work is done.
			System.exit(0);
		}
	}

	/**
	 * This does any work after the Eclipse is completely started.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void postStartup() {

		super.postStartup();

		// These JVM properties are set once the workbench is up, so they only affect code that
		// reads them later.
		System.setProperty("sun.awt.noerasebackground", "true");
		System.setProperty("com.sun.media.jai.disableMediaLib", "true");
		System.setProperty("org.geotools.referencing.forceXY", "true");

		// Collects providers from NetcdfIospUtil first, then NetcdfUGIospUtil, which is also the
		// order in which they are registered.
		List<Class<? extends IOServiceProvider>> iosps = Lists.newArrayList();

		iosps.addAll(NetcdfIospUtil.getServiceProviders());
		iosps.addAll(NetcdfUGIospUtil.getServiceProviders());

		for(Class<? extends IOServiceProvider> iosp : iosps) {

			String canonicalName = iosp.getCanonicalName();

			try {

				log.info("Registering " + canonicalName);
				NetcdfFile.registerIOProvider(iosp, true);

			} catch (Exception p_Exception) {

				String message = String.format(
					"Unable to register IO service provider: %s",
					canonicalName);
				// A provider that fails to register is logged and skipped; the rest are still
				// tried.
				log.error(message, p_Exception);
			}
		}

		PreferenceManager prefManager = PlatformUI.getWorkbench()
			.getPreferenceManager();

		if(Extensions.getExtensions().isEmpty()) {

			// The extension preference page is removed when no extensions are present.
			prefManager.remove("gov.pelvovio.jem.everview.dataviewer.app.extensionPreferencePage");
		}

		// Removes two stock Eclipse pages from the preferences dialog by their IDs.
		prefManager.remove("org.eclipse.help.ui.browsersPreferencePage");
		prefManager.remove("org.eclipse.ui.preferencePages.Workbench");
	}

	/**
	 * This does any work to be done before Eclipse launches.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void preStartup() {

		super.preStartup();

		// Published first so code run during the rest of startup can get this advisor from
		// WorkbenchManager.
		WorkbenchManager.getInstance().setWorkbenchAdvisor(this);

		// Restores the UI defaults and always shows the dataset file path.
		Pref.resetUIDefaults();
		// Set after the reset so the reset cannot turn it off.
		Pref.DATASET_SHOW_FILE_PATH.setBoolean(true);

		/*
		 * If a custom configuration file for WorldWind is to be placed inside
		 * the application's root, here is a place to override that file.
		 */
		String worldWindConfigFilePath = FileUtil.getInstallFilePath("/data/config/worldwind.xml");

		// The override applies only when the install path resolves to an existing regular file.
		if(!Strings.isNullOrEmpty(worldWindConfigFilePath) && new File(worldWindConfigFilePath).isFile()) {

			if(Debug.debug()) {

				log.info("Worldwind configuration path=" + worldWindConfigFilePath);
			}

			// WorldWind reads this property to find its configuration document instead of its
			// default one.
			System.setProperty("gov.nasa.worldwind.app.config.document", worldWindConfigFilePath);
		}

		/*
		 * Set the WorldWind cache location here from the EverVIEW preferences.
		 * If no location is set, the current WorldWind write location is
		 * stored in the preferences.
		 */
		String cacheLocation = Pref.WORLDWIND_CACHE.getString();
		File cacheLocationFile = new File(cacheLocation);

		if(!cacheLocation.isEmpty()) {

			Boolean canUse = true;

			if(!cacheLocationFile.exists()) {

				// mkdir creates only the last path element, so a missing parent folder makes the
				// location unusable.
				canUse = cacheLocationFile.mkdir();
			}

			// A path that exists but is a file also fails here; an unusable location is logged but
			// leaves WorldWind's cache where it was, and the preference keeps its value.
			canUse = canUse && cacheLocationFile.isDirectory();

			log.info("Cache location: " + cacheLocation);

			if(canUse) {

				WorldWindUtil.setCacheLocation(cacheLocation);
			}
		}

		// An empty preference is filled with WorldWind's current write location, so a fresh
		// install stores that default path and uses it on the next start.
		if(cacheLocation.isEmpty()) {

			File worldWindCache = WorldWind.getDataFileStore().getWriteLocation();
			Pref.WORLDWIND_CACHE.setString(worldWindCache.getAbsolutePath());
		}

		// Extensions are told API_READY first, then PRE_STARTUP, once all the settings above are
		// in place.
		Extensions.notify(SignalType.API_READY);
		Extensions.notify(SignalType.PRE_STARTUP);
	}

	/**
	 * Sets the advisor to use for the next workbench window is opened.
	 *
	 * @param p_Advisor
	 */
	public void setNextWorkbenchWindowAdvisor(Class<? extends WorkbenchWindowAdvisor> p_Advisor) {

		// Only affects windows whose advisor is created after this call.
		m_WorkbenchWindowAdvisor = p_Advisor;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void windowActivated(IWorkbenchWindow p_Window) {
		// NA
	}

	/**
	 * When the main workbench window is closed, this will trigger the
	 * preShutdown method and close the workbench if it is not already closing.
	 */
	@Override
	public void windowClosed(IWorkbenchWindow p_Window) {

		// Other windows closing is ignored; only the window WorkbenchManager holds as the main one
		// triggers shutdown.
		if(p_Window.equals(WorkbenchManager.getInstance().getWorkbenchWindow())) {

			this.preShutdown();

			if(!PlatformUI.getWorkbench().isClosing()) {

				// Closing is posted to the display queue rather than run inside this window-closed
				// callback; the isClosing check keeps a close already under way from being started
				// twice.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

					@Override
					public void run() {

						PlatformUI.getWorkbench().close();
					}
				});
			}
		}
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void windowDeactivated(IWorkbenchWindow p_Window) {
		// NA
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void windowOpened(IWorkbenchWindow p_Window) {
		// NA
	}
}
