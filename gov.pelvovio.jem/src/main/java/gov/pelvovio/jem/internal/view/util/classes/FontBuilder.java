package gov.pelvovio.jem.internal.view.util.classes;

import com.google.common.base.Preconditions;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;

/**
 * Builds a font from a base font with added style bits and a changed height. Built fonts are held
 * by JFace's shared resource manager, so the same request returns the same font and callers do not
 * dispose them; they are released with the display.
 */
public final class FontBuilder {

  /**
   * @return A builder starting from the JFace dialog font.
   */
  public static FontBuilder builderFromDialogFont() {
    return new FontBuilder(FontDescriptor.createFrom(JFaceResources.getDialogFont()));
  }

  private FontDescriptor m_Descriptor;

  private FontBuilder(FontDescriptor p_Descriptor) {
    m_Descriptor = p_Descriptor;
  }

  /**
   * Adds style bits (SWT.BOLD, SWT.ITALIC) to the font.
   */
  public FontBuilder style(int p_Style) {
    m_Descriptor = m_Descriptor.withStyle(p_Style);
    return this;
  }

  /**
   * Changes the font height by the given number of points (negative makes it smaller).
   */
  public FontBuilder relativeSize(int p_Points) {
    m_Descriptor = m_Descriptor.increaseHeight(p_Points);
    return this;
  }

  /**
   * @return The font.
   */
  public Font build() {
    Preconditions.checkState(m_Descriptor != null, "No font described.");
    return JFaceResources.getResources().createFont(m_Descriptor);
  }
}
