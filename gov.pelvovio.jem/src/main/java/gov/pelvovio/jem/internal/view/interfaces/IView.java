package gov.pelvovio.jem.internal.view.interfaces;

import gov.pelvovio.jem.internal.events.interfaces.IPropertyChangeListenable;
import gov.pelvovio.jem.internal.util.IDisposable;
import gov.pelvovio.jem.internal.util.RunnableChecked;

import org.eclipse.swt.widgets.Shell;

/**
 * A view of the model/view/presenter pattern: it shows what its presenter tells it and reports
 * user actions as property change events. Presenters may run on any thread and use the run...
 * methods to reach the view's widgets on the UI thread.
 */
public interface IView extends IPropertyChangeListenable, IDisposable {

    /**
     * Builds the view's widgets.
     *
     * @return this view
     */
    IView createView();

    /**
     * The shell the view lives in.
     */
    Shell getShell();

    /**
     * Runs the work on the UI thread and returns when it is done. A failure of the work is logged.
     */
    void runInSyncUIThread(RunnableChecked p_Runnable);

    /**
     * Queues the work on the UI thread and returns at once. A failure of the work is logged.
     */
    void runInAsyncUIThread(RunnableChecked p_Runnable);

    /**
     * Prompts for one file with a dialog of the given SWT style (SWT.OPEN or SWT.SAVE).
     *
     * @param p_FilterNames names of the filters, parallel to the extensions
     * @param p_FilterExtensions extension patterns such as "*.nc"
     * @param p_FilterPath the directory the dialog starts in
     * @return the chosen path, or null when cancelled
     */
    String showFilePrompt(String p_Title, int p_Style, String[] p_FilterNames,
            String[] p_FilterExtensions, String p_FilterPath);

    /**
     * Prompts for several files to open.
     *
     * @return the absolute paths chosen, empty when cancelled
     */
    String[] showMultiFilePrompt(String p_Title, String[] p_FilterNames, String[] p_FilterExtensions,
            String p_FilterPath);

    /**
     * Prompts for a directory.
     *
     * @return the chosen directory, or null when cancelled
     */
    String showFolderPathPrompt(String p_Title, String p_Message, String p_FilterPath);

    /**
     * Lets the user pick one of the choices, shown by their toString.
     *
     * @return the choice picked, or null when cancelled
     */
    <T> T showChoiceDialog(T[] p_Choices);

    /**
     * Shows an error message and waits until the user closes it.
     */
    void showErrorDialog(String p_Message);

    /**
     * Shows an information message and waits until the user closes it.
     */
    void showInfoDialog(String p_Message);

    /**
     * Asks a yes/no question.
     *
     * @return whether the user answered yes
     */
    boolean openQuestion(String p_Title, String p_Message);
}
