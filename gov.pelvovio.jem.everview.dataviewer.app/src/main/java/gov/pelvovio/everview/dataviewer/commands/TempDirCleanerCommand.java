/*
 * Deletes files from the JVM's temporary directory whose names end in any of a set of suffixes the
 * user types in. execute shows an input dialog filled with the last saved filter, stores the new
 * entry, splits it on spaces and hands the list to a background Eclipse Job. The job lists the
 * matching files and deletes them one by one. It reports progress and checks for cancel every
 * hundred deletions. A job-change listener then shows a dialog on the UI thread with the count in
 * m_DeleteCount, which the job writes and the dialogs read.
 */
package gov.pelvovio.everview.dataviewer.commands;

import com.google.common.base.Splitter;
import com.google.common.base.StandardSystemProperty;

import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class TempDirCleanerCommand extends AbstractHandler implements IHandler
{
    private static final String DIALOG_TITLE = "Clean Temp Folder";
    /**
     * Progress text, cancel checks and worked() calls happen only when the delete count is a
     * multiple of this value.
     */
    private static final int FILE_COUNT_UPDATE_INTERVAL = 100;
    /**
     * Preference key for the last filter string, prefixed with the class name so it stays apart
     * from other keys in the shared preference store.
     */
    private static final String LAST_FILTER = TempDirCleanerCommand.class.getName() + ".lastfilter";

    private static Logger log = Logger.getLogger(TempDirCleanerCommand.class);

    /**
     * Written by the job thread and read by the completion dialogs once the job ends; reset to
     * zero at the start of each run.
     */
    private int m_DeleteCount;
    
    @Override
    public Object execute(ExecutionEvent p_Event) throws ExecutionException
    {
        // java.io.tmpdir of the running JVM; shown in the prompt and used as the folder to scan.
        String directory = StandardSystemProperty.JAVA_IO_TMPDIR.value();
        InputDialog inputDialog = new InputDialog(null, DIALOG_TITLE,
            String.format("Use this dialog to clean files from your system temporary folder: %s%n%nInput a space-separated "
                    + "list of file endings that should be matched and will be deleted (e.g. 'png cdl txt', without the quotes).",
                    directory),
            PlatformUI.getPreferenceStore().getString(LAST_FILTER), null);
        // Cancelling or closing the dialog leaves both the files and the stored filter untouched.
        if(inputDialog.open() != Dialog.OK)
            return null;
        
        String userInput = inputDialog.getValue().trim();
        // The trimmed text is stored even when it yields no suffixes, so the next dialog opens
        // with it.
        PlatformUI.getPreferenceStore().setValue(LAST_FILTER, userInput);
        // Empty entries would match every file name
        List<String> extensions = Splitter.on(" ").omitEmptyStrings().splitToList(userInput);
        // For example 'png  cdl' gives [png, cdl], while input of only spaces gives an empty list
        // and no job is scheduled.
        if(extensions.isEmpty())
            return null;

        Job deleteJob = new Job(String.format("Cleaning %s", directory))
        {
            @Override
            protected IStatus run(IProgressMonitor p_Monitor)
            {
                // The -1 total equals IProgressMonitor.UNKNOWN, because the file count is not
                // known until the listing finishes.
                Logging.beginTask(p_Monitor, String.format("Scanning %s for files ending in %s",
                    directory, Arrays.toString(extensions.toArray())), -1);
                File[] files = (new File(directory)).listFiles(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File p_Dir, String p_Name)
                    {
                        // Plain case-sensitive suffix test: 'png' accepts 'map.png' but not
                        // 'MAP.PNG'.
                        for(String extension : extensions)
                            if(p_Name.endsWith(extension))
                                return true;

                        return false;
                    }
                });  
                log.info(String.format("Found %s", files.length));

                // Reset here because the field lives on the handler and outlasts a single run.
                m_DeleteCount = 0;
                Logging.beginTask(p_Monitor, String.format("Deleting %s files ending in %s",
                    files.length, Arrays.toString(extensions.toArray())), files.length);
                Logging.subTask(p_Monitor, String.format("Deleted %s of %s", m_DeleteCount,
                    files.length));
                // A failed delete is not counted, and the loop moves on to the next file.
                for(File f : files)
                {
                    if(!f.delete())
                        continue;
                    ++m_DeleteCount;

                    // Example with 250 files that all delete: updates fire at counts 100 and 200,
                    // each calling worked(100).
                    if(m_DeleteCount % FILE_COUNT_UPDATE_INTERVAL == 0)
                    {
                        Logging.subTask(p_Monitor, String.format("Deleted %s of %s", m_DeleteCount,
                            files.length));
                        // Cancellation is noticed only at these update points, not after every
                        // file.
                        if(p_Monitor.isCanceled())
                            return Status.CANCEL_STATUS;

                        p_Monitor.worked(FILE_COUNT_UPDATE_INTERVAL);
                    }
                }

                Logging.subTask(p_Monitor, String.format("Deleted %s of %s", m_DeleteCount,
                        files.length));
                // Adds the remainder, 250 % 100 = 50 in the example above, so the worked units
                // reach the 250 total.
                p_Monitor.worked(m_DeleteCount % FILE_COUNT_UPDATE_INTERVAL);
                return Status.OK_STATUS;
            }
        };

        // Marks the job as started by the user, so the platform shows its progress to them.
        deleteJob.setUser(true);
        // Both callbacks move to the UI thread through ViewUtil, because SWT dialogs cannot be
        // opened from the job thread.
        deleteJob.addJobChangeListener(new JobCompleteListener()
        {
            @Override public void completedNormal(final IStatus p_Status)
            {
                ViewUtil.runInSyncUIThread(new RunnableChecked()
                {
                    @Override public void runChecked() throws Exception
                    {
                        MessageDialog.openInformation(null, DIALOG_TITLE, String.format(
                            "Deleted %s files.", m_DeleteCount));
                    }
                });
            }

            // The warning reports however many deletions had happened when the job stopped.
            @Override public void terminated(final IStatus p_Status)
            {
                ViewUtil.runInSyncUIThread(new RunnableChecked()
                {
                    @Override public void runChecked() throws Exception
                    {
                        MessageDialog.openWarning(null, DIALOG_TITLE, String.format(
                            "Did not complete. Deleted %s files.", m_DeleteCount));
                    }
                });
            }
        });
        // schedule returns at once, so execute returns null while the deletion runs in the
        // background.
        deleteJob.schedule();

        return null;
    }


}
