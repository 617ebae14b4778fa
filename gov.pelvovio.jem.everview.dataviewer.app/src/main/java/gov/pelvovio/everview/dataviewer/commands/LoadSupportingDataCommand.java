/*
 * Menu handler that broadcasts an open-supporting-data request on the global Events channel, with
 * its enablement tied to a per-section preference of the active part. It observes the
 * WorkbenchManager from construction until dispose. Unlike the other handlers, isEnabled only
 * returns the cached flag. The flag changes only when a manager notification arrives and the
 * active part's preference differs from it.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.ModelStateIOViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.events.classes.Events;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;

/**
 * Command handler class for the load supporting data menu item.
 */
public class LoadSupportingDataCommand extends AbstractHandler implements IHandler, Observer {

  /** Logger. */
  private static final Logger log = Logger.getLogger(LoadSupportingDataCommand.class);

  /**
   * Used to determine the enablement state of the menu item.
   */
  private Boolean m_IsEnabled = true;

  /** The WorkbenchManager instance. */
  private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

  /**
   * Creates a command handler to load supporting data.
   */
  public LoadSupportingDataCommand() {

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
    m_WorkbenchManager.removeObserver(this);
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
   */
  @Override
  public Object execute(ExecutionEvent p_Event) throws ExecutionException {

    // This fires an open supporting data event. The section id is
    // set to -1 so that all models know the event is for them.
    if (Debug.debug()) log.debug("Load supporting data menu item activated.");
    // The request is published through Events rather than through a view, so it is sent even when
    // no part is active.
    Events.firePropertyChange(ModelStateIOViewEvent.class,
        ModelStateIOViewEvent.OPEN_SUPPORTING_DATA_CLICKED, Integer.valueOf(-1));

    return null;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.commands.AbstractHandler#isEnabled()
   */
  @Override
  public boolean isEnabled() {
    // The flag starts true, so the item stays enabled until a notification finds an active section
    // whose preference is off.
    return m_IsEnabled;
  }

  /*
   * (non-Javadoc)
   * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
   */
  @Override
  public void update(Observable p_Observable, Object p_Arg) {
    ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
    // With no active part the flag keeps its last value instead of being cleared.
    if (commonView == null) return;
    // The key is the preference name followed by the section id. For section 2 it is that name
    // with "2" appended, so each section is read separately.
    Boolean prefEnabled =
        Pref.getStore().getBoolean(
            PrefKey.UI_CHOICE_LOAD_SUPPORTING_DATA.toString() + commonView.getSectionID());
    // A handler change fires only on a real transition, for example when the preference is false
    // while the item is enabled.
    if (!prefEnabled.equals(m_IsEnabled)) {
      m_IsEnabled = !m_IsEnabled;
      fireHandlerChanged(new HandlerEvent(this, true, false));
    }
  }
}
