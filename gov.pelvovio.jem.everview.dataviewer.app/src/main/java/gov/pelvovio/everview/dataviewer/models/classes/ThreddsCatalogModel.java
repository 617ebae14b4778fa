/*
 * Browses THREDDS catalogs one at a time, keyed by catalog URL. setCatalogURL picks the current
 * URL and fires a change event; openCatalog loads that catalog from the server on first use and
 * caches it as a ThreddsCatalogData. Every dataset query then looks up the cached entry for the
 * current URL, so openCatalog must have run for that URL before getChildren, getValidChildren,
 * isGridDataset or setValidChildren is called. The cache also remembers child lists, valid
 * children and which datasets turned out to be grids.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.eventproperty.ThreddsEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IThreddsCatalogModel;
import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsCatalogData;
import gov.pelvovio.jem.cerp.netcdf.reader.NetcdfReader;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.builder.CatalogBuilder;

import ucar.nc2.dataset.NetcdfDataset;

public class ThreddsCatalogModel
  extends AbstractEverVIEWModel
  implements IThreddsCatalogModel
{
  /**
   * Current catalog has been "selected" in view and is loaded
   */
  private String m_CurrentCatalogURL;
  /**
   * Hash table used to lookup catalogs with catalog URLs as the key
   */
  private final Map<String,ThreddsCatalogData> m_Catalogs;
  
  /** Instantiates a new catalog model. */
  public ThreddsCatalogModel()
  {
    // Set up our class members with instances
    m_Catalogs = Maps.newHashMap();
    m_CurrentCatalogURL = null;
  }
  
  @Override
  public List<Dataset> getChildren(Dataset p_Dataset)
  {
    // This entry exists only after openCatalog has loaded the current URL.
    ThreddsCatalogData threddsCatalogData = 
      m_Catalogs.get(m_CurrentCatalogURL);
    
    Map<Dataset,List<Dataset>> parentDatasets = 
      threddsCatalogData.getChildDatasets();
    
    List<Dataset> children;
    
    // Get our list of children for the given dataset
    children = p_Dataset.getDatasets();
    
    // Add the parent and its child datasets to the hash table (for later)
    if (!parentDatasets.containsKey(p_Dataset)) {
      threddsCatalogData.putChildDatasets(p_Dataset, children);      
    }
    
    return children;
  }
  
  @Override
  public String getCurrentCatalogURL()
  {
    return m_CurrentCatalogURL;
  }
  
  @Override
  public NetcdfDataset getNCDataset(Dataset p_Dataset)
      throws IOException
  {
    // Open and return a "remote" NetCDF dataset into memory
    NetcdfDataset ncD = new NetcdfReader().openRemote(p_Dataset);
    return ncD;
  }
  
  @Override
  public List<Dataset> getValidChildren(Dataset p_Dataset)
  {
    return m_Catalogs.
      get(m_CurrentCatalogURL).
      getValidChildDatasets().get(p_Dataset);
  }

  @Override
  public Boolean hasChildren(Dataset p_Dataset)
  {
    return p_Dataset.hasNestedDatasets();
  }
  
  @Override
  public Boolean isGridDataset(Dataset p_Dataset)
  {
    // Get the currently loaded grid datasets hash table
    final ThreddsCatalogData threddsCatalogData = m_Catalogs.get(m_CurrentCatalogURL);
    final Map<Dataset,Dataset> gridDatasets = threddsCatalogData.getGridDatasets();
    
    // Check if the dataset is defined
    if (p_Dataset == null)
    {
      return false;
    }
    
    try
    {
      // A hit in the grid cache returns true without contacting the server again.
      if (gridDatasets.containsKey(p_Dataset))
      {
        return true;
      }
    }
    catch (NullPointerException npe)
    {
      log.error(String.format("Unable to check grid datasets hashtable for given dataset {dataset=%s}", p_Dataset), npe);
    }
    
    // Attempt to determine if given dataset is of type grid
    try
    {
      // Sanity check to ensure the given dataset is or is not a grid
      try (NetcdfDataset nc = new NetcdfReader().openRemote(p_Dataset))
      {
        threddsCatalogData.putGridDataset(p_Dataset, p_Dataset);
        return true;
      }
    }
    catch (Exception e)
    {
      log.error(String.format("Unable to determine if dataset is of type grid {dataset=%s}", p_Dataset ), e);
    }
    
    return false;
  }
  
  @Override
  public List<Dataset> openCatalog()
    throws Exception
  {
    // Catalogs already loaded for this URL are reused without going back to the server.
    if (!m_Catalogs.containsKey(m_CurrentCatalogURL))
    {
      // Load the THREDDS catalog directly from the server
      final Catalog catalog = new CatalogBuilder().buildFromURI(URI.create(m_CurrentCatalogURL));
      
      // Throw an exception if unable to load the catalog
      if(catalog == null)
      {
        throw new IOException(String.format("Unable to load catalog: %s", m_CurrentCatalogURL));
      }
      // Otherwise add it to the collection of catalogs
      m_Catalogs.put(m_CurrentCatalogURL, new ThreddsCatalogData(catalog));
    }
    return m_Catalogs.get(m_CurrentCatalogURL).getCatalog().getDatasets();
  }
  
  @Override
  public void setCatalogURL(String p_CatalogURL)
  {
    // No old selection is sent when no URL was set before.
    IStructuredSelection oldURLSelection = (m_CurrentCatalogURL == null) ? null : new StructuredSelection(m_CurrentCatalogURL);
    m_CurrentCatalogURL = p_CatalogURL;
    
    // The event carries both the old and new URL as selections. It fires even when the URL did not
    // change.
    firePropertyChange(ThreddsEvent.CATALOG_URL_CHANGED.toString(),
        oldURLSelection,
        new StructuredSelection(m_CurrentCatalogURL));    
  }
  
  @Override
  public void setValidChildren(Dataset p_Dataset, List<Dataset> p_ValidChildren)
  {
    final ThreddsCatalogData threddsCatalogData =
      m_Catalogs.get(m_CurrentCatalogURL);
    threddsCatalogData.putValidChildDatasets(p_Dataset, p_ValidChildren);
  }
}
