/*
 * A configuration that always reports CELLMAP and adds nothing beyond the width and height held by
 * its base class.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

/**
 * The {@link OverlayConfig} implementation for images that have one pixel
 * per data cell.
 */
class PixelPerCellOverlayConfig extends OverlayConfig {
	PixelPerCellOverlayConfig(Integer p_Width, Integer p_Height) {
		super(p_Width, p_Height);
	}

	@Override
	public OverlayType getType() {
		return OverlayType.CELLMAP;
	}
}
