/*
 * Draws the selected column as a checked or unchecked icon for each IdentifyObjectData row, with
 * no text and a fixed tooltip.
 */
package gov.pelvovio.everview.netcdfsd.identifyobject;

import gov.pelvovio.everview.netcdfsd.Activator;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

public class IdentifyObjectDataSelectedLabelProvider extends ColumnLabelProvider {
  /**
   * These images are created once per provider and are disposed when the provider is disposed.
   */
  protected Image m_CheckedImage = Activator.ICON_CHECKED.createImage();
  protected Image m_UncheckedImage = Activator.ICON_UNCHECKED.createImage();

  @Override
  public Image getImage( Object p_Element ) {
    Boolean selected = ((IdentifyObjectData) p_Element).isSelected();
    // The Boolean flag is unboxed here, so each row must hold a non-null selected value.
    if ( selected ) {
      return m_CheckedImage;
    } else {
      return m_UncheckedImage;
    }
  }

  @Override
  public String getText( Object p_Element ) {
    // Null text leaves only the icon in the cell.
    return null;
  }

  @Override
  public String getToolTipText( Object p_Element ) {
    return "Should this Identify Object be loaded?";
  }

  @Override
  public void dispose() {
    m_CheckedImage.dispose();
    m_UncheckedImage.dispose();
    super.dispose();
  }
}
