/*
 * Supplies start-up settings for the application window on top of AbstractStartupManager, mostly
 * read from JVM system properties with fixed fallbacks. It picks the monitor from a saved
 * preference, sizes the window and builds its title. In initWorkbenchWindowConfigurer it compares
 * the stored intro version with the running one to decide whether the intro shows. The window
 * advisor calls postStartup once after the first window opens, which adds a workbench section and
 * then notifies extensions.
 */
package gov.pelvovio.everview.internal.application;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Extensions;
import gov.pelvovio.everview.internal.constants.SignalType;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.everview.internal.preferences.PrefInternal;
import gov.pelvovio.jem.internal.manager.AbstractStartupManager;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;

/**
 * Global application manager
 */
public class StartupManager
		extends
			AbstractStartupManager<IModel, IView> {

	/**
	 * Finds the workbench shell's monitor by its position in the display's monitor list and
	 * returns the entry at that position.
	 */
	public static Monitor getCurrentMonitor() {
		Monitor shellMonitor =
				WorkbenchManager.getInstance().getWorkbenchWindow().getShell()
						.getMonitor();
		int monitorIndex =
				Arrays.asList(Display.getDefault().getMonitors()).indexOf(
						shellMonitor);

		return Display.getDefault().getMonitors()[monitorIndex];
	}

	private static boolean getIntroOverrideValue() {
		// Matches only the exact lowercase string true; any other value, including TRUE, counts as
		// false.
		String showIntro = System.getProperty("ShowIntro");
		if (Objects.equal(showIntro, true + "")) {
			return true;
		}

		return false;
	}

	private static Optional<Monitor> getPreferredMonitor() {
		Integer monitorIndex = PrefInternal.MONITOR.getInteger();
		Monitor[] monitors = Display.getDefault().getMonitors();
		// A saved index is used only when it falls from 0 to the monitor count minus 1, for
		// example 0 or 1 with two monitors. A saved -1, or an index left from a screen no longer
		// attached, gives empty so getMonitor falls back to the superclass's monitor.
		Range<Integer> monitorRange = Range.closedOpen(0, monitors.length);

		if (monitorIndex >= 0 && monitorRange.contains(monitorIndex)) {
			return Optional.of(monitors[monitorIndex]);
		}

		return Optional.empty();
	}

	private static boolean isIntroOverride() {
		// Counts as an override only when ShowIntro is exactly true or false; any other value
		// leaves intro display to the update check.
		String showIntro = System.getProperty("ShowIntro");
		if (!Objects.equal(showIntro, true + "")
				&& !Objects.equal(showIntro, false + ""))
			return false;
		return true;
	}

	public StartupManager() {
		// Sets the UserJob property for the whole process as soon as the manager is created.
		System.setProperty("UserJob", "true");
	}

	protected Point getInitialSize() {
		String widthS = MoreObjects.firstNonNull(System.getProperty("InitialWidth"), "");
		String heightS = MoreObjects.firstNonNull(System.getProperty("InitialHeight"), "");

		Rectangle bounds = getMonitor().getBounds();
		// The defaults cap the size at 1280 by 800 but never exceed the chosen monitor; on a 1024
		// by 768 screen they give 1024 by 768.
		int width = Math.min(1280, bounds.width);
		int height = Math.min(800, bounds.height);

		if (!Strings.isNullOrEmpty(widthS)) {
			try {
				// A value that fails to parse is logged and the default kept, while a parsed value
				// is used even if it exceeds the monitor.
				width = Integer.parseInt(widthS);
			} catch (NumberFormatException e) {
				log.info("Unable to get width.");
			}
		}

		if (!Strings.isNullOrEmpty(heightS)) {
			try {
				height = Integer.parseInt(heightS);
			} catch (NumberFormatException e) {
				log.info("Unable to get height.");
			}
		}

		// Clamps each side to at least 1, so an InitialWidth of -5 or 0 gives a width of 1.
		return new Point(Math.max(width, 1), Math.max(height, 1));
	}

	@Override
	protected Monitor getMonitor() {
		return getPreferredMonitor().orElse(super.getMonitor());
	}

	public String getWindowTitle() {
		String title = System.getProperty("Title");

		// A non-empty Title property replaces the whole built title.
		if (!Strings.isNullOrEmpty(title))
			return title;

		// Drops the last dot-separated part of the version, so 2.1.3 becomes 2.1. A version with
		// no dot gives an empty string, because lastIndexOf returns -1 and the end index is
		// clamped to 0.
		String version =
				Application.getVersion().substring(0,
						Math.max(Application.getVersion().lastIndexOf("."), 0));
		return String.format("%s v%s %s", "EverVIEW Data Viewer", version,
				StringUtils.defaultIfEmpty("",
						""));

	}

	protected Collection<? extends IPresenter<IModel, IView>> initPresenters()
			throws Exception {

		// No presenters are used
		return Lists.newArrayList();
	}

	@Override
	protected void initWorkbenchWindowConfigurer() {
		super.initWorkbenchWindowConfigurer();

		// Set intro preference
		if (!Objects.equal(Pref.LAST_INTRO_VERSION.getString(),
				Application.getVersion())) {
			// A changed version is recorded and marks the run as an update, so the next start with
			// the same version is not an update.
			Pref.LAST_INTRO_VERSION.setString(Application.getVersion());
			Pref.IS_UPDATE.setBoolean(true);
		} else {
			Pref.IS_UPDATE.setBoolean(false);
		}

		// A ShowIntro property of true or false wins over the update check; otherwise the intro
		// shows only on the first run of a new version.
		if (isIntroOverride()) {
			PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_INTRO,
					getIntroOverrideValue());
		} else {
			PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.SHOW_INTRO,
					Pref.IS_UPDATE.getBoolean());
		}

		// Set memory monitor preference
		PlatformUI
				.getPreferenceStore()
				.setValue("SHOW_MEMORY_MONITOR",
						Pref.SHOW_MEMORY_MONITOR.getBoolean());

		// Set background thread preference
		PlatformUI.getPreferenceStore().setValue("RUN_IN_BACKGROUND",
				false);
	}

	public boolean isCoolBarShown() {
		try {
			// An absent or empty ShowCoolBar shows the cool bar. Otherwise Boolean.parseBoolean
			// applies, so only a case-insensitive true shows it and any other text hides it. The
			// menu bar, progress indicator and status line flags follow the same rule.
			String propertyValue = System.getProperty("ShowCoolBar");

			if (Strings.isNullOrEmpty(propertyValue))
				return true;

			return Boolean.parseBoolean(propertyValue);
		} catch (Exception e) {
			log.warn("Unexpected condition.", e);
			return true;
		}
	}

	public boolean isMenuBarShown() {
		try {
			String propertyValue = System.getProperty("ShowMenuBar");

			if (Strings.isNullOrEmpty(propertyValue))
				return true;

			return Boolean.parseBoolean(propertyValue);
		} catch (Exception e) {
			log.warn("Unexpected condition.", e);
			return true;
		}
	}

	public boolean isProgressIndicatorShown() {
		try {
			String propertyValue = System.getProperty("ShowProgressIndicator");

			if (Strings.isNullOrEmpty(propertyValue))
				return true;

			return Boolean.parseBoolean(propertyValue);
		} catch (Exception e) {
			log.warn("Unexpected condition.", e);
			return true;
		}
	}

	public boolean isStatusLineShown() {
		try {
			String propertyValue = System.getProperty("ShowStatusLine");

			if (Strings.isNullOrEmpty(propertyValue))
				return true;

			return Boolean.parseBoolean(propertyValue);
		} catch (Exception e) {
			log.warn("Unexpected condition.", e);
			return true;
		}
	}

	@Override
	public boolean isWindowCentered() {
		return super.isWindowCentered();
	}

	public boolean isWindowMaximized() {
		try {
			// Unlike the show flags, this defaults to false when StartMaximized is absent, so the
			// window is maximized only if the property parses as true.
			String propertyValue = System.getProperty("StartMaximized");

			if (Strings.isNullOrEmpty(propertyValue))
				return false;

			return Boolean.parseBoolean(propertyValue);
		} catch (Exception e) {
			log.warn("Unexpected condition.", e);
			return false;
		}
	}

	@Override
	public void postStartup() {
		super.postStartup();

		// Runs after the superclass's post-startup work and before extensions are notified, so
		// POST_STARTUP listeners already see the added section.
		WorkbenchManager.getInstance().addSection();
		Extensions.notify(SignalType.POST_STARTUP);
	}
}
