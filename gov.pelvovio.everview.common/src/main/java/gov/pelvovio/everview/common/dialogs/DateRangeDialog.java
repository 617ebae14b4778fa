/*
 * Builds a modal SWT dialog with two read-only combos that share one item list, so the user can
 * pick a start entry and an end entry, and reports the choice to property-change listeners. The
 * constructor creates and lays out every widget. open() then centres the shell on its parent and
 * shows it. Pressing the button, or default-selecting it through DefaultedSelectionListener, fires
 * an Integer[2] of the two selection indices under the property name "changed" through the
 * inherited m_PropertyChangeSupport. The shell then closes.
 */
package gov.pelvovio.everview.common.dialogs;

import gov.pelvovio.everview.common.listeners.DefaultedSelectionListener;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DateRangeDialog extends PropertyChangeListenable
{
  // Variables ////////////////////////////////////////////////////////////////
  private final Shell m_DialogShell;
  private final Shell m_Parent;

  // Functions ////////////////////////////////////////////////////////////////
  public DateRangeDialog(Shell p_Parent, String[] p_DateComboItems,
                         Integer p_StartIndex, Integer p_EndIndex,
                         String p_Title, String p_Text, String p_ButtonText)
  {
    m_Parent = p_Parent;
    // PRIMARY_MODAL blocks input to the parent shell while this one is open. The fixed size set
    // next does not last, because pack() at the end of the constructor resizes the shell to its
    // preferred size.
    m_DialogShell = new Shell(p_Parent, SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL);
    m_DialogShell.setSize(200, 128);
    // Two columns: the text label spans both, each date row is a label plus a combo, and the
    // button spans both and is centred.
    m_DialogShell.setLayout(new GridLayout(2, false));
    m_DialogShell.setText(p_Title);

    Label textLabel = new Label(m_DialogShell, SWT.NONE);
    textLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    textLabel.setText(p_Text);

    Label startDateLabel = new Label(m_DialogShell, SWT.NONE);
    startDateLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    startDateLabel.setText("Start Date");

    final Combo startDateCombo = new Combo(m_DialogShell, SWT.READ_ONLY);
    startDateCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    startDateCombo.setItems(p_DateComboItems);
    // The Integer is unboxed for select, so a null index throws NullPointerException. An
    // out-of-range index leaves the combo with no selection.
    startDateCombo.select(p_StartIndex);

    Label endDateLabel = new Label(m_DialogShell, SWT.NONE);
    // This label gets no GridData, so it uses the layout's default placement rather than the right
    // alignment of the start label.
    endDateLabel.setText("End Date");

    final Combo endDateCombo = new Combo(m_DialogShell, SWT.READ_ONLY);
    endDateCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    endDateCombo.setItems(p_DateComboItems);
    endDateCombo.select(p_EndIndex);

    Button calculateButton = new Button(m_DialogShell, SWT.NONE);
    calculateButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
    calculateButton.setText(p_ButtonText);
    calculateButton.addSelectionListener(new DefaultedSelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Slot 0 is the start index and slot 1 is the end index. Each is -1 if that combo has no
        // selection.
        Integer[] selections = new Integer[2];
        selections[0] = startDateCombo.getSelectionIndex();
        selections[1] = endDateCombo.getSelectionIndex();
        m_PropertyChangeSupport.firePropertyChange("changed", new Integer[0], selections);
        // Closing disposes the shell, so one dialog object can be shown only once.
        m_DialogShell.close();
      }
    });
    
    m_DialogShell.pack();
  }

  public void open() {
    // Calculate dialog location
    Rectangle parentSize = m_Parent.getBounds();
    Rectangle mySize = m_DialogShell.getBounds();
    // Centres on the parent. With parent x=100 and width=800 and a dialog width of 200, x is
    // (800-200)/2+100 = 400. The y position is computed the same way from the heights.
    Integer locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
    Integer locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

    // Open dialog
    m_DialogShell.setLocation(new Point(locationX, locationY));
    m_DialogShell.open();
  }
}
