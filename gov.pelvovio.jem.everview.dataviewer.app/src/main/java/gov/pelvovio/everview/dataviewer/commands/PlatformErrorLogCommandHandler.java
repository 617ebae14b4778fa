package gov.pelvovio.everview.dataviewer.commands;

import com.google.common.base.MoreObjects;
import com.google.common.io.Files;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Opens EverVIEW's platform log file.
 */
public class PlatformErrorLogCommandHandler extends AbstractHandler implements IHandler {
    /** Class logger. */
    private static final Logger log = Logger.getLogger(PlatformErrorLogCommandHandler.class);

    /**
     * Utility function to copy the given log file and provide back a new file
     * copy for the display to open.
     * @param p_From The log file to copy.
     * @return The copy of the provided log file.
     */
    private static File makeDisplayCopy(File p_From) {
        try {
            // The temp file name is built by FileUtil from the preference value and the ".txt"
            // suffix.
            File to = FileUtil.createTempFile(Pref.PLATFORM_ERROR_LOG_NAME.getString(), ".txt");
            if (Debug.debug()) {
                log.debug(String.format("Created temp file: %s", to.getAbsolutePath()));
            }
            // Guava's Files.copy fills the temp file with the log's bytes, so the browser shows a
            // snapshot that later log writes do not change.
            Files.copy(p_From, to);       
            return to;
        } catch (IOException e) {
            log.error("Unable to copy log file.", e);
            // Null on any IOException, from creating or from copying; execute treats null as the
            // signal to open the original log instead.
            return null;
        }
    }
    
    /**
     * Method to open a web page given its link and an EverVIEW shell.
     * @param shell The shell to use for messages.
     * @param href The link to open.
     */
    public static void openLink(Shell shell, String href) {
        // Links that are not file links pass through unchanged apart from space escaping.
        if (href.startsWith("file:")) {
            href = href.substring("file:".length());
            
            while (href.startsWith("/")) {
                href = href.substring(1);
            }
            
            href = "file:///" + href;
        }

        final IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();

        try {
            final IWebBrowser browser = support.getExternalBrowser();
            // java.net.URL does not escape characters itself, so spaces are encoded first; no
            // other character is changed.
            browser.openURL(new URL(urlEncodeForSpaces(href.toCharArray())));
        } catch (MalformedURLException e) {
            String message = "Malformed URL error when trying to open web browser.";
            log.error(message, e);
            // Both failure kinds are logged and shown to the user; nothing is rethrown, so the
            // command still returns normally.
            ViewUtil.showErrorDialog(message);
        } catch (PartInitException e) {
            String message = "Part initialization error when trying to open web browser.";
            log.error(message, e);
            ViewUtil.showErrorDialog(message);
        }
    }

    /**
     * Utility function to account for spaces in URLs.
     * @param p_Input The input path to encode.
     * @return The URL with spaces encoded as %20.
     */
    private static String urlEncodeForSpaces(char[] p_Input) {
        // Sized to the input length; each space adds two characters, so "a b" (3) becomes "a%20b"
        // (5).
        StringBuffer retu = new StringBuffer(p_Input.length);
        
        for (char element : p_Input) {
            if (element == ' ') {
                retu.append("%20");
            } else {
                retu.append(element);
            }
        }
        
        return retu.toString();
    }

    @Override
    public Object execute(ExecutionEvent p_Event) throws ExecutionException {
        Command command = p_Event.getCommand();

        if (Debug.debug()) {
            log.debug(MoreObjects.toStringHelper("Platform Error Log Triggered ")
                    .add("id", command.getId()).toString());
        }

        Shell shell = WorkbenchManager.getInstance().getWorkbenchWindow().getShell();

        final String filename = Platform.getLogFileLocation().toOSString();
        final File logFile = new File(filename);

        // If the log is missing no copy is attempted and the error dialog shows its absolute path.
        if (logFile.exists()) {
            // Make a copy of the log file to display
            final File logCopy = makeDisplayCopy(logFile);

            if (logCopy != null) {
                openLink(shell, "file:///" + logCopy.getAbsolutePath());
            } else {
                // Falls back to opening the live log file when the copy could not be made.
                openLink(shell, "file:///" + filename);
            }
        } else {
            ViewUtil.showErrorDialog("Log file does not exist: " + logFile.getAbsolutePath());
        }

        return null;
    }
}
