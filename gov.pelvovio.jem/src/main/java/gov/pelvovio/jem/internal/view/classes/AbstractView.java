package gov.pelvovio.jem.internal.view.classes;

import static com.google.common.base.Preconditions.checkNotNull;

import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Base class of views that are not workbench parts (floating composites, dialogs). Subclasses build
 * their widgets in createView and report user actions with firePropertyChange. Widgets that share
 * one listener carry the event to fire under the data key {@value #PROPERTY_NAME_KEY}; such a
 * widget event is turned into a property change by fireWidgetPropertyChange.
 */
public abstract class AbstractView extends PropertyChangeListenable implements IView {

    /**
     * Widget data key under which a widget stores the event it stands for.
     */
    public static final String PROPERTY_NAME_KEY = "PROPERTY_NAME";

    /**
     * Runs the work on the display's thread and waits for it; runs it at once when already on that
     * thread. A failure of the work is logged to the given logger.
     */
    static void syncExec(final Logger p_Log, final RunnableChecked p_Runnable) {
        checkNotNull(p_Runnable, "Runnable cannot be null.");
        Display display = Display.getDefault();
        Runnable guarded = () -> runLogged(p_Log, p_Runnable);
        if (display.isDisposed()) {
            p_Log.warn("Display is disposed; UI work was not run.");
        } else if (display.getThread() == Thread.currentThread()) {
            guarded.run();
        } else {
            display.syncExec(guarded);
        }
    }

    /**
     * Queues the work on the display's thread. A failure of the work is logged.
     */
    static void asyncExec(final Logger p_Log, final RunnableChecked p_Runnable) {
        checkNotNull(p_Runnable, "Runnable cannot be null.");
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            p_Log.warn("Display is disposed; UI work was not run.");
            return;
        }
        display.asyncExec(() -> runLogged(p_Log, p_Runnable));
    }

    private static void runLogged(Logger p_Log, RunnableChecked p_Runnable) {
        try {
            p_Runnable.runChecked();
        } catch (Exception e) {
            p_Log.error("UI work failed.", e);
        }
    }

    /**
     * The shell of the active workbench window, or else the display's active shell.
     */
    static Shell findDefaultShell(Logger p_Log) {
        final AtomicReference<Shell> shell = new AtomicReference<>();
        syncExec(p_Log, () -> {
            if (PlatformUI.isWorkbenchRunning()) {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
                    window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
                }
                if (window != null) {
                    shell.set(window.getShell());
                }
            }
            if (shell.get() == null) {
                shell.set(Display.getDefault().getActiveShell());
            }
        });
        return shell.get();
    }

    /**
     * Opens a file dialog over the given shell and returns the chosen path, or null when the user
     * cancels.
     */
    static String openFileDialog(Logger p_Log, final Shell p_Shell, final String p_Title, final int p_Style,
            final String[] p_FilterNames, final String[] p_FilterExtensions, final String p_FilterPath) {
        final AtomicReference<String> path = new AtomicReference<>();
        syncExec(p_Log, () -> {
            boolean ownShell = p_Shell == null || p_Shell.isDisposed();
            Shell shell = ownShell ? new Shell(Display.getDefault()) : p_Shell;
            FileDialog dialog = new FileDialog(shell, p_Style);
            if (p_Title != null) {
                dialog.setText(p_Title);
            }
            if (p_FilterNames != null) {
                dialog.setFilterNames(p_FilterNames);
            }
            if (p_FilterExtensions != null) {
                dialog.setFilterExtensions(p_FilterExtensions);
            }
            if (p_FilterPath != null) {
                dialog.setFilterPath(p_FilterPath);
            }
            path.set(dialog.open());
            if (ownShell) {
                shell.dispose();
            }
        });
        return path.get();
    }

    /**
     * Opens a multi-selection open dialog and returns the absolute paths chosen, or an empty array
     * when cancelled.
     */
    static String[] openMultiFileDialog(Logger p_Log, final Shell p_Shell, final String p_Title,
            final String[] p_FilterNames, final String[] p_FilterExtensions, final String p_FilterPath) {
        final AtomicReference<String[]> paths = new AtomicReference<>(new String[0]);
        syncExec(p_Log, () -> {
            boolean ownShell = p_Shell == null || p_Shell.isDisposed();
            Shell shell = ownShell ? new Shell(Display.getDefault()) : p_Shell;
            FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
            if (p_Title != null) {
                dialog.setText(p_Title);
            }
            if (p_FilterNames != null) {
                dialog.setFilterNames(p_FilterNames);
            }
            if (p_FilterExtensions != null) {
                dialog.setFilterExtensions(p_FilterExtensions);
            }
            if (p_FilterPath != null) {
                dialog.setFilterPath(p_FilterPath);
            }
            if (dialog.open() != null) {
                String directory = dialog.getFilterPath();
                String[] names = dialog.getFileNames();
                String[] result = new String[names.length];
                for (int i = 0; i < names.length; i++) {
                    result[i] = new File(directory, names[i]).getAbsolutePath();
                }
                paths.set(result);
            }
            if (ownShell) {
                shell.dispose();
            }
        });
        return paths.get();
    }

    /**
     * Opens a directory dialog and returns the chosen directory, or null when cancelled.
     */
    static String openDirectoryDialog(Logger p_Log, final Shell p_Shell, final String p_Title,
            final String p_Message, final String p_FilterPath) {
        final AtomicReference<String> path = new AtomicReference<>();
        syncExec(p_Log, () -> {
            boolean ownShell = p_Shell == null || p_Shell.isDisposed();
            Shell shell = ownShell ? new Shell(Display.getDefault()) : p_Shell;
            DirectoryDialog dialog = new DirectoryDialog(shell);
            if (p_Title != null) {
                dialog.setText(p_Title);
            }
            if (p_Message != null) {
                dialog.setMessage(p_Message);
            }
            if (p_FilterPath != null) {
                dialog.setFilterPath(p_FilterPath);
            }
            path.set(dialog.open());
            if (ownShell) {
                shell.dispose();
            }
        });
        return path.get();
    }

    /**
     * Lets the user pick one of the choices from a list, or returns null when cancelled.
     */
    @SuppressWarnings("unchecked")
    static <T> T openChoiceDialog(Logger p_Log, final Shell p_Shell, final T[] p_Choices) {
        checkNotNull(p_Choices, "Choices cannot be null.");
        final AtomicReference<T> choice = new AtomicReference<>();
        syncExec(p_Log, () -> {
            ListDialog dialog = new ListDialog(p_Shell);
            dialog.setTitle("Select");
            dialog.setMessage("Select one of the following:");
            dialog.setContentProvider(ArrayContentProvider.getInstance());
            dialog.setLabelProvider(new LabelProvider());
            dialog.setInput(p_Choices);
            if (p_Choices.length > 0) {
                dialog.setInitialSelections(new Object[] {p_Choices[0]});
            }
            if (dialog.open() == Window.OK && dialog.getResult() != null && dialog.getResult().length > 0) {
                choice.set((T) dialog.getResult()[0]);
            }
        });
        return choice.get();
    }

    static void openMessageDialog(Logger p_Log, final Shell p_Shell, final int p_Kind,
            final String p_Title, final String p_Message) {
        syncExec(p_Log, () -> MessageDialog.open(p_Kind, p_Shell, p_Title, p_Message, SWT.NONE));
    }

    static boolean openQuestionDialog(Logger p_Log, final Shell p_Shell, final String p_Title,
            final String p_Message) {
        final AtomicBoolean answer = new AtomicBoolean();
        syncExec(p_Log, () -> answer.set(MessageDialog.openQuestion(p_Shell, p_Title, p_Message)));
        return answer.get();
    }

    /**
     * The event a widget event stands for: the widget's {@value #PROPERTY_NAME_KEY} data, or
     * null when the widget carries none.
     */
    static Object widgetPropertyName(TypedEvent p_Event) {
        if (p_Event == null || p_Event.widget == null || p_Event.widget.isDisposed()) {
            return null;
        }
        return p_Event.widget.getData(PROPERTY_NAME_KEY);
    }

    /**
     * Named after the concrete class.
     */
    protected final Logger log = Logger.getLogger(getClass());

    protected AbstractView() {
        super();
    }

    @Override
    public abstract IView createView();

    /**
     * Turns a widget event into a property change named after the widget's
     * {@value #PROPERTY_NAME_KEY} data, with the widget's own data (the entry or section it stands
     * for) as the new value. Events of widgets without that data are ignored.
     */
    protected void fireWidgetPropertyChange(TypedEvent p_Event) {
        Object propertyName = widgetPropertyName(p_Event);
        if (propertyName == null) {
            log.debug("Widget event without a property name ignored: " + p_Event);
            return;
        }
        firePropertyChange(propertyName, p_Event.widget.getData());
    }

    /**
     * The shell of the active workbench window; subclasses that own a shell return theirs.
     */
    @Override
    public Shell getShell() {
        return findDefaultShell(log);
    }

    @Override
    public void runInSyncUIThread(RunnableChecked p_Runnable) {
        syncExec(log, p_Runnable);
    }

    @Override
    public void runInAsyncUIThread(RunnableChecked p_Runnable) {
        asyncExec(log, p_Runnable);
    }

    @Override
    public String showFilePrompt(String p_Title, int p_Style, String[] p_FilterNames,
            String[] p_FilterExtensions, String p_FilterPath) {
        return openFileDialog(log, getShell(), p_Title, p_Style, p_FilterNames, p_FilterExtensions,
                p_FilterPath);
    }

    @Override
    public String[] showMultiFilePrompt(String p_Title, String[] p_FilterNames,
            String[] p_FilterExtensions, String p_FilterPath) {
        return openMultiFileDialog(log, getShell(), p_Title, p_FilterNames, p_FilterExtensions,
                p_FilterPath);
    }

    @Override
    public String showFolderPathPrompt(String p_Title, String p_Message, String p_FilterPath) {
        return openDirectoryDialog(log, getShell(), p_Title, p_Message, p_FilterPath);
    }

    @Override
    public <T> T showChoiceDialog(T[] p_Choices) {
        return openChoiceDialog(log, getShell(), p_Choices);
    }

    @Override
    public void showErrorDialog(String p_Message) {
        openMessageDialog(log, getShell(), MessageDialog.ERROR, "Error", p_Message);
    }

    @Override
    public void showInfoDialog(String p_Message) {
        openMessageDialog(log, getShell(), MessageDialog.INFORMATION, "Information", p_Message);
    }

    @Override
    public boolean openQuestion(String p_Title, String p_Message) {
        return openQuestionDialog(log, getShell(), p_Title, p_Message);
    }
}
