/*
 * Keeps a catalog of web map services in a set. Add and remove reject a null collection or null
 * elements, change the set, and fire a property-change event only when the set actually changed.
 * createWebMapServices builds new entries from URI strings without adding them to the catalog.
 * getWebMapService looks an entry up by its URI string.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.eventproperty.WMSCatalogModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWMSCatalogModelInternal;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class WMSCatalogModel
        extends AbstractEverVIEWModel
        implements IWMSCatalogModelInternal {

    /**
     * A HashSet, so duplicates are judged by the entries' equals and hashCode.
     */
    private final Set<IWebMapService> m_Entries;

    public WMSCatalogModel() {
        m_Entries = Sets.newHashSet();
    }

    @Override
    public boolean addWebMapServices(Collection<IWebMapService> p_Entries) {
        Preconditions.checkArgument(p_Entries != null, "argument cannot be null.");
        // Every element is checked before the set is touched, so one null element leaves the
        // catalog unchanged.
        for (IWebMapService entry : p_Entries) {
            Preconditions.checkArgument(entry != null, "Individual entries cannot be null.");
        }

        // addAll returns true if at least one element was new. The event then carries the whole
        // argument, including entries that were already present.
        boolean successful = m_Entries.addAll(p_Entries);
        if (successful) {
            firePropertyChange(WMSCatalogModelEvent.ENTRIES_ADDED, p_Entries);
        }
        return successful;
    }

    @Override
    public List<IWebMapService> createWebMapServices(String... p_URIs) {
        Preconditions.checkArgument(p_URIs != null, "argument cannot be null.");

        // The lazy view from Lists.transform is copied into a new list, so each
        // WebMapServiceModel is constructed once and repeated reads of one index give one object.
        List<IWebMapService> entries = Lists.newArrayList(Lists.transform(Arrays.asList(p_URIs),
                WebMapServiceModel::new));
        return entries;
    }

    @Override
    public IWebMapService getWebMapService(String p_URI) {
        Preconditions.checkArgument(p_URI != null, "Provided URI cannot be null.");

        // Linear scan returning the first entry whose URI string equals p_URI, or null when none
        // does.
        IWebMapService tryFind = Iterables.tryFind(m_Entries, new Predicate<IWebMapService>() {
            @Override
            public boolean apply(IWebMapService p_Entry) {
                return Objects.equal(p_URI, p_Entry.getURIString());
            }
        }).orNull();

        return tryFind;
    }

    @Override
    public ImmutableSet<IWebMapService> getWebMapServices() {
        return ImmutableSet.copyOf(m_Entries);
    }

    @Override
    public boolean removeWebMapServices(Collection<IWebMapService> p_Entries) {
        Preconditions.checkArgument(p_Entries != null, "argument cannot be null.");
        for (IWebMapService entry : p_Entries) {
            Preconditions.checkArgument(entry != null, "Individual entries cannot be null.");
        }

        // removeAll returns true if any element was removed; the event carries the full argument
        // collection, as an array.
        boolean successful = m_Entries.removeAll(p_Entries);
        if (successful) {
            firePropertyChange(WMSCatalogModelEvent.ENTRIES_REMOVED, p_Entries.toArray(new IWebMapService[0]));
        }
        return successful;
    }

}
