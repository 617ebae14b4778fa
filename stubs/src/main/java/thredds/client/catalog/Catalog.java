/*
 * Stand-in for NetCDF-Java's thredds.client.catalog.Catalog (5.x API): only the members this
 * project calls. Wraps a catalog read by cdm 4.5.5's thredds.catalog.InvCatalogFactory.
 */
package thredds.client.catalog;

import java.net.URI;
import java.util.List;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import thredds.catalog.InvCatalogImpl;

public class Catalog {

    private final InvCatalogImpl m_Catalog;

    public Catalog(final InvCatalogImpl p_Catalog) {
        m_Catalog = Preconditions.checkNotNull(p_Catalog, "catalog");
    }

    public String getName() {
        return m_Catalog.getName();
    }

    public URI getBaseURI() {
        return m_Catalog.getBaseURI();
    }

    /** The top-level datasets of the catalog. */
    public List<Dataset> getDatasets() {
        return Dataset.wrap(m_Catalog.getDatasets());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", getName()).add("uri", getBaseURI()).toString();
    }
}
