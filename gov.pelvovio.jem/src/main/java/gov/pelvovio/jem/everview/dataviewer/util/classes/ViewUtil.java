/*
 * Gives the data viewer static dialog and file-prompt helpers. Each one passes its arguments to a
 * static method of the internal view ViewUtil and returns that method's result. No state is kept,
 * so the helpers can be called in any order.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.collect.ImmutableList;

import org.eclipse.swt.widgets.Shell;

public class ViewUtil {
    /**
     * Returns whatever openQuestion returns, so the Boolean comes straight from the internal
     * question dialog.
     */
    public static Boolean askYesNo(String p_Title, String p_Message) {
        return openQuestion(p_Title, p_Message);
    }

    public static Shell getShell() {
        return gov.pelvovio.jem.internal.view.util.classes.ViewUtil.getShell();
    }

    public static Boolean openQuestion(String p_Title, String p_Message) {
        return gov.pelvovio.jem.internal.view.util.classes.ViewUtil.openQuestion(p_Title, p_Message);
    }

    public static void showErrorDialog(String p_Message) {
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.showErrorDialog(p_Message);
    }

    public static void showErrorDialog(String p_Title, String p_Message) {
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.showErrorDialog(p_Title, p_Message);
    }

    /**
     * Forwards to the internal showFolderPathPrompt with the same three arguments and returns that
     * prompt's string.
     */
    public static String showFilePathPrompt(String p_Title, String p_Message, String p_FilterPath) {
        return gov.pelvovio.jem.internal.view.util.classes.ViewUtil.showFolderPathPrompt(p_Title, p_Message, p_FilterPath);
    }

    public static String showFilePrompt(String p_Title, int p_Style, ImmutableList<String> p_FilterNames,
            ImmutableList<String> p_FilterExtensions, String p_FilterPath) {
        // Copies both lists into String arrays in their iteration order and calls the array
        // overload below. A null list throws NullPointerException here, before any dialog opens.
        return ViewUtil.showFilePrompt(p_Title, p_Style, (String[]) p_FilterNames.toArray(new String[0]),
                (String[]) p_FilterExtensions.toArray(new String[0]), p_FilterPath);
    }

    public static String showFilePrompt(String p_Title, int p_Style, String[] p_FilterNames,
            String[] p_FilterExtensions, String p_FilterPath) {
        // p_Style is passed through as an int unchanged, so its meaning is whatever the internal
        // prompt gives it.
        return gov.pelvovio.jem.internal.view.util.classes.ViewUtil.showFilePrompt(p_Title, p_Style, p_FilterNames,
                p_FilterExtensions, p_FilterPath);
    }

    public static void showInfoDialog(String p_Message) {
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.showInfoDialog(p_Message);
    }

    public static void showInfoDialog(String p_Title, String p_Message) {
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.showInfoDialog(p_Title, p_Message);
    }

    /**
     * Unlike showFilePrompt, this takes no style and returns an array. The array is returned
     * exactly as the internal method gives it.
     */
    public static String[] showMultiFilePrompt(String p_Title, String[] p_FilterNames, String[] p_FilterExtensions,
            String p_FilterPath) {
        return gov.pelvovio.jem.internal.view.util.classes.ViewUtil.showMultiFilePrompt(p_Title, p_FilterNames,
                p_FilterExtensions, p_FilterPath);
    }

    public static void showWarningDialog(String p_Message) {
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.showWarningDialog(p_Message);
    }

    public static void showWarningDialog(String p_Title, String p_Message) {
        gov.pelvovio.jem.internal.view.util.classes.ViewUtil.showWarningDialog(p_Title, p_Message);
    }
}
