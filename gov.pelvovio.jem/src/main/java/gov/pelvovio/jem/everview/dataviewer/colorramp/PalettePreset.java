package gov.pelvovio.jem.everview.dataviewer.colorramp;

import static com.google.common.base.Preconditions.checkNotNull;

import java.awt.Color;

/**
 * The colors of the built-in palettes.
 */
public final class PalettePreset {

	/** The number of colors of a built-in palette. */
	private static final int NUM_COLORS = 10;

	private static final Color[] RAINBOW = {
		Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED
	};

	/**
	 * The colors of the built-in palette, lowest class first: ten colors blended evenly along the
	 * preset's anchors.
	 */
	public static Color[] factory(PalettePresetType p_Type) {
		checkNotNull(p_Type, "argument cannot be null.");
		Color[] anchors;
		switch(p_Type) {
		case BLACK_TO_WHITE:
			anchors = new Color[] {Color.BLACK, Color.WHITE};
			break;
		case WHITE_TO_BLACK:
			anchors = new Color[] {Color.WHITE, Color.BLACK};
			break;
		case RAINBOW_BLUE_TO_RED:
			anchors = RAINBOW.clone();
			break;
		case RAINBOW_RED_TO_BLUE:
			anchors = reverse(RAINBOW);
			break;
		default:
			throw new IllegalArgumentException("Unhandled palette preset: " + p_Type);
		}
		return Palette.createPalette(p_Type.name(), anchors, NUM_COLORS).getColors();
	}

	private static Color[] reverse(Color[] p_Colors) {
		Color[] reversed = new Color[p_Colors.length];
		for(int i = 0; i < p_Colors.length; i++) {
			reversed[i] = p_Colors[p_Colors.length - 1 - i];
		}
		return reversed;
	}

	private PalettePreset() {
	}
}
