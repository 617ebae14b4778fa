/*
 * Keeps a running selection count and writes it to a label as text such as "3 selected." when
 * refreshed.
 */
package gov.pelvovio.everview.dataviewer.views.controls;

import org.eclipse.swt.widgets.Label;

public class SelectionsCounter {

  private Integer m_Count;
  private Label m_Label;

  public SelectionsCounter() {
    m_Count = 0;
  }

  public void decrement() {
    m_Count -= 1;
  }

  public Integer getCount() {
    return m_Count;
  }

  public void increment() {
    m_Count += 1;
  }

  /**
   * setLabel must be called first, because the constructor never sets the label.
   */
  public void refresh() {
    m_Label.setText(m_Count + " selected.");
  }

  public void setCount(final Integer p_Count) {
    m_Count = p_Count;
  }

  public void setLabel(final Label p_Label) {
    m_Label = p_Label;
  }
}
