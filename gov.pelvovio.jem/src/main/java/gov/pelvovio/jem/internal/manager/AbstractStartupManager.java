package gov.pelvovio.jem.internal.manager;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * Sets up the application's main window. The window advisor hands over the window configurer
 * before the window opens (setWorkbenchWindowConfigurer, which applies size, title and the shown
 * bars) and calls postStartup once after it opened, which places the window and creates the
 * start-up presenters. Subclasses override the getters to change the defaults.
 *
 * @param <M> the model type of the start-up presenters
 * @param <V> the view type of the start-up presenters
 */
public abstract class AbstractStartupManager<M extends IModel, V extends IView> {

    /**
     * Named after the concrete class.
     */
    protected final Logger log = Logger.getLogger(getClass());

    private volatile IWorkbenchWindowConfigurer m_WorkbenchWindowConfigurer;
    private final List<IPresenter<M, V>> m_Presenters = new CopyOnWriteArrayList<>();

    protected AbstractStartupManager() {
    }

    /**
     * Stores the configurer of the main window and applies the window settings to it.
     */
    public void setWorkbenchWindowConfigurer(IWorkbenchWindowConfigurer p_Configurer) {
        m_WorkbenchWindowConfigurer = checkNotNull(p_Configurer, "Configurer cannot be null.");
        initWorkbenchWindowConfigurer();
    }

    public IWorkbenchWindowConfigurer getWorkbenchWindowConfigurer() {
        return m_WorkbenchWindowConfigurer;
    }

    /**
     * The main window; available once the configurer was set.
     */
    public IWorkbenchWindow getWorkbenchWindow() {
        checkState(m_WorkbenchWindowConfigurer != null, "Workbench window configurer not set.");
        return m_WorkbenchWindowConfigurer.getWindow();
    }

    /**
     * Applies initial size, title and the shown bars to the window configurer.
     */
    protected void initWorkbenchWindowConfigurer() {
        IWorkbenchWindowConfigurer configurer = m_WorkbenchWindowConfigurer;
        checkState(configurer != null, "Workbench window configurer not set.");
        configurer.setInitialSize(getInitialSize());
        configurer.setTitle(getWindowTitle());
        configurer.setShowCoolBar(isCoolBarShown());
        configurer.setShowMenuBar(isMenuBarShown());
        configurer.setShowProgressIndicator(isProgressIndicatorShown());
        configurer.setShowStatusLine(isStatusLineShown());
    }

    /**
     * Three quarters of the monitor's client area.
     */
    protected Point getInitialSize() {
        Rectangle area = getMonitor().getClientArea();
        return new Point(Math.max(1, area.width * 3 / 4), Math.max(1, area.height * 3 / 4));
    }

    /**
     * The monitor the window opens on: the primary monitor.
     */
    protected Monitor getMonitor() {
        return Display.getDefault().getPrimaryMonitor();
    }

    /**
     * The name of the running product, or an empty title when there is none.
     */
    public String getWindowTitle() {
        IProduct product = Platform.getProduct();
        if (product == null || product.getName() == null) {
            return "";
        }
        return product.getName();
    }

    public boolean isCoolBarShown() {
        return true;
    }

    public boolean isMenuBarShown() {
        return true;
    }

    public boolean isProgressIndicatorShown() {
        return true;
    }

    public boolean isStatusLineShown() {
        return true;
    }

    /**
     * Whether postStartup centres the window on the monitor when it is not maximized.
     */
    public boolean isWindowCentered() {
        return true;
    }

    public boolean isWindowMaximized() {
        return false;
    }

    /**
     * Creates the presenters that live as long as the application.
     */
    protected abstract Collection<? extends IPresenter<M, V>> initPresenters() throws Exception;

    /**
     * The presenters created by postStartup.
     */
    public List<IPresenter<M, V>> getPresenters() {
        return m_Presenters;
    }

    /**
     * Places the opened main window (maximized, or centred on the monitor) and creates the
     * start-up presenters. A failure to create them is logged.
     */
    public void postStartup() {
        Shell shell = getWorkbenchWindow().getShell();
        if (shell != null && !shell.isDisposed()) {
            if (isWindowMaximized()) {
                shell.setMaximized(true);
            } else if (isWindowCentered()) {
                Rectangle area = getMonitor().getClientArea();
                Point size = shell.getSize();
                int x = area.x + Math.max(0, (area.width - size.x) / 2);
                int y = area.y + Math.max(0, (area.height - size.y) / 2);
                shell.setLocation(x, y);
            }
        }

        try {
            Collection<? extends IPresenter<M, V>> presenters = initPresenters();
            if (presenters != null) {
                m_Presenters.addAll(presenters);
            }
        } catch (Exception e) {
            log.error("Unable to create the start-up presenters.", e);
        }
    }
}
