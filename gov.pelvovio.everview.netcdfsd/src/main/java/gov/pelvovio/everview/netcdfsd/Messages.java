package gov.pelvovio.everview.netcdfsd;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The plug-in's user texts, read from messages.properties beside this class, and the error box
 * that shows a text to the user.
 */
public final class Messages {

	private static final String BUNDLE_NAME = "gov.pelvovio.everview.netcdfsd.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * The text of the key; a key the file lacks gives the key between exclamation marks, so the
	 * gap shows in the user interface instead of failing.
	 */
	public static String getString(String p_Key) {
		try {
			return RESOURCE_BUNDLE.getString(p_Key);
		} catch (MissingResourceException e) {
			return '!' + p_Key + '!';
		}
	}

	/**
	 * Shows the message in a modal error box over the shell, titled with the view title.
	 */
	public static void showErrorMessage(Shell p_Shell, String p_Message) {
		MessageDialog.openError(p_Shell, getString("NetCDFView.13"), p_Message); //$NON-NLS-1$
	}
}
