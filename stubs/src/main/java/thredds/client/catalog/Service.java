/*
 * Stand-in for NetCDF-Java's thredds.client.catalog.Service (5.x API): the service of a dataset
 * access, read from cdm 4.5.5's thredds.catalog.InvService.
 */
package thredds.client.catalog;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import thredds.catalog.InvService;

public class Service {

    private final InvService m_Service;

    Service(final InvService p_Service) {
        m_Service = Preconditions.checkNotNull(p_Service, "service");
    }

    public String getName() {
        return m_Service.getName();
    }

    public String getBase() {
        return m_Service.getBase();
    }

    public ServiceType getType() {
        return ServiceType.getServiceTypeIgnoreCase(m_Service.getServiceType().toString());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", getName()).add("type", getType())
                .add("base", getBase()).toString();
    }
}
