/*
 * Holds a THREDDS Catalog together with lookup tables that other code fills while walking it:
 * children per parent, valid children per parent, parent per child, and grid datasets. Callers add
 * entries through the put methods and read them back through getters that return immutable copies.
 * Later puts therefore do not show up in a map that was already returned. The copy is shallow: the
 * List values are the same objects that were passed in, so changes to those lists still show
 * through.
 */
package gov.pelvovio.everview.dataviewer.util.thredds;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.Dataset;

/**
 * Represents the datasets for a given {@code Catalog} object created by the Unidata Java 
 * API. The data needed to restore the object is persisted through this class so 
 * the other classes only need to keep track of this instance and not all the 
 * fine grained complexity and parent child relationships that can exist inside
 * a THREDDS catalog.
 * 
 *
 */
public class ThreddsCatalogData
{
    //All children of a parent dataset
    private final Map<Dataset, List<Dataset>> m_ChildDatasets;

    //All datasets that represent grid data 
    private final Map<Dataset, Dataset> m_GridDatasets;

    //The Unidata catalog object
    private final Catalog m_InvCatalog;

    //The datasets parent if needed, keyed by the child dataset 
    private final Map<Dataset, Dataset> m_ParentDatasets;

    ///All valid children for a parent dataset 
    private final Map<Dataset, List<Dataset>> m_ValidChildDatasets;


    /**
     * Create a new instance of {@code ThreddsCatalogData} for the provided {@code p_Catalog} 
     * THREDDS catalog. When instantiating a object of this class, the core catalog data is 
     * provided by the Unidata API. This object will then store various meta data associated 
     * with the dataset that are needed to quickly find parents/children and other data providers.
     * You can use this class as a single point of interaction when working with THREDDS datasets
     * that also happens to live in the catalog you have created.
     * 
     * @param p_Catalog THREDDS catalog to be wrapped 
     */
    public ThreddsCatalogData(final Catalog p_Catalog)
    {
        // All four maps start empty, and the catalog reference is kept as given.
        m_InvCatalog = p_Catalog;
        // The HashMap keys are Dataset objects, so lookups rely on Dataset's equals and hashCode.
        m_ChildDatasets = Maps.newHashMap();
        m_ValidChildDatasets = Maps.newHashMap();
        m_ParentDatasets = Maps.newHashMap();
        m_GridDatasets = Maps.newHashMap();
    }
    
    
    /**
     * Getter
     * 
     * @return Returns the THREDDS catalog represented
     */
    public Catalog getCatalog()
    {
        return m_InvCatalog;
    }
    
    
    /**
     * Getter
     * 
     * @return Returns a map of all child datasets keyed by the parent
     */
    public ImmutableMap<Dataset, List<Dataset>> getChildDatasets()
    {
        // ImmutableMap.copyOf rejects null keys and values, so an earlier put of a null makes this
        // getter throw NullPointerException.
        return ImmutableMap.copyOf(m_ChildDatasets);
    }
    
    
    /**
     * Getter
     * 
     * @return Returns a map of all grid datasets
     */
    public ImmutableMap<Dataset, Dataset> getGridDatasets()
    {
        return ImmutableMap.copyOf(m_GridDatasets);
    }
    
    
    /**
     * Getter
     * 
     * @return Returns a map of all parent datasets keyed by the child
     */
    public ImmutableMap<Dataset, Dataset> getParentDatasets()
    {
        return ImmutableMap.copyOf(m_ParentDatasets);
    }
    
    
    /**
     * Getter
     * 
     * @return Returns a map of all valid children keyed by the parent
     */
    public ImmutableMap<Dataset, List<Dataset>> getValidChildDatasets()
    {
        return ImmutableMap.copyOf(m_ValidChildDatasets);
    }
    
    
    /**
     * Store a parent to child dataset relationship where the parent may have
     * one or more childrens
     * 
     * @param p_ParentDataset Parent dataset 
     * @param p_Datasets Children datasets 
     */
    public void putChildDatasets(final Dataset p_ParentDataset,final List<Dataset> p_Datasets)
    {
        // A second put for the same parent replaces its list rather than merging into it.
        m_ChildDatasets.put(p_ParentDataset, p_Datasets);
    }
    
    
    /**
     * Store a grid dataset 
     * 
     * @param p_Dataset Unique id for the dataset
     * @param p_DatasetImpl Actual THREDDS dataset 
     */
    public void putGridDataset(final Dataset p_Dataset,final Dataset p_DatasetImpl)
    {
        // Both key and value are Dataset objects: the first acts as the lookup id for the second,
        // and a repeated key overwrites the earlier value.
        m_GridDatasets.put(p_Dataset, p_DatasetImpl);
    }
    
    
    /**
     * Store the valid children for a parent object
     * 
     * @param p_ParentDataset Parent dataset
     * @param p_Datasets List of vaild child datasets, or null to forget the parent's list
     */
    public void putValidChildDatasets(final Dataset p_ParentDataset, final List<Dataset> p_Datasets)
    {
        // These lists are kept apart from m_ChildDatasets, so a parent can have a separate list of
        // valid children. Nothing here checks that this list is a subset of the full child list.
        if (p_Datasets == null)
            m_ValidChildDatasets.remove(p_ParentDataset);
        else
            m_ValidChildDatasets.put(p_ParentDataset, p_Datasets);
    }
}
