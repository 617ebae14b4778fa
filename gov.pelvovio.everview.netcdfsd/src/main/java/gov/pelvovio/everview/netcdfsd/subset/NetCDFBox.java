package gov.pelvovio.everview.netcdfsd.subset;

import java.util.List;

import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.CoordinateSystem;
import ucar.nc2.dataset.VariableDS;
import ucar.nc2.dt.GridDatatype;

/**
 * NetCDF bounding box.
 * 
 * 
 */
public class NetCDFBox {

  /**
   * Merges the extents of every geographic XY or lat/lon system of every grid into one box. With
   * an empty list, or no usable axes, the box keeps its infinite initial values.
   */
  public static NetCDFBox getBoundingBox(List<GridDatatype> gridList) {

    NetCDFBox bb = new NetCDFBox();

    for (GridDatatype gdt : gridList) {

      VariableDS variable = gdt.getVariable();

      if (variable != null) {

        List<CoordinateSystem> coordSys = variable.getCoordinateSystems();

        if (coordSys != null) {

          for (CoordinateSystem coord : coordSys) {

            // Projected XY systems are checked first, so a system that is both uses its X and Y
            // axes rather than lat/lon.
            if (coord.isGeoXY()) {

              // X and Y values
              CoordinateAxis xAxis = coord.getXaxis();
              CoordinateAxis yAxis = coord.getYaxis();

              if (xAxis != null && yAxis != null) {

                if (bb.m_MaxX < xAxis.getMaxValue()) {
                  bb.setMaxX(xAxis.getMaxValue());
                }
                if (bb.m_MinX > xAxis.getMinValue()) {
                  bb.setMinX(xAxis.getMinValue());
                }

                if (bb.m_MaxY < yAxis.getMaxValue()) {
                  bb.setMaxY(yAxis.getMaxValue());
                }
                if (bb.m_MinY > yAxis.getMinValue()) {
                  bb.setMinY(yAxis.getMinValue());
                }

              }

            } else if (coord.isLatLon()) {

              // Latitude and Longitude values
              CoordinateAxis latAxis = coord.getLatAxis();
              CoordinateAxis lonAxis = coord.getLonAxis();

              if (latAxis != null && lonAxis != null) {

                // Longitude is stored as X and latitude as Y, so both kinds of system share one
                // box.
                if (bb.m_MaxX < lonAxis.getMaxValue()) {
                  bb.setMaxX(lonAxis.getMaxValue());
                }
                if (bb.m_MinX > lonAxis.getMinValue()) {
                  bb.setMinX(lonAxis.getMinValue());
                }

                if (bb.m_MaxY < latAxis.getMaxValue()) {
                  bb.setMaxY(latAxis.getMaxValue());
                }
                if (bb.m_MinY > latAxis.getMinValue()) {
                  bb.setMinY(latAxis.getMinValue());
                }
              }

            }

          }

        }

      }

    }

    return bb;

  }

  // NetCDFBox bounding extremes
  protected Double m_MaxX;

  protected Double m_MaxY;

  protected Double m_MinX;

  protected Double m_MinY;

  /**
   * Construct empty NetCDFBox.
   */
  public NetCDFBox() {
    // Infinite starting values let the first real axis always replace them in the comparisons of
    // getBoundingBox.
    init();
  }

  /**
   * Constructor
   * 
   * @param minX Minimum X
   * @param maxX Maximum X
   * @param minY Minimum Y
   * @param maxY Maximum Y
   */
  public NetCDFBox(Double minX, Double maxX, Double minY, Double maxY) {
    setArea(minX, maxX, minY, maxY);

  }

  /**
   * Tests for equality.
   * 
   * @param box NetCDFBox to test.
   * @return Boolean indicating equality.
   */
  public boolean equals(NetCDFBox box) {
    // This overloads, not overrides, Object.equals, so collections and hashing still use identity.
    // A null field in this box throws NullPointerException.
    if (m_MaxX.equals(box.m_MaxX) && m_MinX.equals(box.m_MinX) && m_MaxY.equals(box.m_MaxY)
        && m_MinY.equals(box.m_MinY)) {
      return true;
    }
    return false;
  }

  /**
   * @return the maximum X value of this NetCDFBox
   */
  public Double getMaxX() {
    return m_MaxX;
  }

  /**
   * @return the maximum Y value of this NetCDFBox
   */
  public Double getMaxY() {
    return m_MaxY;
  }

  /**
   * @return the minimum X value of this NetCDFBox
   */
  public Double getMinX() {
    return m_MinX;
  }

  /**
   * @return the minimum Y value of this NetCDFBox
   */
  public Double getMinY() {
    return m_MinY;
  }

  /**
   * Initialize values with extreme minima and maxima
   */
  public void init() {
    m_MinX = Double.POSITIVE_INFINITY;
    m_MaxX = Double.NEGATIVE_INFINITY;
    m_MinY = Double.POSITIVE_INFINITY;
    m_MaxY = Double.NEGATIVE_INFINITY;
  }

  /**
   * Set the bounds of the bounding box
   * 
   * @param minX Minimum X value to use
   * @param maxX Maximum X value to use
   * @param minY Minimum Y value to use
   * @param maxY Maximum Y value to use
   */
  public void setArea(Double minX, Double maxX, Double minY, Double maxY) {
    m_MinX = minX;
    m_MaxX = maxX;
    m_MinY = minY;
    m_MaxY = maxY;
  }

  /**
   * Sets the maximum X value of this NetCDFBox
   * 
   * @param maxX the new maximum X value
   */
  public void setMaxX(Double maxX) {
    m_MaxX = maxX;
  }

  /**
   * Sets the maximum Y value of this NetCDFBox
   * 
   * @param maxY the new maximum Y value
   */
  public void setMaxY(Double maxY) {
    m_MaxY = maxY;
  }

  /**
   * Sets the minimum X value of this NetCDFBox
   * 
   * @param minX the new minimum X value
   */
  public void setMinX(Double minX) {
    m_MinX = minX;
  }

  /**
   * Sets the minimum Y value of this NetCDFBox
   * 
   * @param minY the new minimum Y value
   */
  public void setMinY(Double minY) {
    m_MinY = minY;
  }

  /**
   * Print the current values of the box.
   */
  public @Override
  String toString() {
    return "NetCDFBox (minX, maxX, minY, maxY): (" + m_MinX + ", " + m_MaxX + ", " + m_MinY + ", "
        + m_MaxY + ")";
  }

}
