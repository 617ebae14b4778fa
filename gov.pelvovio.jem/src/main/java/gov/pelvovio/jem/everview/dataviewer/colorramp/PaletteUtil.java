package gov.pelvovio.jem.everview.dataviewer.colorramp;

import static com.google.common.base.Preconditions.checkNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Drawing of palettes.
 */
public final class PaletteUtil {

	/**
	 * Paints the palette's colors across the whole image as equal vertical bands, lowest class at
	 * the left. An empty palette leaves the image transparent.
	 */
	public static void fillPaletteImage(BufferedImage p_Image, Palette p_Palette) {
		checkNotNull(p_Image, "Image cannot be null.");
		checkNotNull(p_Palette, "Palette cannot be null.");

		Graphics2D g = p_Image.createGraphics();
		try {
			int width = p_Image.getWidth();
			int height = p_Image.getHeight();
			g.setBackground(ColorRampConstants.TRANSPARENT_COLOR);
			g.clearRect(0, 0, width, height);

			Color[] colors = p_Palette.getColors();
			for(int i = 0; i < colors.length; i++) {
				int left = (int)Math.round((double)i * width / colors.length);
				int right = (int)Math.round((double)(i + 1) * width / colors.length);
				g.setColor(colors[i]);
				g.fillRect(left, 0, right - left, height);
			}
		} finally {
			g.dispose();
		}
	}

	private PaletteUtil() {
	}
}
