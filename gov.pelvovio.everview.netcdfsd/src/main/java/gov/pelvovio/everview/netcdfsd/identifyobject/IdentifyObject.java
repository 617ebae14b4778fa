/*
 * Holds one named location to identify as rows of coordinate pairs, with per-row closest
 * interpolated coordinates and grid indices that callers fill in later, plus a display value, a
 * type and a value calculation method. Objects built from a geometry put its centroid in row 0 and
 * its vertices after it. The at-index setters allocate the closest arrays with one slot per
 * coordinate row, so coordinates must be set first. equals compares whichever of indices, closest
 * coordinates or coordinates both objects hold, in that order, and getGeometry lazily rebuilds a
 * polygon from the coordinate rows.
 */
package gov.pelvovio.everview.netcdfsd.identifyobject;

import gov.pelvovio.everview.netcdfsd.util.GeometryUtil;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

public class IdentifyObject {
  private static final Logger log = Logger.getLogger( IdentifyObject.class );

  protected Comparable[][] m_ClosestInterpolatedCoordinates;
  protected Integer[][] m_ClosestInterpolatedIndices;
  protected Comparable[][] m_Coordinates;

  protected Geometry m_Geometry;
  protected String m_Name;
  protected final IdentifyObjectType m_Type;
  protected String m_Value;
  protected final IdentifyObjectValueMethod m_ValueCalculationMethod;

  public IdentifyObject( Comparable[] p_Coordinates, String p_Name, String p_Value ) {
    // The outer array's runtime type is Double[][] and Java checks array stores, so p_Coordinates
    // must be a Double[] at runtime or the next line throws ArrayStoreException.
    m_Coordinates = new Double[1][];
    m_Coordinates[0] = p_Coordinates;
    m_Name = p_Name;
    m_Value = p_Value;
    m_ValueCalculationMethod = IdentifyObjectValueMethod.AVERAGE;
    m_Type = IdentifyObjectType.POINT;
  }

  public IdentifyObject( Comparable[][] p_Coordinates, String p_Name, IdentifyObjectType p_Type,
      IdentifyObjectValueMethod p_ValueCalculationMethod ) {
    m_Coordinates = p_Coordinates;
    m_Name = p_Name;
    m_Type = p_Type;
    m_ValueCalculationMethod = p_ValueCalculationMethod;
  }

  public IdentifyObject( NamedGeometry p_NamedGeometry, IdentifyObjectType p_Type,
      IdentifyObjectValueMethod p_ValueCalculationMethod ) {
    m_Geometry = p_NamedGeometry.getGeometry();
    ArrayList<Double[]> tmpCoords = new ArrayList<>();
    // Row 0 is the centroid, so getCoordinates() and toString() report the centroid for
    // geometry-built objects.
    tmpCoords.add( new Double[ ] {
        p_NamedGeometry.getGeometry().getCentroid().getCoordinate().x,
        p_NamedGeometry.getGeometry().getCentroid().getCoordinate().y } );

    // POINT keeps only the centroid row; other types append every vertex except one equal to the
    // vertex just before it, so (0,0),(1,0),(1,0),(0,0) adds (0,0),(1,0),(0,0), keeping the
    // closing vertex because it is not adjacent to its twin.
    if ( p_Type != IdentifyObjectType.POINT ) {
      Double[] last = null;
      for ( Coordinate c : p_NamedGeometry.getGeometry().getCoordinates() ) {
        Double[] curr = new Double[ ] { c.x, c.y };
        if ( last == null || !last[0].equals( c.x ) || !last[1].equals( c.y ) ) {
          tmpCoords.add( curr );
        }
        last = curr;
      }
    }

    // toArray with a Comparable[0][] yields a Comparable[][], so later stores of any Comparable[]
    // row into it are allowed.
    m_Coordinates = tmpCoords.toArray( new Comparable[0][] );
    m_Name = p_NamedGeometry.getName();
    m_Type = p_Type;
    m_ValueCalculationMethod = p_ValueCalculationMethod;
  }

  @Override
  protected IdentifyObject clone() {
    // Copies the three arrays one row deep: each row array is new, but the values in the rows, the
    // geometry and the strings are shared with this object.
    Comparable[][] coordinates = null;
    Comparable[][] closestInterpolatedCoordinates = null;
    Integer[][] closestInterpoaltedIndices = null;

    if ( m_Coordinates != null ) {
      // Requires row 0 and every row of a non-null set to be non-null; each preallocated row is
      // replaced by its clone, so rows keep their own lengths.
      coordinates = new Comparable[m_Coordinates.length][m_Coordinates[0].length];
      for ( int i = 0; i < m_Coordinates.length; i++ ) {
        coordinates[i] = m_Coordinates[i].clone();
      }
    }

    if ( m_ClosestInterpolatedCoordinates != null ) {
      closestInterpolatedCoordinates =
          new Comparable[m_ClosestInterpolatedCoordinates.length][m_ClosestInterpolatedCoordinates[0].length];
      for ( int i = 0; i < m_ClosestInterpolatedCoordinates.length; i++ ) {
        closestInterpolatedCoordinates[i] = m_ClosestInterpolatedCoordinates[i].clone();
      }
    }

    if ( m_ClosestInterpolatedIndices != null ) {
      closestInterpoaltedIndices =
          new Integer[m_ClosestInterpolatedIndices.length][m_ClosestInterpolatedIndices[0].length];
      for ( int i = 0; i < m_ClosestInterpolatedIndices.length; i++ ) {
        closestInterpoaltedIndices[i] = m_ClosestInterpolatedIndices[i].clone();
      }
    }

    // The four-argument constructor sets the final type and method fields; the remaining fields
    // are copied afterwards because no constructor takes them.
    IdentifyObject idObject =
        new IdentifyObject( coordinates, m_Name, m_Type, m_ValueCalculationMethod );
    idObject.m_ClosestInterpolatedCoordinates = closestInterpolatedCoordinates;
    idObject.m_ClosestInterpolatedIndices = closestInterpoaltedIndices;
    idObject.m_Geometry = m_Geometry;
    idObject.m_Value = m_Value;
    return idObject;
  }

