/*
 * Holds one saved THREDDS dataset: its dataset URL, catalog URL and display name, all mutable
 * through setters. Identity is the pair of URLs, while ordering and toString use the dataset URL
 * alone. The name takes no part in either.
 */
package gov.pelvovio.everview.dataviewer.util.thredds;

import com.google.common.base.Objects;

public class ThreddsDatasetEntry implements Comparable<ThreddsDatasetEntry> {
  /**
   * URL of the XML file / folder in which the Dataset is located on the TDS
   * server.
   */
  private String m_CatalogURL;

  /**
   * URL that points to the full path (inclusive filename) of the Dataset on the
   * TDS server.
   */
  private String m_DatasetURL;

  /**
   * The name of the data set that is visible to the user in the UI.
   */
  private String m_Name;

  /**
   * The constructor.
   * 
   * @param p_DatasetURL
   *          URL that points to the full path (inclusive filename) of the
   *          Dataset on the TDS server.
   * @param p_CatalogURL
   *          URL of the XML file / folder in which the Dataset is located on
   *          the TDS server.
   * @param p_DatasetName
   *          The name of the data set that is visible to the user in the UI.
   */
  public ThreddsDatasetEntry(String p_DatasetURL,
      String p_CatalogURL,
      String p_DatasetName) {
    m_CatalogURL = p_CatalogURL;
    m_DatasetURL = p_DatasetURL;
    m_Name = p_DatasetName;
  }

  @Override
  public int compareTo(ThreddsDatasetEntry o) {
    // Ordering uses the dataset URL only, so two entries with the same dataset URL but different
    // catalogs compare as 0 even though equals is false. A null dataset URL here throws
    // NullPointerException.
    return m_DatasetURL.compareTo(o.m_DatasetURL);
  }

  @Override
  public boolean equals(Object p_Obj) {
    if (this == p_Obj) {
      return true;
    }

    if (!(p_Obj instanceof ThreddsDatasetEntry)) {
      return false;
    }

    ThreddsDatasetEntry other = (ThreddsDatasetEntry) p_Obj;
    // Objects.equal accepts null URLs, unlike compareTo.
    return (Objects.equal(m_CatalogURL, other.getCatalogURL()) && Objects
        .equal(m_DatasetURL, other.getDatasetURL()));
  }

  public String getCatalogURL() {
    return m_CatalogURL;
  }

  public String getDatasetURL() {
    return m_DatasetURL;
  }

  public String getName() {
    return m_Name;
  }

  /**
   * Builds a label from the name and the bracketed dataset URL. For example, name Temp with URL
   * t.nc gives "Temp [t.nc]".
   */
  public String getText() {
    return getName() + " [" + getDatasetURL() + "]";
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(m_CatalogURL, m_DatasetURL);
  }

  /**
   * Changing either URL changes hashCode, so an entry must not be modified while it sits in a
   * hash-based set or map.
   */
  public void setCatalogURL(String p_CatalogURL) {
    m_CatalogURL = p_CatalogURL;
  }

  public void setDatasetURL(String p_DatasetURL) {
    m_DatasetURL = p_DatasetURL;
  }

  public void setName(String p_Name) {
    m_Name = p_Name;
  }

  @Override
  public String toString() {
    return m_DatasetURL;
  }
}
