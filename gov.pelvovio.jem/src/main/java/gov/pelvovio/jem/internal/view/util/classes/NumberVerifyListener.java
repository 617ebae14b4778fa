package gov.pelvovio.jem.internal.view.util.classes;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Verify listener (SWT.Verify) for Text widgets that refuses an edit unless the text it would
 * leave is a number: digits, at most one '.' (decimal style only) and a leading '-', within an
 * optional range. Unfinished input such as "", "-" or "." is let through so the user can type. A
 * value beyond the range is refused only once typing more digits could not bring it back, so a
 * minimum of 5 still lets "1" be typed on the way to "12".
 */
public class NumberVerifyListener implements Listener
{
  /** Which numbers are accepted. */
  public enum NumberStyle {
    /** Whole and fractional numbers. */
    DECIMAL,
    /** Whole numbers only. */
    INTEGER
  }

  // Variables ////////////////////////////////////////////////////////////////
  protected Double m_MinValue;
  protected Double m_MaxValue;
  protected final NumberStyle m_NumberStyle;

  // Functions ////////////////////////////////////////////////////////////////
  public NumberVerifyListener() {
    this(null, null, NumberStyle.DECIMAL);
  }

  /**
   * @param p_MinValue Smallest accepted value, or null for none.
   * @param p_MaxValue Largest accepted value, or null for none.
   */
  public NumberVerifyListener(Number p_MinValue, Number p_MaxValue) {
    this(p_MinValue, p_MaxValue, NumberStyle.DECIMAL);
  }

  /**
   * @param p_MinValue Smallest accepted value, or null for none.
   * @param p_MaxValue Largest accepted value, or null for none.
   * @param p_NumberStyle Whether fractions are accepted.
   */
  public NumberVerifyListener(Number p_MinValue, Number p_MaxValue, NumberStyle p_NumberStyle) {
    setMinValue(p_MinValue);
    setMaxValue(p_MaxValue);
    m_NumberStyle = p_NumberStyle == null ? NumberStyle.DECIMAL : p_NumberStyle;
  }

  public void setMinValue(Number p_MinValue) {
    m_MinValue = p_MinValue == null ? null : p_MinValue.doubleValue();
  }

  public void setMaxValue(Number p_MaxValue) {
    m_MaxValue = p_MaxValue == null ? null : p_MaxValue.doubleValue();
  }

  @Override
  public void handleEvent(Event event) {
    if (!(event.widget instanceof Text)) {
      return;
    }
    // The text as it would read after the edit: the range start..end replaced by the new text.
    String current = ((Text) event.widget).getText();
    int start = Math.max(0, Math.min(event.start, current.length()));
    int end = Math.max(start, Math.min(event.end, current.length()));
    String result = current.substring(0, start) + (event.text == null ? "" : event.text) + current.substring(end);
    event.doit = isAccepted(result);
  }

  /**
   * @return Whether the text is a number in range, or the start of one.
   */
  protected boolean isAccepted(String p_Text) {
    String body = p_Text.startsWith("-") ? p_Text.substring(1) : p_Text;
    boolean seenPoint = false;
    for (char c : body.toCharArray()) {
      if (c == '.' && !seenPoint && m_NumberStyle == NumberStyle.DECIMAL) {
        seenPoint = true;
      } else if (c < '0' || c > '9') {
        return false;
      }
    }
    // a sign or point alone is the start of a number
    if (body.replace(".", "").isEmpty()) {
      return !p_Text.startsWith("-") || m_MinValue == null || m_MinValue < 0;
    }

    double value = Double.parseDouble(p_Text);
    // more digits only move a value away from zero
    if (m_MaxValue != null && value > m_MaxValue && value >= 0) {
      return false;
    }
    if (m_MinValue != null && value < m_MinValue && value <= 0) {
      return false;
    }
    return true;
  }
}
