/*
 * Extends the catalog model so that callers can read and set which service layers are visible.
 */
package gov.pelvovio.jem.everview.dataviewer.util.wms;

import java.util.Collection;

public interface IWMSVisibilityModel extends IWMSCatalogModel {

	Collection<IWebMapServiceLayer> getWebMapServiceLayersVisible();

	void setWebMapServiceLayersVisible(boolean p_Visible, Collection<IWebMapServiceLayer> p_Layers);

}
