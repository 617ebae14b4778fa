/*
 * Renders one map tile of an unstructured-grid dataset as a color-ramped image. createImageForTile
 * samples the tile's lon/lat extent on a pixel lattice, converts those samples into the data's
 * native CRS when needed, and fits a native-to-pixel transform from them. Every cell polygon
 * overlapping the slightly enlarged tile bounds is painted into an ARGB scratch image, with its
 * cell index encoded as the color. Each pixel is then decoded back to a cell index, that cell's
 * value at m_DateIndex is looked up, and the width-by-height array goes to
 * OverlayFactory.plotArray with m_ColorRamp.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.MoreObjects;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.TextureTile;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.collect.Streams;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.DataAccessGeometry;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.UnstructuredGridDataAccess;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.geotools.coverage.util.FeatureUtilities;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.operation.builder.LocalizationGrid;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.MathTransform2D;
import org.opengis.referencing.operation.TransformException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;

/**
 * A TiledOverlay specialization for unstructured grids.
 */
class UnstructuredGridTiledOverlay extends TiledOverlay {

   private static final Logger log = Logger.getLogger(UnstructuredGridTiledOverlay.class.getName());

   private final UnstructuredGridDataAccess m_DataAccessUG;
   /**
    * Decides between one whole-slice read and one read per pixel in createImageForTile; it is
    * fixed at construction from the cell count.
    */
   private final boolean m_ReadAll;


   UnstructuredGridTiledOverlay(String p_Name, String p_CacheName,
         Dimension p_TileDimension,
         UnstructuredGridDataAccess p_DataAccess,
         ColorRamp p_ColorRamp, Integer p_DateIndex, int p_NumLevels,
         double p_LevelZeroDelta, double p_DetailHint) {
      super(p_Name, p_CacheName, p_TileDimension, p_DataAccess, p_ColorRamp,
            p_DateIndex, p_NumLevels, p_LevelZeroDelta, p_DetailHint);

      m_DataAccessUG = p_DataAccess;
      // 16777216 is 2^24; only datasets with fewer cells than that can use the whole-slice read,
      // which the OPTIMIZED_TILE_CREATION preference must also allow.
      m_ReadAll = p_DataAccess.getNumCells() < 16777216;
   }


