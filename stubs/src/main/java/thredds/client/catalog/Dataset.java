/*
 * Stand-in for NetCDF-Java's thredds.client.catalog.Dataset (5.x API): only the members this
 * project calls, plus the access list that a caller opening the dataset needs. Wraps a dataset of
 * cdm 4.5.5's thredds.catalog; a catalogRef's datasets are read from its catalog on first use.
 * Two wrappers of the same catalog dataset are equal, so datasets can be map keys.
 */
package thredds.client.catalog;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import thredds.catalog.InvAccess;
import thredds.catalog.InvDataset;

public class Dataset {

    private final InvDataset m_Dataset;

    Dataset(final InvDataset p_Dataset) {
        m_Dataset = Preconditions.checkNotNull(p_Dataset, "dataset");
    }

    static List<Dataset> wrap(final List<InvDataset> p_Datasets) {
        final List<Dataset> datasets = new ArrayList<>();
        if (p_Datasets != null) {
            for (final InvDataset dataset : p_Datasets) {
                datasets.add(new Dataset(dataset));
            }
        }
        return datasets;
    }

    public String getName() {
        return m_Dataset.getName();
    }

    public String getID() {
        return m_Dataset.getID();
    }

    public String getAuthority() {
        return m_Dataset.getAuthority();
    }

    public String getRestrictAccess() {
        return m_Dataset.getRestrictAccess();
    }

    /** The URL of the catalog holding this dataset, followed by "#" and the dataset's ID. */
    public String getCatalogUrl() {
        return m_Dataset.getCatalogUrl();
    }

    public boolean hasAccess() {
        return m_Dataset.hasAccess();
    }

    public List<Access> getAccess() {
        final List<Access> accesses = new ArrayList<>();
        for (final InvAccess access : m_Dataset.getAccess()) {
            accesses.add(new Access(access));
        }
        return accesses;
    }

    /** The first access through a service of the type, or null if there is none. */
    public Access getAccess(final ServiceType p_Type) {
        for (final Access access : getAccess()) {
            if (access.getService() != null && access.getService().getType() == p_Type) {
                return access;
            }
        }
        return null;
    }

    public boolean hasNestedDatasets() {
        return m_Dataset.hasNestedDatasets();
    }

    public List<Dataset> getDatasets() {
        return wrap(m_Dataset.getDatasets());
    }

    @Override
    public boolean equals(final Object p_Other) {
        return p_Other instanceof Dataset && ((Dataset) p_Other).m_Dataset == m_Dataset;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(m_Dataset);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", getName()).add("id", getID()).toString();
    }
}
