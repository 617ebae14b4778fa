/*
 * Bottom floating panel that exposes a separate composite for hosting widgets.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import org.eclipse.swt.widgets.Composite;

public interface IGenericBottomFloatingView extends IFloatingCompositeInternal {
  
  public Composite getWidgetComposite();
}
