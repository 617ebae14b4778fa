package gov.pelvovio.everview.netcdfsd.subset;

import gov.pelvovio.everview.netcdfsd.constraints.DataValueConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.DateRangeConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.IdentifyObjectConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.RectangularConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalConstraint;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectXMLModel;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.jem.spatial.model.GeometryModel;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.Nullable;
import org.joda.time.LocalDate;

import ucar.nc2.dt.GridDatatype;

/**
 * The SubsetJob class executes the subsetting tool as a job.
 * 
 */
public class SubsetJob extends Job {

  /** Log4j Logger */
  private static final Logger log = Logger.getLogger(SubsetJob.class);

  /** SubsetFunction to subset NetCDFs */
  SubsetFunction m_Function;

  /** Input file name as string */
  String m_InputFileName;

  /** SubsetResult object which indicates the result of the subset operation */
  private SubsetResult m_SubsetResult = new SubsetResult();

  /**
   * Constructor to be used to subset with point-list tool.
   * 
   * @param p_Name the name of the subset job
   * @param p_InputFileName the path as a string to the input NetCDF file
   * @param p_GridList a list of grids that exist in the input file
   * @param p_DateRangeConstraint the date range constraint
   * @param p_SeasonalConstraint the seasonal constraint
   * @param p_DataValueConstraint the data value constraint
   * @param p_RectangularConstraint the rectangular constraint
   * @param p_PointListModel the list of points to subset data for
   * @param p_OutputFileName the path of the output NetCDF file
   * 
   * @param p_InitialStartDate the LocalDate to apply if the date range is
   * null for the NetCDF file
   * @param p_InitialEndDate the LocalDate to apply if the date range is null
   * for the NetCDF file
   * 
   * @param p_SpatialConstraintGeometryModel the geometry to subset the data to
   * 
   */
  public SubsetJob(String p_Name,
                    String p_InputFileName,
                    List<GridDatatype> p_GridList,
                    DateRangeConstraint p_DateRangeConstraint,
                    SeasonalConstraint p_SeasonalConstraint,
                    DataValueConstraint p_DataValueConstraint,
                    RectangularConstraint p_RectangularConstraint,
                    PointListModel p_PointListModel,
                    String p_OutputFileName,
                    LocalDate p_InitialStartDate,
                    LocalDate p_InitialEndDate,
                    @Nullable GeometryModel p_SpatialConstraintGeometryModel) {

    // Both constructors store the same settings; this one passes null for the identify-object
    // model and constraint, so only the point list drives the subset.
    super(p_Name);

    m_Function = new SubsetFunction(p_InputFileName, p_OutputFileName);

    m_Function.setConstraints(p_GridList,
                              p_DateRangeConstraint,
                              p_RectangularConstraint,
                              null,
                              null,
                              p_PointListModel,
                              p_SeasonalConstraint,
                              p_DataValueConstraint,
                              p_InitialStartDate,
                              p_InitialEndDate,
                              p_SpatialConstraintGeometryModel);
    m_InputFileName = p_InputFileName;
  }

  /**
   * Constructor to be used to subset with identify-object tool.
   * 
   * @param p_Name the name of the subset job
   * @param p_InputFileName the path as a string to the input NetCDF file
   * @param p_GridList a list of grids that exist in the input file
   * @param p_DateRangeConstraint the date range constraint
   * @param p_SeasonalConstraint the seasonal constraint
   * @param p_DataValueConstraint the data value constraint
   * @param p_RectangularConstraint the rectangular constraint
   * @param p_IdentifyConstraint the Identify Object constraint
   * @param p_IdentifyModel the model representing an Identity Object session
   * @param p_PointListModel the point list model
   * @param p_OutputFileName the path of the output NetCDF file
   * @param p_XMLFileName the path of the XML document detailing the subset
   * @param p_InitialStartDate the LocalDate to apply if the date range is
   * null for the NetCDF file
   * @param p_InitialEndDate the LocalDate to apply if the date range is null
   * for the NetCDF file
   * @param p_SpatialConstraintGeometryModel the geometry to subset the data to
   */
  public SubsetJob(String p_Name,
                    String p_InputFileName,
                    List<GridDatatype> p_GridList,
                    DateRangeConstraint p_DateRangeConstraint,
                    SeasonalConstraint p_SeasonalConstraint,
                    DataValueConstraint p_DataValueConstraint,
                    RectangularConstraint p_RectangularConstraint,
                    IdentifyObjectConstraint p_IdentifyConstraint,
                    IdentifyObjectXMLModel p_IdentifyModel,
                    PointListModel p_PointListModel,
                    String p_OutputFileName,
                    String p_XMLFileName,
                    LocalDate p_InitialStartDate,
                    LocalDate p_InitialEndDate,
                    @Nullable GeometryModel p_SpatialConstraintGeometryModel) {

    super(p_Name);

    // The extra XML file name is used by this constructor only.
    m_Function = new SubsetFunction(p_InputFileName, p_OutputFileName, p_XMLFileName);

    m_Function.setConstraints(p_GridList,
                              p_DateRangeConstraint,
                              p_RectangularConstraint,
                              p_IdentifyModel,
                              p_IdentifyConstraint,
                              p_PointListModel,
                              p_SeasonalConstraint,
                              p_DataValueConstraint,
                              p_InitialStartDate,
                              p_InitialEndDate,
                              p_SpatialConstraintGeometryModel);
    m_InputFileName = p_InputFileName;
  }

  /**
   * @return a SubsetResult indicating the success or failure of the subset job
   */
  public SubsetResult getSubsetResult() {
    // Holds the default successful result until run has completed.
    return m_SubsetResult;
  }

  /**
   * Defines what to be run in the subset job.
   * 
   * @param p_Monitor the progress monitor for the job
   */
  @Override
  public IStatus run(IProgressMonitor p_Monitor) {

    try {
      // A failed subset that returns normally still gives OK_STATUS; the outcome is in
      // getSubsetResult. Only a thrown exception gives an ERROR status.
      m_SubsetResult = m_Function.subset(p_Monitor, m_InputFileName);
    } catch (Exception e) {
      log.error("Unable to complete subset operation.", e);
      // The status is tagged with the plugin identifier and keeps the exception for the job
      // framework.
      return new Status(IStatus.ERROR, "gov.pelvovio.everview.netcdfsd",
                        "Unable to complete subset operation.", e);
    }

    return Status.OK_STATUS;

  }

}
