/*
 * Builds export records, each pairing a service URI with the identifiers of that service's visible
 * layers. factory groups the visible layers by their owning service and joins those services with
 * the given ones. It then emits one record per service, so a listed service with no visible layers
 * gets an empty layer set. Records are immutable once built, and validateModel checks only that
 * the URI is non-empty.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.models.interfaces.IWebMapServiceExportable;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class WebMapServiceExportable
        extends AbstractModel
        implements IWebMapServiceExportable {


    public static Collection<IWebMapServiceExportable> factory(
            Collection<IWebMapService> p_Services,
            Collection<IWebMapServiceLayer> p_VisibleLayers) {

        ImmutableSet.Builder<IWebMapServiceExportable> exportables = ImmutableSet.builder();

        // Groups the visible layers by the service each one reports as its owner.
        Multimap<IWebMapService,IWebMapServiceLayer> serviceLayerMap = HashMultimap.create();
        for (IWebMapServiceLayer layer : p_VisibleLayers) {
            serviceLayerMap.put(layer.getWebMapService(), layer);
        }

        // A TreeSet, so IWebMapService instances must be mutually comparable. Adding p_Services
        // forms the union, so a service that owns a visible layer but is not listed is still
        // exported.
        Set<IWebMapService> services = Sets.newTreeSet(serviceLayerMap.keySet());
        services.addAll(p_Services);

        for (IWebMapService service : services) {

            Set<String> layerSet = Sets.newLinkedHashSet();
            List<IWebMapServiceLayer> layers = Lists.newArrayList();
            if (serviceLayerMap.containsKey(service)) {
                layers.addAll(serviceLayerMap.get(service));
            }
            Collections.sort(layers);
            for (IWebMapServiceLayer layer : layers) {
                // Identifiers go into a set, so two layers sharing an identifier produce one
                // entry.
                layerSet.add(layer.getIdentifier());
            }

            IWebMapServiceExportable exportable = new WebMapServiceExportable(
                    service.getURIString(),
                    ImmutableSet.copyOf(layerSet));

            exportables.add(exportable);
        }

        // Records are added in the TreeSet's service order, and ImmutableSet drops any record
        // equal to one already added.
        return exportables.build();
    }


    private final String m_URIString;

    private final ImmutableSet<String> m_VisibleLayers;


    /**
     * Private, so instances come only from factory.
     */
    private WebMapServiceExportable(
            String p_URIString,
            ImmutableSet<String> p_VisibleLayers) {
        m_URIString = p_URIString;
        m_VisibleLayers = p_VisibleLayers;
    }

    @Override
    public String getURIString() {
        return m_URIString;
    }

    @Override
    public ImmutableSet<String> getVisibleLayers() {
        return m_VisibleLayers;
    }


    @Override
    public void validateModel() throws Exception {
        checkState(!Strings.isNullOrEmpty(m_URIString), "URI not specified.");
        checkState(m_VisibleLayers != null);
    }

}
