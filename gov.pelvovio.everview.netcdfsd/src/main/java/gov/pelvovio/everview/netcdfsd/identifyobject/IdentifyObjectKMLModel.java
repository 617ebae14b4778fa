package gov.pelvovio.everview.netcdfsd.identifyobject;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.micromata.opengis.kml.v_2_2_0.Coordinate;
import de.micromata.opengis.kml.v_2_2_0.Document;
import de.micromata.opengis.kml.v_2_2_0.Feature;
import de.micromata.opengis.kml.v_2_2_0.Folder;
import de.micromata.opengis.kml.v_2_2_0.Geometry;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.LineString;
import de.micromata.opengis.kml.v_2_2_0.MultiGeometry;
import de.micromata.opengis.kml.v_2_2_0.Placemark;
import de.micromata.opengis.kml.v_2_2_0.Point;
import de.micromata.opengis.kml.v_2_2_0.Polygon;

import gov.pelvovio.everview.netcdfsd.util.GeometryUtil;
import gov.pelvovio.jem.everview.dataviewer.util.kml.KmlUtil;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;

/**
 * Reads in an Identify Object KML file, and parses it
 */
public class IdentifyObjectKMLModel {
  /**
   * Warnings and errors from KML parsing are logged here rather than always thrown.
   */
  private final static Logger log = Logger.getLogger(IdentifyObjectKMLModel.class);
  
  /** Job names */
  protected static final String OPEN_JOBNAME = "Retrieving identify objects from file";
  
  /** An array list of identify objects converted from the kml file */
  protected ArrayList<IdentifyObject> m_IdentifyObjectList;
  
  /**
   * Constructor for a IdentifyObjectKMLModel
   */
  public IdentifyObjectKMLModel() {
    
    m_IdentifyObjectList = Lists.newArrayList();
  }

  /**
   * True only when the file exists, parses, and its top Folder or Document has the id
   * "IdentifyObjectList"; parse failures give false instead of throwing.
   */
  public static Boolean checkType(String p_FilePath) throws Exception {
    
    File kmlFile = new File(p_FilePath);
    
    if (kmlFile.exists()) {
      
      Kml kml = null;
      
      try {
        
        if (isKmz(kmlFile)) {
         
          // Only the first KML inside a KMZ is checked.
          kml = Kml.unmarshalFromKmz(kmlFile)[0];
        } else {
          
          kml = Kml.unmarshal(kmlFile);
        }
      } catch (Exception e) {
        
        log.warn("Unable unmarshal KML file {file=" + kmlFile.getAbsolutePath() + "}", e);
        return false;
      }
      
      if (kml != null) {
        
        Feature feature = kml.getFeature();
        
        if (feature instanceof Folder) {
          
          Folder folder = (Folder) feature;
          
          if (folder.getId() != null) {
            
            // A top feature of any other kind, or one with a null id, falls through to false.
            return (folder.getId().equals("IdentifyObjectList")) ? true : false;
          }
        } else if (feature instanceof Document) {
          
          Document document = (Document) feature;
          
          if (document.getId() != null) {
            
            return (document.getId().equals("IdentifyObjectList")) ? true : false;
          }
        } 
      }
    }
    
    return false;
  }
  