  @Override
  public boolean equals( Object p_Object ) {
    if ( p_Object instanceof IdentifyObject ) {
      Boolean equal = true;
      IdentifyObject tmp = (IdentifyObject) p_Object;
      // Only the first set present in both objects is compared, so equal indices make objects
      // equal even if their coordinates differ; if only one side has indices, closest coordinates
      // are tried next.
      if ( m_ClosestInterpolatedIndices != null && tmp.m_ClosestInterpolatedIndices != null ) {
        if ( m_ClosestInterpolatedIndices.length != tmp.m_ClosestInterpolatedIndices.length ) {
          return false;
        }
        for ( int i = 0; i < m_ClosestInterpolatedIndices.length; i++ ) {
          // Only the first two entries of each row are compared, and a different row count already
          // returned false.
          if ( !m_ClosestInterpolatedIndices[i][0].equals( tmp.m_ClosestInterpolatedIndices[i][0] )
              || !m_ClosestInterpolatedIndices[i][1].equals( tmp.m_ClosestInterpolatedIndices[i][1] ) ) {
            equal = false;
            break;
          }
        }
        return equal;
      } else if ( m_ClosestInterpolatedCoordinates != null
          && tmp.m_ClosestInterpolatedCoordinates != null ) {
        if ( m_ClosestInterpolatedCoordinates.length != tmp.m_ClosestInterpolatedCoordinates.length ) {
          return false;
        }
        for ( int i = 0; i < m_ClosestInterpolatedCoordinates.length; i++ ) {
          if ( !m_ClosestInterpolatedCoordinates[i][0]
              .equals( tmp.m_ClosestInterpolatedCoordinates[i][0] )
              || !m_ClosestInterpolatedCoordinates[i][1]
                  .equals( tmp.m_ClosestInterpolatedCoordinates[i][1] ) ) {
            equal = false;
            break;
          }
        }
        return equal;
      } else if ( m_Coordinates != null && tmp.m_Coordinates != null ) {
        if ( m_Coordinates.length != tmp.m_Coordinates.length ) {
          return false;
        }
        for ( int i = 0; i < m_Coordinates.length; i++ ) {
          if ( !m_Coordinates[i][0].equals( tmp.m_Coordinates[i][0] )
              || !m_Coordinates[i][1].equals( tmp.m_Coordinates[i][1] ) ) {
            equal = false;
            break;
          }
        }
        return equal;
      }

      // Reached when no set is non-null in both objects; the message evaluates the same identity
      // comparison that is returned below.
      log.debug( "IdentifyObject.equals(): Did not match indices, closest coords, or coords. super.equals(): "
          + super.equals( p_Object ) );
    }
    // Falls back to identity when neither object has a common set to compare.
    return super.equals( p_Object );
  }

  @Override
  public int hashCode() {
    // equals may compare indices, closest coordinates or coordinates depending on the other
    // object, so no single set is shared by every equal pair; a constant keeps equal objects equal.
    return 0;
  }

  public Comparable[][] getAllClosestInterpolatedCoordinates() {
    return m_ClosestInterpolatedCoordinates;
  }

  public Integer[][] getAllClosestInterpolatedIndices() {
    return m_ClosestInterpolatedIndices;
  }

  public Comparable[][] getAllCoordinates() {
    return m_Coordinates;
  }

  public Comparable[] getClosestInterpolatedCoordinates() {
    if ( m_ClosestInterpolatedCoordinates == null || m_ClosestInterpolatedCoordinates.length == 0 ) {
      // Returns a new two-element array of nulls rather than null when nothing is set, so callers
      // can index it without a null check.
      return new Double[2];
    } else {
      return m_ClosestInterpolatedCoordinates[0];
    }
  }

  public Integer[] getClosestInterpolatedIndices() {
    if ( m_ClosestInterpolatedIndices == null || m_ClosestInterpolatedIndices.length == 0 ) {
      return new Integer[2];
    }
    return m_ClosestInterpolatedIndices[0];
  }

  public Comparable[] getCoordinates() {
    return m_Coordinates[0];
  }

