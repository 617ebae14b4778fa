package gov.pelvovio.jem.everview.dataviewer.util.classes;

/**
 * Interface definition for IdentifyObjects.
 */
public interface IIdentifyObjectLabelProvider {

    /**
     * Returns the data shown in the IdentifyObject.
     * 
     * @return the values.
     */
    public Object[] getData();

    /**
     * Returns the type of the IdentifyObjectLabelProvider.
     * 
     * @return the type.
     */
    public IdentifyObjectLabelProviderType getType();

}
