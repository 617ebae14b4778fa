package gov.pelvovio.everview.dataviewer.util.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.everview.dataviewer.models.classes.DataModel;
import gov.pelvovio.everview.dataviewer.util.Sectors;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.layers.TextureTile;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The globe overlay of one time step (as ImageCacheBuildModel makes the untiled overlay of a
 * date): each pixel has the ramp colour of its cell's value, north up, on a file whose latitudes
 * ascend.
 */
public class OverlayFactoryImageTest {

  @Rule
  public TemporaryFolder m_Dir = new TemporaryFolder();

  @Test
  public void overlayPixelHasRampColourOfCellValue() throws Exception {
    // The untiled overlay's default (Pref.REPROJECTION_TYPE): the native image, warped to
    // lat/lon.
    assertOverlayOfDate(ImageReprojectionType.GRID_COVERAGE_RESAMPLE);
  }

  /** Sampled through coordinate transformation, the image is of the date asked for too. */
  @Test
  public void transformedOverlayShowsTheDateAskedFor() throws Exception {
    assertOverlayOfDate(ImageReprojectionType.COORDINATE_TRANFORMATION);
  }

  /** An overlay on longitudes 0.5..359.5 is placed over every longitude, not a reversed sector. */
  @Test
  public void overlayOnLongitudesTo360CoversTheGlobe() {
    Sector sector = Sectors.toSector(new ReferencedEnvelope(0.5, 359.5, -10, 10, null));
    assertEquals(-180, sector.getMinLongitude().degrees, 0);
    assertEquals(180, sector.getMaxLongitude().degrees, 0);
  }

  /** A tile of the detail optimized (tiled) layer, made for the first time, is a readable image. */
  @Test
  public void newTileOfTiledOverlayIsAnImage() throws Exception {
    DataModel model = TestGrid.load(TestGrid.write(m_Dir.getRoot()), 0);
    String cache = "overlay-test-" + System.nanoTime();
    TiledOverlay overlay = OverlayFactory.createTiledGroundOverlayLayer("depth", cache, model, 0, 1, 0.5);
    try {
      TextureTile tile = overlay.getTopLevels().get(0);
      byte[] bytes = overlay.generateTexture(tile).array();
      assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes)));
    } finally {
      overlay.dispose();
      FileUtils.deleteDirectory(new File(WorldWind.getDataFileStore().getWriteLocation(), cache));
    }
  }

  private void assertOverlayOfDate(ImageReprojectionType p_Type) throws Exception {
    // The model stays at date 0 while the overlay of date 2 is made.
    DataModel model = TestGrid.load(TestGrid.write(m_Dir.getRoot()), 0);
    int date = 2;

    OverlayConfig config = OverlayFactory.getLayerImageConfig(model);
    RenderedImage image = OverlayFactory.getLayerImage(model, date, config, p_Type);
    assertNotNull(image);
    BufferedImage buffered = (BufferedImage) image;
    int nx = TestGrid.LONS.length;
    int ny = TestGrid.LATS.length;
    assertEquals(nx, image.getWidth());
    assertEquals(ny, image.getHeight());

    Number fill = model.getDataAccess().getFillValueNumber();
    // Image row 0 is the north edge: the file's last latitude row.
    for (int row = 0; row < ny; row++) {
      for (int x = 0; x < nx; x++) {
        float value = TestGrid.value(date, ny - 1 - row, x);
        int expected = model.getColorRamp().getColorItemForValue(value, fill).get().getColor()
            .getRGB();
        assertEquals("pixel (" + x + "," + row + ")", expected, buffered.getRGB(x, row));
      }
    }
  }
}
