/*
 * Internal contract for floating panels that combines the public floating composite API with the
 * backing SWT composite, its visibility flag and a type tag.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IFloatingComposite;

import org.eclipse.swt.widgets.Composite;

public interface IFloatingCompositeInternal extends IEverVIEWView, IFloatingComposite {

  public Composite getComposite();
  
  public boolean getVisible();

  public FloatingCompositeType getFloatingCompositeType();

  public enum FloatingCompositeType {
    FEATURED_DATA,
    GENERIC_BOTTOM,
    LAYER_LIST,
    WMS_LEGEND;
  }
}
