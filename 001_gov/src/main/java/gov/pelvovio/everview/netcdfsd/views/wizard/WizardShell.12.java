package gov.pelvovio.everview.netcdfsd.views.wizard;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.Messages;
import gov.pelvovio.everview.netcdfsd.constraints.IdentifyObjectConstraint;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectXMLModel;
import gov.pelvovio.everview.netcdfsd.preferences.PrefKey;
import gov.pelvovio.everview.netcdfsd.preferences.PrefVal;
import gov.pelvovio.everview.netcdfsd.subset.SubsetJob;
import gov.pelvovio.everview.netcdfsd.views.NetCDFModel;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.everview.netcdfsd.views.SubsetModel;
import gov.pelvovio.jem.spatial.model.GeometryModel;
import gov.pelvovio.jem.spatial.model.shp.ShapeModel;
import gov.pelvovio.jem.spatial.model.shp.ShapefileUtil;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * The wizard view part, which walks the user through the subset settings and launches subset jobs.
 */
public class WizardShell extends ViewPart {
  private static final Logger logger = Logger.getLogger(WizardShell.class);
  private Boolean m_FileExporting;
  private final IdentifyObjectConstraint m_IdentifyConstraint;
  private final IdentifyObjectXMLModel m_IdentifyModel;
  private Text m_InputXMLText;
  private Shell m_MyShell;

  private Button m_NavigationBackButton;

  private Button m_NavigationNextButton;

  private final NetCDFModel m_NetCDFModel;

  private final PointListModel m_PointModel;

  private final ShapeModel m_ShapeModel;

  private final SubsetModel m_SubsetModel;

