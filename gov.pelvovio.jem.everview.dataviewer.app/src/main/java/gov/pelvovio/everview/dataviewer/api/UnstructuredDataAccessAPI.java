/*
 * Wraps an UnstructuredGridDataAccess behind IEverviewUnstructuredDataAccess and forwards each
 * mesh query to the wrapped object without change: connections, locations, edge count and variable
 * names. The reported access type is fixed to unstructured grid. UtilAPI builds this wrapper when
 * the factory returns an unstructured grid, and the superclass receives the same object for the
 * shared queries.
 */
package gov.pelvovio.everview.dataviewer.api;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewUnstructuredDataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.UnstructuredGridDataAccess;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

class UnstructuredDataAccessAPI extends DataAccessAPI
    implements IEverviewUnstructuredDataAccess {

  /** The data access. */
  private final UnstructuredGridDataAccess m_DataAccess;

  /**
   * Instantiates a new unstructured data access api.
   *
   * @param p_DataAccess the data access
   */
  UnstructuredDataAccessAPI(
      final UnstructuredGridDataAccess p_DataAccess) {

    // The typed field lets the mesh getters below reach unstructured-only methods without a cast.
    super(p_DataAccess);
    m_DataAccess = p_DataAccess;
  }

  public String getCellMapVariableName() {

    return getUnstructuredDataAccess().getCellMapVariableName();
  }

  public int[] getConnections(
      final DimSpec p_CellIndex) {

    // The cell is chosen by a DimSpec, not a plain int, and the array is returned straight from
    // the wrapped access.
    return getUnstructuredDataAccess().getConnections(p_CellIndex);
  }

  public String getConnectionsVariableName() {

    return getUnstructuredDataAccess().getConnectionsVariableName();
  }

  @Override
  public DataAccessType getDataAccessType() {

    return DataAccessType.UNSTRUCTURED_GRID;
  }

  public Integer[] getLocations(
      final int p_LocationsIndex) {

    // Takes a plain int index, unlike getLocationsForCell, which takes a DimSpec and returns
    // coordinates instead of Integer values.
    return getUnstructuredDataAccess().getLocations(p_LocationsIndex);
  }

  @Override
  public List<Coordinate> getLocationsForCell(
      final DimSpec p_CellIndex) {

    return getUnstructuredDataAccess().getLocationsForCell(p_CellIndex);
  }

  public String getLocationsVariableName() {

    return getUnstructuredDataAccess().getLocationsVariableName();
  }

  @Override
  public int getNumEdges() {

    return getUnstructuredDataAccess().getNumEdges();
  }

  /**
   * Gets the unstructured data access.
   *
   * @return the unstructured data access
   */
  private UnstructuredGridDataAccess getUnstructuredDataAccess() {

    return m_DataAccess;
  }

}
