/*
 * Lists the contents of a WorldWind data file store location as an indented table two levels deep,
 * and lets the user see the combined size of selected entries and delete them. createPartControl
 * builds the widgets, attaches the listeners, then fills the combo with store locations. A
 * deferred UI job then selects the first location and fires the combo listener by hand, which
 * calls initializeTable. initializeTable walks the folder on a background job into the shared
 * m_Files list and hands a copy to the viewer on the UI thread. Selecting rows starts a size job
 * that can be cancelled and that writes m_TotalSizeLabel. Deleting runs on its own job, which
 * reloads the table when it completes.
 */
package gov.pelvovio.everview.dataviewer.cachemanager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.WorldWind;
import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.jem.internal.collect.StructuredSelectionIterable;
import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.classes.AbstractViewPart;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * This class is a UI for the cache manager.
 */
public class CacheManagerDialog extends AbstractViewPart {

  @SuppressWarnings("unused")
  private static final String CACHE_LOCATION_LABEL = "Cache location:";
  private static final String CLOSE_BUTTON_LABEL = IDialogConstants.CLOSE_LABEL;
  private static final String DELETE_BUTTON_LABEL = "&Delete Selected";
  /**
   * Prefix repeated once per depth level in the path column, so a depth-1 entry starts with four
   * spaces.
   */
  private static final String DEPTH_INDENTATION = "    ";
  /**
   * Depth at which listing stops: entries at depth 0 are the folder's direct children and entries
   * at depth 1 are their children, so nothing deeper than grandchildren is shown.
   */
  private static final int MAX_DEPTH = 2;
  private static final String PATH_HEADER = "Path";
  /**
   * Package-visible because the window advisor sizes the shell with these; the width also sets the
   * path column width.
   */
  static final int WINDOW_HEIGHT = 520;
  static final int WINDOW_WIDTH = 800;

  /** Composite holding the buttons */
  private Composite m_ButtonBar;
  /** Combo for the cache locations */
  private Combo m_CacheLocationCombo;
  /** Label for the cache location combo */
  private Label m_CacheLocationLabel;
  /** Job for calculating the size of the selected entries */
  private Job m_CalculateSizeJob;
  /** Close button */
  private Button m_CloseButton;
  /** Cached data to display */
  private List<FileDepth> m_Files;
  /** Delete button */
  private Button m_DeleteButton;
  /** Formatter for converting byte size to more readable numbers */
  private final NumberFormat m_NumberFormatter = NumberFormat.getInstance();
  /** Shell we are being displayed in (the parent) */
  private Shell m_Shell;
  /** Table Viewer for the directory contents */
  private TableViewer m_TableViewer;
  /** Table Viewer Data */
  private final ITableViewerData<FileDepth> m_TableViewerData;
  /** Label for the total size of the selected entries */
  private Label m_TotalSizeLabel;

  /**
   * Builds the one-column table model; each row's value is the FileDepth itself.
   */
  public CacheManagerDialog() {
    // Two fraction digits, so 1,234,567 bytes shown as megabytes becomes "1.23 MB".
    m_NumberFormatter.setMaximumFractionDigits(2);
    m_Files = Lists.newArrayList();
    m_TableViewerData = new AbstractTableViewerData<FileDepth>() {

      private ITableViewerColumnData<FileDepth> createFileColumn() {
        return new ReadOnlyTableViewerColumnData<FileDepth>() {

          @Override
          public String getText() {
            return PATH_HEADER;
          }

          // The label is the indentation for the depth followed by the absolute path; a depth-1
          // entry gets one four-space prefix.
          @Override
          public String getText(FileDepth p_Element) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < p_Element.getDepth(); i++) {
              b.append(DEPTH_INDENTATION);
            }
            b.append(p_Element.getFile().getAbsolutePath());
            return b.toString();
          }

          @Override
          public Object getValue(FileDepth p_Element) {
            return p_Element;
          }

          @Override
          public int getWidth() {
            // Leaves 20 pixels of the window width free, so the column is 780 wide for the
            // 800-wide window.
            return WINDOW_WIDTH - 20;
          }

        };
      }

