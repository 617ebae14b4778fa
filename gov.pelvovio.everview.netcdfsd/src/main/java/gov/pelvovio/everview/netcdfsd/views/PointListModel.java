package gov.pelvovio.everview.netcdfsd.views;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;

public class PointListModel extends PropertyChangeListenable {

	static private final Logger log = Logger.getLogger(PointListModel.class);

	// Read text from a file; should work for .txt and .asc (text) files...
	private static List<String> getTextFromFile(String p_uri) throws IOException {
        // Reads every line into memory; an IOException is printed and then rethrown, so callers
        // still see the failure.
        try (InputStream istream = Files.newInputStream(Paths.get(p_uri))) {
            try (Scanner sc = new Scanner(istream)) {
                List<String> textToRet = new ArrayList<>();
                while (sc.hasNextLine()) {
                    textToRet.add(sc.nextLine());
                }
                return textToRet;
            }
        } catch (IOException e) {
            String msg = "IO Exception on shapefile " + p_uri + ": " + e.toString();
            System.out.println(msg);
            throw e;
        }
    }

	private CerpCRS m_CoordReferenceSystem = null;

	private List<Coordinate> m_Points;
	private boolean m_PointsAreTransformed = false;
	private List<Coordinate> m_PointsTransformed;

	private String m_Uri;
    private int m_XCol = 0;
    private int m_YCol = 0;

    public PointListModel() {
		init();
    }

    // Create with coordinate system, probably the usual case...
    public PointListModel(String p_epsgCode) {
		init();
		setCRS(p_epsgCode);
    }

    public CerpCRS getCRS() {
		return m_CoordReferenceSystem;
    }
    /**
     * Once transform() has run, callers see the transformed copy instead of the raw points.
     */
    public List<Coordinate> getPoints() {
		if (m_PointsAreTransformed) return m_PointsTransformed;
		else return m_Points;
    }

    // Get the points as a list of strings, one point per line...
    public List<String> getPointsAsText() {

		List<String> listPts = new ArrayList<>();
		for (Coordinate pt : getPoints()) {
			listPts.add(pt.toString());
		}
		return listPts;
    }

    // Read in points from a comma-separated text file (.txt or .asc)
    public void getPointsFromFile() throws Exception {

		boolean updated = false;

		// Both columns are zero-based indexes, so each data line needs maxCol + 1 fields; with X
		// in column 0 and Y in column 2 a line needs at least 3.
		int maxCol = Math.max(m_XCol,  m_YCol);
		try {
			List<String> pointText = getTextFromFile(m_Uri);
			if (pointText.size() == 0) {
				throw (new Exception("File empty, no data to read."));
			}

			// Line 0 is the header already checked by open(), so data starts at line 1; a file
			// with only a header adds no points.
			List<String> lineSublist = pointText.subList(1, pointText.size());
			for (String pointString : lineSublist) {
			    String[] arrData = pointString.split(",");
			    // maxCol is a zero-based index, so the line needs maxCol + 1 columns
			    if (arrData.length <= maxCol) {
					throw (new Exception("File configuration error, looking for at least " + (maxCol + 1) +
						" columns, found" + arrData.length));
			    }

			    try {
					double x = Double.parseDouble(arrData[m_XCol]);
					double y = Double.parseDouble(arrData[m_YCol]);
					// Duplicate coordinates are skipped, so reading the same file twice appends
					// nothing and fires no change event.
					if (!m_Points.contains(new Coordinate(x, y))) {
						m_Points.add(new Coordinate(x, y));
						updated = true;						
					}
			    }
			    catch (NumberFormatException nfe) {
					// A non-numeric field usually means the chosen column holds text; the first
					// bad line aborts the read, but points added before it stay in the list.
					throw (new Exception("Cannot parse coordinates, please check column selection.", nfe));
			    }
			}
		}
		catch (Exception e) {
			// Listeners are notified on failure too, so views can refresh after a partial read.
			notifyObservers();
			throw (e);
		}

		// Points are only appended, never cleared here; call reset() first to replace rather than
		// merge.
		if (m_Points == null) init();

		// Points may have been appended...
		if (updated) notifyObservers();

		return;
    }

