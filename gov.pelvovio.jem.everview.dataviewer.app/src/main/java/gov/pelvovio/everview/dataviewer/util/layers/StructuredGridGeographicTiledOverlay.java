/*
 * Renders one map tile of a structured grid as an image by sampling the grid once per pixel. It
 * first builds the longitude/latitude of every pixel row by row from the tile's top edge. If the
 * grid is not in lat/long, it reprojects all of them in one batch into the grid's native
 * coordinates. It then looks up the grid cell under each position and reads that cell's value,
 * either from a whole time slice loaded up front or by reading one cell at a time. The filled
 * array goes to the color ramp plotter.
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
import gov.pelvovio.jem.spatial.model.StructuredGrids;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.geotools.geometry.jts.JTS;
import org.opengis.referencing.operation.TransformException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;

class StructuredGridGeographicTiledOverlay
   extends StructuredGridTiledOverlay {

   private static Logger log = Logger.getLogger(StructuredGridGeographicTiledOverlay.class);


   StructuredGridGeographicTiledOverlay(String p_Name, String p_CacheName,
                                        Dimension p_TileDimension,
                                        StructuredGridDataAccess p_DataAccess,
                                        ColorRamp p_ColorRamp,
                                        Integer p_DateIndex, int p_NumLevels,
                                        double p_LevelZeroDelta, double p_DetailHint) {
      super(p_Name, p_CacheName, p_TileDimension, p_DataAccess, p_ColorRamp, p_DateIndex,
            p_NumLevels, p_LevelZeroDelta, p_DetailHint);
   }


   /**
    * Pixels are addressed as (x, y) in plotData. Any pixel whose location falls outside the grid
    * keeps the variable's fill value.
    */
   @Override
   public BufferedImage createImageForTile(TextureTile p_Tile, Boolean isTopLevelTile) throws TransformException {
      int width = p_Tile.getLevel().getTileWidth();
      int height = p_Tile.getLevel().getTileHeight();

      // The step divides by width - 1, so column 0 sits on the minimum longitude and the last
      // column lands exactly on the maximum. For example, a 10 degree span over 256 pixels gives a
      // step of 10/255 degrees.
      double deltaLon =
         (p_Tile.getSector().getMaxLongitude().degrees -
          p_Tile.getSector().getMinLongitude().degrees) / (width - 1);

      double deltaLat =
         (p_Tile.getSector().getMaxLatitude().degrees -
          p_Tile.getSector().getMinLatitude().degrees) / (height - 1);

      // The boxed class of the fill value decides the array's data type, so the plotted array
      // holds the same kind of numbers as the variable.
      Number fillValue = m_DataAccess.getFillValueNumber();
      DataType dataType = NetcdfVarCreator.NcDataType.fromClassType(fillValue.getClass()).getDataType();
      Array plotData = Array.factory(dataType, new int[]{width, height});
      Index index = plotData.getIndex();

      double[] yCoords = getYCoordinates(m_CoordinatesKey);
      double[] xCoords = getXCoordinates(m_CoordinatesKey);

      // The lookups below always search the full coordinate arrays; these bounds never change
      // inside the method.
      int xMinIndex = 0;
      int xMaxIndex = xCoords.length;
      int yMinIndex = 0;
      int yMaxIndex = yCoords.length;

      // A null transformer marks a lat/long grid, whose pixel positions are searched directly
      // without reprojection.
      CRSTransformer ll2n;
      if (m_DataAccess.getCRS().isLatLong()) {
         ll2n = null;
      } else
         ll2n = m_DataAccess.getCRSTransformer();

      Array sliceData = null;
      
      // The whole slice for this date is read only when the grid is small enough and the
      // preference is on. Otherwise each pixel triggers its own read.
      if (isReadAll() && Pref.OPTIMIZED_TILE_CREATION.getBoolean()) 
         sliceData = m_DataAccess.getDataArray(m_DateIndex);

      int xFormPosition = 0;
      // Holds interleaved x,y pairs for every pixel in row-major order, two doubles per pixel,
      // starting with the top row.
      double[] xform = new double[height * width * 2];
      double currLat = p_Tile.getSector().getMaxLatitude().degrees;

      for (int y = 0; y < height; y++) {
         double currLon = p_Tile.getSector().getMinLongitude().degrees;
         for (int x = 0; x < width; x++) {

            // Longitudes are wrapped into 0..360 for a lat/long grid that needs it. For example,
            // -80 becomes 280 and 100 stays 100.
            if (ll2n == null && m_AdjustLon) {
               xform[xFormPosition++] = (currLon + 360) % 360;
               xform[xFormPosition++] = currLat;
            } else {
               xform[xFormPosition++] = currLon;
               xform[xFormPosition++] = currLat;
            }

            currLon += deltaLon;
         }

         // Rows advance southward, so pixel row 0 is the tile's maximum latitude.
         currLat -= deltaLat;
      }

      // A single in-place batch transform replaces every lon/lat pair with native coordinates
      // before the lookup loop reads them.
      if (ll2n != null)
         JTS.xform(ll2n.getLatLonToNative().getTransform(), xform, xform);

      // The second pass must read the pairs in the same order they were written, so the position
      // restarts at 0 and advances by 2 per pixel.
      xFormPosition = 0;
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            Integer[] indices = {-1, -1};

            double cX = xform[xFormPosition];
            double cY = xform[xFormPosition + 1];
            Double[] coords = {cX, cY};

            xFormPosition += 2;

            //
            // Find coordinate indices for location
            //
            indices[Dim.X.toIndex()] =
               StructuredGrids.getCoordinateIndex(xCoords,
                                                        coords[Dim.X.toIndex()],
                                                        xMinIndex, xMaxIndex);

            indices[Dim.Y.toIndex()] =
               StructuredGrids.getCoordinateIndex(yCoords,
                                                        coords[Dim.Y.toIndex()],
                                                        yMinIndex, yMaxIndex);

            // Get data value for location
            Number value = fillValue;
            // The value stays the fill value unless both coordinate lookups succeed.
            index.set(x, y);
            // A negative index from the lookup means the location lies outside the grid along that
            // axis.
            if ((indices[Dim.X.toIndex()] >= 0) &&
                (indices[Dim.Y.toIndex()] >= 0)) {

               int xIndex = (int) indices[Dim.X.toIndex()];
               int yIndex = (int) indices[Dim.Y.toIndex()];
               
               // For ascending y coordinates the row is mirrored. With 100 rows, index 0 becomes
               // 99 and index 99 becomes 0.
               if (m_DataAccess.hasYCoordsAscending()) 
                  yIndex = m_DataAccess.getYCoordinates().size() - indices[Dim.Y.toIndex()] - 1;

               if (sliceData != null) {
                  
                  // Optimized
                  boolean yDimIsFirst = (getDataAccessSG().getXDimensionIndex() > getDataAccessSG().getYDimensionIndex());
                  // The slice keeps the variable's dimension order. When the X dimension comes
                  // after Y, the first axis is Y, so the read is (yIndex, xIndex).
                  int v0 = (yDimIsFirst ? yIndex : xIndex);
                  int v1 = (yDimIsFirst ? xIndex : yIndex);
                  value = (Number)sliceData.getObject(sliceData.getIndex().set(v0,v1));
                  
               } else {

                  // Reads a single data value w/ each call
                  Array cellData = m_DataAccess
                     .getDataArray(m_DateIndex,
                                   DimSpec.xy(xIndex, yIndex),
                                   DimSpec.xy(1, 1));
                  // This path reads a 1x1 block per pixel, so a 256x256 tile costs 65,536 reads.
                  value = (Number) cellData.getObject(0);
               }
            }

            plotData.setObject(index, value);
         }
      }

      //
      // Get the tile image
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
