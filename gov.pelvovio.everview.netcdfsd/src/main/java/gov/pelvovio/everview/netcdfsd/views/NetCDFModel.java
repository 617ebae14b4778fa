/*
 * Holds the currently open NetCDF grid dataset together with user choices such as a batch
 * variable, a start and end date, and an oldest and newest file. open closes any previous dataset,
 * opens the URI with GridDataset.open, caches its detail text and fires a "changed" property
 * event. If opening fails, init resets the state, listeners are still notified, and the exception
 * is rethrown. getGrids and getValidGrids return null when no dataset is open, while getCoordUnits
 * and isLatLong assume one is open.
 */
package gov.pelvovio.everview.netcdfsd.views;

import gov.pelvovio.jem.cerp.netcdf.crs.factory.Projections;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;

public class NetCDFModel extends PropertyChangeListenable
{

    private static final Logger logger = Logger.getLogger(NetCDFModel.class);
	private String m_BatchDataVariable;
	private GridDataset m_Dataset;
	protected LocalDate m_End;
	private String m_MetaDataAsText;
	private File m_NewestFile;
	private File m_OldestFile;
	protected LocalDate m_Start;
	private String m_Uri;

	public Optional<String> getBatchDataVariable() {
	    return Optional.ofNullable(m_BatchDataVariable);
	}

   
    public String getCoordUnits() {
        // No null check on the dataset, so this needs a successful open first or it throws a
        // NullPointerException.
        final List<GridDatatype> tempList = m_Dataset.getGrids();

        if (tempList.size() == 0) {
            return null;
        }

        // Only the first grid is used: units come from the variable named after its X dimension.
        return m_Dataset.getNetcdfFile()
                        .findVariable(NetcdfUtil.getName(tempList.get(0).getXDimension()))
                        .getUnitsString();
    }

    public LocalDate getEnd() {
        return m_End;
    }

	public List<GridDatatype> getGrids()
	{
		
		if ( m_Dataset == null )
		{
			
			return null;
		}
 
		return m_Dataset.getGrids ();
		
	}
	
	public String getMetaData()
	{
		return m_MetaDataAsText;
	}
	
	public Optional<File> getNewestFile() {
	    return Optional.ofNullable(m_NewestFile);
	}
	
	public Optional<File> getOldestFile() {
	    return Optional.ofNullable(m_OldestFile);
	}
	
	public LocalDate getStart() {
	    return m_Start;
	}
	
	public String getURI()
	{
		return m_Uri;
	}

    //Helper that gets a list of the conforming netCDF grids
    public List<GridDatatype> getValidGrids ()
    {
    	
    	if ( m_Dataset == null )
    	{
    		
    		return null;
    	}

        List<GridDatatype> tempList = new ArrayList<GridDatatype>();

        for (GridDatatype gds : m_Dataset.getGrids())
        {

            // Only grids with exactly two or three dimensions are kept; a four-dimensional grid is
            // dropped.
            if ( gds.getDimensions ().size () == 2 || gds.getDimensions().size() == 3)
            {
            	
                tempList.add (gds);
            
            }
         
        }
        
        // An empty list means a dataset is open but no grid qualifies, whereas null means no
        // dataset is open.
        return tempList;

    }
    
    private void init ()
    {
    	
    	if (m_Dataset != null)
    	{
    	    // A failed close is only logged, so the reset below still runs.
    	    try {
                m_Dataset.close();
            } catch (IOException e) {
                logger.warn("Unable to close dataset.", e);
            }
    	}
    	
    	// The URI is reset to an empty string rather than null.
    	m_Uri = "";
    	
    	m_MetaDataAsText = null;
    	
    	m_Dataset = null;
  	
    }

    /**
     * Check if the projection of the first grid in the dataset is lat/lon
     *
     * @return Boolean true - projection is lat/lon, otherwise false
     */
    public Boolean isLatLong() {
        // Same precondition as getCoordUnits: a dataset must be open.
        final List<GridDatatype> tempList = m_Dataset.getGrids();

        if (tempList.size() == 0) {
            return false;
        }

        return Projections.isLatLon(tempList.get(0).getProjection());
    }

	
	public boolean isValid ()
	{
		// Valid simply means a dataset is currently open.
		if ( m_Dataset != null )
		{
			
			return true;
		
		}
		
		return false;
		
	}
	
	//Call each fired event
	private void notifyObservers()
	{
	    // Old and new values differ, so PropertyChangeSupport always fires; the event carries no
	    // detail and listeners must re-read the model.
	    m_PropertyChangeSupport.firePropertyChange ("changed", false, true);
	}
	
	public void open (String theUri) throws IOException
	{

		 if ( m_Dataset != null )
		 {
			 
			 // If this close throws, the exception leaves open before the URI changes and no event
			 // fires.
			 m_Dataset.close ();
		
		}

		try
		{
		
			// Stored before opening; if GridDataset.open fails, init sets it back to an empty
			// string.
			m_Uri = theUri;
		
			m_Dataset = GridDataset.open ( m_Uri );
		
			m_MetaDataAsText = m_Dataset.getDetailInfo ();
			
			logger.debug("Loaded: " + m_Uri);
			logger.debug("Meta: " + m_MetaDataAsText);
		}
		
		catch ( IOException e )
		{
			
			// After a failure the model has no dataset and no metadata; listeners are notified so
			// they see that empty state, then the error is passed on.
			init ();
			
		    notifyObservers();
		    
			throw e;
		
		}
		
		notifyObservers();

		return;

	}


	public void setBatchDataVariable(final String p_Variable) {
	    m_BatchDataVariable = p_Variable;
	}
	
   
	public void setEndDate(final LocalDate p_Date) {
	    m_End = p_Date;
	}
	
    /**
     * Declared to throw Exception, though the body only assigns the field.
     */
    public void setNewestFile(File p_File) throws Exception {
        m_NewestFile = p_File;
    }

	public void setOldestFile(File p_File) throws Exception {
        m_OldestFile = p_File;
    }


	public void setStartDate(final LocalDate p_Date) {
	    m_Start = p_Date;
	}
}
