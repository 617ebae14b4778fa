/*
 * Immutable event that carries a non-null source and exactly one location, given either as a JTS
 * Coordinate or as a WorldWind LatLon. Each public constructor passes null for the other form to
 * the private constructor, which validates and wraps both in Optionals, so readers learn which
 * form was supplied by checking which Optional is present.
 */
package gov.pelvovio.everview.dataviewer.events;

import static com.google.common.base.Preconditions.checkNotNull;

import gov.nasa.worldwind.geom.LatLon;

import java.util.Optional;

import org.locationtech.jts.geom.Coordinate;

public class IdentifyEvent {
  private final Optional<Coordinate> m_Coordinate;
  private final Optional<LatLon> m_CoordinatesLatLon;
  private final Object m_Source;

  public IdentifyEvent(Object p_Source, Coordinate p_Coordinate) {
    this(p_Source, null, p_Coordinate);
  }

  public IdentifyEvent(Object p_Source, LatLon p_CoordinateLatLon) {
    this(p_Source, p_CoordinateLatLon, null);
  }

  /**
   * The source is always required; the location check depends on p_Coordinate, so when it is null
   * the LatLon must be non-null.
   */
  private  IdentifyEvent
  (Object p_Source, LatLon p_CoordinateLatLon, Coordinate p_Coordinate) {
    m_Source = checkNotNull(p_Source, "Source cannot be null.");

    if (p_Coordinate == null) {
      checkNotNull(p_CoordinateLatLon, "Lat Lon coordinates cannot be null.");
    } else {
      checkNotNull(p_Coordinate, "Coordinates cannot be null.");
    }

    m_CoordinatesLatLon = Optional.ofNullable(p_CoordinateLatLon);
    m_Coordinate = Optional.ofNullable(p_Coordinate);
  }

  public Optional<Coordinate>
  getCoordinate() {
    return m_Coordinate;
  }

  public Optional<LatLon>
  getCoordinateLatLon() {
    return m_CoordinatesLatLon;
  }

  public Object
  getSource() {
    return m_Source;
  }
}
