package gov.pelvovio.everview.common.listeners;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Verify listener for Text widgets that rejects inserted text unless it is digits with at most one
 * '.' and a leading '-', within an optional range.
 */
public class NumberVerifyListener implements Listener
{
  // Variables ////////////////////////////////////////////////////////////////
  protected Double m_MinValue;
  protected Double m_MaxValue;

  // Functions ////////////////////////////////////////////////////////////////
  public NumberVerifyListener() {}

  public NumberVerifyListener(Double p_MinValue, Double p_MaxValue) {
    m_MinValue = p_MinValue;
    m_MaxValue = p_MaxValue;
  }

  @Override
  public void handleEvent(Event event) {
    // Get existing number and inserted string
    Text textBox = (Text)event.widget;
    String tempString = event.text;
    char[] chars = new char[tempString.length()];
    tempString.getChars(0, chars.length, chars, 0);

    // Input is number, '.', or '-'
    for (int i = 0; i < chars.length; i++) {
      // Only the inserted text is scanned; the existing text is consulted just for '.' and caret
      // position.
      if (!('0' <= chars[i] && chars[i] <= '9')) {
        if (chars[i] == '.' || chars[i] == '-') {
          // '.' already exists, invalid
          if ('.' == chars[i] && textBox.getText().indexOf('.') != -1) {
            event.doit = false;
            return;
          }

          // '-' position is not at the beginning, invalid
          if ('-' == chars[i] && (textBox.getCaretPosition() != 0 || i != 0)) {
            event.doit = false;
            return;
          }
        }
        else {
          event.doit = false;
          return;
        }
      }
    }

    // Number format exception, input is invalid
    try {
      // Check range, less than test
      if (m_MinValue != null && m_MinValue > Double.parseDouble(tempString)) {
        event.doit = false;
        return;
      }

      // Check range, greater than test
      if (m_MaxValue != null && m_MaxValue < Double.parseDouble(tempString)) {
        event.doit = false;
        return;
      }
    }
    catch (NumberFormatException e) {
      event.doit = false;
      return;
    }
  }

}
