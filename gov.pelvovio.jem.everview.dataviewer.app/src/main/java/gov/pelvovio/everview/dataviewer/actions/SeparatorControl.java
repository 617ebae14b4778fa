/*
 * A contribution item that places an SWT separator label into a toolbar or other contribution
 * manager.
 */
package gov.pelvovio.everview.dataviewer.actions;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SeparatorControl extends ControlContribution {

  public SeparatorControl() {
    // The class's toString is used as the item ID, so every instance shares the same ID.
    super(SeparatorControl.class.toString());
  }

  @Override
  protected Control createControl(Composite p_Parent) {
    // A new separator label is created each time the manager asks for the control, parented to the
    // composite it passes in.
    Label separatorLabel = new Label(p_Parent, SWT.SEPARATOR);
    return separatorLabel;
  }
  
}
