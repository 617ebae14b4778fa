/*
 * Asks the user for a coordinate reference system. The user either picks a code from a read-only
 * list or types one in, and two radio buttons choose which input is enabled and read. The
 * constructor lays out the widgets on the superclass shell, opens the help link in an external
 * browser and attaches the OK listener built by createOkListener. A valid choice closes the dialog
 * with a two-element result, while a malformed typed code shows an error box and keeps the dialog
 * open.
 */
package gov.pelvovio.everview.netcdfsd.dialogs;

import gov.pelvovio.everview.common.listeners.DefaultedSelectionListener;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class SelectCrsDialog extends AbstractSimpleDialog {
  private static final Logger log = Logger.getLogger( SelectCrsDialog.class );

  private final Combo m_epsgCombo;
  
  private final Text m_epsgText;
  
  /**
   * Field initializers run after the super(...) call returns, so this button is built on
   * m_DialogShell only once the superclass constructor has run; the other widgets are created in
   * the constructor body.
   */
  private final Button m_radioButtonCrsDD = new Button( m_DialogShell, SWT.RADIO );
  
  private final Button m_radioButtonCrsTB;

  public SelectCrsDialog ( Shell p_Parent, String[] p_epsgCodes, String p_Title, String p_Text,
      String p_ButtonText ) {
    super( p_Parent, 300, 500, p_Title, p_Text );
    
    // Radio button #1: selecting from list
    m_radioButtonCrsDD.setLayoutData(
        new GridData( SWT.LEFT, SWT.CENTER, true, false, 1, 1 ) );
    m_radioButtonCrsDD.setText( "Select from List" );
    m_epsgCombo = new Combo( m_DialogShell, SWT.READ_ONLY );
    m_epsgCombo.setLayoutData( new GridData(
        SWT.FILL,
        SWT.CENTER,
        true,
        false,
        1,
        1 ) );
    m_epsgCombo.setItems( p_epsgCodes );
    m_epsgCombo.select( 0 );
    
    // Radio button #2: entering code
    m_radioButtonCrsTB = new Button( m_DialogShell, SWT.RADIO ); 
    m_radioButtonCrsTB.setLayoutData(
        new GridData( SWT.LEFT, SWT.CENTER, true, false, 1, 1 ) );
    m_radioButtonCrsTB.setText( "Enter code (ex. EPSG:4326)" );
    m_epsgText = new Text( m_DialogShell, SWT.BORDER );
    m_epsgText.setLayoutData( new GridData(
        SWT.FILL,
        SWT.CENTER,
        true,
        false,
        1,
        1 ) );
    // Starts disabled to match the list radio button, which is selected below.
    m_epsgText.setEnabled( false );
    
    // Visual divider label
    new Label( m_DialogShell, SWT.NONE );
    
    // Help text
    Link link = new Link( m_DialogShell, SWT.NONE );
    link.setLayoutData( new GridData(
        SWT.LEFT,
        SWT.CENTER,
        true,
        false,
        1,
        1 ) );
    link.setText( "Need help with EPSG codes? <a href=\"http://spatialreference.org/\">Click here</a>" ); //$NON-NLS-1$
    link.setSize( 400, 100 );
    link.addSelectionListener( new SelectionAdapter() {
      // For an SWT Link the event text is the href of the clicked anchor, which is parsed as a URL
      // and opened outside the workbench; both failures are only logged.
      public void widgetSelected( SelectionEvent e ) {
        System.out.println( "You have selected: " + e.text ); //$NON-NLS-1$
        try {
          PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL( new URL( e.text ) );
        } catch ( PartInitException ex ) {
          log.error("Unable to initialize browser.", ex);
        } catch ( MalformedURLException ex ) {
          log.error("Unable to open URL: " + e.text, ex);
        }
      }
    } );
    
    // When selecting second radio button, adjust textbox enables
    m_radioButtonCrsTB.addSelectionListener( new DefaultedSelectionListener() {
      public void widgetSelected( SelectionEvent e ) {
        m_epsgCombo.setEnabled( false );
        m_epsgText.setEnabled( true );
      }
    } );
    
    // When selecting first radio button, adjust text enables
    m_radioButtonCrsDD.addSelectionListener( new DefaultedSelectionListener() {
      public void widgetSelected( SelectionEvent e ) {
        m_epsgCombo.setEnabled( true );
        m_epsgText.setEnabled( false );
      }
    } );

    // Setting the selection from code does not fire the selection listeners, which is why the
    // combo and text enable states were set directly above.
    m_radioButtonCrsDD.setSelection( true );

    Button goButton = new Button( m_DialogShell, SWT.NONE );
    goButton.setLayoutData( new GridData(
        SWT.CENTER,
        SWT.CENTER,
        false,
        false,
        2,
        1 ) );
    goButton.setText( p_ButtonText );
    // createOkListener must have assigned m_okButtonListener before this point; its body reads the
    // widgets only when clicked.
    goButton.addSelectionListener( m_okButtonListener );
    m_DialogShell.pack();
  }

  @Override
  protected void createOkListener() {
    m_okButtonListener = new DefaultedSelectionListener() {
      public void widgetSelected( SelectionEvent e ) {
        boolean bValidSelections = false;
        if ( m_radioButtonCrsTB.getSelection() ) {
          String[] codeParts = m_epsgText.getText().split(":");
          // split drops trailing empty strings, so "EPSG:" gives one part and fails, "epsg:4326"
          // gives two parts, passes the case-insensitive prefix check and parses, and
          // "EPSG:4326:0" gives three parts and fails.
          if ( codeParts.length == 2 && codeParts[0].toLowerCase().equals("epsg") ) {
            try {
              Integer.parseInt( codeParts[1] );
              bValidSelections = true;
            } catch( NumberFormatException nfe ) {}
          }
        } else {
          bValidSelections = true;
        }
        
        if ( bValidSelections ) {
          // Index 0 tells the caller how to read index 1: true means the typed String, false means
          // an Integer index into the codes array given to the constructor, or -1 if the combo has
          // no selection.
          Object[] selections = new Object[2];
          if ( m_radioButtonCrsTB.getSelection() ) {
            selections[0] = true;
            selections[1] = m_epsgText.getText();
          } else {
            selections[0] = false;
            selections[1] = m_epsgCombo.getSelectionIndex();
          }
          close( selections );
        } else {
          MessageBox errorBox = new MessageBox( m_DialogShell, SWT.ICON_ERROR | SWT.OK );
          errorBox.setText("Custom EPSG Error");
          errorBox.setMessage("Looking for something resembling EPSG:4326");
          errorBox.open();
        }
      }
    };
  }
}
