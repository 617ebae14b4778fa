package gov.pelvovio.everview.dataviewer.models.classes;

import static org.junit.Assert.assertEquals;

import gov.pelvovio.everview.dataviewer.TestGrid;
import gov.pelvovio.jem.internal.events.classes.Events;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The batch loader's entries table hears every change of the model's entries; a model's events
 * reach its own listeners, not the application bus that every globe section's managers listen on.
 */
public class BatchLoadModelTest {

  @Test
  public void entriesChangesReachTheModelsListenersOnly() {
    TestGrid.usePreferenceStore();
    BatchLoadModel model = new BatchLoadModel();
    List<String> heard = new ArrayList<>();
    List<String> bus = new ArrayList<>();
    model.addPropertyChangeListener(p_Event -> heard.add(p_Event.getPropertyName()));
    PropertyChangeListener busListener = p_Event -> bus.add(p_Event.getPropertyName());
    Events.addPropertyChangeListener(busListener);
    try {
      model.setEntries(Collections.emptyList());
      model.setEntries(Collections.emptyList());
    } finally {
      Events.removePropertyChangeListener(busListener);
    }
    assertEquals(Arrays.asList("ENTRIES_CHANGED", "ENTRIES_CHANGED"), heard);
    assertEquals(Collections.emptyList(), bus);
  }
}
