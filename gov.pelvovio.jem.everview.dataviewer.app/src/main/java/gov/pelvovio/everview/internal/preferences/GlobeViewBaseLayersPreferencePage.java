/*
 * Builds one checkbox preference per BaseLayer constant, in declaration order, through a shared
 * utility instead of the Pref-based helpers here.
 */
package gov.pelvovio.everview.internal.preferences;

import gov.pelvovio.jem.everview.dataviewer.api.util.BaseLayer;
import gov.pelvovio.jem.internal.conf.IConfigKey;
import gov.pelvovio.jem.internal.preferences.FieldEditorUtil;

import java.util.stream.Stream;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class GlobeViewBaseLayersPreferencePage extends AbstractPreferencePage implements IWorkbenchPreferencePage
{
	public GlobeViewBaseLayersPreferencePage( )
	{
		super( "" );
	}


	@Override
	protected void createFieldEditors( )
	{
		// The cast through Object always compiles and is checked only at run time; passing
		// this::addField registers each editor with the page so it loads and saves with the rest.
		Stream.of( BaseLayer.values( ) )
				.forEach( e -> FieldEditorUtil.addBooleanFieldEditorWithHelp( (IConfigKey) (Object) e, this::addField, getFieldEditorParent( ) ) );
	}
}
