package gov.pelvovio.jem.everview.dataviewer.util.wms;

/**
 * Lists the two ways a layer can be identified: by name or by title.
 */
public enum WebMapServiceLayerIdentifier {
	NAME, TITLE
}
