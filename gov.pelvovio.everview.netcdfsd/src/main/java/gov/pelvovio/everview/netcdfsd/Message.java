package gov.pelvovio.everview.netcdfsd;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Writes messages to the status line of the subsetting view and to the log. The view registers its
 * status line manager with setStatusLineManager; until then messages are only logged. Calls may
 * come from any thread: the status line is updated on the UI thread.
 */
public final class Message {

	private static final Logger s_Log = Logger.getLogger(Message.class);

	/** The status line of the last view that registered; set and read on the UI thread. */
	private static IStatusLineManager s_StatusLineManager;

	private Message() {
	}

	/**
	 * Registers the status line that later messages go to, replacing the one before.
	 */
	public static void setStatusLineManager(IStatusLineManager p_StatusLineManager) {
		s_StatusLineManager = p_StatusLineManager;
	}

	/**
	 * Shows an error: logged at error level and shown as the status line's error message, with the
	 * error icon, until another message replaces it.
	 */
	public static void setError(String p_Message) {
		s_Log.error(p_Message);
		show(p_Message, ISharedImages.IMG_OBJS_ERROR_TSK, true);
	}

	/**
	 * Shows information for the user: logged at info level and shown on the status line with the
	 * info icon.
	 */
	public static void setInfo(String p_Message) {
		s_Log.info(p_Message);
		show(p_Message, ISharedImages.IMG_OBJS_INFO_TSK, false);
	}

	/**
	 * Shows a plain status text on the status line; an empty text clears it.
	 */
	public static void setStatus(String p_Message) {
		s_Log.debug(p_Message);
		show(p_Message, null, false);
	}

	/**
	 * Puts the text on the status line on the UI thread. An error message is set as the error
	 * message, which the status line shows over normal messages; any other message clears a
	 * standing error first so it can be seen.
	 */
	private static void show(final String p_Message, final String p_ImageKey, final boolean p_IsError) {
		final Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
		if (display == null || display.isDisposed()) {
			return;
		}
		Runnable update = new Runnable() {
			@Override
			public void run() {
				IStatusLineManager manager = s_StatusLineManager;
				if (manager == null) {
					return;
				}
				Image image = p_ImageKey == null ? null
						: PlatformUI.getWorkbench().getSharedImages().getImage(p_ImageKey);
				if (p_IsError) {
					manager.setErrorMessage(image, p_Message);
				} else {
					manager.setErrorMessage(null);
					manager.setMessage(image, p_Message);
				}
			}
		};
		if (Display.getCurrent() == display) {
			update.run();
		} else {
			display.asyncExec(update);
		}
	}
}
