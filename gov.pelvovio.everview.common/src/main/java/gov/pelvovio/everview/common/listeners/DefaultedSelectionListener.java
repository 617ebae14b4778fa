/*
 * Base selection listener that sends default selection, such as pressing Enter, to the same
 * widgetSelected handler, so subclasses write one method.
 */
package gov.pelvovio.everview.common.listeners;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public abstract class DefaultedSelectionListener implements SelectionListener
{
  // Functions ////////////////////////////////////////////////////////////////
  @Override
  public void widgetDefaultSelected(SelectionEvent e) {
    widgetSelected(e);
  }

  @Override
  abstract public void widgetSelected(SelectionEvent e);
}
