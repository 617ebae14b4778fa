package gov.pelvovio.jem.everview.dataviewer.colorramp;

import java.awt.Color;

/**
 * Constants of the color ramps.
 */
public final class ColorRampConstants {

	/**
	 * Fully transparent black: the color of values a ramp does not paint, such as fill values and
	 * values outside every color item.
	 */
	public static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);

	private ColorRampConstants() {
	}
}
