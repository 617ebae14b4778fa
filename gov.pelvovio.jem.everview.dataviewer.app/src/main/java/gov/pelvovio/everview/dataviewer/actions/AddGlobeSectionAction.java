/*
 * Toolbar action that adds a new globe section through WorkbenchManager. It observes
 * WorkbenchManager and sets its enabled state from two things: whether the manager can add a
 * section and whether the user preference allows it. Its visibility in the coolbar follows the
 * file-menu command state for ADD_GLOBE_SECTION.
 */
package gov.pelvovio.everview.dataviewer.actions;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.menu.FileMenuCommandState;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileMenuCommandType;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;

/**
 * Responsible for activation of the new globe section toolbar item.
 */
public class AddGlobeSectionAction extends Action implements
		Observer
{

	// PRIVATE STATIC FIELDS

	// Logger
	private static final Logger log = Logger
			.getLogger ( AddGlobeSectionAction.class );

	// PRIVATE FIELDS

	// WorkbenchManager
	private final WorkbenchManager m_WorkbenchManager;


	// CONSTRUCTOR

	/**
	 * Construct a new action.
	 */
	public AddGlobeSectionAction ()
	{
		// The class name becomes the ID, which ActionVisibility uses to match this action with its
		// contribution item.
		this.setId ( this.getClass ().getName () );
		this.setImageDescriptor ( Images.ADD_SECTION );
		this.setText ( "Add New Globe Section" );

		m_WorkbenchManager = WorkbenchManager.getInstance ();
		m_WorkbenchManager.addObserver ( this );
		update ( null, null );

		// The button is shown only while the ADD_GLOBE_SECTION state equals "enabled"; the lookup
		// of its coolbar item is queued until the first visibility change.
		ActionVisibility.register (
				this,
				FileMenuCommandState.getInstance (),
				FileMenuCommandType.ADD_GLOBE_SECTION.stateID (),
				"enabled" );
				
	}


	// PUBLIC METHODS

	/**
	 * Activate the menu item (and generate globe section)
	 */
	@Override
	public void run ()
	{
		if ( Debug.debug () )
		{
			log.debug ( "New globe section activated." );
		}
		// Whether a section is actually created is left to WorkbenchManager.
		m_WorkbenchManager.addSection ();
	}


	/**
	 * Determine whether we can enable or disable the action.
	 */
	@Override
	public void update ( Observable p_Observable, Object p_Arg )
	{
		/*
		 * Whether a section can be added at all is decided by WorkbenchManager; the preference
		 * decides whether the user may add one.
		 */
		if ( m_WorkbenchManager.canAddSection () )
		{
			// Unboxed when passed to setEnabled, so a null preference value would throw here.
			Boolean canEnable = Pref.UI_CHOICE_ADD_GLOBE_SECTION.getBoolean ();

			this.setEnabled ( canEnable );
		}
		else
		{
			this.setEnabled ( false );
		}
	}

}
