package gov.pelvovio.everview.netcdfsd.subset;

/**
 * The SubsetResult class contains information about the result of the running
 * of the subsetting tool
 * 
 */
public class SubsetResult {
  private String m_ErrorText;

  private Boolean m_Status;

  /**
   * A new result starts as successful with empty error text.
   */
  public SubsetResult() {
    m_Status = true;
    m_ErrorText = "";
  }

  public SubsetResult(Boolean status, String errorText) {
    m_Status = status;
    m_ErrorText = errorText;
  }

  /**
   * @return the text of the error if one occurred during the subset operation
   */
  public String getErrorText() {
    return m_ErrorText;
  }

  /**
   * @return whether the subset operation succeeded
   */
  public Boolean getStatus() {
    return m_Status;
  }

  public void setErrorText(String p_ErrorText) {
    m_ErrorText = p_ErrorText;
  }

  public void setStatus(Boolean status) {
    m_Status = status;
  }
}
