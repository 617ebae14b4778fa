/*
 * Adapts a THREDDS Dataset to the TreeData interface so that a tree view can show it with a name,
 * an icon, a child flag and a selection flag. All values are fixed at construction and returned as
 * given. To change a flag, build a new instance.
 */
package gov.pelvovio.everview.dataviewer.util.thredds;

import gov.pelvovio.everview.dataviewer.util.TreeData;

import org.eclipse.swt.graphics.Image;

import thredds.client.catalog.Dataset;

/**
 * An immutable representation of the data for a {@link Dataset} object. The 
 * data tightly been bound to (treated as immutable) effectively creating
 * an adapter class for the {@code Dataset} class that can be used to transform
 * it into a format theat can be displayed in a tree.
 */
public class DatasetTreeData implements TreeData
{
    //Dataset being represented
    private final Dataset m_Dataset;

    //Dataset has children? true if it does, otherwise false.
    private final Boolean m_HasChildren;

    //Icon to be displayed in the tree
    private final Image m_Image;

    //Is a valid dataset for data selection
    private final Boolean m_IsValidSelection;


    /**
     * Create a new instance of {@code DatasetTreeData} and bind it to the 
     * provided {@code p_Dataset}. If the {@code Dataset} object has children
     * and/or is a selectable it can be specified when creating this object.
     * If you need to adjust the values later on, simply create a new instance
     * of this class instead.
     * 
     * 
     * @param p_Dataset Dataset being represented
     * @param p_HasChildren If {@code Dataset} has children
     * @param p_IsValidSelection If {@code Dataset} is a valid selection
     * @param p_Image Icon to be displayed in the tree UI
     */
    public DatasetTreeData(final Dataset p_Dataset, final Boolean p_HasChildren, final Boolean p_IsValidSelection, final Image p_Image)
    {
        // Nothing is checked here: a null dataset is stored and only fails when getName
        // dereferences it, and the Boolean flags may be null and are handed back as null.
        m_Dataset = p_Dataset;
        m_HasChildren = p_HasChildren;
        m_IsValidSelection = p_IsValidSelection;
        m_Image = p_Image;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getData()
    {
        return m_Dataset;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage()
    {
        return m_Image;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        // The name is read from the dataset on each call rather than stored, so it reflects
        // whatever the dataset reports at that moment.
        return m_Dataset.getName();
    }
   
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean hasChildren()
    {
        // Returns the boxed flag given to the constructor, which may be null, so a caller that
        // unboxes it must check for null first.
        return m_HasChildren;
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean isValidSelection()
    {
        return m_IsValidSelection;
    }
}
