/*
 * Stand-in for NetCDF-Java's thredds.client.catalog.Access (5.x API): one way of reaching a
 * dataset (a service and a URL), read from cdm 4.5.5's thredds.catalog.InvAccess.
 */
package thredds.client.catalog;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import thredds.catalog.InvAccess;

public class Access {

    private final InvAccess m_Access;

    Access(final InvAccess p_Access) {
        m_Access = Preconditions.checkNotNull(p_Access, "access");
    }

    public Service getService() {
        return m_Access.getService() == null ? null : new Service(m_Access.getService());
    }

    /** The access URL resolved against the catalog's base, e.g. http://host/thredds/dodsC/path. */
    public String getStandardUrlName() {
        return m_Access.getStandardUrlName();
    }

    public String getUrlPath() {
        return m_Access.getUrlPath();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("url", getStandardUrlName()).add("service", getService())
                .toString();
    }
}
