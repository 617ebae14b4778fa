/*
 * Stand-in for NetCDF-Java's thredds.client.catalog.builder.CatalogBuilder (5.x API): only the
 * members this project calls. Reads THREDDS catalog XML from an http or file URI with cdm 4.5.5's
 * thredds.catalog.InvCatalogFactory.
 */
package thredds.client.catalog.builder;

import java.net.URI;

import org.apache.log4j.Logger;

import com.google.common.base.Preconditions;

import thredds.catalog.InvCatalogFactory;
import thredds.catalog.InvCatalogImpl;
import thredds.client.catalog.Catalog;

public class CatalogBuilder {

    private static final Logger log = Logger.getLogger(CatalogBuilder.class);

    private String m_ErrorMessage = "";

    private boolean m_FatalError;

    /**
     * Reads the catalog at the URI. Returns null when the catalog cannot be read or is not valid;
     * getErrorMessage then tells why.
     */
    public Catalog buildFromURI(final URI p_Uri) {
        Preconditions.checkNotNull(p_Uri, "uri");
        final InvCatalogImpl catalog = InvCatalogFactory.getDefaultFactory(false).readXML(p_Uri);
        final StringBuilder messages = new StringBuilder();
        m_FatalError = catalog == null || catalog.hasFatalError() || !catalog.check(messages, false);
        m_ErrorMessage = messages.toString();
        if (catalog != null && catalog.getLog() != null) {
            m_ErrorMessage = catalog.getLog() + m_ErrorMessage;
        }
        if (m_FatalError) {
            log.error("Unable to read THREDDS catalog " + p_Uri + ": " + m_ErrorMessage);
            return null;
        }
        return new Catalog(catalog);
    }

    public boolean hasFatalError() {
        return m_FatalError;
    }

    public String getErrorMessage() {
        return m_ErrorMessage;
    }
}
