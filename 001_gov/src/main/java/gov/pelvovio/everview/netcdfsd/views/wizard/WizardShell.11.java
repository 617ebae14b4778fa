package gov.pelvovio.everview.netcdfsd.views.wizard;
import com.google.common.base.Strings;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.constraints.IdentifyObjectConstraint;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObject;
import gov.pelvovio.everview.netcdfsd.preferences.PrefKey;
import gov.pelvovio.everview.netcdfsd.preferences.PrefVal;
import gov.pelvovio.everview.netcdfsd.subset.SubsetJob;
import gov.pelvovio.everview.netcdfsd.views.NetCDFModel;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.everview.netcdfsd.views.SubsetModel;
import gov.pelvovio.jem.spatial.model.GeometryModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import gov.pelvovio.jem.spatial.model.shp.ShapefileUtil;
import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class WizardShell extends ViewPart {

  /**
   * A class to share logs.
   */
  private static final Logger logger = Logger.getLogger(WizardShell.class);

  /**
   * The filepath of the input NetCDF file, as holding a Text object field
   * on the Input Input panel.
   */
  private Text m_InputFileText;

  /**
   * The filepath of the output NetCDF file, as holding a Text object field
   * on the Output Input panel.
   */
  private Text m_OutputFileText;

  /**
   * The Button that submits the NetCDF file subset request.
   */
  private Button m_NavigationNextButton;

  /**
   * The Button that navigates to the previous panel in the Wizard.
   */
  private Button m_NavigationBackButton;

  /**
   * The flag indicating whether the output NetCDF subset is being exported.
   */
  private Boolean m_FileExporting;

  /**
   * The flag indicating whether the user should enable custom Data Value
   * filtering.
   */
  private Button m_DataValueEnableCustomFilteringCheckButton;

  /**
   * The flag indicating whether the user should enable custom Temporal
   * filtering.
   */
  private Button m_EnableCustomDateCheckButton;

  /**
   * The flag indicating whether the user is requesting a small, spatial subset.
   */
  private Button m_SpatialPointListButton;

  /**
   * The flag indicating whether the user is requesting a Coordinate-based
   * spatial subset request.
   */
  private Button m_SpatialCoordinatesButton;

  /**
   * The flag indicating whether the user is requesting specific identify
   * objects for spatial subset requests.
   */
  private Button m_SpatialIdentifyObjectButton;

  /**
   * The flag indicating whether the user is requesting a shapefile for point
   * inclusive subset request.
   */
  private Button m_SpatialShapefileButton;

  /**
   * An interface to render grid selection widgets.
   */
  private ListViewer m_SpatialGridListViewer;

  /**
   * The flag indicating whether the tabular view of the subset should pop up after.
   */
  private Button m_ShowTablesCheckButton;

  /**
   * The model for the netCDF attributes and data.
   */
  private final NetCDFModel m_NetCDFModel;

  /**
   * The model for the netCDF subset constraints and subset state.
   */
  private final SubsetModel m_SubsetModel;

  /**
   * The destination location to save subsetted netcdf data to.
   */
  private Text m_BatchDestFolder;

  /**
   * The list of batch file from loading a batch file.
   */
  private List<String> m_BatchFileList;

  /**
   * The XML identify-object constraint.
   */

  private final IdentifyObjectConstraint m_IdentifyConstraint;

  /**
   * The filepath of the input XML identify-object file, as holding a Text object field
   * on the Input XML panel.
   */
  private Text m_InputXMLText;

  /**
   * A Point-list constraint container for the subset job.
   */
  private final PointListModel m_PointModel;

  /**
   * A shapefile constraint container for the subset job.
   */
  private final ShapeModel m_ShapeModel;

  /**
   * All widget state is read here, on the calling thread, because SWT widgets may only be touched
   * from the UI thread and the Job below runs in the background.
   */
  private synchronized void startSubsetGrid() {

    final String inputFileName = m_InputFileText.getText();
    final String outputFileName = m_OutputFileText.getText();
    final String destFolder = m_BatchDestFolder.getText();
    final int[] selectionIndices = m_SpatialGridListViewer.getList().getSelectionIndices();
    m_BatchFileList = getBatchFileList();
    final boolean isBatch = !m_BatchFileList.isEmpty();
    final boolean enableCustomDateCheckButton = m_EnableCustomDateCheckButton.getSelection();
    final boolean dataValueEnableCustomFilteringCheckButton =
        m_DataValueEnableCustomFilteringCheckButton.getSelection();
    final boolean spatialCoordinatesButton = m_SpatialCoordinatesButton.getSelection();
    final boolean spatialShapefileButton = m_SpatialShapefileButton.getSelection();
    final boolean spatialPointListButton = m_SpatialPointListButton.getSelection();
    final boolean isShowTable = m_ShowTablesCheckButton.getSelection();
    final UIJob gridSelectionJob = dataGridSelection(selectionIndices);
    final Job job = new Job(" starting subset grid") {

      @Override
      public boolean belongsTo(final Object family) {
        // Job manager lookups by family must pass exactly this string, including the leading
        // space. The job name above is not used for matching.
        return family.equals(" start subset grid");
      }

      @Override
      protected IStatus run(final IProgressMonitor monitor) {
        String outputName, batchOutputName;

        if (!m_BatchFileList.isEmpty()) {
          // One unit for the main input file plus one per batch file; for example, 3 batch files
          // give 4 units of work.
          monitor.beginTask("Subsetting grid(s)", m_BatchFileList.size() + 1);
        } else {
          monitor.beginTask("Subsetting grid", 1);
        }

        if (Strings.isNullOrEmpty(destFolder)) { // If an alternative output diretory was not selected
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          batchOutputName = outputFileName;
          subsetGrid(inputFileName, batchOutputName, isBatch, isShowTable,
              enableCustomDateCheckButton, dataValueEnableCustomFilteringCheckButton,
              spatialCoordinatesButton, spatialShapefileButton, spatialPointListButton,
              inputFileName);
          monitor.worked(1);
        } else { // User selected a different output directory
          // Only the last path segment of the chosen output path is kept and placed under the
          // selected folder.
          outputName = destFolder.concat(File.separator + outputFileName.substring(outputFileName.lastIndexOf(File.separator)));
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          subsetGrid(inputFileName, outputName, isBatch, isShowTable, enableCustomDateCheckButton,
              dataValueEnableCustomFilteringCheckButton, spatialCoordinatesButton,
              spatialShapefileButton, spatialPointListButton, inputFileName);
          monitor.worked(1);
        }


        // Run the subset process for each file name in the batch file list.
        for (final String fileName : m_BatchFileList) {
          try {
            final String batchFileName = fileName;


            // The subset reads its input from m_NetCDFModel.getURI(), not from the file name
            // passed in, so each batch file must be opened before subsetGrid is called for it.
            actionNetCDFFileOpen(batchFileName);


            File file = new File(batchFileName);
            final String prefix =
                PrefVal.getString(PrefKey.OUTPUT_FILE_PREFIX);


            final String name = file.getName();

            if (Strings.isNullOrEmpty(destFolder)) {   // If an alternative output diretory was not selected
              // The +1 keeps the trailing separator. For example, "/data/a.nc" gives "/data/", and
              // the output becomes "/data/" + prefix + "a.nc".
              final String directory = file.getAbsolutePath().substring(0,
                  file.getAbsolutePath().lastIndexOf(File.separator) + 1);

              batchOutputName = directory.concat(prefix).concat(name);
            } else { // User selected a different output directory
              batchOutputName = destFolder.concat(File.separator).concat(prefix).concat(name);
            }

            // The same grid selection job, built from the indices captured at the start, is
            // rescheduled for every batch file. join blocks this background thread until that
            // UIJob has run on the UI thread.
            gridSelectionJob.schedule();
            gridSelectionJob.join(); // wait until the job is done before we continue

            // A grid-lookup error ends the whole run. Remaining batch files are skipped, and the
            // job result is not OK, so the failure message is shown.
            if (gridSelectionJob.getResult().getSeverity() == IStatus.ERROR) { // Error in finding data grids
              return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd", "ERROR! Finding data grids failed! stopping process....");
            }

            subsetGrid(batchFileName, batchOutputName, isBatch, isShowTable,
                enableCustomDateCheckButton, dataValueEnableCustomFilteringCheckButton,
                spatialCoordinatesButton, spatialShapefileButton, spatialPointListButton,
                inputFileName);

            // Cancellation is only checked after a file has finished subsetting, so a cancel takes
            // effect between files.
            if (!monitor.isCanceled())
              monitor.worked(1);
            else
              return Status.CANCEL_STATUS;
          } catch (InterruptedException e) {
            logger.error(String.format("Subset job interrupted for %s.", fileName), e);
          }
        }//end foreach batch file




        return Status.OK_STATUS;
      }
    };

    job.setPriority(Job.LONG);
    job.setUser(true);
    job.schedule();
    // Reopen the original input file and report the outcome
    job.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(final IJobChangeEvent p_Event) {
        // Only a successful run reopens the original input. After a failure or a cancel, the last
        // batch file stays open, and a cancelled run also reaches the failure message.
        if (job.getResult().isOK()) {
          actionNetCDFFileOpen(inputFileName);
          PlatformUI.getWorkbench().getDisplay()
          .asyncExec(() -> Message.setInfo("Subset Operation Completed Successfully!"));
        } else {
          PlatformUI.getWorkbench().getDisplay()
          .asyncExec(() -> Message.setInfo("Subset Operation Failed!"));
        }
      }
    });
  }

  /**
   * Create an Identify Object job for the grid wizard.<br>
   * Requires Identify Objects defined in an XML file.
   */
  private synchronized void startSubsetGridwithXML() {

    final String inputFileName = m_InputFileText.getText();
    final String outputFileName = m_OutputFileText.getText();
    final String destFolder = m_BatchDestFolder.getText();
    final int[] selectionIndices = m_SpatialGridListViewer.getList().getSelectionIndices();
   
    m_BatchFileList = getBatchFileList();
    final boolean isBatch = !m_BatchFileList.isEmpty();
    final boolean enableCustomDateCheckButton = m_EnableCustomDateCheckButton.getSelection();
    final boolean dataValueEnableCustomFilteringCheckButton =
        m_DataValueEnableCustomFilteringCheckButton.getSelection();
    final boolean spatialCoordinatesButton = m_SpatialCoordinatesButton.getSelection();
    final boolean spatialIdentifyObjectButton = m_SpatialIdentifyObjectButton.getSelection();
    final boolean spatialShapefileButton = m_SpatialShapefileButton.getSelection();
    final boolean spatialPointListButton = m_SpatialPointListButton.getSelection();
    final boolean isShowTable = m_ShowTablesCheckButton.getSelection();
    final String XMLFilePath = m_InputXMLText.getText();

    final Job job = new Job("Subset Grid XML") {
      // dataGridSelection is called when this Job is constructed, on the calling thread, and the
      // same UIJob is reused for every batch file.
      private final UIJob gridSelectionJob = dataGridSelection(selectionIndices);
      String outputName, batchOutputName;

      @Override
      public boolean belongsTo(final Object family) {
        // Job manager lookups by family must pass exactly this string.
        return family.equals("Subset Grid XML");
      }

      @Override
      protected IStatus run(final IProgressMonitor monitor) {
        final List<IdentifyObject> selectedObjs = getCheckedIdentifyObjects();

        // With nothing checked, the job fails before any progress task begins or any file is
        // touched.
        if (selectedObjs.isEmpty()) {
          return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd", "Error. No identify objects selected to subset with.");
        }
        // The constraint is set once and shared by the main file and every batch file.
        m_IdentifyConstraint.setIdentifyObjectList(selectedObjs);

        if (!m_BatchFileList.isEmpty()) {
          monitor.beginTask("Subsetting grid(s)", m_BatchFileList.size() + 1);
        } else {
          monitor.beginTask("Subsetting grid", 1);
        }

        if (Strings.isNullOrEmpty(destFolder)) { // If an alternative output diretory was not selected
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          outputName = outputFileName;
          subsetGridwithXML(outputName, isShowTable, isBatch, enableCustomDateCheckButton,
              dataValueEnableCustomFilteringCheckButton, spatialCoordinatesButton,
              spatialShapefileButton,
              spatialPointListButton, spatialIdentifyObjectButton, XMLFilePath, inputFileName);

          monitor.worked(1);
        } else { // User selected a different output directory
          outputName = destFolder.concat(File.separator + outputFileName.substring(outputFileName.lastIndexOf(File.separator)));
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          subsetGridwithXML(outputName, isShowTable, isBatch, enableCustomDateCheckButton,
              dataValueEnableCustomFilteringCheckButton, spatialCoordinatesButton,
              spatialShapefileButton, spatialPointListButton, spatialIdentifyObjectButton, XMLFilePath, inputFileName);
          monitor.worked(1);
        }

        // Run the subset process for each file name in the batch file list.
        for (final String fileName : m_BatchFileList) {
          try {
            final String batchFileName = fileName;

            actionNetCDFFileOpen(batchFileName);
            File file = new File(batchFileName);
            final String prefix = PrefVal.getString(PrefKey.OUTPUT_FILE_PREFIX);
            final String name = file.getName();
            if (Strings.isNullOrEmpty(destFolder)) {   // If an alternative output diretory was not selected
              final String directory = file.getAbsolutePath().substring(0,
                  file.getAbsolutePath().lastIndexOf(File.separator) + 1);
              batchOutputName = directory.concat(prefix).concat(name);
            }
            else { // User selected a different output directory
              batchOutputName = destFolder.concat(File.separator).concat(prefix).concat(name);
            }
            gridSelectionJob.schedule();
            gridSelectionJob.join(); // wait until the job is done before we continue

            if (gridSelectionJob.getResult().getSeverity() == IStatus.ERROR) { // Error in finding data grids
              return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd", "ERROR! Finding data grids failed! Stopping process....");
            }
            subsetGridwithXML(batchOutputName, isShowTable, isBatch, enableCustomDateCheckButton,
                dataValueEnableCustomFilteringCheckButton, spatialCoordinatesButton,
                spatialShapefileButton,
                spatialPointListButton, spatialIdentifyObjectButton, XMLFilePath,inputFileName);
            monitor.worked(1);
          }
          catch (InterruptedException e) {
            logger.error(String.format("Subset job interrupted for %s.", fileName), e);
          }
        }//foreach batch file
        return Status.OK_STATUS;
      }
    };

    job.setPriority(Job.LONG);
    job.setUser(true);
    job.schedule();

    // Reopen the original input file and report the outcome
    job.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(final IJobChangeEvent p_Event) {
        if (job.getResult().equals(Status.OK_STATUS)) {
          actionNetCDFFileOpen(inputFileName);
          PlatformUI.getWorkbench().getDisplay()
          .asyncExec(() -> Message.setInfo("Subset Operation Completed Successfully!"));
        }
        else {
          PlatformUI.getWorkbench().getDisplay()
          .asyncExec(() -> Message.setError("Subset Operation Failed!"));
        }
      }
    });
  }

  /**
   * This method takes the user input selections and subsets the file.
   * @param p_InputFile - The path to a NetCDF file to subset.
   * @param p_OutputFile - The subset file to create.
   * @param p_IsBatch - Whether to subset a batch of files.
   * @param p_ShowTables - Whether to open the output as a table.
   * @param p_EnableCustomDateCheckButton - Whether to use date ranges.
   * @param p_DataValueEnableCustomFilteringCheckButton - Whether to use data-value
   * thresholds.
   * @param p_SpatialCoordinatesButton - Whether to use coordinates to frame the
   * subset.
   * @param p_SpatialShapefileButton - Whether to use a shapefile to frame the subset.
   * @param p_SpatialPointListButton - Whether to use a list of points to frame the
   * subset.
   * @param p_OrigInputFile - The originally selected input file.
   */
  protected synchronized void subsetGrid(final String p_InputFile, final String p_OutputFile,
      final boolean p_IsBatch, final boolean p_ShowTables,
      final boolean p_EnableCustomDateCheckButton,
      final boolean p_DataValueEnableCustomFilteringCheckButton,
      final boolean p_SpatialCoordinatesButton, final boolean p_SpatialShapefileButton,
      final boolean p_SpatialPointListButton, final String p_OrigInputFile) {

    // The chosen dates are copied into the model only while it still holds the original input
    // file. For any other batch file, getStart and getEnd pass on whatever the model already holds
    // for that file.
    if (m_NetCDFModel.getURI().equals(p_OrigInputFile)) {
      DateTime dateTime;
      final Date start = m_SubsetModel.getDateRangeConstraint().getStart();
      final Date end = m_SubsetModel.getDateRangeConstraint().getEnd();
      if (start != null) {
        // Converting through DateTime to LocalDate drops the time of day, using the default time
        // zone.
        dateTime = new DateTime(start);
        m_NetCDFModel.setStartDate(new LocalDate(dateTime.toLocalDate()));
      } else {
        m_NetCDFModel.setStartDate(null);
      }
      if (end != null) {
        dateTime = new DateTime(end);
        m_NetCDFModel.setEndDate(new LocalDate(dateTime.toLocalDate()));
      } else {
        m_NetCDFModel.setEndDate(null);
      }
    }

    GeometryModel geometryModel = null;
    // If the shapefile cannot be opened, the error is logged and shown, geometryModel stays null,
    // and the subset still runs without geometry.
    if (p_SpatialShapefileButton){
      try {
        geometryModel = ShapefileUtil.open(m_ShapeModel.getURI());
      }
      catch (final Exception e) {
        final String message = String.format("Provided Shapefile at %s but could not extract geometry", m_ShapeModel.getURI());
        logger.error(message,e);
        Message.setError(message);
      }
    }

    // Each unchecked option passes null in place of its constraint. The date range constraint and
    // the model's start and end are always passed.
    final SubsetJob job = new SubsetJob("Subset Grid", m_NetCDFModel.getURI(),
        m_SubsetModel.getGridSelection(), m_SubsetModel.getDateRangeConstraint(),
        p_EnableCustomDateCheckButton ? m_SubsetModel.getSeasonalConstraint() : null,
        p_DataValueEnableCustomFilteringCheckButton ? m_SubsetModel.getDataValueConstraint() : null,
        p_SpatialCoordinatesButton ? m_SubsetModel.getRectangularConstraint() : null,
        p_SpatialPointListButton ? m_PointModel : null, p_OutputFile, m_NetCDFModel.getStart(),
        m_NetCDFModel.getEnd(), geometryModel);

    job.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(final IJobChangeEvent p_Event) {

        // Widgets are updated here, so the result handling runs as a UIJob on the UI thread rather
        // than in the listener's thread.
        new UIJob("Finishing subset...") {
          @Override
          public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
            // The preference sets the default. In a batch run the checkbox replaces it, but the
            // table opens only when the preference is also true. For example, with the preference
            // on, a batch run and the box unchecked, no table opens. With the preference off, no
            // table ever opens.
            boolean showTablesCheck =
                PrefVal.getBoolean(PrefKey.OPEN_TABLE_AFTER_SUBSET);
            try {
              if (job.getSubsetResult().getStatus()) {
                if (p_IsBatch && p_ShowTables) {
                  showTablesCheck = true;
                } else if (p_IsBatch && !p_ShowTables) {
                  showTablesCheck = false;
                }

                final boolean finalShowTablesCheck = showTablesCheck;
                if (PrefVal.getBoolean(PrefKey.OPEN_TABLE_AFTER_SUBSET)
                    && finalShowTablesCheck) {
                  createTableViewerView(p_OutputFile);
                }
              } else {

                final String message = job.getSubsetResult().getErrorText();
                logger.error(message);
                Message.setError(message);
              }
              // Navigation is re-enabled and the exporting flag cleared after both the success and
              // the error-text paths.
              m_NavigationNextButton.setEnabled(true);
              m_NavigationBackButton.setEnabled(true);
              m_FileExporting = false;
              return Status.OK_STATUS;
            } catch (Exception e) {
              logger.error("Unable to get subset results.", e);
              return Status.OK_STATUS;
            }
          }
        }.schedule();
      }
    });

    job.setPriority(Job.LONG);
    job.setUser(true);
    // subsetGrid can run on a background Job thread, so the buttons are disabled through the
    // display rather than directly.
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      m_NavigationNextButton.setEnabled(false);
      m_NavigationBackButton.setEnabled(false);
    });

    // Set before scheduling so the flag is already true while the job runs; the finishing UIJob
    // clears it.
    m_FileExporting = true;
    job.schedule();
    try {
      // Blocks the caller until this subset finishes, so batch files are subset one at a time and
      // the next file is not opened while this one is still running. The finishing UIJob is
      // scheduled from the done listener and may run after this returns.
      job.join();
    } catch (Exception e) {
      logger.error("Could not join the job....", e);
      Message.setError("Could not join the job....");
    }
  }
}
