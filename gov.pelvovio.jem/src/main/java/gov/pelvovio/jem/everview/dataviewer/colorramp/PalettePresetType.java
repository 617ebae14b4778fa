/*
 * Names the built-in palettes; PalettePreset maps each one to its anchor colors.
 */
package gov.pelvovio.jem.everview.dataviewer.colorramp;

/**
 * The built-in palettes.
 */
public enum PalettePresetType {

	BLACK_TO_WHITE,
	RAINBOW_BLUE_TO_RED,
	RAINBOW_RED_TO_BLUE,
	WHITE_TO_BLACK,
}
