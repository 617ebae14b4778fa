/*
 * Holds one saved THREDDS server URL, and the URL alone decides equality, hash code, ordering and
 * text. The copy constructor reads the URL through getURL into a new, independent entry.
 */
package gov.pelvovio.everview.dataviewer.util.thredds;

import com.google.common.base.Objects;

public class ThreddsServerEntry implements Comparable<ThreddsServerEntry>
{
  /**
   * URL that points to the full path of the TDS server up to the actual catalog path.
   */
  private String m_URL;


  /**
   * 
   * @param p_URL URL that points to the full path of the TDS server up to the actual catalog path
   */
  public ThreddsServerEntry(String p_URL)
  {
    m_URL = p_URL;
  }

  /**
   * A copy constructor.
   * 
   * @param p_OldServer Object to be copied.
   */
  public ThreddsServerEntry(ThreddsServerEntry p_OldServer)
  {
    m_URL = p_OldServer.getURL();
  }

  @Override
  public int compareTo(ThreddsServerEntry o)
  {
    // A null URL makes compareTo throw, while equals and hashCode accept null through Objects.
    return m_URL.compareTo(o.m_URL);
  }

  @Override
  public boolean equals(Object p_Obj)
  {
    if(this == p_Obj)
      return true;

    if(!(p_Obj instanceof ThreddsServerEntry))
      return false;

    ThreddsServerEntry other = (ThreddsServerEntry)p_Obj;
    return (Objects.equal(m_URL, other.getURL()));
  }

  public String getText() {
    return getURL();
  }

  public String getURL() {
    return m_URL;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(m_URL);
  }

  /**
   * Changing the URL changes the hash code, so an entry held in a hash-based collection must not
   * be modified.
   */
  public void setURL(String p_URL) {
    m_URL = p_URL;
  }

  @Override
  public String toString() {
    return m_URL;
  }
}
