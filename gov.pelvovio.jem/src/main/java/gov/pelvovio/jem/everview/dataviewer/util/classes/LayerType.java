package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * Represents a type of layer.
 *
 */
public enum LayerType {
	/**
	 * Represents a "base" layer. Examples include imagery and terrain.
	 * Generally users can easily remove, insert, or move base layers.
	 */
	BASE,

	/**
	 * Represents a "data" layer. Examples include terrain and a specific
	 * variable from a NetCDF file. Users can remove and move data layers, but
	 * can not insert new ones (they must be inserted by other users of the API).
	 */
	DATA,

	/**
	 * Represents the other "supporting" layers and consists of layers like the
	 * location, compass, and overview globes. Users can easily enable and
	 * disable supporting layers. There can be multiple supporting layer types.
	 */
	SUPPORTING,

	/**
	 * A type that denotes that the layer is unknown and cannot be modified by
	 * the layer manager.
	 */
	UNKNOWN;
}
