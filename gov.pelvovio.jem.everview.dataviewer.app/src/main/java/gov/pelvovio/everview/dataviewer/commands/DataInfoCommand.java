/*
 * Handles the dataset-information menu item by firing a FILE_INFORMATION_CLICKED event through
 * Events. It looks up the models of the active EverVIEW part's section and sends the file path of
 * the first valid IDataModel. When there is no active part or no valid data model, it sends an
 * empty path instead. The item is always enabled.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.DataLoadCommandEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

/**
 * The handler for the view data info command.
 */
public class DataInfoCommand extends AbstractHandler implements IHandler {
	
	private static final Logger log = Logger.getLogger(DataInfoCommand.class);
	
	// Tracks whether or not the menu item is enabled.
	private final Boolean m_IsEnabled = true;

	/**
	 * Fetched once per handler instance and used for the active part and its section's models.
	 */
	private final WorkbenchManager m_WorkbenchManager = WorkbenchManager.getInstance();
	
	@Override
	public Object execute(ExecutionEvent p_Event) throws ExecutionException {
		if(Debug.debug()) {
			log.info("Dataset information menu item activated.");
		}
		
		// A missing active part skips straight to the empty-path event below.
		ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
		if(commonView != null) {
			// Models are scanned in the order WorkbenchManager returns them; only the first valid
			// data model is reported.
			for(IModel m : m_WorkbenchManager.getModels(commonView.getSectionID())) {
				if(m instanceof IDataModel) {
					IDataModel model = (IDataModel)m;
					if(model.isValid()) {
						Events.firePropertyChange(DataLoadCommandEvent.class,
								DataLoadCommandEvent.FILE_INFORMATION_CLICKED, model.getFilePath());
						
						// The early return stops the empty-path event below from also being fired.
						return(null);
					}
				}
			}
		}
		
		// If there are no loaded datasets, trigger an empty show information event so that if there is
		// an existing dataset info dialog opened, it will be updated appropriately
		Events.firePropertyChange(DataLoadCommandEvent.class,
				DataLoadCommandEvent.FILE_INFORMATION_CLICKED, "");

		// The handler takes no action itself; the event listeners do the work.
		return(null);
	}
	
	/**
	 * Gets whether or not the handler is presently enabled.
	 * @return true if enabled, false otherwise
	 */
	@Override
	public boolean isEnabled() {
		return(m_IsEnabled);
	}
}
