/*
 * Adds a legend size override to the layer contract.
 */
package gov.pelvovio.jem.everview.dataviewer.util.wms;

import java.awt.Dimension;

public interface IWebMapServiceLayerConfig extends IWebMapServiceLayer {

	public Dimension getLegendSizeOverride();

}
