/*
 * SWT mouse adapter that sends every button press on its widget to the view's
 * internalFireWidgetPropertyChange. SWT reports a mouse-down for each press, so a double-click
 * reaches this handler twice.
 */
package gov.pelvovio.everview.dataviewer.events.listeners;

import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWViewInternal;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

public class MouseDownListenerFiringPropertyChange
    extends MouseAdapter {

  private final IEverVIEWViewInternal m_View;

  public  MouseDownListenerFiringPropertyChange(IEverVIEWViewInternal p_View) {
    m_View = p_View;
  }

  @Override
  public void
  mouseDown(MouseEvent p_Event) {
    // fire a widget property change event on the view.
    m_View.internalFireWidgetPropertyChange(p_Event);
  }
}
