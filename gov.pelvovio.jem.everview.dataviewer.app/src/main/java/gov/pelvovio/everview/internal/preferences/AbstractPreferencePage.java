/*
 * Base for the preference pages: it turns a Pref into a JFace field editor bound to that
 * preference's ID, with its description as the label. All pages read and write the single
 * workbench preference store, so a value changed on one page is seen by every page using the same
 * ID. The subclass constructor supplies only the description text, and the workbench's call to
 * init applies it. Subclasses then call the add helpers from createFieldEditors, and the order of
 * those calls sets the on-screen order.
 */
package gov.pelvovio.everview.internal.preferences;

import gov.pelvovio.everview.internal.constants.HelpTopic;
import gov.pelvovio.jem.internal.preferences.BooleanFieldEditorWithHelp;
import gov.pelvovio.jem.internal.preferences.ColorFieldEditorWithHelp;
import gov.pelvovio.jem.internal.preferences.ComboFieldEditorWithHelp;
import gov.pelvovio.jem.internal.preferences.DirectoryFieldEditorWithHelp;
import gov.pelvovio.jem.internal.preferences.IntegerFieldEditorWithHelp;
import gov.pelvovio.jem.internal.preferences.RadioGroupFieldEditorWithHelp;
import gov.pelvovio.jem.internal.preferences.StringFieldEditorWithHelp;
import gov.pelvovio.jem.internal.view.util.classes.NumberVerifyListener;

import java.util.function.Function;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

abstract class AbstractPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage
{
	
	//make generator for help callback
	private static Function<Pref, Runnable> m_HelpCallbackGenerator =
			pref -> ( ) -> PlatformUI.getWorkbench( ).getHelpSystem( ).displayHelpResource(
					HelpTopic.PREFERENCES.getPath( ) + "#" + pref.get( ).getID( ) );
	/** Logger for this class. */
	protected final Logger log = Logger.getLogger( getClass( ) );
	/**
	 * Kept from construction until init, because the description is applied to the page there
	 * rather than in the constructor.
	 */
	private final String m_Description;


	AbstractPreferencePage( String p_Description )
	{
		// GRID layout puts each editor's label and control in shared grid columns, which
		// adjustGridLayout overrides may resize.
		super( FieldEditorPreferencePage.GRID );

		m_Description = p_Description;
	}


	void addBooleanField( Pref p_Pref )
	{
		// No help callback here; the label gets no trailing colon, unlike the text-style editors
		// below.
		addField( new BooleanFieldEditor( p_Pref.get( ).getID( ), p_Pref.get( ).getDescription( ),
				getFieldEditorParent( ) ) );
	}


	void addBooleanFieldWithHelp( Pref p_Pref )
	{
		addField( new BooleanFieldEditorWithHelp( p_Pref.get( ).getID( ),
				p_Pref.get( ).getDescription( ),
				getFieldEditorParent( ),
				m_HelpCallbackGenerator.apply( p_Pref ) ) );
	}


	void addColorFieldWithHelp( Pref p_Pref )
	{
		// Colon is appended so the label reads as a caption before the colour button.
		ColorFieldEditorWithHelp cfe = new ColorFieldEditorWithHelp( p_Pref.get( ).getID( ),
				p_Pref.get( ).getDescription( ) + ":",
				getFieldEditorParent( ),
				m_HelpCallbackGenerator.apply( p_Pref ) );
		addField( cfe );
	}


	/**
	 * p_LabelAndValues rows are {label shown, value stored}; the label has no colon appended.
	 */
	void addComboFieldWithHelp( Pref p_Pref, String[][] p_LabelAndValues )
	{
		addField( new ComboFieldEditorWithHelp( p_Pref.get( ).getID( ),
				p_Pref.get( ).getDescription( ),
				p_LabelAndValues,
				getFieldEditorParent( ),
				m_HelpCallbackGenerator.apply( p_Pref ) ) );
	}


	void addDirectoryFieldWithHelp( Pref p_Pref )
	{
		addField( new DirectoryFieldEditorWithHelp( p_Pref.get( ).getID( ),
				p_Pref.get( ).getDescription( ) + ":",
				getFieldEditorParent( ),
				m_HelpCallbackGenerator.apply( p_Pref ) ) );
	}


	void addDoubleFieldWithHelp( Pref p_Pref )
	{
		// The value is kept as a string in the store; the numeric check depends entirely on the
		// verify listener added below.
		StringFieldEditor sfe = new StringFieldEditorWithHelp( p_Pref.get( ).getID( ),
				p_Pref.get( ).getDescription( ) + ":",
				getFieldEditorParent( ),
				m_HelpCallbackGenerator.apply( p_Pref ) );
		// Validation runs on every keystroke instead of only when focus is lost.
		sfe.setValidateStrategy( StringFieldEditor.VALIDATE_ON_KEY_STROKE );
		// getTextControl with the parent builds the text widget if it does not exist yet, so the
		// listener is attached before the editor is registered.
		sfe.getTextControl( getFieldEditorParent( ) )
				.addListener( SWT.Verify,
						new NumberVerifyListener( ) );
		addField( sfe );
	}


	/**
	 * Same as the unbounded overload, but the min and max are passed to the verify listener.
	 */
	void addDoubleFieldWithHelp( Pref p_Pref, Double p_Min, Double p_Max )
	{
		StringFieldEditor sfe = new StringFieldEditorWithHelp( p_Pref.get( ).getID( ),
				p_Pref.get( ).getDescription( ) + ":",
				getFieldEditorParent( ),
				m_HelpCallbackGenerator.apply( p_Pref ) );
		sfe.setValidateStrategy( StringFieldEditor.VALIDATE_ON_KEY_STROKE );
		sfe.getTextControl( getFieldEditorParent( ) )
				.addListener( SWT.Verify,
						new NumberVerifyListener( p_Min, p_Max ) );
		addField( sfe );
	}


	void addIntegerFieldWithHelp( Pref p_Pref, Integer p_Min, Integer p_Max )
	{
		IntegerFieldEditor ife = new IntegerFieldEditorWithHelp( p_Pref.get( ).getID( ),
				p_Pref.get( ).getDescription( ) + ":",
				getFieldEditorParent( ),
				m_HelpCallbackGenerator.apply( p_Pref ) );
		// IntegerFieldEditor rejects values outside this inclusive range and marks the page
		// invalid until the value is fixed.
		ife.setValidRange( p_Min, p_Max );
		addField( ife );
	}


	/**
	 * p_NumColumns sets how many radio buttons share one row; callers pass the option count so all
	 * options sit in a single row.
	 */
	void addRadioGroupFieldWithHelp( Pref p_Pref, int p_NumColumns, String[][] p_LabelAndValues )
	{
		addField( new RadioGroupFieldEditorWithHelp( p_Pref.get( ).getID( ),
				p_Pref.get( ).getDescription( ) + ":",
				p_NumColumns,
				p_LabelAndValues,
				getFieldEditorParent( ),
				m_HelpCallbackGenerator.apply( p_Pref ) ) );
	}


	void addStringFieldWithHelp( Pref p_Pref )
	{
		addField( new StringFieldEditorWithHelp( p_Pref.get( ).getID( ),
				p_Pref.get( ).getDescription( ) + ":",
				getFieldEditorParent( ),
				m_HelpCallbackGenerator.apply( p_Pref ) ) );
	}


	@Override
	public void init( IWorkbench p_workbench )
	{
		// Every page shares the workbench store, so two pages bound to the same ID edit the same
		// value.
		setPreferenceStore( PlatformUI.getPreferenceStore( ) );
		setDescription( m_Description );
	}

}
