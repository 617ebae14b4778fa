package gov.pelvovio.everview.dataviewer.util.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.everview.dataviewer.models.classes.DataModel;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;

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
    DataModel model = TestGrid.load(TestGrid.write(m_Dir.getRoot()), 0);
    int date = 2;

    OverlayConfig config = OverlayFactory.getLayerImageConfig(model);
    // The untiled overlay's default (Pref.REPROJECTION_TYPE): the native image, warped to
    // lat/lon.
    RenderedImage image = OverlayFactory.getLayerImage(model, date, config,
        ImageReprojectionType.GRID_COVERAGE_RESAMPLE);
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
