/*
 * Converts an IdentifyObject to and from an XML element and keeps the values in between in this
 * object's fields. of(Document, IdentifyObject, Properties) copies the item's name,
 * lat/lon-transformed geometry, coordinates, type, aggregation method and label provider into the
 * fields, then element() writes them out. of(Element, Properties) fills the same fields from
 * either the current layout (attributes on the root plus coordinate children) or an older layout
 * (values in child elements) and returns this. Paired static helpers write and read each geometry
 * type as text of "y,x" pairs separated by spaces.
 */
package gov.pelvovio.jem.everview.dataviewer.util.xml;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IIdentifyObjectLabelProvider;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.opengis.referencing.operation.TransformException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdentifyObjectXML extends XMLData<IdentifyObject, IdentifyObjectXML> {

	/**
	 * Used by both parse paths when the name is missing or empty.
	 */
	private static final String IDENTIFY_DEFAULT_NAME = "Unnamed";
	private static Logger s_Log = Logger.getLogger(IdentifyObjectXML.class);
	
	/**
	 * Older layout: every value, including each coordinate pair, is a child element of the root
	 * rather than an attribute.
	 */
	private static final String V1_XMLATTR_LABELPROVIDER_TYPE = "type";
	private static final String V1_XMLELEMENT = "IdentifyPoint";
	private static final String V1_XMLELEMENT_COORDS = "coords";
	private static final String V1_XMLELEMENT_LABELPROVIDER = "labelProvider";
	private static final String V1_XMLELEMENT_LABELPROVIDER_DATA = "data";
	private static final String V1_XMLELEMENT_NAME = "name";
	private static final String V1_XMLELEMENT_TYPE = "type";
	private static final String V1_XMLELEMENT_VALUECALCMETHOD = "valueMethod";
	
	/**
	 * Current layout: name, type and value method are attributes of the root; geometry is held in
	 * coordinates, innerRing and Polygon children.
	 */
	private static final String V2_XMLATTR_LABELPROVIDER_TYPE = "type";
	private static final String V2_XMLATTR_NAME = "name";
	private static final String V2_XMLATTR_TYPE = "type";
	private static final String V2_XMLATTR_VALUECALCMETHOD = "valueMethod";
	private static final String V2_XMLELEMENT = "IdentifyObject";
	private static final String V2_XMLELEMENT_COORDINATES = "coordinates";
	private static final String V2_XMLELEMENT_COORDINATES_INNER_RING = "innerRing";
	private static final String V2_XMLELEMENT_LABELPROVIDER = "labelProvider";
	private static final String V2_XMLELEMENT_LABELPROVIDER_DATA = "data";
	private static final String V2_XMLELEMENT_MULTIPOLYGON_POLYGON = "Polygon";
	
	/**
	 * Writes every coordinate of the given geometry into one coordinates element. The point,
	 * multi-point and line string exporters share it, and so does a polygon's exterior ring,
	 * because a ring's getCoordinates returns only that ring's vertices.
	 */
	private static final Element exportCoordinates(Document p_Document, Geometry p_Geometry) {
		checkArgument(p_Document != null, "Document cannot be null.");
		checkArgument(p_Geometry != null, "Geometry cannot be null.");
		
		Element element = p_Document.createElement(V2_XMLELEMENT_COORDINATES);
		element.setTextContent(marshalCoordinates(p_Geometry.getCoordinates()));
		
		return element;
	}
	
	/**
	 * MULTILINE objects come through here, so their geometry must be a single LineString; anything
	 * else fails the check with IllegalArgumentException.
	 */
	private static final Element exportLineString(Document p_Document, Geometry p_Geometry) {
		checkArgument(p_Document != null, "Document cannot be null.");
		checkArgument(p_Geometry != null, "Geometry cannot be null.");
		checkArgument(p_Geometry instanceof LineString, "Geometry is not a line string.");
		return exportCoordinates(p_Document, p_Geometry);
	}
	
	/**
	 * Each member becomes its own Polygon element holding that member's coordinates and innerRing
	 * children, so extractMultiPolygon can read one polygon per element. Each member goes through
	 * exportPolygon and so must itself be a Polygon. An empty collection gives an empty array.
	 */
	private static final Element[] exportMultiPolygon(Document p_Document, Geometry p_Geometry) {
		checkArgument(p_Document != null, "Document cannot be null.");
		checkArgument(p_Geometry != null, "Geometry cannot be null.");
		checkArgument(p_Geometry instanceof GeometryCollection, "Geometry is not a geometry collection.");

		List<Element> elements = Lists.newArrayList();
		for(int i = 0; i < p_Geometry.getNumGeometries(); i++) {
			Geometry polygonGeometry = p_Geometry.getGeometryN(i);
			Element polygonElement = p_Document.createElement(V2_XMLELEMENT_MULTIPOLYGON_POLYGON);
			for(Element polygonChildElement: exportPolygon(p_Document, polygonGeometry)) {
				polygonElement.appendChild(polygonChildElement);
			}
			elements.add(polygonElement);
		}
		
		return elements.toArray(new Element[0]);
	}
	
	private static final Element exportPoint(Document p_Document, Geometry p_Geometry) {
		checkArgument(p_Document != null, "Document cannot be null.");
		checkArgument(p_Geometry != null, "Geometry cannot be null.");
		checkArgument(p_Geometry instanceof Point, "Geometry is not a point.");
		return exportCoordinates(p_Document, p_Geometry);
	}
	
	private static final Element exportPointGroup(Document p_Document, Geometry p_Geometry) {
		checkArgument(p_Document != null, "Document cannot be null.");
		checkArgument(p_Geometry != null, "Geometry cannot be null.");
		checkArgument(p_Geometry instanceof MultiPoint, "Geometry is not a multi-point.");
		return exportCoordinates(p_Document, p_Geometry);
	}
	
	/**
	 * Returns the exterior coordinates element first, then one innerRing element per hole in ring
	 * order. Holes use a different tag so that extractCoordinatesFirstNode still finds exactly one
	 * coordinates element when reading the polygon back.
	 */
	private static final Element[] exportPolygon(Document p_Document, Geometry p_Geometry) {
		checkArgument(p_Document != null, "Document cannot be null.");
		checkArgument(p_Geometry != null, "Geometry cannot be null.");
		checkArgument(p_Geometry instanceof Polygon, "Geometry is not a polygon.");	
		
		List<Element> elements = Lists.newArrayList();
		Polygon polygon = Polygon.class.cast(p_Geometry);
		
		Element exteriorCoordinatesElement = exportCoordinates(p_Document, polygon.getExteriorRing());
		elements.add(exteriorCoordinatesElement);
		
		for(int i = 0; i < polygon.getNumInteriorRing(); i++) {
			Element interiorRingCoordinatesElement = p_Document.createElement(V2_XMLELEMENT_COORDINATES_INNER_RING);
			LineString interiorRing = polygon.getInteriorRingN(i);
			interiorRingCoordinatesElement.setTextContent(marshalCoordinates(interiorRing.getCoordinates()));
			elements.add(interiorRingCoordinatesElement);
		}
		
		return elements.toArray(new Element[0]);
	}
	
	/**
	 * getElementsByTagName searches all descendants, not only direct children. Exactly one
	 * coordinates element must exist anywhere below p_Element; zero or several throw
	 * IllegalStateException. This is why multi-polygons are read per Polygon element and never
	 * from the root.
	 */
	private static Coordinate[] extractCoordinatesFirstNode(Element p_Element) {
		checkArgument(p_Element != null, "Argument cannot be null.");
		
		String tagName = V2_XMLELEMENT_COORDINATES;
		NodeList coordsNL = p_Element.getElementsByTagName(tagName);
		checkState(coordsNL.getLength() == 1, "Expected 1 node for %s but found %s.", tagName, coordsNL.getLength());
		
		return unmarshalCoordinates(coordsNL.item(0).getTextContent());
	}
	
	/**
	 * A line string needs at least two coordinates; fewer fail the state check.
	 */
	private static LineString extractLineString(Element p_Element) {
		checkArgument(p_Element != null, "Argument cannot be null.");
		
		Coordinate[] coordinates = extractCoordinatesFirstNode(p_Element);
		checkState(coordinates.length > 1, "Not enough coordinates found for line string.");
		
		return new GeometryFactory().createLineString(coordinates);
	}
	
	/**
	 * Reads every Polygon descendant in document order, each through extractPolygon; a root with
	 * none throws IllegalStateException.
	 */
	private static MultiPolygon extractMultiPolygon(Element p_Element) {
		checkArgument(p_Element != null, "Argument cannot be null.");
		
		String polygonTagName = V2_XMLELEMENT_MULTIPOLYGON_POLYGON;
		NodeList polygonsNL = p_Element.getElementsByTagName(polygonTagName);
		checkState(polygonsNL.getLength() > 0, "Expected at least 1 node for %s but found %s.", polygonTagName, polygonsNL.getLength());
		
		List<Polygon> polygons = Lists.newArrayList();
		for(int i = 0; i < polygonsNL.getLength(); i++) {
			Element polygonElement = Element.class.cast(polygonsNL.item(i));
			Polygon polygon = extractPolygon(polygonElement);
			polygons.add(polygon);
		}
		
		return new GeometryFactory().createMultiPolygon(polygons.toArray(new Polygon[0]));		
	}
	
	/**
	 * Only the first coordinate is used; any further pairs in the text are ignored.
	 */
	private static Point extractPoint(Element p_Element) {
		checkArgument(p_Element != null, "Argument cannot be null.");
		
		Coordinate[] coordinates = extractCoordinatesFirstNode(p_Element);
		checkState(coordinates.length > 0, "No coordinates found for point.");
		
		return new GeometryFactory().createPoint(coordinates[0]);
	}
	
	/**
	 * A point group needs at least two coordinates.
	 */
	private static MultiPoint extractPointGroup(Element p_Element) {
		checkArgument(p_Element != null, "Argument cannot be null.");
		
		Coordinate[] coordinates = extractCoordinatesFirstNode(p_Element);
		checkState(coordinates.length > 1, "Not enough coordinates found for point group.");
		
		return new GeometryFactory().createMultiPoint(coordinates);
	}
	
	/**
	 * The shell is built from the single coordinates element. Beyond the length check here,
	 * createLinearRing applies JTS's own ring rules, such as requiring the ring to be closed.
	 */
	private static Polygon extractPolygon(Element p_Element) {
		checkArgument(p_Element != null, "Argument cannot be null.");
		
		Coordinate[] exteriorCoordinates = extractCoordinatesFirstNode(p_Element);
		checkState(exteriorCoordinates.length > 1, "Not enough coordinates found for polygon exterior.");
		
		GeometryFactory geometryFactory = new GeometryFactory();
		LinearRing shell = geometryFactory.createLinearRing(exteriorCoordinates);
		
		List<LinearRing> holes = Lists.newArrayList();
		String innerRingTagName = V2_XMLELEMENT_COORDINATES_INNER_RING;
		// Only innerRing elements below this element are read, so inside a multi-polygon each
		// polygon gets just its own holes.
		NodeList innerRingsNL = p_Element.getElementsByTagName(innerRingTagName);
		for(int i = 0; i < innerRingsNL.getLength(); i++) {
			Coordinate[] coordinates = unmarshalCoordinates(innerRingsNL.item(i).getTextContent());
			LinearRing hole = geometryFactory.createLinearRing(coordinates);
			holes.add(hole);
		}
		
		return geometryFactory.createPolygon(shell, holes.toArray(new LinearRing[0]));
	}
	
	/**
	 * Writes y before x for each coordinate, with pairs joined by single spaces and the trailing
	 * space trimmed. For example, x=-77.0, y=38.9 becomes "38.9,-77.0". Any z value is dropped. An
	 * empty array gives an empty string.
	 */
	private static String marshalCoordinates(Coordinate[] p_Coordinates) {
		checkArgument(p_Coordinates != null, "Argument cannot be null.");
		
		StringBuilder builder = new StringBuilder();
		for(Coordinate coordinate: p_Coordinates) {
			builder.append(String.format("%s,%s ", coordinate.y, coordinate.x));
		}
		
		return builder.toString().trim();
	}
	
	/**
	 * Inverse of marshalCoordinates: the first number of each pair becomes y and the second
	 * becomes x.
	 */
	private static Coordinate[] unmarshalCoordinates(String p_CoordinatesText) {
		checkArgument(p_CoordinatesText != null, "Argument cannot be null.");
		
		// Whitespace after a comma is removed first so that "38.9, -77.0" stays one token; the
		// split on whitespace then separates the pairs.
		String[] coordinateStrings = p_CoordinatesText.replaceAll(",[\\s]+", ",").trim().split("\\s+"); 
		
		List<Coordinate> latLonCoordinates = Lists.newArrayList();
		for(String coordinateString: coordinateStrings) {
			String[] coordinateTokens = coordinateString.replaceAll(",\\s+", ",").trim().split(",");
			// A malformed pair is logged and skipped rather than thrown. Empty text splits to one
			// empty token, which lands here, so the result is an empty array; the extract methods'
			// length checks then reject it. A non-numeric part makes Double.parseDouble throw
			// NumberFormatException.
			if(coordinateTokens.length != 2) {
				s_Log.warn(String.format("Unexpected number of tokens (%s) for coordinate: %s", coordinateTokens.length, coordinateString));
			} else {
				double y = Double.parseDouble(coordinateTokens[0]);
				double x = Double.parseDouble(coordinateTokens[1]);
				Coordinate coordinate = new Coordinate(x, y);
				latLonCoordinates.add(coordinate);
			}
		}
		
		return latLonCoordinates.toArray(new Coordinate[0]);
	}
	
	/**
	 * Set by of(Document, …) and by the older-layout parse; the current-layout parse does not
	 * touch it.
	 */
	private LatLon[] m_Coordinates;
	/**
	 * Left null by the older-layout parse, which reads coordinates only.
	 */
	private Geometry m_Geometry;
	private String m_Name;
	private GeometryType m_Type;
	private ValueAggregationMethod m_ValueCalculationMethod;
	private IdentifyObjectLabelProviderType m_LabelProviderType;
	/**
	 * Starts empty so element() and equals work when there is no label provider. After parsing it
	 * holds Strings; after of(Document, …) it holds the provider's own objects.
	 */
	private Object[] m_LabelProviderData = new Object[0];
	
	/**
	 * Requires m_Type and a matching m_Geometry to be set. It writes the attributes, then the
	 * geometry children chosen by type, then an optional labelProvider element. m_Coordinates is
	 * not written.
	 */
	public Element element(Document p_Document) {
		Element rootElement = createRoot(p_Document);
		rootElement.setAttribute(V2_XMLATTR_NAME, m_Name);
		rootElement.setAttribute(V2_XMLATTR_TYPE, String.valueOf(m_Type));
		// A null method is written as the text "null". When read back, valueOf rejects it and the
		// parser keeps AVERAGE.
		rootElement.setAttribute(V2_XMLATTR_VALUECALCMETHOD, String.valueOf(m_ValueCalculationMethod));

		switch(m_Type) {
		case MULTILINE:
			rootElement.appendChild(exportLineString(p_Document, m_Geometry));
			break;
		case MULTIPOINT:
			rootElement.appendChild(exportPointGroup(p_Document, m_Geometry));
			break;
		// The Polygon elements are appended straight to the root with no wrapper, matching how
		// extractMultiPolygon looks them up.
		case MULTIPOLYGON:
			for(Element polygonElement: exportMultiPolygon(p_Document, m_Geometry)) {
				rootElement.appendChild(polygonElement);
			}
			break;
		case POINT:
			rootElement.appendChild(exportPoint(p_Document, m_Geometry));
			break;
		case POLYGON:
			for(Element polygonChildElement: exportPolygon(p_Document, m_Geometry)) {
				rootElement.appendChild(polygonChildElement);			
			}
			break;
		default:
			throw new IllegalArgumentException("Unhandled identify object type: " + m_Type);
		}
		
		// The labelProvider element is written only when a type is set. Each data value is written
		// with toString, so it comes back as a String when parsed.
		if(m_LabelProviderType != null) {
			Element labelProviderElement = p_Document.createElement(V2_XMLELEMENT_LABELPROVIDER);
			labelProviderElement.setAttribute(V2_XMLATTR_LABELPROVIDER_TYPE, String.valueOf(m_LabelProviderType));
			
			for(Object data: m_LabelProviderData) {
				Element dataElement = p_Document.createElement(V2_XMLELEMENT_LABELPROVIDER_DATA);
				dataElement.setTextContent(data.toString());
				labelProviderElement.appendChild(dataElement);
			}
			
			rootElement.appendChild(labelProviderElement);
		}
		
		return rootElement;
	}
	
	/**
	 * Compares every field, with arrays compared by content. JTS Geometry.equals(Object) compares
	 * vertex by vertex. Label data read back from XML is Strings, so it only equals an object
	 * built from an item whose data were Strings as well.
	 */
	@Override
	public boolean equals(Object p_Obj) {
		if(this == p_Obj) {
			return true;
		} else if(!(p_Obj instanceof IdentifyObjectXML)) {
			return false;
		}
		
		IdentifyObjectXML other = IdentifyObjectXML.class.cast(p_Obj);
		if(Objects.equal(m_Type, other.m_Type) && 
				Objects.equal(m_Geometry, other.m_Geometry) &&
				Arrays.deepEquals(m_Coordinates, other.m_Coordinates) && 
				Objects.equal(m_Name, other.m_Name) &&
				Objects.equal(m_ValueCalculationMethod, other.m_ValueCalculationMethod) &&
				Objects.equal(m_LabelProviderType, other.m_LabelProviderType) &&
				Arrays.deepEquals(m_LabelProviderData, other.m_LabelProviderData)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Names the older root element as an alternative to getRootName.
	 */
	public String[] getAlternateRootNames() {
		return new String[] {V1_XMLELEMENT};
	}
	
	/**
	 * Returns a copy, so callers cannot reorder or replace the stored entries.
	 */
	public LatLon[] getCoordinates() {
		return m_Coordinates.clone();
	}
	
	/**
	 * Optional because the older-layout parse leaves the geometry null.
	 */
	public Optional<Geometry> getGeometry() {
		return Optional.ofNullable(m_Geometry);
	}
	
	public Object[] getLabelProviderData() {
		return m_LabelProviderData.clone();
	}
	
	public IdentifyObjectLabelProviderType getLabelProviderType() {
		return m_LabelProviderType;
	}
	
	public String getName() {
		return m_Name;
	}
	
	public String getRootName() {
		return V2_XMLELEMENT;
	}
	
	public GeometryType getType() {
		return m_Type;
	}
	
	public ValueAggregationMethod getValueCalculationMethod() {
		return m_ValueCalculationMethod;
	}
	
	@Override
	public int hashCode() {
		// arrays hashed by content to stay consistent with equals
		return Objects.hashCode(m_Type, m_Geometry, Arrays.deepHashCode(m_Coordinates), m_Name, m_ValueCalculationMethod, m_LabelProviderType, Arrays.deepHashCode(m_LabelProviderData));
	}
	
	/**
	 * Reads only the first matching label provider element found anywhere below the root. If there
	 * is none, the type and data keep their current values. The type attribute is upper-cased
	 * before valueOf, and an unknown name throws IllegalArgumentException, which is not caught
	 * here. Data element texts are stored as Strings in document order.
	 */
	private void initializeLabelProvider(Element p_IdentifyObjectElement, String p_LabelProviderElementName, String p_LabelProviderTypeAttribute, 
			String p_LabelProviderDataElementName) {
		NodeList labelProviderNL = p_IdentifyObjectElement.getElementsByTagName(p_LabelProviderElementName);
		if(labelProviderNL == null || labelProviderNL.getLength() < 1) {
			return;
		}
		
		Element labelProviderElement = Element.class.cast(labelProviderNL.item(0));
		m_LabelProviderType = IdentifyObjectLabelProviderType.valueOf(labelProviderElement.getAttribute(p_LabelProviderTypeAttribute).toUpperCase());
		
		NodeList labelProviderDataNL = labelProviderElement.getElementsByTagName(p_LabelProviderDataElementName);
		List<String> dataList = new ArrayList<String>();
		for (int i = 0; i < labelProviderDataNL.getLength(); i ++) {
			String data = Element.class.cast(labelProviderDataNL.item(i)).getTextContent();
			dataList.add(data);
		}
		
		m_LabelProviderData = dataList.toArray();
	}
	
	@Override
	public Element of(Document p_Document, IdentifyObject p_Item, Properties p_Properties) {
		// The fields must be filled before element() runs at the end, because element() reads
		// nothing but the fields.
		checkArgumentOf(p_Document, p_Item);
		m_Name = p_Item.getName();
		
		try {
			// The geometry is stored after transformation to lat/lon, not in the item's native
			// system. A TransformException is logged and rethrown as IllegalStateException.
			m_Geometry = p_Item.getCRSTransformer().nativeToLatLon(p_Item.getGeometry());
		} catch (TransformException e) {
			String message = "Unable to transform geometry to WGS84.";
			s_Log.error("Unable to transform geometry to WGS84.", e);
			throw new IllegalStateException("Unable to transform geometry to WGS84.", e);
		}

		m_Coordinates = p_Item.getCoordinatesAsLatLon().toArray(new LatLon[0]);
		m_Type = p_Item.getType();
		m_ValueCalculationMethod = p_Item.getValueAggregationMethod();
		// Without a label provider of this interface type, the label provider fields are left
		// unchanged.
		if (p_Item.getLabelProvider() instanceof IIdentifyObjectLabelProvider) {
			IIdentifyObjectLabelProvider labelProvider = (IIdentifyObjectLabelProvider)p_Item.getLabelProvider();
			m_LabelProviderType = labelProvider.getType();
			// The provider's data is copied into a new array, so later resizing or reassignment of
			// that array does not reach this object.
			m_LabelProviderData = new Object[labelProvider.getData().length];
			int index = -1;
			for (Object data : labelProvider.getData()) {
				m_LabelProviderData[++index] = data;
			}
		}

		return element(p_Document);
	}
	
	
	@Override
	public IdentifyObjectXML of(Element p_Element, Properties p_Properties) {
	    checkArgumentOf(p_Element);
		
		// Any root name other than the current one is parsed as the older layout.
		boolean isV2 = p_Element.getNodeName().equals(getRootName());
		boolean isV1 = !isV2;
		
		if (isV2) {
			String nameAttribute = p_Element.getAttribute(V2_XMLATTR_NAME);
			String typeAttribute = p_Element.getAttribute(V2_XMLATTR_TYPE);
			String valueCalculationAttribute = p_Element.getAttribute(V2_XMLATTR_VALUECALCMETHOD);
			
			m_Name = StringUtils.defaultIfEmpty(nameAttribute, IDENTIFY_DEFAULT_NAME);
			try {
				// Assigning the default before valueOf means a failed lookup leaves POINT in
				// place. For example, type="CIRCLE", or "polygon" (which is not upper-cased here),
				// logs a warning and is then read as a point.
				m_Type = GeometryType.POINT;
				m_Type = GeometryType.valueOf(StringUtils.defaultIfEmpty(typeAttribute, m_Type.toString()));
			} catch(IllegalArgumentException e) {
				s_Log.warn("Unable to get identify object type from: " + typeAttribute, e);
			}
			
			try {
				// Same fallback: an unknown or missing method leaves AVERAGE.
				m_ValueCalculationMethod = ValueAggregationMethod.AVERAGE;
				m_ValueCalculationMethod = ValueAggregationMethod.valueOf(StringUtils.defaultIfEmpty(valueCalculationAttribute, m_ValueCalculationMethod.toString()));
			} catch(IllegalArgumentException e) {
				s_Log.warn("Unable to get identify object calculation method from: " + valueCalculationAttribute, e);
			}

			// Each type reads its own shape; a type with no case leaves the geometry null, and the
			// check below then throws.
			switch(m_Type) {
			case MULTILINE:
				m_Geometry = extractLineString(p_Element);
				break;
			case MULTIPOINT:
				m_Geometry = extractPointGroup(p_Element);
				break;
			case MULTIPOLYGON:
				m_Geometry = extractMultiPolygon(p_Element);
				break;
			case POINT:
				m_Geometry = extractPoint(p_Element);
				break;
			case POLYGON:
				m_Geometry = extractPolygon(p_Element);
				break;
			default:
				break;
			}

			checkState(m_Geometry != null, "Unable to initialize identify object geometry.");

			initializeLabelProvider(p_Element, V2_XMLELEMENT_LABELPROVIDER, V2_XMLATTR_LABELPROVIDER_TYPE, V2_XMLELEMENT_LABELPROVIDER_DATA);

		} else if (isV1) {
			// Older layout: values come from descendant elements, and no geometry is built.
			NodeList nameNL = p_Element.getElementsByTagName(V1_XMLELEMENT_NAME);
			NodeList coordsNL = p_Element.getElementsByTagName(V1_XMLELEMENT_COORDS);
			NodeList typeNL = p_Element.getElementsByTagName(V1_XMLELEMENT_TYPE);
			NodeList valueMethodNL = p_Element.getElementsByTagName(V1_XMLELEMENT_VALUECALCMETHOD);
			
			m_Name = "";
			if(nameNL != null && nameNL.getLength() >= 1) {
				m_Name = nameNL.item(0).getTextContent();
			}

			m_Name = StringUtils.defaultIfEmpty(m_Name, IDENTIFY_DEFAULT_NAME);
			m_Coordinates = new LatLon[0];
			if(coordsNL != null && coordsNL.getLength() >= 1) {
				List<LatLon> parsedLatLon = Lists.newArrayList();
				for(int i = 0; i < coordsNL.getLength(); i++) {
					// Each coords element holds one "lat,lon" pair. For example, "38.9,-77.0"
					// becomes LatLon.fromDegrees(38.9, -77.0). Elements that do not split into
					// exactly two parts are skipped.
					String[] coordsS = coordsNL.item(i).getTextContent().split(",");
					if(coordsS.length == 2) {
						double latitude = Double.parseDouble(coordsS[0]);
						double longitude = Double.parseDouble(coordsS[1]);
						parsedLatLon.add(LatLon.fromDegrees(latitude, longitude));
					}
				}

				m_Coordinates = parsedLatLon.toArray(new LatLon[0]);
			}

			m_Type = GeometryType.POINT;
			if(typeNL != null && typeNL.getLength() >= 1) {
				// The text is upper-cased, so "polygon" is accepted. An unknown name throws
				// IllegalArgumentException, unlike the current layout, which falls back to POINT.
				m_Type = GeometryType.valueOf(typeNL.item(0).getTextContent().toUpperCase());
			}
			
			m_ValueCalculationMethod = ValueAggregationMethod.AVERAGE;
			if(valueMethodNL != null && valueMethodNL.getLength() >= 1) {
				m_ValueCalculationMethod = ValueAggregationMethod.valueOf(valueMethodNL.item(0).getTextContent().toUpperCase());
			}

			initializeLabelProvider(p_Element, V1_XMLELEMENT_LABELPROVIDER, V1_XMLATTR_LABELPROVIDER_TYPE, V1_XMLELEMENT_LABELPROVIDER_DATA);
		} else {
			throw new IllegalStateException("Unknown element type: " + p_Element.getNodeName());
		}
		
		return this;
	}
	
	@Override
	public String toString() {
		// Fields are added only when isValid() reports true; otherwise just the class name is
		// printed. Coordinates are shortened through Logging.abbreviate.
		ToStringHelper helper = MoreObjects.toStringHelper(this);
		if (isValid()) {
			helper.add("name", m_Name)
				.add("geometry", m_Geometry)
				.add("coords", Arrays.toString(Logging.abbreviate(m_Coordinates)))
				.add("type", m_Type)
				.add("valueCalculationMethod", m_ValueCalculationMethod)
				.add("labelProviderType", m_LabelProviderType)
				.add("labelProviderData", Arrays.toString(m_LabelProviderData));
		}
		
		return helper.toString();
	}
	
	/**
	 * Passes for any object filled by one of the of methods. The current-layout parse guarantees a
	 * geometry, and the older layout always sets a coordinates array, empty at least.
	 */
	public void validateModel() throws Exception {
		boolean geometryExists = m_Geometry != null;
		boolean coordinatesExist = m_Coordinates != null;
		checkState(geometryExists || coordinatesExist, "Either geometry or coordinates must be specified.");	
	}
}
