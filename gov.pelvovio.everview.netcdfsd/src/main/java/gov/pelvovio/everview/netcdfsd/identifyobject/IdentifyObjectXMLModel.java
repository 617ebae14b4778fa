/*
 * Turns an identify object XML file into IdentifyObject instances and then into IdentifyObjectData
 * rows for the view. setIdentifyObjectDataList calls getIdentifyObjectList, which loads the
 * document, checks the IdentifyPointList elements with XMLUtil.hasOneNode and hands the first one
 * to fromXMLElement. That method walks every IdentifyPoint element and builds one object each
 * through identifyObjectFromXMLElement. A successful parse replaces m_IdentifyList; a failed one
 * leaves it as it was. Missing name, coords, type or valueMethod children fall back to defaults.
 */
package gov.pelvovio.everview.netcdfsd.identifyobject;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import gov.pelvovio.everview.netcdfsd.util.GeometryUtil;
import gov.pelvovio.jem.spatial.model.NamedGeometry;
import gov.pelvovio.jem.internal.xml.XMLUtil;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

 /** 
 * Reads in an Identify Object XML file, and parses it
 */
public class IdentifyObjectXMLModel extends PropertyChangeListenable {
  
  /** An array list of identify points converted from xml file */
  private ArrayList<IdentifyObject> m_IdentifyList;

  /**
   * Constructor for a IdentifyObjectXMLModel
   */
  public IdentifyObjectXMLModel() {
    
    m_IdentifyList = Lists.newArrayList();
  }

  /**
   * getElementsByTagName matches IdentifyPoint elements at any depth below the given element, in
   * document order. Any exception thrown while parsing one point propagates, so no partial list is
   * returned.
   */
  public static List<IdentifyObject> fromXMLElement(Element p_XMLElement) throws Exception {
    
    NodeList ruleElements = p_XMLElement.getElementsByTagName("IdentifyPoint");
    
    if (ruleElements == null || ruleElements.getLength() == 0) {
      
      return new ArrayList<IdentifyObject>();
    }
    
    List<IdentifyObject> p_List = new ArrayList<IdentifyObject>();
    for (int i = 0; i < ruleElements.getLength(); i++) {
      
      p_List.add(identifyObjectFromXMLElement((Element) ruleElements.item(i)));
    }
    
    return p_List;
  }
  
  public static IdentifyObject identifyObjectFromXMLElement(Element p_XmlElement) {
    
    String name = "name";
    Geometry geometry = null;
    // With no coords children this single (0, 0) row is the geometry input.
    Double[][] coords = {{0.,0.}};
    coords[0][0] = 0.;
    coords[0][1] = 0.;
    IdentifyObjectType type = IdentifyObjectType.POINT;
    IdentifyObjectValueMethod valueMethod = IdentifyObjectValueMethod.AVERAGE;
    
    NodeList nameNL = p_XmlElement.getElementsByTagName("name");    
    NodeList coordsNL = p_XmlElement.getElementsByTagName("coords");
    NodeList typeNL = p_XmlElement.getElementsByTagName("type");
    NodeList valueMethodNL = p_XmlElement.getElementsByTagName("valueMethod");
    NodeList labelNL = p_XmlElement.getElementsByTagName("labelProvider");
    
    if (nameNL != null && nameNL.getLength() >= 1) {                    
      
      name = ((Element) nameNL.item(0)).getTextContent();
    } 
    
    if (coordsNL != null && coordsNL.getLength() >= 1) {
      
      // Each coords child becomes one row. Text without exactly one comma, such as "12.5", yields
      // (0, 0). Text like "a,b" throws NumberFormatException.
      coords = new Double[coordsNL.getLength()][2];
      for (int i = 0; i < coordsNL.getLength(); i ++) {
        
        String[] coordsS = (((Element) coordsNL.item(i)).getTextContent()).split(",");
        if (coordsS.length != 2) {
          
          coords[i][0] = 0.;
          coords[i][1] = 0.;
        } else {
          
          // Stored as "lat,lon"; geometry expects lon first
          Double[] lonLatCoords = new Double[2];
          // For example, "10.5,20.25" gives the row {20.25, 10.5}.
          lonLatCoords[1] = Double.parseDouble(coordsS[0]);
          lonLatCoords[0] = Double.parseDouble(coordsS[1]);
          coords[i] = lonLatCoords;
        }
      }
    }
        
    if (typeNL != null && typeNL.getLength() >= 1) {
    
      // The text is upper-cased first, so "polygon" matches POLYGON. Any text that is not a
      // constant name throws IllegalArgumentException. valueMethod is read the same way.
      type = IdentifyObjectType.valueOf(((Element) typeNL.item(0)).getTextContent().toUpperCase());
    }
    
    if (valueMethodNL != null && valueMethodNL.getLength() >= 1) {
      
      valueMethod = IdentifyObjectValueMethod.valueOf(((Element) valueMethodNL.item(0)).getTextContent().toUpperCase());
    }
        
    // Every type except POINT drops the first coordinate row. Three coords children leave two
    // rows, and the default single row leaves none.
    if (type != IdentifyObjectType.POINT) {
      
      coords = (Double[][]) ArrayUtils.remove(coords, 0);
    }
    
    switch (type) {
      
      case MULTILINE:
        geometry = GeometryUtil.createMultiLineString(coords);
        break;
      case MULTIPOINT:
        geometry = GeometryUtil.createMultiPoint(coords);
        break;
      case POINT:
        geometry = GeometryUtil.createPoint(coords);
        break;
      // After the first row is dropped, the remaining first row is appended. For example, rows A,
      // B, C, D become B, C, D, B. With fewer than two coords children the array is empty here and
      // coords[0] throws.
      case POLYGON:
        
        // Close the ring by repeating the first coordinate
        coords = (Double[][]) ArrayUtils.add(coords, coords[0]);        
        geometry = GeometryUtil.createMultiPolygon(coords);
        break;
      default:
        break;      
    }          
    
    // name is the literal "name" when the element has no name child.
    NamedGeometry namedGeometry = new NamedGeometry(name, geometry);
    IdentifyObject identifyObject = new IdentifyObject(namedGeometry, type, valueMethod);
    return identifyObject;
  }
  