    public void init() {
		m_Points = new ArrayList<Coordinate>();
		m_PointsTransformed = new ArrayList<Coordinate>();
    }

    public boolean isValid() {
    	// A model with no points is invalid.
    	if (null == m_Points || m_Points.size() <= 0) {
    		return false;
    	}
		
		return true;
    }

    private void notifyObservers() {
		m_PropertyChangeSupport.firePropertyChange("changed", false, true);
    }
    /**
     * Counts the raw points, not the transformed copy.
     */
    public int numPoints() {
		return m_Points.size();
    }

    // Read file for comma-separated columns; they should be in a header line...
    public String[] open(String p_uri) throws Exception {

		m_Uri = p_uri;

		String [] headerCols = null;
		try {
			List<String> pointText = getTextFromFile(m_Uri);
			if (pointText.size() == 0) {
				throw (new Exception("File empty, no data to read."));
			}

			String headerText = pointText.get(0);

			headerCols = headerText.split(",");

			// At least two columns are needed so X and Y can come from separate fields.
			if (headerCols.length < 2) {
					throw (new Exception("Less than 2 columns available, cannot continue."));
			}

			// Look for occurrences of headers that are numbers (not valid alphabetic headers)...
			for (String strCol : headerCols) {

				// A header field that parses as a number means the file has no header row, so the
				// whole open is rejected.
				try {
					Double.parseDouble(strCol);
					throw (new Exception("Please edit your text file and add a header column."));

				} catch (NumberFormatException nfe) {;}// Supposed to throw an exception; keep on truckin'...

				// If the header is actually a number (e.g., if there were no headers) it is not meaningful...

			}
		}
		catch (Exception e) {
			notifyObservers();
			throw (e);
		}

		notifyObservers();

		return headerCols;
    }

    /**
     * Changes only the raw points; the transformed copy keeps its old entries until transform()
     * runs again.
     */
    public void removePointAtIndex(int p_index) {
		m_Points.remove(p_index);
		notifyObservers();
    }

    public void reset() {
		m_Points.clear();
		m_PointsTransformed.clear();
		m_PointsAreTransformed = false;
		notifyObservers();
    }

    /**
     * An unknown or failing code is only logged, so the CRS stays at its previous value, null if
     * never set.
     */
    public void setCRS(String p_epsgCode) {
		try {
			m_CoordReferenceSystem = CerpCRSFactory.getCerpCRS(p_epsgCode);
		} catch (NoSuchAuthorityCodeException e) {
			log.error("Unable to create CerpCRS.", e);
		} catch (FactoryException e) {
			log.error("Unable to create CerpCRS.", e);
		}
    }

    public void setXCol(int p_xCol) {
    	m_XCol = p_xCol;
    }
    
    public void setYCol(int p_yCol) {
    	m_YCol = p_yCol;
    }
    
    /**
     * Rebuilds the transformed copy from all raw points; a failing point throws and leaves the
     * copy partly filled.
     */
    public void transform(CerpCRS p_gridCRS)
		    throws OperationNotFoundException, FactoryException, TransformException {
		if (m_CoordReferenceSystem == null) throw(new FactoryException("coord reference system not set"));

		// Run even if point CS, grid CS are the same once points have been transformed,
		// so that m_PointsTransformed are erased and replaced.
		if (m_PointsAreTransformed || !p_gridCRS.equals(m_CoordReferenceSystem)) {
			CoordinateTransformer trans = new CoordinateTransformer(m_CoordReferenceSystem, p_gridCRS);
			m_PointsTransformed.clear();
			for (Coordinate pt : m_Points ) {
				Coordinate transformedPt = trans.transform(pt);
				m_PointsTransformed.add(transformedPt);
			}
			m_PointsAreTransformed = true;
		} else {
			System.out.println("No transform needed, CRS matches grid.");
		}
		return;
    }
}
