package gov.pelvovio.jem.internal.preferences;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.awt.Color;
import java.util.List;

/**
 * A color as kept in the preference store: the text "red,green,blue" (the form JFace's color field
 * editor reads and writes), followed by ",alpha" when the color is not opaque.
 */
public final class ColorPreference {

  private static final Splitter SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

  /**
   * @return The preference form of the color.
   */
  public static ColorPreference of(Color p_Color) {
    Preconditions.checkNotNull(p_Color, "Color cannot be null.");
    return new ColorPreference(p_Color);
  }

  /**
   * Parses the preference text of a color.
   *
   * @return The color, or null for null or empty text.
   * @throws IllegalArgumentException If the text is not three or four numbers from 0 to 255.
   */
  public static Color toColor(String p_Text) {
    if (p_Text == null || p_Text.trim().isEmpty()) {
      return null;
    }
    List<String> parts = SPLITTER.splitToList(p_Text);
    Preconditions.checkArgument(parts.size() == 3 || parts.size() == 4,
        "Color preference must be 'r,g,b' or 'r,g,b,a': %s", p_Text);
    int[] components = new int[4];
    components[3] = 255;
    for (int i = 0; i < parts.size(); i++) {
      components[i] = Integer.parseInt(parts.get(i));
      Preconditions.checkArgument(components[i] >= 0 && components[i] <= 255,
          "Color component out of range 0-255: %s", p_Text);
    }
    return new Color(components[0], components[1], components[2], components[3]);
  }

  private final Color m_Color;

  private ColorPreference(Color p_Color) {
    m_Color = p_Color;
  }

  @Override
  public boolean equals(Object p_Object) {
    return p_Object instanceof ColorPreference && Objects.equal(m_Color, ((ColorPreference) p_Object).m_Color);
  }

  @Override
  public int hashCode() {
    return m_Color.hashCode();
  }

  /**
   * @return The preference text, e.g. "128,128,128" for gray.
   */
  @Override
  public String toString() {
    if (m_Color.getAlpha() == 255) {
      return Joiner.on(',').join(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue());
    }
    return Joiner.on(',').join(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(), m_Color.getAlpha());
  }
}
