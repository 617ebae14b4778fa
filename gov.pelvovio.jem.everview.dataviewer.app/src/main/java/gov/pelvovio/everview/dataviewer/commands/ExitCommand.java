/*
 * Closes the whole workbench when the exit menu item runs, ignoring any exception the close
 * throws.
 */
package gov.pelvovio.everview.dataviewer.commands;

import gov.pelvovio.everview.dataviewer.util.Debug;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.PlatformUI;

/**
 * The "exit" command.
 */
public class ExitCommand extends AbstractHandler implements IHandler {
	
	private static final Logger log = Logger.getLogger(ExitCommand.class);
	
    @Override
    public Object execute(ExecutionEvent p_event) throws ExecutionException {
		if(Debug.debug()) {
			log.debug("Exit menu item activated.");
		}
		
    	try {
    		// close() asks the workbench to shut down; an exception from it is caught and dropped,
    		// so a failed close leaves the application running with no message.
    		PlatformUI.getWorkbench().close();
		} catch (Exception e) {
		}
    	
        // Always returns null; command handlers here return no result.
        return null;
    }

}