  /**
   * Convert a KML placemark to an IdentifyObject
   */
  protected static IdentifyObject getIdentifyObjectFromPlacemark(Placemark p_Placemark) {
    
    String name = p_Placemark.getName();
    Geometry geometry = p_Placemark.getGeometry();
    List<Coordinate> coordList = new ArrayList<Coordinate>();
    // A placemark with no geometry, or with one not handled below, stays POINT with no
    // coordinates.
    IdentifyObjectType idObjType = IdentifyObjectType.POINT;
    IdentifyObjectValueMethod valueMethod = IdentifyObjectValueMethod.AVERAGE;
    
    // Check the geometry type
    if (geometry instanceof Point) {
      
      coordList = ((Point) geometry).getCoordinates();
      // A single Point holding several coordinates is treated as MULTIPOINT.
      idObjType = (coordList.size() == 1) ? IdentifyObjectType.POINT : IdentifyObjectType.MULTIPOINT;
    } else if (geometry instanceof MultiGeometry) {
      
      List<Geometry> geometryList = ((MultiGeometry) geometry).getGeometry();
            
      // Get coordinates from points within multigeometry
      for (Geometry geom : geometryList) {
        
        if (geom instanceof Point) {
                    
          // Points inside a MultiGeometry take priority; any lines or polygons beside them are
          // ignored.
          coordList.addAll(((Point) geom).getCoordinates());
        }
      }
      
      idObjType = IdentifyObjectType.MULTIPOINT;
      
      // If there are no points, only the first LineString or Polygon is used, and the loop stops
      // there.
      if (coordList.size() == 0) { // No points found
                      
        // Loop through geometry list and extract coordinates
        for (Geometry geom : geometryList) {
          
          if (geom instanceof LineString) { // Handle multi lines                        
            
            coordList.addAll(((LineString) geom).getCoordinates());            
            idObjType = IdentifyObjectType.MULTILINE;            
            break;
          } else if (geom instanceof Polygon) { // Handle multi polygons            
            
            // Only the outer ring is read; holes are dropped.
            coordList.addAll(((Polygon) geom).getOuterBoundaryIs().getLinearRing().getCoordinates());
            idObjType = IdentifyObjectType.POLYGON;                        
            break;
          }
        }
      }
    } else if (geometry instanceof LineString) {
      
      coordList = ((LineString) geometry).getCoordinates();
      idObjType = IdentifyObjectType.MULTILINE;
    } else if (geometry instanceof Polygon) {
      
      coordList = ((Polygon) geometry).getOuterBoundaryIs().getLinearRing().getCoordinates();
      idObjType = IdentifyObjectType.POLYGON;
    }
    
    // Build geometry    
    org.locationtech.jts.geom.Geometry idGeometry = null;
    // Each row is {longitude, latitude}; the KML order is kept as it is.
    Double[][] coords = new Double[coordList.size()][2];
    for (int i = 0; i < coordList.size(); i ++) {
      
      Double[] lonLatCoords = {coordList.get(i).getLongitude(), coordList.get(i).getLatitude()};
      coords[i] = lonLatCoords;
    }    
    switch (idObjType) {
      
      case MULTILINE:
        
        idGeometry = GeometryUtil.createMultiLineString(coords);
        break;
      case MULTIPOINT:
        
        idGeometry = GeometryUtil.createMultiPoint(coords);
        break;
      case POINT:
        
        idGeometry = GeometryUtil.createPoint(coords);
        break;
      case POLYGON:
        
        // Polygons are built as multi-polygons from the single ring of coordinates.
        idGeometry = GeometryUtil.createMultiPolygon(coords);  
        break;
      default:
        break;      
    }
    
    // The value method is always AVERAGE for KML input, since KML carries none.
    NamedGeometry namedGeometry = new NamedGeometry(name, idGeometry);
    return new IdentifyObject(namedGeometry, idObjType, valueMethod);
  }  
  
  /**
   * Get the kml node at the head of a kml file
   * 
   * @param p_KmlFile
   *          The kml file
   * @return The first kml at the head of the file
   */
  protected static Kml getKml(File p_KmlFile) throws Exception {
    
    // Let the kml library try to parse the kml
    Kml kml = Kml.unmarshal(p_KmlFile);
    
    // If the kml isn't valid maybe the kml namespace is missing
    if (kml == null) {
      
      // Fix one of the most common missing pieces of a kml if non-null, try one final time to parse the kml
      return Kml.unmarshal(KmlUtil.fixKMLNamespace(p_KmlFile, "http://www.opengis.net/kml/2.2"));
    }
    
    return kml;
  }
  
  /**
   * Check if a file is a kmz type file
   * 
   * @param p_File The file
   * @return If the file was a kmz
   */
  protected static Boolean isKmz(File p_File) {
    
    // Any name ending in "kmz", with any case, counts, even without a dot before it.
    return p_File.getName().toLowerCase().endsWith("kmz");
  }
  
