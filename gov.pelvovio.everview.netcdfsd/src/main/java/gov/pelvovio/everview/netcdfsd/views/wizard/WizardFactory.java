package gov.pelvovio.everview.netcdfsd.views.wizard;

import gov.pelvovio.everview.netcdfsd.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Simple factory responsible for handling basic wizard operations such as
 * asking questions from the user.
 *
 */
public final class WizardFactory {

	private final Shell m_Shell;
	/**
	 * The title is looked up once per factory and shared by the error box and the single-argument
	 * information box.
	 */
	private final String m_ViewTitle = Messages.getString( "NetCDFView.13" );

	/**
	 * Constructor for wizard factory
	 * @param shell, swt underline shell
	 */
	WizardFactory(Shell shell)
	{
		m_Shell = shell;
	}

	/**
	 * Asks to user to provide a file destination where some file should be saved
	 * @param requestType, swt request type
	 * @param extensions, list of extensions we want to display
	 * @param filterNames, names for the file filters
	 * @param path, initial path where to show the content of the file dialog
	 * @param name, initial file in the file dialog
	 * @return selected file or null if user exited without picking a file
	 */
	public String askForDest(int requestType, String[] extensions, String[] filterNames, String path, String name)
	{
		final FileDialog dialog = new FileDialog(m_Shell, requestType);
		dialog.setFilterExtensions(extensions);
		dialog.setFilterNames(filterNames);
	    // Both the starting folder and the suggested file name are preset; callers pass the folder
	    // and file separately.
	    dialog.setFilterPath(path);
	    dialog.setFileName(name);
		// Blocks until the user closes the dialog; null means it was cancelled, otherwise the
		// chosen path is returned.
		return dialog.open();
	}

	/**
	 * Asks the user to pick a file
	 * @param requestType, swt request type
	 * @param extensions, list of extensions we want to display
	 * @param filterNames, names for the file filters
	 * @return selected file or null if user exited without picking a file
	 */
	public String askForFile(int requestType, String[] extensions, String[] filterNames)
	{
		final FileDialog dialog = new FileDialog(m_Shell, requestType);
		dialog.setFilterExtensions(extensions);
		dialog.setFilterNames(filterNames);
		// No starting folder or file name is set here, so the dialog opens wherever the platform
		// decides.
		return dialog.open();
	}


	/**
	 * Asks simple yes/no question and returns result to user
	 * @param titleString, title string for message box
	 * @param messageString, message string for the message box
	 * @return true if user clicks yes, false otherwise
	 */
	public Boolean askYesNo(String titleString, String messageString)
	{
		// Icon and buttons are fixed at construction through the style bits and cannot be changed
		// on the box afterwards.
		final MessageBox messageBox = new MessageBox(m_Shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		messageBox.setMessage(messageString);
		messageBox.setText(titleString);
		int response = messageBox.open();
		// Any response other than YES, including closing the box without choosing, counts as no.
		if (response == SWT.YES) return true;
		return false;
	}

	/**
	 * Opens message box to provide details about and error
	 * @param errorString, error message used for the message box
	 */
	public void outputError(String errorString)
	{
		MessageDialog.openError(m_Shell, m_ViewTitle, errorString);
	}

	/**
	 * Opens information box with the given message
	 * @param messageString, message used for the message box
	 */
	public void outputMessage(String messageString)
	{
		MessageDialog.openInformation(m_Shell, m_ViewTitle, messageString);
	}
	/**
	 * Opens information box with the given title and message
	 * @param titleString, Title String for message box
	 * @param messageString, Message to send to user
	 */
	public void outputMessage(String titleString, String messageString)
	{
		// Unlike the one-argument overload, the caller supplies the title instead of the shared
		// view title.
		MessageDialog.openInformation(m_Shell, titleString, messageString);
	}
}
