/*
 * Gives the extensions tree node a page of its own that shows only its description text, because
 * it adds no field editors.
 */
package gov.pelvovio.everview.internal.preferences;

import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This PreferencePage represents "Extensions" in the plugin preferences menu.
 */
public class ExtensionsWorkbenchPreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{

	/**
	 * Constructor
	 */
	public ExtensionsWorkbenchPreferencePage( )
	{
		// With no fields to show, the description doubles as the on-page prompt.
		super( "Please select a particular extension from the tree on the left." );
	}


	/**
	 * Method to create the Field Editors for the preference page instance.
	 * In this case, nothing.
	 */
	@Override
	protected void createFieldEditors( )
	{
		
	}

}
