/*
 * Internal-only hook through which controllers pass an SWT event to a view so it fires a widget
 * property change; it does not extend IEverVIEWView.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import org.eclipse.swt.events.TypedEvent;

/**
 * Library use only interface for methods that can only be accessed
 * from internal objects such as controllers, as they require access
 * to internal classes that couldn't be added to the public API.
 */
public interface IEverVIEWViewInternal {
  public void internalFireWidgetPropertyChange(TypedEvent e);
}
