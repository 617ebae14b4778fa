/*
 * Describes one web map service as a model that can be ordered against other services. It exposes
 * the service's WMS capabilities, its service information, its image formats and its layers. An
 * initialize step takes an Eclipse progress monitor and returns an IStatus, and canInitialize and
 * isInitialized let callers check that state first.
 */
package gov.pelvovio.jem.everview.dataviewer.util.wms;

import com.google.common.collect.ImmutableSet;

import gov.nasa.worldwind.ogc.OGCCapabilityInformation;
import gov.nasa.worldwind.ogc.OGCServiceInformation;
import gov.nasa.worldwind.ogc.wms.WMSCapabilities;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IWebMapService extends IModel, Comparable<IWebMapService>{

	boolean canInitialize();
    WMSCapabilities getCapabilities();
	OGCCapabilityInformation getCapabilityInformation();

    ImmutableSet<String> getImageFormats();
    String getName();

	IWebMapServiceLayer getLayer(String p_Identifier);
	Iterable<IWebMapServiceLayer> getLayers(WebMapServiceLayerIdentifier p_Identifier, String p_Name);

	ImmutableSet<IWebMapServiceLayer> getLayers();

	OGCServiceInformation getServiceInformation();

    String getURIString();
	
	IStatus initialize(IProgressMonitor p_Monitor);
	boolean isInitialized();

}