  /**
   * Wrapper method to start a subset that has been specified using an XML configuration file.
   *
   * @param p_OutputFile
   *          The full path and name of the output file, including file extension
   * @param p_ShowTables
   *          Whether to show the resulting subset file in tables if successful
   * @param p_IsBatch
   *          If this is a batch run or from the UI
   */
  protected void subsetGridwithXML(String p_OutputFile, boolean p_ShowTables, boolean p_IsBatch,
      boolean p_EnableCustomDateCheckButton,
      boolean p_DataValueEnableCustomFilteringCheckButton, boolean p_SpatialCoordinatesButton,
      boolean p_SpatialShapefileButton, boolean p_SpatialPointListButton,
      boolean p_IdentifyObjectButton, String p_XMLFileName, String p_OriginalInputFile) {
    // The view's date range is copied into the NetCDF model only when the XML names the file that
    // is already open. For any other file, the model keeps its existing start and end dates.
    if (m_NetCDFModel.getURI().equals(p_OriginalInputFile)) {
      // Same input file: take the start and end date from the date range constraint
      Date start = m_SubsetModel.getDateRangeConstraint().getStart();
      Date end = m_SubsetModel.getDateRangeConstraint().getEnd();

      if (start != null) {
        m_NetCDFModel.setStartDate(new LocalDate(new DateTime(start).toLocalDate()));
      } else {
        m_NetCDFModel.setStartDate(null);
      }
      if (end != null) {
        m_NetCDFModel.setEndDate(new LocalDate(new DateTime(end).toLocalDate()));
      } else {
        m_NetCDFModel.setEndDate(null);
      }
    }

    GeometryModel geometryModel = null;

    if (p_SpatialShapefileButton) {
      try {
        // If the shapefile cannot be opened, the error is reported and geometryModel stays null.
        // The job is still built and scheduled without geometry.
        geometryModel = ShapefileUtil.open(m_ShapeModel.getURI());
      } catch (Exception e) {
        final String message = String
            .format("Provided Shapefile at %s but could not extract geometry",
                m_ShapeModel.getURI());
        logger.error(message, e);
        Message.setError(message);
      }
    }

    // Each optional constraint is passed only when its option flag is set. Otherwise the job
    // receives null for it.
    final SubsetJob job =
        new SubsetJob("Subset Grid XML", m_NetCDFModel.getURI(),
            m_SubsetModel.getGridSelection(), m_SubsetModel.getDateRangeConstraint(),
            p_EnableCustomDateCheckButton ? m_SubsetModel.getSeasonalConstraint() : null,
            p_DataValueEnableCustomFilteringCheckButton ? m_SubsetModel.getDataValueConstraint()
                : null,
            p_SpatialCoordinatesButton ? m_SubsetModel.getRectangularConstraint() : null,
            m_IdentifyConstraint != null ? m_IdentifyConstraint : null,
            p_IdentifyObjectButton ? m_IdentifyModel : null,
            p_SpatialPointListButton ? m_PointModel : null, p_OutputFile, p_XMLFileName,
            m_NetCDFModel.getStart(), m_NetCDFModel.getEnd(), geometryModel);

    job.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(IJobChangeEvent p_Event) {
        // done() runs outside the UI thread, so result handling and widget work are moved into a
        // UIJob.
        new UIJob("Finishing subset...") {
          @Override
          public IStatus runInUIThread(IProgressMonitor p_Monitor) {

            boolean showTablesCheck = PrefVal.getBoolean(PrefKey.OPEN_TABLE_AFTER_SUBSET);
            try {
              if (job.getSubsetResult().getStatus()) {
                // Batch runs override the preference with p_ShowTables. Interactive runs keep the
                // preference value.
                if (p_IsBatch && p_ShowTables) {
                  showTablesCheck = true;
                } else if (p_IsBatch && !p_ShowTables) {
                  showTablesCheck = false;
                }
                // Tables open only when the preference is on as well. A batch run with
                // p_ShowTables true still opens nothing if the preference is off.
                if (PrefVal.getBoolean(PrefKey.OPEN_TABLE_AFTER_SUBSET) && showTablesCheck) {
                  createTableViewerView(p_OutputFile);
                }
              } else {
                final String message = job.getSubsetResult().getErrorText();
                logger.error(message);
                Message.setError(message);
              }
              // The navigation buttons are re-enabled after both success and a failed subset
              // result.
              PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                m_NavigationNextButton.setEnabled(true);
                m_NavigationBackButton.setEnabled(true);
              });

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
    // A user job is shown to the user with progress feedback instead of running silently.
    job.setUser(true);
    // Disable the navigation buttons while exporting
    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
      m_NavigationNextButton.setEnabled(false);
      m_NavigationBackButton.setEnabled(false);
    });
    m_FileExporting = true;

    job.schedule();
    try {
      // join waits for the job to finish to return
      job.join();
    } catch (final Exception e) {
      // An interrupted join may carry no message, so a fallback text naming the job is shown
      // instead.
      final String message = e.getMessage();
      if (message != null) {
        Messages.showErrorMessage(m_MyShell, message);
      } else {
        Messages
            .showErrorMessage(m_MyShell, MoreObjects.toStringHelper("Interrupted Exception")
                .add("JobName", "Subset Grid XML").toString());
      }
    }
  }

  /**
   * This method will set the currentTab so the user can move through the wizard
   * This becomes the navigation logic.
   */
  private int tabChange(final String action, int currentTab) {
    // Any action other than "next" or "back" (case-insensitive) leaves the tab index unchanged.
    if (action.equalsIgnoreCase("next")) {
      currentTab++;
    } else if (action.equalsIgnoreCase("back")) {
      currentTab--;
    }

    // Index 7 is one past the last tab and starts the subset. An empty XML path runs the
    // interactive subset, otherwise the XML subset runs.
    if (currentTab == 7 && Strings.isNullOrEmpty(m_InputXMLText.getText())) {
      this.startSubsetGrid();
    } else if (currentTab == 7 && !Strings.isNullOrEmpty(m_InputXMLText.getText())) {
      this.startSubsetGridwithXML();
    }

    // The index is clamped to 0..6. For example, "next" on tab 6 gives 7, starts the subset, then
    // returns 6. "back" on tab 0 gives -1, which returns 0.
    if (currentTab >= 7) {
      currentTab = 6;
    } else if (currentTab < 0) {
      currentTab = 0;
    }

    // This also runs when the tab stays at 6 after a subset starts.
    if (currentTab == 6) {
      actionSwitchTab();
    }
    return currentTab;
  }
}
