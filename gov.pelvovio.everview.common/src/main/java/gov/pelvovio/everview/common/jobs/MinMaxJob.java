/*
 * Computes the minimum and maximum of gridded NetCDF data in an Eclipse background Job. The
 * result, or the failure, is kept on the job object for the caller to read afterwards. The three
 * constructors choose the source: a grid list over all times, a grid list with a time range, or a
 * file URI and grid name with a range. run() calls the matching NetCDFIO.getMinMax overload. The
 * getters should be read only after the job finishes, because run writes these fields on the job
 * thread without synchronization.
 */
package gov.pelvovio.everview.common.jobs;

import gov.pelvovio.everview.common.netcdf.NetCDFIO;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import ucar.ma2.MAMath;
import ucar.nc2.dt.GridDatatype;

public class MinMaxJob extends Job
{
  // Variables ////////////////////////////////////////////////////////////////
  private List<GridDatatype> m_GridList;
  private String m_NetCDFURI;
  private String m_GridName;
  private final Integer m_StartDate;
  private final Integer m_EndDate;

  /**
   * Set only by run when the computation throws. m_MinMax then keeps its previous value, which is
   * null on a new job.
   */
  private Boolean m_HasException;
  private String m_ExceptionMessage;
  private MAMath.MinMax m_MinMax;

  // Functions ////////////////////////////////////////////////////////////////
  public MinMaxJob(String p_JobName, List<GridDatatype> p_GridList) {
    super(p_JobName);
    m_GridList = p_GridList;
    m_StartDate = null;
    m_EndDate = null;
    m_HasException = false;
    m_ExceptionMessage = "";
  }

  public MinMaxJob(String p_JobName, List<GridDatatype> p_GridList,
                   Integer p_StartDate, Integer p_EndDate)
  {
    super(p_JobName);
    m_GridList = p_GridList;
    m_StartDate = p_StartDate;
    m_EndDate = p_EndDate;
    m_HasException = false;
    m_ExceptionMessage = "";
  }

  public MinMaxJob(String p_JobName, String p_NetCDFURI, String p_GridName,
      Integer p_StartDate, Integer p_EndDate) {
    super(p_JobName);
    m_NetCDFURI = p_NetCDFURI;
    m_GridName = p_GridName;
    m_StartDate = p_StartDate;
    m_EndDate = p_EndDate;
    m_HasException = false;
    m_ExceptionMessage = "";
  }

  public String getExceptionMessage() {
    return m_ExceptionMessage;
  }

  public MAMath.MinMax getMinMax() {
    return m_MinMax;
  }

  public Boolean hasException() {
    return m_HasException;
  }

  // This is where to do the heavy lifting
  protected IStatus run(IProgressMonitor p_Monitor) {
    // Call the min/max retrieval function
    try {
      // A null grid list means the URI constructor was used. Its start and end dates are passed on
      // as given, even when they are null.
      if (m_GridList == null) {
        m_MinMax = NetCDFIO.getMinMax(m_NetCDFURI, m_GridName, m_StartDate,
            m_EndDate, p_Monitor);
      } else if (m_StartDate != null && m_EndDate != null) {
        m_MinMax = NetCDFIO.getMinMax(m_GridList, m_StartDate, m_EndDate, p_Monitor);
      } else {
        m_MinMax = NetCDFIO.getMinMax(m_GridList, p_Monitor);
      }
    } catch (Exception e) {
      // Store exception data
      m_HasException = true;
      // getMessage can be null, so after a failure getExceptionMessage may return null rather than
      // the initial "".
      m_ExceptionMessage = e.getMessage();
    }
    
    // Return status
    if (p_Monitor.isCanceled()) {
      return Status.CANCEL_STATUS;
    } else {
      return Status.OK_STATUS;
    }
  }
}
