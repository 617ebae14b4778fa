/*
 * Toggle handler for identify mode. Executing it tells the active view to switch identify mode on
 * or off, and the command's enablement and pressed state follow the active data view and its data
 * model. It observes the WorkbenchManager from construction until dispose. Each notification or
 * isEnabled query reruns updateFromActivePart, which flips the enabled flag only on change and
 * also syncs the toggle state. When the manager reports an added globe view, a property listener
 * is attached to the active section's first data model, so later MODE_CHANGED events keep the
 * button pressed or released to match that model's mode.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.events.WorkbenchManagerEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Identify mode toggling support.
 */
public class IdentifyModeCommand extends AbstractHandler implements IHandler, Observer {

  /** Command ID. */
  public static final String COMMAND_ID =
      "gov.pelvovio.jem.everview.dataviewer.app.identifymodecommand";

  /** Command toggle state id for toolbar buttons. */
  private static final String COMMAND_TOGGLE_STATE = "org.eclipse.ui.commands.toggleState";

  /** Logger. */
  private static final Logger log = Logger.getLogger(IdentifyModeCommand.class);

  /**
   * Used to determine the enablement state of the menu item.
   */
  private Boolean m_IsEnabled = false;

  /** The WorkbenchManager instance. */
  private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();

  /** Identify listeners registered per data model. */
  private final Map<IDataModel, PropertyChangeListener> m_IdentifyListeners =
      new IdentityHashMap<IDataModel, PropertyChangeListener>();

