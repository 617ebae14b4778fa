package gov.pelvovio.everview.dataviewer.util;

import org.eclipse.swt.graphics.Image;

/**
 * This interface is used to identify all objects that
 * are valid to be represented within a SWT tree node
 *
 */
public interface TreeData {
    /**
     * Gets the data for this node
     * @return the data
     */
    Object getData();
    
    /**
     * Gets the image for this node
     * @return the image
     */
    Image getImage();
    
    /**
     * Gets the header name for this node
     * @return the header name
     */
    String getName();
    
    /**
     * Whether or not this node has children nodes
     * @return {@code true} if this node has children
     */
    Boolean hasChildren();
    
    /**
     * Checks if this node represents a viable selection
     * @return {@code true} if this node can be selected
     */
    Boolean isValidSelection();
}
