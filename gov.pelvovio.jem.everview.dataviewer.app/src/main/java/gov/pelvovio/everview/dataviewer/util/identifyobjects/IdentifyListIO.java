/*
 * Defines the contract every identify-list file format implements. canOpen and canSave say whether
 * a format is readable or writable. open loads a file on a background job and leaves the result in
 * m_IdentifyObjectList, which callers read through getIdentifyObjects after the job finishes. save
 * writes a given list straight to a path.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.spatial.model.CRSTransformer;

import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeListener;

/**
 * Input type for handling different file extensions with IdentifyObjectList
 * objects
 */
public abstract class IdentifyListIO extends AbstractModel {
    // Variables ///////////////////////////////////////////////////////////////
    protected static final String OPEN_JOBNAME = "Retrieving identify objects from file";

    /**
     * Shared between the background open job and callers. It is null while a load is running or
     * after a failed load, and it holds the full list only after a successful one.
     */
    protected List<IdentifyObject> m_IdentifyObjectList;

    // Methods /////////////////////////////////////////////////////////////////
    /**
     * Determine whether this IO object can open identify list files.
     * 
     * @return -
     */
    public abstract Boolean canOpen();

    public abstract Boolean canSave();

    /**
     * Anything reported as false will not be accepted.
     * 
     * @param p_FilePath -
     * @param p_CRSTransformer -
     * @return -
     */
    public abstract Boolean checkType(String p_FilePath, CRSTransformer p_CRSTransformer) throws Exception;

    /**
     * Get the most recently opened IdentifyList
     * 
     * @return -
     */
    public List<IdentifyObject> getIdentifyObjects() { return m_IdentifyObjectList; }

    /**
     * Opens a new job and reads it into a ArrayList of IdentifyObject objects.
     * 
     * @param p_FilePath -
     * @param p_CRSTransformer -
     * @param p_JobListener -
     */
    public abstract void open(
            String p_FilePath,
            CRSTransformer p_CRSTransformer,
            IJobChangeListener p_JobListener);

    /**
     * Saves the list of IdentifyObject objects specified by the
     * p_IdentifyObjects argument.
     * 
     * @param p_FilePath -
     * @param p_IdentifyObjects -
     * @throws Exception -
     */
    public abstract void save(String p_FilePath, List<IdentifyObject> p_IdentifyObjects) throws Exception;

    /**
     * No model checks are needed, so validation always passes.
     */
    @Override
    public void validateModel() throws Exception { }
}
