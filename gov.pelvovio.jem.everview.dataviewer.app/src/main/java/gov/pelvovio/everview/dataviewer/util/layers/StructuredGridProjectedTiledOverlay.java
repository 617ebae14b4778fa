/*
 * Renders one map tile of a structured grid without looking up every pixel separately. It takes
 * only the tile's four corners and, when the grid is not lat/long, reprojects them into native
 * coordinates. It converts each corner to a grid column and row using the grid's cell size. Every
 * pixel's column and row is then bilinearly blended from those four corner indices. The value for
 * each in-range cell comes from a preloaded time slice or a one-cell read. Pixels outside the grid
 * keep the fill value, and the finished array is drawn through the color ramp.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.MoreObjects;

import gov.nasa.worldwind.layers.TextureTile;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.Dim;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.StructuredGridDataAccess;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.geotools.geometry.jts.JTS;
import org.locationtech.jts.geom.Coordinate;
import org.opengis.referencing.operation.TransformException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;

class StructuredGridProjectedTiledOverlay
   extends StructuredGridTiledOverlay {

   private static Logger log =
      Logger.getLogger(StructuredGridProjectedTiledOverlay.class);


   /**
    * Interpolates between data values.
    *
    * @param p_X  the x position 0..1.
    * @param p_Y  the y position 0..1.
    * @param p_V0 the value at column = 0, row = 0.
    * @param p_V1 the value at column = 1, row = 0.
    * @param p_V2 the value at column = 0, row = 1.
    * @param p_V3 the value at column = 1, row = 1.
    *
    * @return the interpolated value.
    */
   private static int bilinearInterpolate(
      double p_X, double p_Y,
      int p_V0, int p_V1, int p_V2, int p_V3) {

      double rx = 1 - p_X;
      double ry = 1 - p_Y;

      double x0 = rx * p_V0 + p_X * p_V1;
      double x1 = rx * p_V2 + p_X * p_V3;

      // The cast truncates toward zero. For example, x=0.25, y=0.5 with values 0, 8, 4, 12 gives
      // x0=2, x1=7, and 4.5, which becomes 4.
      int v = (int) (ry * x0 + p_Y * x1);

      return v;
   }


   StructuredGridProjectedTiledOverlay(String p_Name,
                                       String p_CacheName,
                                       Dimension p_TileDimension,
                                       StructuredGridDataAccess p_DataAccess,
                                       ColorRamp p_ColorRamp,
                                       Integer p_DateIndex, int p_NumLevels,
                                       double p_LevelZeroDelta,
                                       double p_DetailHint) {

      super(p_Name, p_CacheName, p_TileDimension, p_DataAccess, p_ColorRamp,
            p_DateIndex, p_NumLevels, p_LevelZeroDelta, p_DetailHint);
   }


   /**
    * Pixel row 0 uses the upper corners and later rows move toward the lower corners. Columns move
    * from the left corners toward the right.
    */
   @Override
   public BufferedImage createImageForTile(TextureTile p_Tile,
                                           Boolean isTopLevelTile) throws TransformException {
      int width = p_Tile.getLevel().getTileWidth();
      int height = p_Tile.getLevel().getTileHeight();

      Number fillValue = m_DataAccess.getFillValueNumber();
      DataType dataType =
         NetcdfVarCreator.NcDataType.fromClassType(fillValue.getClass())
            .getDataType();
      Array plotData = Array.factory(dataType, new int[]{width, height});
      Index index = plotData.getIndex();

      double[] yCoords = getYCoordinates(m_CoordinatesKey);
      double[] xCoords = getXCoordinates(m_CoordinatesKey);

      CRSTransformer ll2n;
      if (m_DataAccess.getCRS().isLatLong()) {
         ll2n = null;
      } else
         ll2n = m_DataAccess.getCRSTransformer();

      Array sliceData = null;
      
      if (isReadAll() && Pref.OPTIMIZED_TILE_CREATION.getBoolean()) 
         sliceData = m_DataAccess.getDataArray(m_DateIndex);

      //
      // Transform the tile bounds.
      //
      double ulx = p_Tile.getSector().getMinLongitude().degrees;
      double uly = p_Tile.getSector().getMaxLatitude().degrees;
      double urx = p_Tile.getSector().getMaxLongitude().degrees;
      double ury = p_Tile.getSector().getMaxLatitude().degrees;
      double llx = p_Tile.getSector().getMinLongitude().degrees;
      double lly = p_Tile.getSector().getMinLatitude().degrees;
      double lrx = p_Tile.getSector().getMaxLongitude().degrees;
      double lry = p_Tile.getSector().getMinLatitude().degrees;

      // The corners are packed as UL, UR, LL, LR x,y pairs. They are unpacked below in exactly
      // this order, so both sides must stay aligned.
      double[] xform = {ulx, uly, urx, ury, llx, lly, lrx, lry};

      // Longitudes are wrapped into 0..360 for a lat/long grid that needs it. For example, -80
      // becomes 280.
      if (ll2n == null && m_AdjustLon) {
         for (int corner = 0; corner < xform.length; corner += 2) {
            xform[corner] = (xform[corner] + 360) % 360;
         }
      }

      // Only the four corners are transformed. Interior pixels are linear blends of the corner
      // indices, not individually reprojected points.
      if (ll2n != null)
         JTS.xform(ll2n.getLatLonToNative().getTransform(), xform, xform);

      int i = 0;
      ulx = xform[i++];
      uly = xform[i++];
      urx = xform[i++];
      ury = xform[i++];
      llx = xform[i++];
      lly = xform[i++];
      lrx = xform[i++];
      lry = xform[i++];

      //
      // Find nearest grid coordinates.
      //
      Coordinate cellSize = getDataAccessSG().getCellSize();
      // The reference sits half a cell before the first x coordinate. For example, with a first
      // coordinate of 1000 and a cell width of 10, refX is 995.
      double refX = xCoords[0] - (.5 * cellSize.x);

      double refY;
      // The y reference uses the first coordinate when the y values ascend and the last one
      // otherwise, again shifted back half a cell.
      if (m_DataAccess.hasYCoordsAscending())
         refY = yCoords[0] - (.5 * cellSize.y);
      else
         refY = yCoords[yCoords.length - 1] - (.5 * cellSize.y);

      // Each corner becomes a cell position by rounding. For example, (1023 - 995) / 10 = 2.8,
      // which rounds to column 3.
      int ulxIndex = (int) Math.round((ulx - refX) / cellSize.x);
      int ulyIndex = (int) Math.round((uly - refY) / cellSize.y);
      int urxIndex = (int) Math.round((urx - refX) / cellSize.x);
      int uryIndex = (int) Math.round((ury - refY) / cellSize.y);
      int llxIndex = (int) Math.round((llx - refX) / cellSize.x);
      int llyIndex = (int) Math.round((lly - refY) / cellSize.y);
      int lrxIndex = (int) Math.round((lrx - refX) / cellSize.x);
      int lryIndex = (int) Math.round((lry - refY) / cellSize.y);

      //
      // Bi-linear interpolate between tile coordinates.
      //
      double xInc = 1d / width;
      double yInc = 1d / height;
      // The blend fractions run from 0 to (n-1)/n and never reach 1. With a width of 4 they are 0,
      // 0.25, 0.5 and 0.75.
      double yInterp = 0;
      for (int y = 0; y < height; y++) {
         double xInterp = 0;
         for (int x = 0; x < width; x++) {
            // The first entry is the column blended from the four x indices, and the second is the
            // row blended from the four y indices.
            Integer[] indices = new Integer[]{bilinearInterpolate(xInterp,
                                                                  yInterp,
                                                                  ulxIndex,
                                                                  urxIndex,
                                                                  llxIndex,
                                                                  lrxIndex),
                                              bilinearInterpolate(xInterp,
                                                                  yInterp,
                                                                  ulyIndex,
                                                                  uryIndex,
                                                                  llyIndex,
                                                                  lryIndex)};

            // Get data value for location
            Number value = fillValue;
            index.set(x, y);

            // The interpolated indices can fall past either end of the grid, so both bounds are
            // checked. Out-of-range pixels keep the fill value.
            if ((indices[Dim.X.toIndex()] >= 0) &&
                (indices[Dim.X.toIndex()] < xCoords.length) &&
                (indices[Dim.Y.toIndex()] >= 0) &&
                (indices[Dim.Y.toIndex()] < yCoords.length)) {
               int xIndex = indices[Dim.X.toIndex()];
               int yIndex = indices[Dim.Y.toIndex()];

               // The row is always mirrored, whatever the y ordering. With 50 rows, index 0
               // becomes 49.
               yIndex = m_DataAccess.getYCoordinates().size() - indices[Dim.Y
                  .toIndex()] - 1;

               if (sliceData != null) {

                  // Optimized (only reads data values from preloaded Array)
                  boolean yDimIsFirst = (getDataAccessSG().getXDimensionIndex() > getDataAccessSG().getYDimensionIndex());
                  // The slice keeps the variable's dimension order. When the X dimension comes
                  // after Y, the read is (yIndex, xIndex).
                  int v0 = (yDimIsFirst ? yIndex : xIndex);
                  int v1 = (yDimIsFirst ? xIndex : yIndex);
                  value = (Number)sliceData.getObject(sliceData.getIndex().set(v0,v1));
                  
               } else {
                  
                  // Reads a single data value w/ each call
                  Array cellData = m_DataAccess.getDataArray(m_DateIndex
                     .intValue(), DimSpec.xy(xIndex, yIndex), DimSpec.xy(1, 1));

                  // Each pixel reaching this path reads one 1x1 cell. The intValue call unboxes
                  // the date index for that read.
                  value = (Number) cellData.getObject(0);
               }
            }

            plotData.setObject(index, value);
            // The fraction advances by 1/width per column, and the row fraction by 1/height after
            // each row.
            xInterp += xInc;
         }

         yInterp += yInc;
      }

      //
      // Get the tile image.
      //
      BufferedImage image = null;
      // If plotting fails, the error is logged with the tile context and the method returns null.
      try {
         image = OverlayFactory
            .plotArray(m_ColorRamp, plotData, 0, 1, fillValue);
      } catch (IOException e) {
         log.error(MoreObjects.toStringHelper(
            "Unable to plot image for structured grid array. ")
                      .add("dataAccess", m_DataAccess)
                      .add("dateIndex", m_DateIndex)
                      .add("fillValue", fillValue)
                      .add("width", width)
                      .add("height", height)
                      .toString(), e);
      }

      return image;
   }
}
