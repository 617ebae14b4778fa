/*
 * Handles the data-step menu command, which moves the active data view's current date index
 * forward or backward. execute() reads the step size from the command's "Step" parameter and adds
 * it to a data model's current date index. It then fires a DATE_INDEX event with the result on the
 * active part. The handler observes WorkbenchManager and also rechecks its state in isEnabled().
 * It is enabled only when the active part is a data view whose first data model is valid and has
 * more than one date index. It must be disposed so it stops observing the manager.
 */
package gov.pelvovio.everview.dataviewer.commands;

import com.google.common.base.MoreObjects;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IParameter;

/**
 * The handler for the view data step command.
 */
public class DataStepCommand extends AbstractHandler implements IHandler, Observer {
	
	// Properties.
	
	private static final Logger log = Logger.getLogger(DataStepCommand.class);
	
	// Attributes.
	
	// Tracks whether or not the menu item is enabled.
	private Boolean m_IsEnabled = false;

	private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();
	
	// Constructor.
	
	/**
	 * Default ctor.
	 */
	public DataStepCommand() {
		super();
		
		// Registers for WorkbenchManager notifications so the enabled state can follow changes
		// such as part activation; dispose() removes it.
		m_WorkbenchManager.addObserver(this);
	}
	
	// Methods.
	
	@Override
	public void dispose() {
		super.dispose();

		m_WorkbenchManager.removeObserver(this);
	}
	
	@Override
	public Object execute(ExecutionEvent p_Event) throws ExecutionException {
		if(Debug.debug()) {
			log.debug("Data step menu item activated.");
		}
		
		// Assume we'll forward one.
		Integer stepAmount = 1;
		// The step size comes from the command's parameter definition, not from the event's
		// parameter values.
		String parameterName = "Step";
		try {
			// Get the parameter from the event, that'll tell us how far to step.
			IParameter name = p_Event.getCommand().getParameter(parameterName);
			// The parameter's display name is parsed as the number, so a parameter named "-1"
			// steps back by one. A missing parameter or a name that is not a number leaves the
			// step at 1 and logs a warning.
			stepAmount = Integer.parseInt(name.getName());
		} catch (Exception e) {
			log.warn(MoreObjects.toStringHelper("Unable to retrieve parameter to update step amount ")
					.add("command", p_Event.getCommand().getId())
					.add("param", parameterName)
					.toString(), e);
		}

		ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
		if(commonView != null) {
			// If the section has no data model, nothing is fired.
			Integer newValue = null;
			for(IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {
				if(m instanceof IDataModel) {
					IDataModel model = (IDataModel)m;
					// The loop does not stop at the first match, so the last data model in the
					// list sets the value. For example, current index 5 with step -1 gives 4.
					newValue = model.getCurrentDateIndex() + stepAmount;
				}
			}
			
			// The new index is not range-checked here; the receiving part gets whatever sum was
			// computed.
			if(newValue != null) {
				commonView.firePropertyChange(String.valueOf(DataViewEvent.DATE_INDEX), newValue);
			}
		}

		return(null);
	}
	
	/**
	 * Gets whether or not the handler is presently enabled.
	 * @return true if enabled, false otherwise
	 */
	@Override
	public boolean isEnabled() {
		// Recomputed on every query as well as on notifications, so the answer reflects the
		// current active part even when no notification has arrived.
		updateFromActivePart();
		return(m_IsEnabled);
	}

	/**
	 * Refresh the enabled state when the observed workbench changes.
	 * @param p_Observable an Observable which has changed
	 * @param p_Arg an Object indicating the change
	 */
	@Override
	public void update(Observable p_Observable, Object p_Arg) {
		updateFromActivePart();
	}
	
	/**
	 * Update this object to reflect the active part.
	 */
	private void updateFromActivePart() {
		ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
		if(commonView != null) {
			// Only the first data model of a data view decides the state.
			for(IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {
				// A non-data part, or a section with no data model, ends the loop without a change
				// and the flag is cleared after it.
				if((m instanceof IDataModel) && (commonView instanceof IDataViewPart)) {
					IDataModel model = (IDataModel)m;
					// If there is no data cycling information, we cannot enable this.
					Boolean canEnable = model.isValid() && model.getDataAccess().hasTemporalData()
							&& (model.getDataAccess().getDateIndexList().size() > 1);

					// Fires only on an actual change; the flip equals canEnable because the values
					// differ here.
					if(!canEnable.equals(m_IsEnabled)) {
						m_IsEnabled = !m_IsEnabled;
						fireHandlerChanged(new HandlerEvent(this, true, false));
					}
					// Returning after the first data model makes it the only one that decides,
					// unlike execute(), where the last one sets the index.
					return;
				}
			}
			// No data model of a data view was found, so the command is disabled.
			if(m_IsEnabled) {
				m_IsEnabled = false;
				fireHandlerChanged(new HandlerEvent(this, true, false));
			}
		} else {
			// With no active EverVIEW part the command is disabled, and the event fires only if it
			// was enabled before.
			if(m_IsEnabled) {
				m_IsEnabled = false;
				fireHandlerChanged(new HandlerEvent(this, true, false));
			}
		}
	}
}