  public Geometry getGeometry() {
    if ( m_Geometry == null && m_Type == IdentifyObjectType.POLYGON ) {
      // Index 0 holds the centroid; the ring is built from the remaining
      // vertices and closed with the first one.
      Comparable[][] coords = new Double[m_Coordinates.length][2];
      int i = 1;
      for ( ; i < m_Coordinates.length; i++ ) {
        coords[i - 1] = m_Coordinates[i];
      }
      coords[i - 1] = m_Coordinates[1];
      // The polygon is cached in m_Geometry, so coordinate changes made afterwards are not
      // reflected; other types return whatever geometry was set, possibly null.
      m_Geometry = GeometryUtil.createMultiPolygon( coords );
    }
    return m_Geometry;
  }

  public String getName() {
    return m_Name;
  }

  public IdentifyObjectType getType() {
    return m_Type;
  }

  public String getValue() {
    return m_Value;
  }

  public IdentifyObjectValueMethod getValueCalculationMethod() {
    return m_ValueCalculationMethod;
  }

  public Boolean hasValidClosestInterpolatedIndices() {
    if ( this.m_ClosestInterpolatedIndices == null
        || this.m_ClosestInterpolatedIndices.length == 0 ) {
      return false;
    }

    // One row with a negative index, such as [-1, 5], makes the whole set invalid.
    for ( Integer[] indices : m_ClosestInterpolatedIndices ) {
      if ( indices[0] < 0 || indices[1] < 0 ) {
        return false;
      }
    }
    return true;
  }

  public void setClosestInterpolatedCoordinates( Comparable[] p_Coordinates ) {
    setClosestInterpolatedCoordinatesAtIndex( p_Coordinates, 0 );
  }

  public void setClosestInterpolatedCoordinates(
      Comparable[][] p_ClosestInterpolatedCoordinates ) {
    m_ClosestInterpolatedCoordinates = p_ClosestInterpolatedCoordinates;
  }

  public void setClosestInterpolatedCoordinatesAtIndex( Comparable[] p_Coordinates,
      Integer p_Index ) {
    // Allocated on first use with one slot per coordinate row, so m_Coordinates must be set and
    // p_Index below its length; the array is a Double[][], so p_Coordinates must be a Double[].
    if ( m_ClosestInterpolatedCoordinates == null ) {
      m_ClosestInterpolatedCoordinates = new Double[m_Coordinates.length][];
    }
    m_ClosestInterpolatedCoordinates[p_Index] = p_Coordinates;
  }

  public void setClosestInterpolatedIndices( Integer[] p_ClosestIndices ) {
    setClosestInterpolatedIndicesAtIndex( p_ClosestIndices, 0 );
  }

  public void setClosestInterpolatedIndices( Integer[][] p_ClosestInterpolatedIndices ) {
    m_ClosestInterpolatedIndices = p_ClosestInterpolatedIndices;
  }

  public void setClosestInterpolatedIndicesAtIndex( Integer[] p_ClosestIndices, Integer p_Index ) {
    // Same lazy allocation as the coordinates setter, with one slot per coordinate row.
    if ( m_ClosestInterpolatedIndices == null ) {
      m_ClosestInterpolatedIndices = new Integer[m_Coordinates.length][];
    }
    m_ClosestInterpolatedIndices[p_Index] = p_ClosestIndices;
  }

  public void setCoordinates( Comparable[] p_Coordinates ) {
    this.setCoordinatesAtIndex( p_Coordinates, 0 );
  }

  public void setCoordinates( Comparable[][] p_Coordinates ) {
    m_Coordinates = p_Coordinates;
  }

  public void setCoordinatesAtIndex( Comparable[] p_Coordinates, Integer p_Index ) {
    // Writes into the existing array without resizing, so p_Index must be below the current row
    // count.
    m_Coordinates[p_Index] = p_Coordinates;
  }

  public void setGeometry( Geometry p_Geometry ) {
    m_Geometry = p_Geometry;
  }

  public void setName( String p_NewName ) {
    m_Name = p_NewName;
  }

  public void setValue( String p_Value ) {
    m_Value = p_Value;
  }

  @Override
  public String toString() {
    String toString = "IdentifyObject\n{\n\tname=" + getName() + ",\n\ttype=" + m_Type.toString() + ",";
    if ( m_ClosestInterpolatedIndices != null && m_ClosestInterpolatedIndices.length > 0 ) {
      toString += "\n\tindices=[" + m_ClosestInterpolatedIndices[0][0] + ","
          + m_ClosestInterpolatedIndices[0][1] + "],";
    }
    if ( m_ClosestInterpolatedCoordinates != null && m_ClosestInterpolatedCoordinates.length > 0 ) {
      toString += "\n\tclosestcoords=[" + m_ClosestInterpolatedCoordinates[0][0] + ","
          + m_ClosestInterpolatedCoordinates[0][1] + "],";
    }
    if ( m_Coordinates != null && m_Coordinates.length > 0 ) {
      toString +=
          "\n\tcoords=[" + m_Coordinates[0][0] + "," + m_Coordinates[0][1] + "]";
    }
    toString += "\n}";
    return toString;
  }
}