      @Override
      public ImmutableList<ITableViewerColumnData<FileDepth>> getColumnData() {
        // @formatter:off
        ImmutableList.Builder<ITableViewerColumnData<FileDepth>> columns =
            ImmutableList.builder();
        columns.add(createFileColumn());
        return columns.build();
        // @formatter:on
      }

    };
  }

  /**
   * Setup the listeners on the UI components
   */
  private void addListeners() {

    // The cache location combo box listener
    SelectionAdapter cacheLocationSelectionListener = new SelectionAdapter() {

      // Reloads the table from the combo text; this runs both for a user choice and for the event
      // that initializeCacheLocations fires by hand.
      @Override
      public void widgetSelected(SelectionEvent e) {
        String path = ((Combo) e.getSource()).getText();
        initializeTable(new File(path));
      }
    };
    m_CacheLocationCombo.addSelectionListener(cacheLocationSelectionListener);

    // The table viewer listener
    ISelectionChangedListener tableSelectionChangedListener = new ISelectionChangedListener() {

      @Override
      public void selectionChanged(@SuppressWarnings("unused") SelectionChangedEvent p_Event) {
        // The job iterates this selection object instead of querying the viewer from its
        // background thread.
        final StructuredSelectionIterable<FileDepth> selection = StructuredSelectionIterable
            .of(m_TableViewer.getSelection());
        // An empty selection cancels any running size job, clears the label and schedules no job.
        if (selection.isEmpty()) {
          if (m_CalculateSizeJob != null) {
            m_CalculateSizeJob.cancel();
            m_CalculateSizeJob = null;
          }
          m_TotalSizeLabel.setText("");
          return;
        }
        // Kill the old job if applicable
        if (m_CalculateSizeJob != null) {
          // The previous size job is cancelled and dropped; it checks its monitor after each entry
          // and blanks the label when it sees the cancel.
          m_CalculateSizeJob.cancel();
          m_CalculateSizeJob = null;
        }

        // Show 'calculating...' while we work out the size in another thread
        m_TotalSizeLabel.setText("Calculating...");

        // Create a new job to calculate the total size and update the label
        // when done
        m_CalculateSizeJob = new Job("Calculating Size") {

          @Override
          protected IStatus run(IProgressMonitor p_Monitor) {
            // Sums the byte sizes that FileUtil.getFileSize reports for each selected entry,
            // passing on the monitor.
            Logging.beginTask(p_Monitor, "Calculating size of files...", IProgressMonitor.UNKNOWN);
            long totalSize = 0;
            for (FileDepth fileDepth : selection) {
              totalSize += FileUtil.getFileSize(fileDepth.getFile(), Optional.of(p_Monitor));
              if (p_Monitor.isCanceled()) {
                // Widgets may only be touched on the UI thread, so the label is cleared there
                // before the job returns CANCEL_STATUS.
                runInAsyncUIThread(new RunnableChecked() {
                  @Override
                  public void runChecked() throws Exception {
                    m_TotalSizeLabel.setText("");
                  }
                });
                return Status.CANCEL_STATUS;
              }
            }
            // Decimal megabytes: 2,500,000 bytes becomes "2.5 MB".
            final String fileSize = m_NumberFormatter.format(totalSize / 1e6) + " MB";
            // Catches a cancel that arrives after the last entry was measured but before the label
            // is written.
            if (p_Monitor.isCanceled()) {
              runInAsyncUIThread(new RunnableChecked() {
                @Override
                public void runChecked() throws Exception {
                  m_TotalSizeLabel.setText("");
                }
              });
              return Status.CANCEL_STATUS;
            }
            // Posted synchronously, so the job does not finish until the label shows the total.
            runInSyncUIThread(new RunnableChecked() {
              @Override
              public void runChecked() throws Exception {
                m_TotalSizeLabel.setText(fileSize);
              }
            });
            return Status.OK_STATUS;
          }
        };
        // Marked as a user job so the workbench shows its progress.
        m_CalculateSizeJob.setUser(true);
        m_CalculateSizeJob.schedule();
      }
    };
    m_TableViewer.addSelectionChangedListener(tableSelectionChangedListener);

    // Delete selected button selection listener
    SelectionAdapter deleteSelectionListener = new SelectionAdapter() {

      @Override
      public void widgetSelected(@SuppressWarnings("unused") SelectionEvent p_Event) {
        // Errors while reading the selection are logged rather than passed up to the widget event
        // loop.
        try {

          StructuredSelectionIterable<FileDepth> selection =
              StructuredSelectionIterable.of(m_TableViewer.getSelection());
          if (selection.isEmpty()) {
            return;
          }

          // Copies the lazy transform into a fixed list of files before it is handed to the
          // background delete job.
          List<File> paths = Lists.newArrayList(Iterables.transform(selection, FileDepth::getFile));
          deleteFiles(paths);
        }
        catch (Exception e) {
          log.error("Unable to get selection from view.", e);
        }
      }
    };
    m_DeleteButton.addSelectionListener(deleteSelectionListener);

    // Close button
    m_CloseButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(@SuppressWarnings("unused") SelectionEvent p_Event) {
        // Deferred with asyncExec so the close happens after this event handler returns; it
        // cancels any running size job first and skips the close if the shell is already disposed.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

          @Override
          public void run() {
            if (m_CalculateSizeJob != null) {
              m_CalculateSizeJob.cancel();
              m_CalculateSizeJob = null;
            }
            if (!m_Shell.isDisposed()) {
              m_Shell.close();
            }
          }
        });
      }
    });
  }

  @Override
  public void createPartControl(Composite p_Parent) {
    // Kept for the close button, which closes this shell.
    m_Shell = p_Parent.getShell();

    Composite container = new Composite(p_Parent, SWT.NONE);
    container.setLayout(new GridLayout(1, true));
    container.setLayoutData(new GridData(GridData.FILL_BOTH));

    m_CacheLocationLabel = new Label(container, SWT.NONE);
    m_CacheLocationLabel.setText(CACHE_LOCATION_LABEL);
    m_CacheLocationCombo = new Combo(container, SWT.BORDER);
    m_CacheLocationCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    m_TableViewer = TableViewerUtil.createTableViewer(container, SWT.BORDER | SWT.MULTI,
        new GridData(GridData.FILL_BOTH), m_TableViewerData);
    m_TotalSizeLabel = new Label(container, SWT.NONE);
    m_TotalSizeLabel.setLayoutData(
        new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    m_ButtonBar = new Composite(container, SWT.NONE);
    m_ButtonBar.setLayout(new GridLayout(2, false));
    m_ButtonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false));
    m_DeleteButton = new Button(m_ButtonBar, SWT.PUSH);
    m_DeleteButton.setText(DELETE_BUTTON_LABEL);
    m_DeleteButton.setLayoutData(new GridData());
    m_CloseButton = new Button(m_ButtonBar, SWT.PUSH);
    m_CloseButton.setText(CLOSE_BUTTON_LABEL);
    m_CloseButton.setLayoutData(new GridData());

    ViewUtil.setButtonLayoutData(new Button[] {m_DeleteButton, m_CloseButton});

    // Listeners must be attached before initializeCacheLocations, because the selection event it
    // fires needs the combo listener in place.
    addListeners();
    initializeCacheLocations();
  }

  /**
   * Delete the given list of file paths
   *
   * @param p_Paths the paths to delete
   */
  private void deleteFiles(final List<File> p_Paths) {
    // Filled by the background delete job and read by the refresh UI job after deletion completes.
    final List<String> undeletedResources = Lists.newArrayList();

    // Delete the files
    final String jobName = "Deleting selected items. Please wait.";
    Job deleteJob = new Job(jobName) {

      @Override
      protected IStatus run(IProgressMonitor p_Monitor) {
        Logging.beginTask(p_Monitor, jobName, IProgressMonitor.UNKNOWN);
        Optional<IProgressMonitor> monitorOpt = Optional.of(p_Monitor);
        for (File path : p_Paths) {
          try {
            // A path that still exists after the recursive delete counts as incomplete instead of
            // failing the job.
            FileUtil.deleteRecursive(path, monitorOpt);
            if (path.exists()) {
              undeletedResources.add(path.toString());
            }
          }
          catch (Exception e) {
            // An exception ends the whole job with an ERROR status, and later paths are not
            // attempted.
            String message = "Unable to delete path: " + path;
            log.error(message, e);
            return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
          }
          // Cancellation is checked after each path, and the remaining paths are then skipped.
          if (p_Monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          p_Monitor.worked(1);
        }
        return Status.OK_STATUS;
      }
    };

    // When the file deletion is done, update the view
    deleteJob.addJobChangeListener(new JobCompleteListener() {

      @Override
      public void completedNormal(@SuppressWarnings("unused") IStatus p_Status) {
        // Reports how many selected paths survived, then reloads the table from the combo's
        // current text.
        UIJob refreshTableJob = new UIJob("Refreshing table.") {

          @Override
          public IStatus runInUIThread(IProgressMonitor p_Monitor) {
            Logging.beginTask(p_Monitor, "Refreshing table.", IProgressMonitor.UNKNOWN);
            // The window may have closed while deletion ran; in that case nothing is refreshed.
            if (m_CacheLocationCombo.isDisposed()) {
              return Status.CANCEL_STATUS;
            }
            String path = m_CacheLocationCombo.getText();
            if (!undeletedResources.isEmpty()) {
              MessageEvent.ERROR
                  .fire("Couldn't completely remove " + undeletedResources.size() + " of the "
                      + "selected items.");
            }
            initializeTable(new File(path));
            p_Monitor.done();
            return Status.OK_STATUS;
          }
        };
        // The short refresh job gets SHORT priority, while the deletion itself was scheduled with
        // LONG.
        refreshTableJob.setPriority(Job.SHORT);
        refreshTableJob.schedule();
      }

      @Override
      public void terminated(@SuppressWarnings("unused") IStatus p_Status) {
        // Don't care
      }
    });

    deleteJob.setPriority(Job.LONG);
    deleteJob.setUser(true);
    deleteJob.schedule();
  }

  private void initializeCacheLocations() {

    // Get the locations and add them to the combo
    List<? extends File> caches = WorldWind.getDataFileStore().getLocations();
    for (File file : caches) {
      // Null locations are skipped.
      if (file != null) {
        m_CacheLocationCombo.add(file.toString());
      }
    }

    // Select the zeroth position of the combo
    UIJob uiJob = new UIJob("Fetching cache entries.") {

      @Override
      public IStatus runInUIThread(@SuppressWarnings("unused") IProgressMonitor p_Monitor) {
        if (m_CacheLocationCombo.isDisposed()) {
          return Status.CANCEL_STATUS;
        }
        // select() does not fire Selection, so the listener is notified by hand below.
        m_CacheLocationCombo.select(0);
        // Explicitly call the listener because setting a select does not
        // fire
        Event evt = new Event();
        // evt.widget becomes the SelectionEvent source, which the combo listener casts to Combo to
        // read the path.
        evt.widget = m_CacheLocationCombo;
        m_CacheLocationCombo.notifyListeners(SWT.Selection, evt);
        return Status.OK_STATUS;
      }
    };
    uiJob.schedule();
  }

  /**
   * Recursively initialize all files in and beneath the given top level folder
   * down to the MAX_DEPTH
   *
   * @param p_Folder top level folder
   * @param p_Depth the depth of the current folder, starts at zero
   */
  private void initializeFromDirectory(File p_Folder, int p_Depth) {
    // Only the top-level call clears m_Files, so each load starts empty while recursive calls
    // append.
    if (p_Depth == 0) {
      m_Files.clear();
    }
    // With MAX_DEPTH 2, a call at depth 2 returns before listing, so the deepest entries have
    // depth 1.
    if (p_Depth >= MAX_DEPTH) {
      return;
    }
    File[] files = p_Folder.listFiles();
    // A null listing (not a directory or an I/O error) adds nothing.
    if (files == null) {
      return;
    }
    for (File file : files) {
      // Each entry is added before the entries below it, so a directory's children follow it
      // directly; siblings keep listFiles order.
      m_Files.add(new FileDepth(file, p_Depth));
      if (file.isDirectory()) {
        initializeFromDirectory(file, p_Depth + 1);
      }
    }
  }

  /**
   * Given the top level directory (path), initialize the table viewer
   *
   * @param p_Folder top level folder we are showing
   */
  private void initializeTable(final File p_Folder) {
    // Clears the table and size label at once, before the background walk refills m_Files.
    m_TableViewer.setInput(null);
    m_TotalSizeLabel.setText("");

    final String jobName = "Loading files and directories";
    Job job = new Job(jobName) {

      @Override
      protected IStatus run(IProgressMonitor p_Monitor) {
        p_Monitor.beginTask(jobName, IProgressMonitor.UNKNOWN);
        synchronized (CacheManagerDialog.this) {
          initializeFromDirectory(p_Folder, 0);
        }
        return Status.OK_STATUS;
      }
    };

    job.setUser(true);
    job.setPriority(Job.LONG);
    job.addJobChangeListener(new JobCompleteListener() {
      @Override
      public void completedNormal(@SuppressWarnings("unused") IStatus p_Status) {
        UIJob uiJob = new UIJob("Updating table") {

          @Override
          public IStatus runInUIThread(@SuppressWarnings("unused") IProgressMonitor p_Monitor) {
            // The window may have closed while the walk ran.
            if (m_TableViewer.getTable().isDisposed()) {
              return Status.CANCEL_STATUS;
            }
            // The viewer gets an array copy of m_Files taken after the walk completed.
            Object[] files;
            synchronized (CacheManagerDialog.this) {
              files = m_Files.toArray();
            }
            m_TableViewer.setInput(files);
            return Status.OK_STATUS;
          }
        };
        uiJob.schedule();
      }

      @Override
      public void terminated(@SuppressWarnings("unused") IStatus p_Status) {
        // Don't care
      }
    });
    job.schedule();
  }

  @Override
  public void setFocus() {
    // Initial focus goes to the close button.
    m_CloseButton.setFocus();
  }
}
