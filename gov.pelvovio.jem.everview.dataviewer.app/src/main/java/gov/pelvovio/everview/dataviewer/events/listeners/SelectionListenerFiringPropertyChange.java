/*
 * SWT selection adapter that sends both normal and default selections to the view's
 * internalFireWidgetPropertyChange.
 */
package gov.pelvovio.everview.dataviewer.events.listeners;

import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWViewInternal;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class SelectionListenerFiringPropertyChange extends SelectionAdapter {

  private final IEverVIEWViewInternal m_View;

  public  SelectionListenerFiringPropertyChange
  (IEverVIEWViewInternal p_View) {
    m_View = p_View;
  }

  @Override
  public void
  widgetDefaultSelected(SelectionEvent p_Event) {
    // A default selection, such as pressing Enter in a text field or double-clicking a list item,
    // goes through widgetSelected, so the view sees both kinds as the same property change.
    widgetSelected(p_Event);
  }

  @Override
  public void
  widgetSelected(SelectionEvent p_Event) {
    // fire a widget property change event on the view.
    m_View.internalFireWidgetPropertyChange(p_Event);
  }
}