   /**
    * Returns null, rather than throwing, when plotArray fails with an IOException; a cell polygon
    * that cannot be mapped to pixels aborts the tile with a RuntimeException.
    */
   @Override
   protected BufferedImage createImageForTile(TextureTile p_Tile,
         Boolean p_IsTopLevelTile) throws TransformException {

      int width = p_Tile.getLevel().getTileWidth();
      int height = p_Tile.getLevel().getTileHeight();

      Sector wgs84Sector = p_Tile.getSector();

      double west = wgs84Sector.getMinLongitude().getDegrees();
      double east = wgs84Sector.getMaxLongitude().getDegrees();
      double south = wgs84Sector.getMinLatitude().getDegrees();
      double north = wgs84Sector.getMaxLatitude().getDegrees();

      CRSTransformer ll2n;
      if (m_DataAccess.getCRS().isLatLong()) {
         ll2n = null;
      } else {
         ll2n = m_DataAccess.getCRSTransformer();
      }

      int xFormPosition = 0;
      // Holds interleaved x,y pairs, one per pixel, in row-major order from the north-west corner;
      // when the CRS is not lat/long, the pairs are overwritten in place with native coordinates.
      double[] xform = new double[height * width * 2];

      // Dividing by width - 1 puts the first sample on west and the last exactly on east: a
      // 256-pixel tile spanning 2.55 degrees steps 0.01 degrees.
      double deltaLon = (east - west) / (width - 1);
      double deltaLat = (north - south) / (height - 1);

      // Rows run north to south to match image rows, which grow downward.
      double currLat = north;
      for (int y = 0; y < height; y++) {
         double currLon = west;
         for (int x = 0; x < width; x++) {
            // For lat/long data with m_AdjustLon set, longitudes are shifted into the 0..360
            // range, e.g. -80.5 becomes 279.5.
            if (ll2n == null && m_AdjustLon) {
               xform[xFormPosition++] = (currLon + 360) % 360;
               xform[xFormPosition++] = currLat;
            } else {
               xform[xFormPosition++] = currLon;
               xform[xFormPosition++] = currLat;
            }

            currLon += deltaLon;
         }

         currLat -= deltaLat;
      }

      // Widening the query box by 1% on every side (0.01 degrees for a 1-degree tile) also pulls
      // in cells whose edges only just reach the tile.
      double latCushion = (north - south) * 0.01;
      double lonCushion = (east - west) * 0.01;
      // The query box follows the same 0..360 shift as the samples.
      double lonShift = (ll2n == null && m_AdjustLon && west < 0) ? 360 : 0;

      Coordinate[] coordinates = new Coordinate[5];
      coordinates[0] = new Coordinate(west-lonCushion+lonShift, south-latCushion);
      coordinates[1] = new Coordinate(west-lonCushion+lonShift, north+latCushion);
      coordinates[2] = new Coordinate(east+lonCushion+lonShift, north+latCushion);
      coordinates[3] = new Coordinate(east+lonCushion+lonShift, south-latCushion);
      Coordinate[] boundsCorners = coordinates;
      // JTS rings must be closed, so the fifth corner reuses the first.
      boundsCorners[boundsCorners.length-1] = boundsCorners[0];

      Geometry boundsGeometry = Geometries.GEOMETRY_FACTORY.createPolygon(boundsCorners);
      if (ll2n != null) {
         MathTransform mathTransform = ll2n.getLatLonToNative().getTransform();
         // The sample points and the query polygon are both moved into the native CRS, because
         // cell geometries are queried and drawn in that CRS.
         JTS.xform(mathTransform, xform, xform);
         boundsGeometry = JTS.transform(boundsGeometry, mathTransform);
      }

      // Setup math transform.

      xFormPosition = 0;
      // Ties each pixel (x, y) to the native coordinate sampled for it; a first-degree polynomial
      // fit of this grid, inverted, maps native coordinates to pixel positions.
      LocalizationGrid grid = new LocalizationGrid(width, height);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            double xPos = xform[xFormPosition++];
            double yPos = xform[xFormPosition++];

            grid.setLocalizationPoint(x, y, xPos, yPos);
         }
      }

      MathTransform2D d = grid.getPolynomialTransform(1).inverse();

      // Pixels start at 0, so any pixel no polygon covers decodes to "no cell" below.
      BufferedImage imageMap = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = imageMap.createGraphics();

      // Cell indexes are offset by 1 so cell maps can be built from initialized image maps.
      Stream<DataAccessGeometry> geometries = m_DataAccessUG.newGeometryQuery()
            .forNativeGeometry(boundsGeometry).execute();
      for (DataAccessGeometry daGeometry : Streams.toIterable(geometries)) {
         // Encoding cell + 1 keeps color 0 free for uncovered pixels; Color(int) takes the low 24
         // bits as RGB with full alpha, so cell 41 paints 0xFF00002A.
         Color color = new Color(daGeometry.getCellIndex().cell()+1);
         graphics.setColor(color);

         Geometry geometry = daGeometry.getGeometry();

         List<Polygon> polygons = Geometries.getPolygons(geometry);
         for (Polygon polygon : polygons) {
            try {
               java.awt.Polygon awtPolygon = FeatureUtilities.convertPolygon(polygon, d);
               graphics.fillPolygon(awtPolygon);
            } catch (TransformException e) {
               String message = "Unable to transform feature polygon for plotting.";
               throw new RuntimeException("Unable to transform feature polygon for plotting.", e);
            }
         }
      }
      // Releases the Graphics2D before the raster is read back.
      graphics.dispose();

      // Fill image map cells with data values.
      int[] imgMapData = ((DataBufferInt)imageMap.getRaster().getDataBuffer()).getData();
      int imgMapDataIndex = 0;

      Number fillValue = m_DataAccess.getFillValueNumber();
      // The array element type follows the fill value's boxed class, so fill and data values share
      // one type.
      DataType dataType = NetcdfVarCreator.NcDataType.fromClassType(fillValue.getClass()).getDataType();

      // Shaped {width, height}, so index.set(x, y) below addresses it column first.
      Array plotData = Array.factory(dataType, new int[] {width, height});
      Index index = plotData.getIndex();

      Array sliceData = null;
      if (m_ReadAll && Pref.OPTIMIZED_TILE_CREATION.getBoolean()) {
         // Preload all data values for the entire time slice in one read operation.
         sliceData = m_DataAccess.getDataArray(m_DateIndex);
      }

      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            // Remove alpha value to get original value with 24 bit RGB color range
            int cellMapIndex = imgMapData[imgMapDataIndex++] ^ 0xFF000000;
            // XOR with 0xFF000000 clears the opaque alpha of painted pixels (0xFF00002A gives 42,
            // cell 41), while an untouched 0 becomes 0xFF000000, a negative int, so it maps to -1
            // and keeps the fill value.
            int cellIndex = (cellMapIndex <= 0) ? -1 : cellMapIndex - 1;

            Number value = fillValue;
            index.set(x, y);

            if (cellIndex >= 0) {
               if (sliceData != null) {
                  int v0 = cellIndex;
                  // The preloaded slice is indexed directly by cell number.
                  value = (Number) sliceData.getObject(sliceData.getIndex().set(v0));
               } else {
                  // Without the preload, every covered pixel makes its own single-cell read, so a
                  // cell spanning many pixels is read many times.
                  Array cellData = m_DataAccess.getDataArray(m_DateIndex,
                        DimSpec.cell(cellIndex), DimSpec.cell(1));
                  value = (Number) cellData.getObject(0);
               }
            }
            plotData.setObject(index, value);
         }
      }

      BufferedImage image = null;
      try {
         image = OverlayFactory.plotArray(m_ColorRamp, plotData, 0, 1, fillValue);
      } catch (IOException e) {
         log.error(MoreObjects.toStringHelper("Unable to plot image for unstructured grid array. ")
               .add("dataAccess", m_DataAccess)
               .add("dateIndex", m_DateIndex)
               .add("fillValue", fillValue)
               .add("width", width)
               .add("height", height).toString(), e);
      }

      return image;
   }

}