  /**
   * Reads in an identify object from an XML file and returns the identify object list.
   * 
   * @throws IOException
   */
  public List<IdentifyObject> getIdentifyObjectList(String p_FilePath) throws IOException {
    
    // A null document is turned into an IOException naming the path.
    Document document = XMLUtil.getDocument(p_FilePath);
    
    if (Objects.equal(document, null)) {
      throw new IOException("Could not open the file: " + p_FilePath);
    }
        
    NodeList topLevelElements = document.getElementsByTagName("IdentifyPointList");
    // The document must pass XMLUtil.hasOneNode for IdentifyPointList before anything is parsed.
    if (!XMLUtil.hasOneNode(topLevelElements)) {
      
      throw new IOException("XML file is invalid or wrong type.");
    }
    
    // Try to parse the top level nodes
    try {
        
      // The cast holds because both return paths of fromXMLElement produce an ArrayList. Any parse
      // failure is wrapped in an IOException.
      m_IdentifyList = (ArrayList<IdentifyObject>) fromXMLElement((Element) topLevelElements.item(0));
    } catch (Exception e) {
        
      throw new IOException("Unable to parse top level element from XML file.", e);
    }
    
    return m_IdentifyList;
  }
  
  /**
   * Returns an identify object data list for the view state/GUI
   * 
   * @throws FactoryException
   * @throws NoSuchAuthorityCodeException
   */
  public List<IdentifyObjectData> setIdentifyObjectDataList(String p_Path) throws NoSuchAuthorityCodeException, FactoryException {
    
    // A null or empty path returns null, not an empty list.
    if (!Strings.isNullOrEmpty(p_Path)) {
      
      List<IdentifyObject> IOlist = new ArrayList<IdentifyObject>();
      List<IdentifyObjectData> identifyObjectData = Lists.newArrayList();
      
      try {
        IOlist = getIdentifyObjectList(p_Path);
      } catch (IOException e) {
        
        // Read and parse failures reach callers as an unchecked RuntimeException carrying the
        // IOException.
        throw new RuntimeException("Unable to retrieve identify object list.", e);
      }
      
      for (IdentifyObject identifyObject : IOlist) {
        
        // Each parsed object is wrapped with the flag true, in file order.
        IdentifyObjectData data = new IdentifyObjectData(identifyObject, true);
        identifyObjectData.add(data);
      }
      
      return identifyObjectData;
    } else {
      
      return null;
    }
  }
}
