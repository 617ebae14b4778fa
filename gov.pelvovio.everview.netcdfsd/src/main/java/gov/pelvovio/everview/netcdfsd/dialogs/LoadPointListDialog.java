/*
 * Asks which two header columns hold the X and Y coordinates and which coordinate reference system
 * applies, either chosen from a supplied EPSG list or typed as a code. The constructor lays out
 * label and control pairs on the inherited two-column grid and wires the CRS radio buttons so that
 * only one input is enabled at a time. It then attaches the OK listener that was built during the
 * base constructor. On OK a typed code is checked: if it passes, a four-element array goes to
 * listeners through close; otherwise an error box appears and the dialog stays open.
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

public class LoadPointListDialog extends AbstractSimpleDialog
{    
    private static final Logger log = Logger.getLogger(LoadPointListDialog.class);
    
    protected Combo m_epsgCombo;
    protected Text m_epsgText;    
    protected Button m_radioButtonCrsDD;
    protected Button m_radioButtonCrsTB;
    protected Combo m_xCombo;
    protected Combo m_yCombo;
    
    public LoadPointListDialog(Shell p_Parent, String[] p_HeaderCols, String[] p_epsgCodes, String p_Title, String p_Text, String p_ButtonText)
    {
        // The 300 by 500 size passed up is replaced by pack at the end of this constructor, which
        // sizes the shell to its contents.
        super(p_Parent, 300, 500, p_Title, p_Text);
        
        Label xLabel = new Label( m_DialogShell, SWT.NONE);
        xLabel.setLayoutData( new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1,1));
        xLabel.setText("X Column Header");
        
        m_xCombo = new Combo(m_DialogShell, SWT.READ_ONLY);
        m_xCombo.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        m_xCombo.setItems(p_HeaderCols);
        m_xCombo.select(0);
        
        Label yLabel = new Label( m_DialogShell, SWT.NONE );
        yLabel.setLayoutData( new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1,1));
        yLabel.setText("Y Column Header");
        
        m_yCombo = new Combo(m_DialogShell, SWT.READ_ONLY);
        m_yCombo.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false, 1,1));
        m_yCombo.setItems(p_HeaderCols);
        // Defaults Y to the second header column; Combo.select ignores an out-of-range index, so
        // with only one header the Y combo starts with nothing selected.
        m_yCombo.select(1);
        
        Label crsLabel = new Label( m_DialogShell, SWT.NONE );
        crsLabel.setLayoutData( new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 1, 1));
        crsLabel.setText("Coordinate Reference System");
        
        Link link = new Link(m_DialogShell, SWT.NONE);
        link.setLayoutData( new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
        link.setText("(Need help with EPSG codes? <a href=\"http://spatialreference.org/\">Click here</a>)");
        link.setSize(400, 100);
        // The event text is the anchor's href, which is opened in the workbench's external
        // browser; failures are only logged, and the dialog stays usable.
        link.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e) {
                System.out.println("You have selected: " + e.text);    
                
                try
                {
                    PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(e.text));
                }
                catch (PartInitException ex)
                {
                    log.error("Unable to initialize browser.",ex);
                }
                catch(MalformedURLException ex)
                {
                    log.error("Unable to open URL: " + e.text,ex);
                }
            } 
        });
        
        // Radio buttons that share one parent act as a group in SWT, so choosing one clears the
        // other, and the listeners below swap which CRS input is enabled.
        m_radioButtonCrsDD = new Button(m_DialogShell, SWT.RADIO );
        m_radioButtonCrsDD.setLayoutData( new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1) );
        m_radioButtonCrsDD.setText("Select from List");
        
        m_epsgCombo = new Combo(m_DialogShell, SWT.READ_ONLY);
        m_epsgCombo.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        m_epsgCombo.setItems(p_epsgCodes);
        m_epsgCombo.select(0);
        
        m_radioButtonCrsTB = new Button( m_DialogShell, SWT.RADIO );
        m_radioButtonCrsTB.setLayoutData( new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1) );
        m_radioButtonCrsTB.setText("Enter code (ex. EPSG:4326)");
        
        m_epsgText = new Text(m_DialogShell, SWT.BORDER);
        m_epsgText.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1) );
        // Set directly because setSelection on the list radio below does not fire its listener, so
        // the initial enabled states must already match the list choice.
        m_epsgText.setEnabled( false );
                
        m_radioButtonCrsTB.addSelectionListener(new DefaultedSelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                m_epsgCombo.setEnabled(false);
                m_epsgText.setEnabled(true);
            }
        });
        
        m_radioButtonCrsDD.addSelectionListener(new DefaultedSelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                m_epsgCombo.setEnabled(true);
                m_epsgText.setEnabled(false);
            }
        });
        
        m_radioButtonCrsDD.setSelection(true);
        
        // Just stick an OK button to the dialog
        Button goButton = new Button( m_DialogShell, SWT.NONE );
        goButton.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, false, false,
                                              2, 1 ) );
        goButton.setText( p_ButtonText );
        // m_okButtonListener already exists here because the base constructor called
        // createOkListener before this body ran.
        goButton.addSelectionListener( m_okButtonListener );
        
        m_DialogShell.pack();
    }

    @Override
    protected void createOkListener()
    {
        m_okButtonListener = new DefaultedSelectionListener()
        {            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Make sure the custom EPSG code is properly formatted if used
                boolean bValidSelections = false;
                
                // A typed code must split on colons into exactly two parts, the first equal to
                // epsg in any letter case and the second an integer: "EPSG:4326" passes, while
                // "EPSG:abc", "EPSG:" and "4326" fail. Choosing from the list needs no check.
                if( m_radioButtonCrsTB.getSelection() == true )
                {
                    String[] codeParts = m_epsgText.getText().split(":");
                    if( codeParts.length == 2 && codeParts[0].toLowerCase().equals("epsg") )
                    {
                        try
                        {
                            Integer.parseInt(codeParts[1]);
                            bValidSelections = true;
                        }
                        catch( NumberFormatException e1){}
                    }      
                }
                else bValidSelections = true;

                if(bValidSelections)
                {
                    // Result layout for listeners: indices 0 and 1 hold the X and Y combo indices,
                    // and index 2 is true when the code was typed. Index 3 then holds the typed
                    // text; otherwise it holds the EPSG combo index.
                    Object[] selections = new Object[4];
                    // Add the selected indices
                    selections[0] = m_xCombo.getSelectionIndex();
                            selections[1] = m_yCombo.getSelectionIndex();
                        
                    if( m_radioButtonCrsTB.getSelection() == true )
                    {
                        selections[2] = true;
                        selections[3] = m_epsgText.getText();
                    }
                    else
                    {
                        selections[2] = false;
                        selections[3] = m_epsgCombo.getSelectionIndex();
                    }
                    
                    close(selections);
                }
                else
                {
                    // Nothing else happens after the message is dismissed, so the dialog stays
                    // open for the code to be corrected.
                    MessageBox errorBox = new MessageBox( m_DialogShell, SWT.ICON_ERROR | SWT.OK );
                    errorBox.setText("Custom EPSG Error");
                    errorBox.setMessage("Looking for something resembling EPSG:4326");
                    errorBox.open();
                }
            }    
        };
    }
}
