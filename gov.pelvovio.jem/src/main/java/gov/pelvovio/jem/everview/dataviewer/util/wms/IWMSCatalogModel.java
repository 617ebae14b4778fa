/*
 * Declares a model holding a set of web map services, with ways to create services from URI
 * strings, look one up by URI, and add or remove groups of them.
 */
package gov.pelvovio.jem.everview.dataviewer.util.wms;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Collection;
import java.util.List;

public interface IWMSCatalogModel extends IModel {

	boolean addWebMapServices(Collection<IWebMapService> p_Services);

	List<IWebMapService> createWebMapServices(String... p_Uris);

	IWebMapService getWebMapService(String p_Uri);

	Collection<IWebMapService> getWebMapServices();

	boolean removeWebMapServices(Collection<IWebMapService> p_Services);

}
