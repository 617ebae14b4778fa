/*
 * A toolbar or menu action that runs the workbench command which opens a saved EverVIEW state. It
 * does this through the Eclipse command service instead of doing the work itself. It observes
 * WorkbenchManager, and on each notification it sets its enabled state from the
 * UI_CHOICE_OPEN_EVERVIEW_STATE_FILE preference. It is also registered with ActionVisibility
 * against the file-menu command state for this command.
 */
package gov.pelvovio.everview.dataviewer.actions;

import com.google.common.base.MoreObjects;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.menu.FileMenuCommandState;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileMenuCommandType;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

public class OpenEverVIEWStateAction extends Action implements Observer {
  private static final Logger log = Logger.getLogger(
      OpenEverVIEWStateAction.class);
  /**
   * The singleton this action registered with as an observer; it is kept only for that
   * registration.
   */
  private final WorkbenchManager m_WorkbenchManager;

  /**
   * Shared by all four catch blocks, so every failure is logged at error level with the command ID
   * and the exception. Nothing is rethrown.
   */
  private static void logCommandException(String p_CommandId, Exception e) {
    log.error(MoreObjects
 .toStringHelper("Unable to execute command.")
        .add("id", p_CommandId).toString(), e);
  }
  
  public OpenEverVIEWStateAction() {
    //Set the id
    setId(this.getClass().getName());
    
    // Setting up image
    setImageDescriptor(Images.OPEN_EVERVIEW_STATE);
    
    // Unlike the globe-section actions, the text is fixed here rather than passed in.
    setText( "Open EverVIEW State");

    // Grab workbench manager and register this object.
    m_WorkbenchManager = WorkbenchManager.getInstance();
    // After this call, update runs on each WorkbenchManager notification and resets the enabled
    // state from the preference.
    m_WorkbenchManager.addObserver(this);
    
    // Links the action to FileMenuCommandState's shared instance under the
    // OPEN_EVERVIEW_STATE_FILE state ID and the "enabled" property.
    ActionVisibility.register(this, FileMenuCommandState.getInstance(), 
        FileMenuCommandType.OPEN_EVERVIEW_STATE_FILE.stateID(),
        "enabled");
  }
  
  @Override
  public void run() {
    if (Debug.debug()) {
      log.debug("Open EverVIEW State activated.");
    }
    
    ICommandService commandService =
        PlatformUI.getWorkbench().getService(
            ICommandService.class);
    
    // Must match the ID under which the command is defined, or executeWithChecks throws
    // NotDefinedException.
    String commandId = "gov.pelvovio.jem.everview.dataviewer.app.openeverviewstatecommand";
    try {
      // executeWithChecks throws if the command is undefined, disabled or has no handler. Each of
      // these ends in the log, and the action stays as it was.
      commandService.getCommand(commandId).executeWithChecks(new ExecutionEvent());
    } catch (ExecutionException e) {
      logCommandException(commandId, e);
    } catch (NotDefinedException e) {
      logCommandException(commandId, e);
    } catch (NotEnabledException e) {
      logCommandException(commandId, e);
    } catch (NotHandledException e) {
      logCommandException(commandId, e);
    }
  }

  @Override
  public void update(Observable p_Observable, Object p_Arg) {
    // Update enabled state
    Boolean canEnable = Pref.UI_CHOICE_OPEN_EVERVIEW_STATE_FILE.getBoolean();
    setEnabled(canEnable);
  }
}
