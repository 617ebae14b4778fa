/*
 * Checks that AbstractView turns an SWT widget event into a PropertyChangeEvent. The property name
 * comes from the data the widget stores under PROPERTY_NAME_KEY, and the new value comes from the
 * widget's plain data. A display is required, so the test is skipped when none exists.
 */
package gov.pelvovio.jem.internal.view.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * A widget event reaches the presenter as the event the widget stands for, carrying the entry or
 * section the widget holds (the layer list's "Remove" menu item carries its layer entry).
 */
public class AbstractViewTest {

    @Test
    public void widgetEventCarriesTheWidgetsData() {
        // A Shell needs a display, so without the DISPLAY variable the test is skipped rather than
        // failing.
        assumeTrue("needs a display (xvfb-run)", System.getenv("DISPLAY") != null);
        Shell shell = new Shell(Display.getDefault());
        try {
            Button item = new Button(shell, SWT.PUSH);
            // The plain widget data becomes the event's new value, and the keyed data becomes the
            // property name.
            item.setData("Local test WMS");
            item.setData(AbstractView.PROPERTY_NAME_KEY, "ENTRY_REMOVED");
            // Only createView has to be supplied, so this is the smallest concrete view.
            AbstractView view = new AbstractView() {
                @Override
                public IView createView() {
                    return this;
                }
            };
            List<PropertyChangeEvent> heard = new ArrayList<>();
            view.addPropertyChangeListener(heard::add);
            Event event = new Event();
            event.widget = item;
            // The SelectionEvent wraps a raw Event whose widget is the button, so the view reads
            // its data from there.
            view.fireWidgetPropertyChange(new SelectionEvent(event));
            assertEquals("ENTRY_REMOVED", heard.get(0).getPropertyName());
            assertEquals("Local test WMS", heard.get(0).getNewValue());
        } finally {
            // The shell is disposed even when an assertion fails.
            shell.dispose();
        }
    }
}
