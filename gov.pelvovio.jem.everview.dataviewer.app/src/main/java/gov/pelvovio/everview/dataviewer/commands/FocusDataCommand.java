/*
 * Menu handler that asks the active view to center and zoom on its data, and keeps its menu item
 * enabled only while a globe view whose data model is valid is active. The constructor registers
 * it as an observer of the shared WorkbenchManager, and dispose removes it. Each manager
 * notification and each isEnabled query reruns updateFromActivePart, which recomputes the cached
 * enabled flag and fires a handler change only when that flag actually flips. execute does not
 * rely on the flag and reads the active part again on every run.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;

/**
 * Supports manually forcing a focus event from the menu.
 */
public class FocusDataCommand extends AbstractHandler implements IHandler, Observer {

  /** Logger. */
  private static final Logger log = Logger.getLogger(FocusDataCommand.class);

  /**
   * Used to determine the enablement state of the menu item.
   */
  private Boolean m_IsEnabled = false;

  /** The WorkbenchManager instance. */
  private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

  /**
   * Creates a command handler to focus on the data.
   */
  public FocusDataCommand() {

    // Registers to receive updates from the workbench manager.
    // This is required in order to properly update the menu enablement state.
    m_WorkbenchManager.addObserver(this);
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.commands.AbstractHandler#dispose()
   */
  @Override
  public void dispose() {
    super.dispose();
    // Detaching here stops the manager from notifying a handler that has already been disposed.
    m_WorkbenchManager.removeObserver(this);
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
   */
  @Override
  public Object execute(ExecutionEvent p_Event) throws ExecutionException {

    // This fires an object annotating the focus information to all listeners.
    if (Debug.debug()) log.debug("Focus data menu item activated.");
    // An empty Optional becomes null, and then no event is fired and the command simply returns.
    ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
    if (commonView != null) {
      // The event name is the string form of the FOCUS_DATASET constant, and the value asks
      // listeners on that part to both center and zoom.
      commonView.firePropertyChange(String.valueOf(DataViewEvent.FOCUS_DATASET),
          FocusType.CENTER_AND_ZOOM);
    }

    return null;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.commands.AbstractHandler#isEnabled()
   */
  @Override
  public boolean isEnabled() {
    // The state is recomputed on every query rather than trusted from the flag, so it stays
    // current even when no manager notification has arrived.
    updateFromActivePart();
    return m_IsEnabled;
  }

  /*
   * (non-Javadoc)
   * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
   */
  @Override
  public void update(Observable p_Observable, Object p_Arg) {
    updateFromActivePart();
  }

  /**
   * Sets the state of the command based on the currently focused model and view part. When the
   * data model of a focused globe view is valid, this command is enabled. Otherwise, it is disabled.
   */
  private void updateFromActivePart() {

    // Attempt to access the active workbench part.
    ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
    // If the active part is not a globe view, or its section has no data model, nothing matches
    // and the item is disabled.
    if (commonView != null) {
      boolean matched = false;

      // Loop over the associated models.
      for (IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {

        // If we have a data model and are focused on a globeview, check the model validity.
        if (m instanceof IDataModel && commonView instanceof IGlobeViewPart) {
          IDataModel model = (IDataModel) m;
          // Only the first data model of the section decides, because the break below ends the
          // loop after it.
          Boolean canEnable = model.isValid();
          // Comparing first means a handler change is fired only on a real transition, for example
          // from false to true when the model becomes valid, and not on every call.
          if (!canEnable.equals(m_IsEnabled)) {
            m_IsEnabled = !m_IsEnabled;
            // The event reports that enablement changed but handled state did not. The flag is
            // already flipped, so a follow-up isEnabled query finds no difference and does not
            // fire again.
            fireHandlerChanged(new HandlerEvent(this, true, false));
          }
          matched = true;
          break;
        }
      }
      if (!matched && m_IsEnabled) {
        m_IsEnabled = false;
        fireHandlerChanged(new HandlerEvent(this, true, false));
      }

    } else if (m_IsEnabled) {
      // With no active part the item is always disabled, firing only if it was enabled before.
      m_IsEnabled = false;
      fireHandlerChanged(new HandlerEvent(this, true, false));
    }
  }
}
