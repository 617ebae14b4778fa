/*
 * Holds an identify object while it is being assembled. Its type, name, aggregation method, area
 * unit and optional CRS transformer are fixed at construction, and coordinates are added one at a
 * time. Each addCoordinate call appends to three parallel lists, so position i in each list refers
 * to the same vertex.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnit;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

public class TemporaryIdentifyObject {

  private final AreaUnit m_AreaUnit;
  private final List<Coordinate> m_Coordinates;
  private final List<LatLon> m_CoordinatesLatLon;
  /**
   * Null when the object is built with the no-argument constructor.
   */
  private final CRSTransformer m_CRSTransformer;
  private final String m_Name;
  private final List<DimSpec> m_NativeIndices;
  private final GeometryType m_Type;
  private final ValueAggregationMethod m_ValueMethod;

  /**
   * Creates a point object that averages values, with its area unit and name read from
   * preferences. The area unit preference must name an AreaUnit constant, or valueOf throws
   * IllegalArgumentException.
   */
  public TemporaryIdentifyObject() {
    m_Type = GeometryType.POINT;
    m_ValueMethod = ValueAggregationMethod.AVERAGE;
    m_AreaUnit = AreaUnit.valueOf(Pref.IDENTIFY_OBJECT_LABEL_AREA_TYPE.getString());
    m_CoordinatesLatLon = Lists.newArrayList();
    m_Coordinates = Lists.newArrayList();
    m_NativeIndices = Lists.newArrayList();
    m_CRSTransformer = null;
    m_Name = Pref.IDENTIFY_OBJECT_DEFAULT_NAME.getString();
  }

  public TemporaryIdentifyObject(final GeometryType p_Type, final String p_Name,
      final ValueAggregationMethod p_ValueCalculationMethod, final AreaUnit p_AreaUnit,
      final CRSTransformer p_CRSTransformer) {
    m_Type = p_Type;
    m_Name = p_Name;
    m_ValueMethod = p_ValueCalculationMethod;
    m_AreaUnit = p_AreaUnit;
    m_CRSTransformer = p_CRSTransformer;
    m_CoordinatesLatLon = Lists.newArrayList();
    m_Coordinates = Lists.newArrayList();
    m_NativeIndices = Lists.newArrayList();
  }

  /**
   * The lat/lon and native coordinates must be non-null, or NullPointerException is thrown; the
   * native index is stored even when it is null.
   */
  public void addCoordinate(final LatLon p_CoordinateLatLon, final Coordinate p_Coordinate,
      final DimSpec p_NativeIndices) {
    m_CoordinatesLatLon.add(Preconditions.checkNotNull(p_CoordinateLatLon,
        "Lat Lon coordinate cannot be null."));
    m_Coordinates.add(Preconditions.checkNotNull(p_Coordinate, "Coordinate cannot be null."));
    m_NativeIndices.add(p_NativeIndices);
  }

  public AreaUnit getAreaUnit() {
    return m_AreaUnit;
  }

  /**
   * Returns the internal list itself, so changes made by callers show here; the other list getters
   * behave the same way.
   */
  public List<Coordinate> getCoordinates() {
    return m_Coordinates;
  }

  public List<LatLon> getCoordinatesLatLon() {
    return m_CoordinatesLatLon;
  }

  public CRSTransformer getCRSTransformer() {
    return m_CRSTransformer;
  }

  public String getName() {
    return m_Name;
  }

  public List<DimSpec> getNativeIndices() {
    return m_NativeIndices;
  }

  public GeometryType getType() {
    return m_Type;
  }

  public ValueAggregationMethod getValueMethod() {
    return m_ValueMethod;
  }

}
