/*
 * SWT mouse adapter that sends every double-click on its widget to the view's
 * internalFireWidgetPropertyChange, passing the raw MouseEvent along. Other mouse events keep
 * MouseAdapter's empty defaults.
 */
package gov.pelvovio.everview.dataviewer.events.listeners;

import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWViewInternal;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

public class MouseDoubleClickListenerFiringPropertyChange
    extends MouseAdapter {
  private final IEverVIEWViewInternal m_View;

  public  MouseDoubleClickListenerFiringPropertyChange
  (IEverVIEWViewInternal p_View) {
    m_View = p_View;
  }

  @Override
  public void
  mouseDoubleClick(MouseEvent p_Event) {
    // fire a widget property change event on the view.
    m_View.internalFireWidgetPropertyChange(p_Event);
  }
}
