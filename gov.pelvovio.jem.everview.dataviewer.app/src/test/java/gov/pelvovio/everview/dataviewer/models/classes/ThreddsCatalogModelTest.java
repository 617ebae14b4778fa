package gov.pelvovio.everview.dataviewer.models.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.everview.dataviewer.util.thredds.Thredds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import thredds.client.catalog.Dataset;
import thredds.server.StandInServer;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * Remote data: a dataset of a THREDDS catalog (served by the stand-in server from a folder) is
 * opened through its OPeNDAP access and loaded by its location, as the load dialog does.
 */
public class ThreddsCatalogModelTest {

  @Rule
  public TemporaryFolder m_Dir = new TemporaryFolder();

  @Test
  public void catalogDatasetLoadsTheValuesOfItsFile() throws Exception {
    File file = TestGrid.write(m_Dir.getRoot());
    TestGrid.usePreferenceStore();
    StandInServer server = new StandInServer(0, m_Dir.getRoot());
    try {
      ThreddsCatalogModel catalog = new ThreddsCatalogModel();
      catalog.setCatalogURL("http://127.0.0.1:" + server.getPort() + "/thredds/catalog.xml");
      List<Dataset> datasets = catalog.openCatalog();
      assertEquals(1, datasets.size());
      assertEquals(Boolean.TRUE, catalog.isGridDataset(datasets.get(0)));
      // A cancelled validity check drops its partial list, so the next expansion checks again.
      catalog.setValidChildren(datasets.get(0), new ArrayList<>());
      catalog.setValidChildren(datasets.get(0), null);
      assertNull(catalog.getValidChildren(datasets.get(0)));
      String location;
      try (NetcdfDataset remote = catalog.getNCDataset(datasets.get(0))) {
        location = remote.getLocation();
      }
      float[] local = (float[]) TestGrid.load(file, 0).getDataAccess().getDataArray(1)
          .copyTo1DJavaArray();
      float[] loaded = (float[]) TestGrid.load(location, 0).getDataAccess().getDataArray(1)
          .copyTo1DJavaArray();
      assertArrayEquals(local, loaded, 0f);
    } finally {
      server.stop();
    }
  }

  /** The server list and history that ship with the viewer restore as empty lists. */
  @Test
  public void shippedListsRestoreEmpty() throws Exception {
    assertEquals(0, Thredds.restoreThreddsServers("src/main/resources/data/thredds.xml").length);
    assertEquals(0,
        Thredds.restoreThreddsDatasets("src/main/resources/data/thredds_history.xml").length);
  }
}
