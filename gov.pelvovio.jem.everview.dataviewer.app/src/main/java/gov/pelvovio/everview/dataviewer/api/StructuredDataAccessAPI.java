/*
 * Wraps a StructuredGridDataAccess so it can be handed out through the
 * IEverviewStructuredDataAccess interface. Every grid query is forwarded unchanged to the wrapped
 * object, and the reported access type is fixed to structured grid. UtilAPI creates this wrapper
 * when its data access factory yields a structured grid.
 */
package gov.pelvovio.everview.dataviewer.api;

import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewStructuredDataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.StructuredGridDataAccess;

import org.locationtech.jts.geom.Coordinate;

/**
 * The Class StructuredDataAccessAPI.
 */
class StructuredDataAccessAPI extends DataAccessAPI
    implements IEverviewStructuredDataAccess {

  /** The data access. */
  private final StructuredGridDataAccess m_DataAccess;

  /**
   * Instantiates a new structured data access api.
   *
   * @param p_DataAccess the data access
   */
  StructuredDataAccessAPI(
      final StructuredGridDataAccess p_DataAccess) {

    // The same object goes to the superclass and into a typed field, so the structured-only
    // getters can call it without a cast.
    super(p_DataAccess);
    m_DataAccess = p_DataAccess;
  }

  public Coordinate getCellSize() {

    return getStructuredDataAccess().getCellSize();
  }

  @Override
  public DataAccessType getDataAccessType() {

    return DataAccessType.STRUCTURED_GRID;
  }

  /**
   * Gets the structured data access.
   *
   * @return the structured data access
   */
  private StructuredGridDataAccess getStructuredDataAccess() {

    return m_DataAccess;
  }

  public int getTimeDimensionIndex() {

    return getStructuredDataAccess().getTimeDimensionIndex();
  }

  public int getXDimensionIndex() {

    return getStructuredDataAccess().getXDimensionIndex();
  }

  public int getYDimensionIndex() {

    return getStructuredDataAccess().getYDimensionIndex();
  }

}
