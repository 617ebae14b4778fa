/*
 * Drives DataPresenter by sending it PropertyChangeEvents as the view would, with the view
 * replaced by a dynamic proxy. The first test loads a TestGrid file, chooses point identify mode,
 * sends a click, and takes the clicked object's values when the model fires IDENTIFY_LIST_CHANGED.
 * It then waits for the IDENTIFY_OBJECT job family to check the object's label value at two dates.
 * The second test has the proxy's file prompt return a CSV path, opens that list, and checks that
 * saving under the same name gives an info message and no error. Both register their model
 * listeners after the presenter is constructed.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.events.IdentifyEvent;
import gov.pelvovio.everview.dataviewer.models.classes.DataModel;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyListIOFactory;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.TemporaryIdentifyObject;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.internal.numbers.DecimalFormats;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A point clicked in identify mode gets, by the time the model announces IDENTIFY_LIST_CHANGED
 * (the event the chart re-reads on), one value per date in the model's identify values: the
 * file's values at its grid cell over time.
 */
public class DataPresenterIdentifyValuesTest {

  @Rule
  public TemporaryFolder m_Dir = new TemporaryFolder();

  @Test
  public void clickedPointGetsItsCellsValuesOverTime() throws Exception {
    DataModel model = TestGrid.load(TestGrid.write(m_Dir.getRoot()), 0);
    model.dataReady();
    // Every boolean method answers false and every other method null; a null answer for a
    // primitive boolean would throw on unboxing.
    IDataViewPart view = (IDataViewPart) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IDataViewPart.class},
        (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    DataPresenter presenter = new DataPresenter(model, view);

    // Blocking queues hand results from the listener to the test thread, which waits on them with
    // a timeout instead of assuming the events have already fired.
    BlockingQueue<List<Callable<Number>>> seen = new LinkedBlockingQueue<>();
    BlockingQueue<Object> added = new LinkedBlockingQueue<>();
    model.addPropertyChangeListener(e -> {
      if (DataModelEvent.IDENTIFY_OBJECTS_ADDED.name().equals(e.getPropertyName())) {
        added.add(e); // after the presenter, listening first, scheduled its value job
      }
      // The emptiness check skips list changes fired while no object exists, where get(0) would
      // throw.
      if (DataModelEvent.IDENTIFY_LIST_CHANGED.name().equals(e.getPropertyName())
          && !model.getIdentifyObjects().isEmpty()) {
        // The values are Callables and are evaluated only later, in the loop that compares them.
        seen.add(model.getIdentifyObjectValues().get(model.getIdentifyObjects().get(0)));
      }
    });
    try {
      // Point type chosen (as the type dialog's handler does), then a click near lat 11, lon 22.
      model.setTemporaryIdentifyObject(new TemporaryIdentifyObject(GeometryType.POINT, "Well",
          ValueAggregationMethod.AVERAGE, null, model.getDataAccess().getCRSTransformer()));
      // The mode is set after the temporary object so that the click is handled as a point
      // identify.
      model.setMode(FeaturedDataMode.IDENTIFY);
      // The expected values below are those of the cell at lat index 1 and lon index 2, which is
      // the cell this click must snap to.
      presenter.propertyChange(new PropertyChangeEvent(view,
          DataViewEvent.IDENTIFY_OBJECT_COORDS_ADDED.name(), null,
          new IdentifyEvent(view, LatLon.fromDegrees(11.1, 21.9))));

      // poll returns null once 30 seconds pass, so a missing event fails the assertion below
      // instead of hanging the test.
      List<Callable<Number>> values = seen.poll(30, TimeUnit.SECONDS);
      assertNotNull("no IDENTIFY_LIST_CHANGED with values", values);
      assertEquals(TestGrid.STEPS, values.size());
      for (int t = 0; t < TestGrid.STEPS; t++) {
        // Calling each Callable reads the value for date t; the tolerance of 1e-6 absorbs
        // float-to-double conversion.
        assertEquals(TestGrid.value(t, 1, 2), values.get(t).call().doubleValue(), 1e-6);
      }

      // The label value: the formatted file value at the current date, then at the new date.
      assertNotNull("no IDENTIFY_OBJECTS_ADDED", added.poll(30, TimeUnit.SECONDS));
      // Joining the whole IDENTIFY_OBJECT job family, with no progress monitor, waits until the
      // value job has set the label.
      Job.getJobManager().join(JobFamily.IDENTIFY_OBJECT, null);
      IdentifyObject point = model.getIdentifyObjects().get(0);
      // The expected label is the raw file value formatted with the trailing-digit count taken
      // from the preference.
      DecimalFormat format = DecimalFormats.createDecimalFormat(
          Pref.IDENTIFY_OBJECT_VALUE_TRAILING_DIGITS.getInteger());
      assertEquals(format.format(TestGrid.value(0, 1, 2)), point.getValue());
      // Changing the date to index 2 schedules the label job again, so the family is joined again
      // before the check.
      model.setCurrentDateIndex(2);
      Job.getJobManager().join(JobFamily.IDENTIFY_OBJECT, null);
      assertEquals(format.format(TestGrid.value(2, 1, 2)), point.getValue());
    } finally {
      // dispose runs even when an assertion fails.
      presenter.dispose();
    }
  }

  /**
   * A CSV list (a reader without a type check) is opened, and saving to a CSV name (a format
   * without a writer) is reported as not supported: neither gives an error.
   */
  @Test
  public void csvListOpensAndSavingAsCsvIsReportedUnsupported() throws Exception {
    DataModel model = TestGrid.load(TestGrid.write(m_Dir.getRoot()), 0);
    model.dataReady();
    File csv = m_Dir.newFile("list.csv");
    // One line holding a name, a lat and a lon, the same position the first test clicks.
    Files.write(csv.toPath(), "Well A, 11.1, 21.9\n".getBytes(StandardCharsets.UTF_8));
    List<String> infos = new CopyOnWriteArrayList<>();
    List<String> errors = new CopyOnWriteArrayList<>();
    // The prompt returns the CSV path for both open and save; messages go into copy-on-write lists
    // because the open work runs as a job.
    IDataViewPart view = (IDataViewPart) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IDataViewPart.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "showFilePrompt":
              return csv.getPath();
            case "setInfoMessage":
              infos.add((String) args[0]);
              return null;
            case "setErrorMessage":
              errors.add((String) args[0]);
              return null;
            default:
              return method.getReturnType() == boolean.class ? false : null;
          }
        });
    DataPresenter presenter = new DataPresenter(model, view);
    try {
      presenter.propertyChange(new PropertyChangeEvent(view,
          DataViewEvent.OPEN_IDENTIFY_OBJECT_FILE.name(), null, null));
      // Waits for the open job before the list is read back.
      Job.getJobManager().join(JobFamily.IDENTIFY_OBJECT_OPEN_FILE, null);
      List<IdentifyObject> read =
          IdentifyListIOFactory.getIdentifyListReader(csv.getPath()).getIdentifyObjects();
      // If the list is null, the failure message includes any errors the view recorded.
      assertNotNull("the CSV list was not read " + errors, read);
      assertEquals("Well A", read.get(0).getName());

      // The read objects are added to the model so that the save has a list to write.
      model.addIdentifyObjects(read);
      presenter.propertyChange(new PropertyChangeEvent(view,
          DataViewEvent.SAVE_IDENTIFY_OBJECT_FILE.name(), null, null));
      assertEquals(List.of(), errors);
      assertTrue(infos.toString(), infos.contains(
          "Saving identify objects to this file type is not supported: " + csv.getPath()));
    } finally {
      presenter.dispose();
    }
  }
}
