package gov.pelvovio.everview.dataviewer.util.layers;

/**
 * Indicates which plotting algorithm was used to plot an overlay image.
 */
enum OverlayType {
	/**
	 * Indicates the configuration represents a cell map image in which each
	 * cell spans one image pixel.
	 */
	CELLMAP,

	/**
	 * Indicates the configuration represents a sampled image whose grid indices
	 * are looked up using each pixel's x and y indices.
	 */
	SAMPLED
}
