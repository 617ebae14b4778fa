/*
 * Identifies the data viewer to the EverVIEW extension framework: it reports a name, identifier,
 * contact and API version 1.0, and supplies lifecycle hooks that do nothing.
 */
package gov.pelvovio.everview.dataviewer.api;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewExtension;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewGlobalAPI;

public class EverviewDataViewerExtension implements IEverviewExtension{

    public EverviewDataViewerExtension(){
    }

    public String getContactInformation() {
        return "contact@viewer.example";
    }
    
    @Override
    public String getIdentifier() {
        return "gov.pelvovio.jem.everview.dataviewer.app";
    }
    
    public Integer getMajorAPIVersion() {
        return 1;
    }

    /**
     * The minimum supported major version equals the current one, so only major version 1 is
     * accepted.
     */
    public Integer getMajorAPIVersionMin() {
        return getMajorAPIVersion();
    }

    public Integer getMinorAPIVersion() {
        return 0;
    }

    /**
     * The minimum minor version equals the current one, so 1.0 is both the current and the lowest
     * supported version.
     */
    public Integer getMinorAPIVersionMin() {
        return getMinorAPIVersion();
    }
    
    @Override
    public String getName() {
        return "EverVIEW Data Viewer";
    }
    
    @Override
    public void postStartup() {

    }

    @Override
    public void preShutdown() {

    }

    @Override
    public void preStartup() {
    }

    /**
     * The global API handle is neither stored nor used.
     */
    @Override
    public void setAPI(IEverviewGlobalAPI p_APIHandle) {
        
    }

}
