package gov.pelvovio.jem.everview.dataviewer.colorramp;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.awt.Color;
import java.util.Arrays;

/**
 * A named sequence of colors. A color ramp spreads a palette's colors over its value range, one
 * color per class, from the lowest class to the highest.
 */
public class Palette {

	/** The anchors of the default "jet" color map: dark blue, blue, cyan, yellow, red, dark red. */
	private static final Color[] DEFAULT_COLOR_MAP = {
		new Color(0, 0, 143),
		new Color(0, 0, 255),
		new Color(0, 255, 255),
		new Color(255, 255, 0),
		new Color(255, 0, 0),
		new Color(128, 0, 0)
	};

	/**
	 * A palette of the given number of colors sampled evenly along the given colors, blending
	 * between neighbours. The first and last colors are kept; one class takes the first color.
	 */
	public static Palette createPalette(String p_Name, Color[] p_Colors, int p_NumClasses) {
		checkNotNull(p_Colors, "Colors cannot be null.");
		checkArgument(p_Colors.length > 0, "At least one color is required.");
		checkArgument(p_NumClasses > 0, "At least one class is required.");

		Color[] colors = new Color[p_NumClasses];
		for(int i = 0; i < p_NumClasses; i++) {
			double position = (p_NumClasses == 1) ? 0 : (double)i * (p_Colors.length - 1) / (p_NumClasses - 1);
			colors[i] = colorAt(p_Colors, position);
		}
		return new Palette(p_Name, colors);
	}

	/**
	 * The color at a fractional position along the colors: position 1.5 blends the second and
	 * third colors half and half.
	 */
	static Color colorAt(Color[] p_Colors, double p_Position) {
		int lower = (int)Math.floor(p_Position);
		if(lower >= p_Colors.length - 1) {
			return p_Colors[p_Colors.length - 1];
		}
		double fraction = p_Position - lower;
		Color a = p_Colors[lower];
		Color b = p_Colors[lower + 1];
		return new Color(
				blend(a.getRed(), b.getRed(), fraction),
				blend(a.getGreen(), b.getGreen(), fraction),
				blend(a.getBlue(), b.getBlue(), fraction),
				blend(a.getAlpha(), b.getAlpha(), fraction));
	}

	private static int blend(int p_A, int p_B, double p_Fraction) {
		return (int)Math.round(p_A + (p_B - p_A) * p_Fraction);
	}

	/** The anchor colors of the default color map, from low (dark blue) to high (dark red). */
	public static Color[] getDefaultColorMap() {
		return DEFAULT_COLOR_MAP.clone();
	}

	private final Color[] m_Colors;

	private final String m_Name;

	public Palette(String p_Name, Color[] p_Colors) {
		m_Name = Strings.nullToEmpty(p_Name);
		m_Colors = checkNotNull(p_Colors, "Colors cannot be null.").clone();
		for(Color color : m_Colors) {
			checkNotNull(color, "Colors cannot hold null.");
		}
	}

	@Override
	public boolean equals(Object p_Obj) {
		if(this == p_Obj) {
			return true;
		}
		if(!(p_Obj instanceof Palette)) {
			return false;
		}
		Palette other = (Palette)p_Obj;
		return Objects.equal(m_Name, other.m_Name) && Arrays.equals(m_Colors, other.m_Colors);
	}

	public int getColorCount() {
		return m_Colors.length;
	}

	/** A copy of the colors, lowest class first. */
	public Color[] getColors() {
		return m_Colors.clone();
	}

	public String getName() {
		return m_Name;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_Name, Arrays.hashCode(m_Colors));
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("name", m_Name).add("colors", m_Colors.length).toString();
	}
}
