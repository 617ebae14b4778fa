/*
 * Handles the close-globe-section menu item. It asks the active EverVIEW part to close its section
 * by firing SECTION_CLOSE on it. The handler observes WorkbenchManager. On each notification it
 * recomputes whether it should be enabled: the preference must be on and an EverVIEW part must be
 * active. It tells the workbench only when that value changes. The observer registration made in
 * the constructor is removed in dispose().
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.ICommonViewPart;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;

/**
 * The handler for the close globe section command.
 */
public class CloseGlobeSectionCommand extends AbstractHandler implements IHandler, Observer {
	
	// Properties.
	
	private static final Pref ENABLED_PREF = Pref.UI_CHOICE_CLOSE_GLOBE_SECTION;

	private static final Logger log = Logger.getLogger(CloseGlobeSectionCommand.class);
	
	// Attributes.
	
	// Tracks whether or not the menu item is enabled.
	private Boolean m_IsEnabled = ENABLED_PREF.getBoolean();
	
	private final WorkbenchManager m_WorkbenchManager;
	
	// Constructor.
	
	public CloseGlobeSectionCommand() {
		super();
		
		m_WorkbenchManager = WorkbenchManager.getInstance();
		// Registering in the constructor means the enabled state follows part activation from the
		// start; dispose() must undo it so the manager does not keep calling a disposed handler.
		m_WorkbenchManager.addObserver(this);
	}
	
	// Methods.
	
	@Override
	public void dispose() {
		super.dispose();
		// Pairs with addObserver in the constructor.
		m_WorkbenchManager.removeObserver(this);
	}
	
	@Override
	public Object execute(ExecutionEvent p_Event) throws ExecutionException {
		if(Debug.debug()) {
			log.debug("Close globe section menu item activated.");
		}

		try {
			// With no active EverVIEW part the command does nothing and reports no error.
			ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
			if(commonView != null) {
				// The event name is the string form of the DataViewEvent constant, passed with no
				// value.
				commonView.firePropertyChange(String.valueOf(DataViewEvent.SECTION_CLOSE));
			}
		} catch(Exception e) {
			String message = "Unable to close current globe section.";
			log.error(message, e);
			ViewUtil.showErrorDialog(message);
		}
		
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
	
	@Override
	public void update(Observable p_Observable, Object p_Arg) {
		// Check if an EverVIEW part is active.
		ICommonViewPart commonView = m_WorkbenchManager.getActivePart().orElse(null);
		// Until the first notification, the enabled flag reflects only the preference and not
		// whether a part is active.
		Boolean validView = (commonView != null);
		
		// Check the preference.
		Boolean prefEnabled = ENABLED_PREF.getBoolean();
		
		// Both conditions must hold; for example, pref true but no active part gives false.
		Boolean enabled = prefEnabled && validView;
		if(!enabled.equals(m_IsEnabled)) {
			// Flipping is the same as assigning enabled here, because this line runs only when the
			// two values differ.
			m_IsEnabled = !m_IsEnabled;
			fireHandlerChanged(new HandlerEvent(this, true, false));
		}
	}
}
