/*
 * Configures the cache manager's workbench window. Before it opens, preWindowOpen hides the cool
 * bar and menu bar, shows the status line and progress indicator, sets the title and stores the
 * window. After it opens, postWindowOpen uses the stored window to give the shell the dialog's
 * size and centre it on the monitor that StartupManager reports. The workbench calls preWindowOpen
 * before postWindowOpen, and that order is what makes m_WorkbenchWindow set when it is used.
 */
package gov.pelvovio.everview.dataviewer.cachemanager;

import gov.pelvovio.everview.internal.application.StartupManager;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class CacheManagerWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

  /** Show the coolbar? */
  private static final boolean SHOW_COOL_BAR = false;
  /** Show the menu bar? */
  private static final boolean SHOW_MENU_BAR = false;
  /** Show the progress indicator? */
  private static final boolean SHOW_PROGRESS_INDICATOR = true;
  /** Show the status line? */
  private static final boolean SHOW_STATUS_LINE = true;
  /** Title for this window */
  private static final String WINDOW_TITLE = "Cache Manager";

  /** The window to configure */
  private IWorkbenchWindow m_WorkbenchWindow;

  /**
   * Constructor
   *
   * @param p_Configurer the window configurer we are working ontop of
   */
  public CacheManagerWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer p_Configurer) {
    super(p_Configurer);
  }

  @Override
  public void postWindowOpen() {
    super.postWindowOpen();

    Monitor monitor = StartupManager.getCurrentMonitor();
    Shell shell = m_WorkbenchWindow.getShell();
    shell.setSize(new Point(CacheManagerDialog.WINDOW_WIDTH, CacheManagerDialog.WINDOW_HEIGHT));
    // Bounds are read back after setSize, so the centring uses the shell's actual size.
    Rectangle rect = shell.getBounds();
    Rectangle bounds = monitor.getBounds();
    // Centres within the monitor's area: on a monitor at x 0 that is 1920 wide, an 800-wide shell
    // gets x = 560; with height 1080 and 520, y = 280.
    int x = bounds.x + ((bounds.width - rect.width) / 2);
    int y = bounds.y + ((bounds.height - rect.height) / 2);
    shell.setLocation(x, y);
  }

  @Override
  public void preWindowOpen() {
    IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
    // Stored for postWindowOpen, which needs the window's shell.
    m_WorkbenchWindow = configurer.getWindow();
    @SuppressWarnings("unused")
    Shell shell = ViewUtil.getShell();
    configurer.setShowCoolBar(SHOW_COOL_BAR);
    configurer.setShowStatusLine(SHOW_STATUS_LINE);
    configurer.setShowProgressIndicator(SHOW_PROGRESS_INDICATOR);
    configurer.setShowMenuBar(SHOW_MENU_BAR);
    configurer.setTitle(WINDOW_TITLE);
  }

}