  /**
   * Creates a command handler to perform identify mode toggling.
   */
  public IdentifyModeCommand() {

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
    // After this the disposed handler receives no further manager updates.
    m_WorkbenchManager.removeObserver(this);
    for (Map.Entry<IDataModel, PropertyChangeListener> entry : m_IdentifyListeners.entrySet()) {
      entry.getKey().removePropertyChangeListener(entry.getValue());
    }
    m_IdentifyListeners.clear();
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
   */
  @Override
  public Object execute(ExecutionEvent p_Event) throws ExecutionException {

    // This fires a boolean to all listeners indicating the identify mode state.
    if (Debug.debug()) log.debug("Identify mode menu item activated.");
    // An empty Optional becomes null, and then no identify event is fired.
    ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
    if (commonView != null) {

      // Loop over the models associated with the active view.
      Boolean isIdentifyMode = true;
      // isIdentifyMode starts true and every data model in the section overwrites it, so the last
      // one wins. If its mode is already IDENTIFY the value becomes false and requests switching
      // off; otherwise it becomes true. With no data model it stays true.
      for (IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {

        // Only data models are supporting identify mode.
        if (m instanceof IDataModel) {
          IDataModel model = (IDataModel) m;
          isIdentifyMode = model.getMode() != FeaturedDataMode.IDENTIFY;
          if (Debug.debug()) log.debug(String.format("For model: %s", model));
        }
      }

      // Fire the identify mode event with the state we are changing to.
      commonView.firePropertyChange(String.valueOf(DataViewEvent.IDENTIFY_MODE_ENABLED),
          isIdentifyMode);
    }

    return null;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.commands.AbstractHandler#isEnabled()
   */
  @Override
  public boolean isEnabled() {
    // Besides refreshing enablement, this also resyncs the pressed state through
    // updateIdentifyState.
    updateFromActivePart();
    return m_IsEnabled;
  }

  /**
   * Sets up an object listener to listen to identify mode events.
   * 
   * @param model the model to listen to
   */
  private void registerIdentifyListener(IDataModel model) {

    // A model already being listened to only needs its state refreshed.
    if (m_IdentifyListeners.containsKey(model)) {
      updateIdentifyState(model);
      return;
    }

    // Register a listener to the model.
    PropertyChangeListener listener = new PropertyChangeListener() {
      /*
       * (non-Javadoc)
       * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
       */
      @Override
      public void propertyChange(PropertyChangeEvent p_Event) {

        // Determine what event was fired.
        DataModelEvent event = null;
        try {
          // valueOf throws IllegalArgumentException for a property name that is not a
          // DataModelEvent constant. It is caught and logged so unrelated properties are simply
          // ignored here.
          event = DataModelEvent.valueOf(p_Event.getPropertyName());
        } catch (IllegalArgumentException e) {
          if (Debug.debug())
            log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
        }

        if (event != null) {

          // Handle the mode change event.
          switch (event) {
            case MODE_CHANGED:
              // Each mode change on this model re-reads its mode and presses or releases the
              // toggle to match.
              updateIdentifyState(model);
              break;
            default:
              // No other event is interesting for menu item state toggling.
              break;
          }
        }
      }
    };
    model.addPropertyChangeListener(listener);
    m_IdentifyListeners.put(model, listener);

    // Set the initial state of the menu item.
    updateIdentifyState(model);
  }

  /*
   * (non-Javadoc)
   * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
   */
  @Override
  public void update(Observable p_Observable, Object p_Arg) {

    // Update the menu enablement state.
    updateFromActivePart();

    // Monitor for globe view addition.
    if (p_Arg != null && p_Arg instanceof WorkbenchManagerEvent) {
      WorkbenchManagerEvent event = (WorkbenchManagerEvent) p_Arg;
      // Only GLOBE_VIEW_ADDED events attach a listener; every other event only refreshes
      // enablement through the call above.
      if (event.getType() == WorkbenchManagerEvent.WorkbenchManagerEventType.GLOBE_VIEW_ADDED) {

        // Attempt to access the active workbench part.
        ICommonViewPart commonView =
            m_WorkbenchManager.getActivePart().orElse(null);
        // The listener goes on the first data model of the section of the part that is active when
        // the event is handled.
        if (commonView != null) {

          // Loop over the associated models.
          for (IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {

            // If we have a data model, register for identify mode updates.
            if (m instanceof IDataModel) {
              IDataModel model = (IDataModel) m;
              // Registering also sets the toggle state right away from the model's current mode.
              registerIdentifyListener(model);
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Sets the state of the command based on the currently focused model and view part. The menu
   * item is enabled when the first data model of a focused data view allows identify mode, and it
   * is disabled when there is no active part.
   */
  private void updateFromActivePart() {

    // Attempt to access the active workbench part.
    ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
    // With no active part the item is disabled below, and the toggle state keeps its last value.
    if (commonView != null) {

      // Loop over the associated models.
      for (IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {

        // If we have a data model and are focused on a dataview, check the state.
        if (m instanceof IDataModel && commonView instanceof IDataViewPart) {
          // Enabling needs all four conditions: the model is valid, it can add identify objects,
          // the view supports identify mode, and the preference is on. The preference key is the
          // preference name with the view's section id appended, so each section keeps its own
          // setting.
          IDataModel model = (IDataModel) m;
          IDataViewPart view = (IDataViewPart) commonView;

          // The menu item should be enabled when the model is valid, supports identify
          // objects, the view supports identify mode and the identify mode preference is enabled.
          Boolean canEnable = model.isValid()
              && model.canAddIdentifyObject()
              && view.isIdentifyModeSupported()
              && Pref.getStore()
                  .getBoolean(PrefKey.UI_CHOICE_CHANGE_IDENTIFY_MODE.toString() + view.getSectionID());
          // A handler change is fired only when the computed value differs from the flag, so
          // repeated queries with the same outcome stay silent.
          if (!canEnable.equals(m_IsEnabled)) {
            m_IsEnabled = !m_IsEnabled;
            fireHandlerChanged(new HandlerEvent(this, true, false));
          }
          // The pressed state is synced on every recomputation, even when enablement did not
          // change.
          updateIdentifyState(model);
          // Only the first data model of a data view is examined. Parts that are not data views
          // leave the flag unchanged.
          break;
        }
      }

    } else if (m_IsEnabled) {
      m_IsEnabled = false;
      fireHandlerChanged(new HandlerEvent(this, true, false));
    }
  }

  /**
   * Updates the state of the menu item to be pressed or not pressed.
   * 
   * @param p_Model identifies the model to check the mode in
   */
  protected void updateIdentifyState(IDataModel p_Model) {

    // Access the command service.
    ICommandService service =
        PlatformUI.getWorkbench().getService(ICommandService.class);

    // Obtain the identify mode command used for the menu item and tool bar button.
    final Command command = service.getCommand(COMMAND_ID);

    // Make sure the toolbar state stays in sync. If the command is pressed, it should
    // be checked.
    final Boolean isSelected =
        p_Model != null ? p_Model.getMode().equals(FeaturedDataMode.IDENTIFY) : false;
    // The toggle state is set through ViewUtil.runInSyncUIThread so the command state is changed
    // on the UI thread. The command and value are captured in final locals for the runnable.
    ViewUtil.runInSyncUIThread(new RunnableChecked() {
      @Override
      public void runChecked() throws Exception {
        // True shows the menu item and toolbar button as checked. A null model, or any mode other
        // than IDENTIFY, clears it.
        command.getState(COMMAND_TOGGLE_STATE).setValue(isSelected);
      }
    });
  }
}
