/*
 * Thread-safe count toward a fixed maximum: increment stops at the maximum, and isDone turns true
 * once it is reached, immediately when the maximum is zero or negative.
 */
package gov.pelvovio.everview.dataviewer.util;

// Class that determines when a given operation is complete
public class Counter
{
  private Integer m_Count;
  private final Integer m_MaxCount;

  public Counter(Integer p_MaxCount)
  {
    m_MaxCount = p_MaxCount;

    m_Count = 0;
  }

  synchronized public Integer getCount()
  {
    return m_Count;
  }

  public Integer getMax()
  {
    return m_MaxCount;
  }

  synchronized public void increment()
  {
    if (m_Count < m_MaxCount)
    {
      m_Count ++;
    }
  }

  synchronized public Boolean isDone()
  {
    if (m_Count >= m_MaxCount)
    {
      return true;
    }

    return false;
  }
}
