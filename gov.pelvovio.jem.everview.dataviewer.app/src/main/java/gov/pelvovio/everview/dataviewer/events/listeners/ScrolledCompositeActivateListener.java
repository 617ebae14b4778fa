/*
 * Static helper that makes a scrolled composite take focus whenever it is activated and sets its
 * vertical scroll bar step to 10.
 */
package gov.pelvovio.everview.dataviewer.events.listeners;

import static com.google.common.base.Preconditions.checkNotNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class ScrolledCompositeActivateListener {

  public static void
  on(final ScrolledComposite p_ScrolledComposite) {
    checkNotNull(p_ScrolledComposite, "argument cannot be null.");

    p_ScrolledComposite.addListener(SWT.Activate, new Listener() {
      @Override
      public void handleEvent(Event p_Event) {
        p_ScrolledComposite.setFocus();
      }
    });

    // getVerticalBar returns null when the composite was built without SWT.V_SCROLL, so the
    // composite must have that style.
    p_ScrolledComposite.getVerticalBar().setIncrement(10);
  }
}