  /**
   * Open an IdentifyObject KML
   * 
   * @param p_FilePath
   *          Path to KML file
   */
  public List<IdentifyObject> open(String p_FilePath) throws Exception {
    
    ArrayList<IdentifyObject> idObjects = new ArrayList<IdentifyObject>();
    
    File kmlFile = new File(p_FilePath);
    
    // Make sure the file exists
    if (kmlFile.exists()) {
      
      // An empty array means the KMZ branch was skipped or gave nothing, so plain KML parsing is
      // tried next.
      Kml[] kmls = new Kml[0];
      
      // Try to unmarshall the kmz
      if (isKmz(kmlFile)) {
        
        try {
          
          kmls = Kml.unmarshalFromKmz(kmlFile);
        } catch (Exception e) {
          
          throw new IOException("Unable to unmarshal kmz {path=" + kmlFile.getAbsolutePath() + "}", e);
        }
      }
      
      // Try to unmarshal the kml, if the file wasn't a kmz file
      if (kmls.length == 0) {
        
        try {
          
          // A KMZ that unpacked to zero entries is also parsed here as plain KML.
          Kml kml = getKml(kmlFile);
          if (kml == null) {                        
          
            throw new IOException("Could not open KML file. Please be sure the kml node in the document has the correct xmlns attribute (such as http://www.opengis.net/kml/2.2).");
          }
          
          kmls = new Kml[] { kml };
        } catch (Exception e) {
          
          // This also wraps the IOException thrown above, so callers see the outer message with it
          // as the cause.
          throw new IOException("Unable to retrieve KML information {path=" + kmlFile.getAbsolutePath() + "}", e);
        }
      }
      
      for (Kml kml : kmls) {
        
        processKml(kml, idObjects);
      }   
      // The stored list is replaced only after every KML has been processed.
      m_IdentifyObjectList = idObjects;
      return m_IdentifyObjectList;
    }
    
    throw new Exception("Specified file does not exist: " + p_FilePath);
  }
  
  /**
   * Recursively add placemarks to a list, skipping duplicates
   * 
   * @param p_Placemarks
   *          The final list of placemarks
   * @param p_Feature
   *          The feature to add
   */
  protected void processFeature(List<Placemark> p_Placemarks,
                                Feature p_Feature) {
    
    if (p_Feature instanceof Placemark) {
      
      // contains uses Placemark equals, so equal placemarks in different folders are kept once.
      if (!p_Placemarks.contains(p_Feature)) {
        
        p_Placemarks.add((Placemark) p_Feature);
      }
    } else if (p_Feature instanceof Folder) {
      
      Folder folder = (Folder) p_Feature;
      
      for (Feature feature : folder.getFeature()) {
        
        // Nested folders and documents are walked depth-first, so placemarks keep document order.
        processFeature(p_Placemarks, feature);
      }
    } else if (p_Feature instanceof Document) {
      
      Document document = (Document) p_Feature;
      
      for (Feature feature : document.getFeature()) {
        
        processFeature(p_Placemarks, feature);
      }
    }
  }
  
  /**
   * Process a kml tree
   * 
   * @param p_Kml
   *          The kml to process
   * @param p_IdObjects
   *          The id objects to add
   */
  protected void processKml(Kml p_Kml,
                            List<IdentifyObject> p_IdObjects) {
    
    ArrayList<Placemark> placemarks = new ArrayList<Placemark>();
    
    Feature feature = p_Kml.getFeature();
    // Other feature types at the top, such as overlays, add nothing.
    processFeature(placemarks, feature);
    
    for (Placemark placemark : placemarks) {
      
      p_IdObjects.add(getIdentifyObjectFromPlacemark(placemark));
    }
  }
  
  /**
   * Returns an identify object data list for the view state/GUI
   */
  public List<IdentifyObjectData> setKMLIdentifyObjectDataList(String p_Path) throws Exception {
    
    List<IdentifyObject> IOList = Lists.newArrayList();
    List<IdentifyObjectData> identifyObjectData = Lists.newArrayList();
    
    if (!Strings.isNullOrEmpty(p_Path)) {
      
      try {
        IOList = open(p_Path);
      } catch (NoSuchAuthorityCodeException e) {
        // These two exceptions are logged and leave IOList empty, which leads to the throw below.
        log.error("Unable to open file: " + p_Path, e);
      } catch (FactoryException e) {
        log.error("Unable to open file: " + p_Path, e);
      }
      
      if (IOList.isEmpty()) {
        // A file with no placemarks also throws here, with no message.
        throw new Exception ();
      }
              
      for (IdentifyObject identifyObject : IOList) {
        
        // Every loaded object is marked editable.
        IdentifyObjectData data = new IdentifyObjectData(identifyObject, true);
        identifyObjectData.add(data);
      }
    } else {
      // A null or empty path gives null, not an empty list.
      return null;
    }
    
    return identifyObjectData;
  }
}
