/*
 * Builds a non-modal dialog with two single-selection tables: one lists THREDDS server catalog
 * entries and the other lists recently loaded datasets, each under a header row of a label and
 * action buttons. The widgets exist only once the wrapped JFace dialog runs createDialogArea. That
 * method builds them top to bottom and then wires every button, table selection and table
 * double-click to report a ThreddsEvent. Callers drive the view through its interface: they feed
 * rows with the set...Entries methods, read the chosen row back, toggle button enablement and ask
 * for a catalog URL through a validating prompt. A title set before the shell exists is kept and
 * applied when the dialog area is built.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import gov.pelvovio.everview.dataviewer.eventproperty.ThreddsEvent;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsDatasetEntry;
import gov.pelvovio.everview.dataviewer.util.thredds.ThreddsServerEntry;
import gov.pelvovio.everview.dataviewer.views.interfaces.IThreddsServerListAndDatasetHistoryView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.collect.StructuredSelectionIterable;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * View of the THREDDS servers and dataset history tables.
 * 
 */
public class ThreddsServerListAndDatasetHistoryView extends AbstractJFaceDialog implements IThreddsServerListAndDatasetHistoryView
{
    /**
     * Add Icon image.
     */
    private static final Image ADD_IMAGE = Images.ADD.createImage();

    /**
     * Edit Icon image.
     */
    private static final Image EDIT_IMAGE = Images.EDIT.createImage();

    /**
     * File navigator Icon image.
     */
    private static final Image FILENAV_IMAGE = Images.FILENAV.createImage();

    /**
     * Forward Icon image.
     */
    private static final Image FORWARD_IMAGE = Images.FORWARD.createImage();

    /**
     * Remove Icon image.
     */
    private static final Image REMOVE_IMAGE = Images.REMOVE.createImage();

    /**
     * Margin padding for the THREDDS servers and dataset history tables.
     */
    private static final int TABLE_MARGIN_PADDING = 30;

    /**
     * The button used to add a THREDDS server.
     */
    private Button m_AddServerButton;

    /**
     * The button used to browse the selected THREDDS server.
     */
    private Button m_BrowseServerButton;

    /**
     * The button used to edit the selected THREDDS server.
     */
    private Button m_EditServerButton;

    /**
     * The THREDDS dataset history {@code Composite}.
     */
    private Composite m_HistoryComposite;

    /**
     * The THREDDS dataset history table viewer.
     */
    private TableViewer m_HistoryTableViewer;

    /**
     * Builds a THREDDS Dataset history table viewer column data.
     * 
     * @return The THREDDS Dataset history table viewer column data.
     */
    private static ITableViewerData<ThreddsDatasetEntry> createHistoryTableViewerData()
    {
        // Supplies the history table's column model; the table shows its columns in the order
        // getColumnData returns them.
        return new AbstractTableViewerData<ThreddsDatasetEntry>() {
            /**
             * Builds the THREDDS Dataset name table viewer column data.
             * 
             * @return The THREDDS Dataset name table viewer column data.
             */
            private ITableViewerColumnData<ThreddsDatasetEntry> createNameColumn()
            {
                // Read-only column whose cells show the dataset name and which sorts by that name.
                return new ReadOnlyTableViewerColumnData<ThreddsDatasetEntry>() {
                    @Override
                    public int compare(boolean p_IsNatural, ThreddsDatasetEntry p_Item1, ThreddsDatasetEntry p_Item2)
                    {
                        // p_IsNatural picks the direction: with true, "alpha" sorts before "beta";
                        // with false, the reversed ordering puts "beta" first.
                        return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse()).compare(p_Item1.getName(),
                                p_Item2.getName());
                    }

                    public String getText()
                    {
                        return "Name";
                    }

                    @Override
                    public Object getValue(ThreddsDatasetEntry p_Element)
                    {
                        return p_Element.getName();
                    }

                    // The two history columns at 385 each total 770, the same width as the single
                    // server URL column, so both tables fill the same width.
                    public int getWidth()
                    {
                        return 385;
                    }
                };
            }

            /**
             * Builds the THREDDS Dataset URL table viewer column data.
             * 
             * @return The THREDDS Dataset URL table viewer column data.
             */
            private ITableViewerColumnData<ThreddsDatasetEntry> createURLColumn()
            {
                return new ReadOnlyTableViewerColumnData<ThreddsDatasetEntry>() {
                    @Override
                    public int compare(boolean p_IsNatural, ThreddsDatasetEntry p_Item1, ThreddsDatasetEntry p_Item2)
                    {
                        // Uses the same ascending or descending switch as the name column, applied
                        // to the getDatasetURL values.
                        return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse()).compare(p_Item1.getDatasetURL(),
                                p_Item2.getDatasetURL());
                    }

                    public String getText()
                    {
                        return "URL";
                    }

                    @Override
                    public Object getValue(ThreddsDatasetEntry p_Element)
                    {
                        return p_Element.getDatasetURL();
                    }

                    public int getWidth()
                    {
                        return 385;
                    }
                };
            }

            // The URL column is added before the name column, so URL is the leftmost column of the
            // history table.
            public ImmutableList<ITableViewerColumnData<ThreddsDatasetEntry>> getColumnData()
            {
                ImmutableList.Builder<ITableViewerColumnData<ThreddsDatasetEntry>> builder = ImmutableList.builder();
                builder.add(createURLColumn());
                builder.add(createNameColumn());
                return builder.build();
            }
        };
    }

    /**
     * Creates a THREDDS Servers table viewer data.
     * 
     * @return The THREDDS Servers table viewer data.
     */
    private static ITableViewerData<ThreddsServerEntry> createServersTableViewerData()
    {
        // Column model for the servers table, which has only a URL column.
        return new AbstractTableViewerData<ThreddsServerEntry>() {
            /**
             * Builds the THREDDS Server URL table viewer column data.
             * 
             * @return The THREDDS Server URL table viewer column data.
             */
            private ITableViewerColumnData<ThreddsServerEntry> createURLColumn()
            {
                return new ReadOnlyTableViewerColumnData<ThreddsServerEntry>() {
                    @Override
                    public int compare(boolean p_IsNatural, ThreddsServerEntry p_Item1, ThreddsServerEntry p_Item2)
                    {
                        // Sorts servers by the natural order of their getURL values, reversed when
                        // p_IsNatural is false.
                        return (p_IsNatural ? Ordering.natural() : Ordering.natural().reverse()).compare(p_Item1.getURL(), p_Item2.getURL());
                    }

                    public String getText()
                    {
                        return "URL";
                    }

                    @Override
                    public Object getValue(ThreddsServerEntry p_Element)
                    {
                        return p_Element.getURL();
                    }

                    public int getWidth()
                    {
                        // The only column in the servers table takes the full 770 width that the
                        // two history columns share.
                        return 770;
                    }
                };
            }

            public ImmutableList<ITableViewerColumnData<ThreddsServerEntry>> getColumnData()
            {
                ImmutableList.Builder<ITableViewerColumnData<ThreddsServerEntry>> builder = ImmutableList.builder();
                builder.add(createURLColumn());
                return builder.build();
            }
        };
    }

    /**
     * Flag representing whether or not the THREDDS server and dataset history table has ever been opened in this instance.
     */
    private Boolean m_IsOpen = false;

    /**
     * The button used to load selected THREDDS dataset.
     */
    private Button m_LoadHistoryButton;

    /**
     * The parent composite for this Control.
     */
    private Composite m_ParentContainer;

    /**
     * The button used to remove selected THREDDS servers
     */
    private Button m_RemoveServerButton;

    /**
     * The THREDDS servers {@code Composite}.
     */
    private Composite m_ServersComposite;

    /**
     * The THREDDS servers table viewer.
     */
    private TableViewer m_ServersTableViewer;

    /**
     * The THREDDS dataset {@code Label}.
     */
    private Label m_ThreddsHistoryLabel;

    /**
     * The THREDDS servers {@code Label}.
     */
    private Label m_ThreddsServersLabel;

    /**
     * Title of the THREDDS servers and history dataset table dialog.
     */
    private String m_Title;

    /**
     * Creates the THREDDS Servers and Dataset History dialog.
     */
    public ThreddsServerListAndDatasetHistoryView()
    {
        super(ViewUtil.getShell());

        // 800 by 600 pixels; the inner Dialog's getInitialSize reads this back through m_This.
        setInitialSize(new Point(800, 600));
        // Non-blocking, so open returns while the dialog stays up, and user actions reach callers
        // only through the fired events rather than through a return code.
        setBlockOnOpen(false);
    }

    /**
     * Adds listeners for the THREDDS Servers and Dataset History Tables.
     */
    private void addListeners()
    {
        // Each button gets a listener from getSelectionListener(), and its ThreddsEvent is stored
        // on the widget under the "PROPERTY_NAME" key. The same key is used on every control wired
        // in this method.
        m_AddServerButton.addSelectionListener(getSelectionListener());
        m_AddServerButton.setData("PROPERTY_NAME", ThreddsEvent.ADD_SERVER_CLICKED);

        m_BrowseServerButton.addSelectionListener(getSelectionListener());
        m_BrowseServerButton.setData("PROPERTY_NAME", ThreddsEvent.BROWSE_SERVER_CLICKED);

        m_EditServerButton.addSelectionListener(getSelectionListener());
        m_EditServerButton.setData("PROPERTY_NAME", ThreddsEvent.EDIT_SERVER_CLICKED);

        m_RemoveServerButton.addSelectionListener(getSelectionListener());
        m_RemoveServerButton.setData("PROPERTY_NAME", ThreddsEvent.REMOVE_SERVER_CLICKED);

        m_LoadHistoryButton.addSelectionListener(getSelectionListener());
        m_LoadHistoryButton.setData("PROPERTY_NAME", ThreddsEvent.LOAD_HISTORY_CLICKED);

        m_ServersTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent p_Event)
            {
                // Fires on any change to the servers selection, including when it is cleared. The
                // event carries no entry; the current row is available from
                // getSelectedThreddsServerEntry.
                firePropertyChange(ThreddsEvent.SERVER_SELECTION_CHANGED);
            }
        });

        m_HistoryTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent p_Event)
            {
                // Fires on any change to the history selection; the current row is available from
                // getSelectedThreddsDatasetEntry.
                firePropertyChange(ThreddsEvent.HISTORY_SELECTION_CHANGED);
            }
        });

        // A double-click on the servers table is tagged with BROWSE_SERVER_CLICKED, the same event
        // as the Browse button, so both gestures report one action.
        m_ServersTableViewer.getTable().addMouseListener(getMouseDoubleClickListener());
        m_ServersTableViewer.getTable().setData("PROPERTY_NAME", ThreddsEvent.BROWSE_SERVER_CLICKED);

        // Likewise, a double-click on the history table reports LOAD_HISTORY_CLICKED, matching the
        // Load button.
        m_HistoryTableViewer.getTable().addMouseListener(getMouseDoubleClickListener());
        m_HistoryTableViewer.getTable().setData("PROPERTY_NAME", ThreddsEvent.LOAD_HISTORY_CLICKED);
    }

    /**
     * Closes the wrapped JFace dialog held in m_Dialog. m_IsOpen is not reset here, so a later
     * open call will not show the dialog again.
     */
    @Override
    public void close()
    {
        m_Dialog.close();
    }

    @Override
    protected Dialog createDialog(Shell p_ParentShell)
    {
        return new Dialog(p_ParentShell) {
            @Override
            protected void createButtonsForButtonBar(Composite p_Parent)
            {
                // This is the only button in the bar. It uses OK_ID with the Close label and is
                // the default button, so Enter triggers it, and it fires CLOSE_CLICKED in addition
                // to the dialog's own OK handling.
                createButton(p_Parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true).addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        firePropertyChange(ThreddsEvent.CLOSE_CLICKED);
                    }
                });
            }

            @Override
            protected Control createDialogArea(Composite p_Parent)
            {
                // Applies a title that setTitle stored before the shell existed; titles set later
                // go straight to the shell.
                if (m_Title != null)
                {
                    super.getShell().setText(m_Title);
                }

                // The superclass returns the standard dialog-area composite, so the servers
                // header, servers table, history header and history table stack vertically in the
                // order they are created below.
                m_ParentContainer = (Composite) super.createDialogArea(p_Parent);

                m_ServersComposite = new Composite(m_ParentContainer, SWT.NONE);
                // Five columns hold the label plus the four server buttons in a single row.
                GridLayout gl = new GridLayout(5, false);
                gl.marginHeight = 0;
                gl.marginWidth = 0;
                m_ServersComposite.setLayout(gl);
                GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
                m_ServersComposite.setLayoutData(gd);

                m_ThreddsServersLabel = new Label(m_ServersComposite, SWT.NONE);
                m_ThreddsServersLabel.setText(" THREDDS Servers:");
                gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
                // The label grabs the excess horizontal space, which pushes the buttons to the
                // right end of the row.
                m_ThreddsServersLabel.setLayoutData(gd);

                gd = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
                // The 100-pixel width hint gives every header button the same width whatever its
                // text.
                gd.widthHint = 100;

                m_AddServerButton = new Button(m_ServersComposite, SWT.NONE);
                m_AddServerButton.setLayoutData(gd);
                m_AddServerButton.setImage(ADD_IMAGE);
                m_AddServerButton.setToolTipText("Add Server");
                // The ampersand makes the next letter a mnemonic, so Alt+A activates Add; Browse,
                // Edit, Remove and Load follow the same pattern.
                m_AddServerButton.setText("&Add");

                m_BrowseServerButton = new Button(m_ServersComposite, SWT.NONE);
                m_BrowseServerButton.setLayoutData(gd);
                m_BrowseServerButton.setImage(FILENAV_IMAGE);
                m_BrowseServerButton.setToolTipText("Browse the THREDDS catalog");
                m_BrowseServerButton.setText("&Browse");

                m_EditServerButton = new Button(m_ServersComposite, SWT.NONE);
                m_EditServerButton.setLayoutData(gd);
                m_EditServerButton.setImage(EDIT_IMAGE);
                m_EditServerButton.setToolTipText("Edit entry");
                m_EditServerButton.setText("&Edit");

                m_RemoveServerButton = new Button(m_ServersComposite, SWT.NONE);
                m_RemoveServerButton.setLayoutData(gd);
                m_RemoveServerButton.setImage(REMOVE_IMAGE);
                m_RemoveServerButton.setToolTipText("Remove entry");
                m_RemoveServerButton.setText("&Remove");

                ITableViewerData<ThreddsServerEntry> serversTableViewerData = createServersTableViewerData();
                // SWT.SINGLE allows at most one selected row, and FULL_SELECTION highlights the
                // whole row. The table grabs space in both directions, so the two tables share any
                // extra height.
                m_ServersTableViewer = TableViewerUtil.createTableViewer(m_ParentContainer, SWT.FULL_SELECTION | SWT.SINGLE, new GridData(
                        SWT.FILL, SWT.FILL, true, true, 1, 1), serversTableViewerData);

                m_HistoryComposite = new Composite(m_ParentContainer, SWT.NONE);
                // Two columns hold the history label and the Load button.
                gl = new GridLayout(2, false);
                gl.marginHeight = 0;
                gl.marginWidth = 0;
                m_HistoryComposite.setLayout(gl);
                gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
                m_HistoryComposite.setLayoutData(gd);

                m_ThreddsHistoryLabel = new Label(m_HistoryComposite, SWT.NONE);
                m_ThreddsHistoryLabel.setText("Recent Datasets:");
                gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
                m_ThreddsHistoryLabel.setLayoutData(gd);

                gd = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
                gd.widthHint = 100;

                m_LoadHistoryButton = new Button(m_HistoryComposite, SWT.NONE);
                m_LoadHistoryButton.setLayoutData(gd);
                m_LoadHistoryButton.setImage(FORWARD_IMAGE);
                m_LoadHistoryButton.setToolTipText("Load Dataset");
                m_LoadHistoryButton.setText("&Load");

                ITableViewerData<ThreddsDatasetEntry> historyTableViewerData = createHistoryTableViewerData();
                m_HistoryTableViewer = TableViewerUtil.createTableViewer(m_ParentContainer, SWT.FULL_SELECTION | SWT.SINGLE, new GridData(
                        SWT.FILL, SWT.FILL, true, true, 1, 1), historyTableViewerData);

                // Must run last, because it dereferences every button and both table viewers, and
                // those exist only from this point.
                addListeners();

                return m_ParentContainer;
            }

            @Override
            protected Point getInitialSize()
            {
                // Uses the outer view's initial size, the 800 by 600 set in the constructor,
                // instead of the size JFace would compute from the contents.
                return m_This.getInitialSize();
            }
        };
    }

    @Override
    public Optional<ThreddsDatasetEntry> getSelectedThreddsDatasetEntry()
    {
        // Wraps the viewer selection as an iterable and copies it into a list; an empty selection
        // yields Optional.empty().
        StructuredSelectionIterable<ThreddsDatasetEntry> selection = StructuredSelectionIterable.of(m_HistoryTableViewer.getSelection());
        List<ThreddsDatasetEntry> selectionList = Lists.newArrayList(selection);
        if (selectionList.isEmpty())
        {
            return Optional.empty();
        }
        // Because the table is SWT.SINGLE, the list holds at most one element, so taking the first
        // is the whole selection.
        ThreddsDatasetEntry firstElement = selectionList.get(0);
        return Optional.of(firstElement);
    }

    @Override
    public Optional<ThreddsServerEntry> getSelectedThreddsServerEntry()
    {
        // Same approach as the history lookup, applied to the servers table.
        StructuredSelectionIterable<ThreddsServerEntry> selection = StructuredSelectionIterable.of(m_ServersTableViewer.getSelection());
        List<ThreddsServerEntry> selectionList = Lists.newArrayList(selection);
        if (selectionList.isEmpty())
        {
            return Optional.empty();
        }
        ThreddsServerEntry firstElement = selectionList.get(0);
        return Optional.of(firstElement);
    }

    @Override
    public Integer indexOf(ThreddsDatasetEntry p_Item)
    {
        // Expects the Object[] input stored by setThreddsDatasetEntries. The lookup matches
        // entries with equals and returns -1 when the item is not among the rows.
        Object[] input = Object[].class.cast(m_HistoryTableViewer.getInput());

        return Arrays.asList(input).indexOf(p_Item);
    }

    @Override
    public Integer indexOf(ThreddsServerEntry p_Item)
    {
        // Expects the Object[] input stored by setThreddsServerEntries and returns -1 when the
        // item is absent.
        Object[] input = Object[].class.cast(m_ServersTableViewer.getInput());

        return Arrays.asList(input).indexOf(p_Item);
    }

    @Override
    public int open()
    {
        // Only the first call opens the dialog and returns super.open()'s code. This class never
        // sets m_IsOpen back to false, so every later call, even after close, returns -1 and shows
        // nothing.
        if (!m_IsOpen)
        {
            m_IsOpen = true;
            return super.open();
        }

        return -1;
    }

    @Override
    public String promptForServerName(String p_Title, String p_Message, String p_InitialValue)
    {
        // Opens a prompt on the ViewUtil shell whose validator runs on each edit. A returned
        // message is shown and keeps OK disabled; null accepts the text.
        InputDialog inputDialog = new InputDialog(ViewUtil.getShell(), p_Title, p_Message, p_InitialValue, new IInputValidator() {
            @Override
            public String isValid(String newText)
            {
                try
                {
                    // The URL is built only to test that the text parses. Text without a
                    // recognised protocol, such as a bare host and path, throws
                    // MalformedURLException, whose message is logged and shown in the prompt.
                    new URL(newText);
                }
                catch (MalformedURLException e)
                {
                    log.warn("Unable to create URL " + newText, e);
                    return e.getMessage();
                }

                // A suffix test on the lower-cased text: a path ending in "catalog.XML" passes,
                // while one ending in ".html" is rejected with this message.
                if (!newText.toLowerCase().endsWith("xml"))
                {
                    return "Catalog path should be to an XML document.";
                }

                return null;
            }
        });

        // Unlike the main dialog, the prompt blocks, so getValue below is read only after the user
        // has closed it.
        inputDialog.setBlockOnOpen(true);

        inputDialog.open();

        // InputDialog returns null when the prompt is cancelled; otherwise it returns the text
        // that passed validation.
        return inputDialog.getValue();
    }

    @Override
    public void setAddEnabled(boolean p_Enabled)
    {
        // These enablement setters use widgets created in createDialogArea, so they apply only
        // after the dialog has been opened.
        m_AddServerButton.setEnabled(p_Enabled);
    }

    @Override
    public void setBrowseEnabled(boolean p_Enabled)
    {
        m_BrowseServerButton.setEnabled(p_Enabled);
    }

    @Override
    public void setEditEnabled(boolean p_Enabled)
    {
        m_EditServerButton.setEnabled(p_Enabled);
    }

    @Override
    public void setLoadEnabled(boolean p_Enabled)
    {
        m_LoadHistoryButton.setEnabled(p_Enabled);
    }

    @Override
    public void setRemoveEnabled(boolean p_Enabled)
    {
        m_RemoveServerButton.setEnabled(p_Enabled);
    }

    @Override
    public void setThreddsDatasetEntries(ImmutableList<ThreddsDatasetEntry> p_InitialEntries)
    {
        // Stored as an Object[] because indexOf casts the viewer input back to that type; setting
        // new input refreshes the table rows.
        m_HistoryTableViewer.setInput(p_InitialEntries.toArray());
    }

    @Override
    public void setThreddsServerEntries(ImmutableList<ThreddsServerEntry> p_InitialEntries)
    {
        // Also kept as an Object[] so the server indexOf can cast it back.
        m_ServersTableViewer.setInput(p_InitialEntries.toArray());
    }

    @Override
    public void setTitle(String p_Title)
    {
        // getShell is null until the dialog is created; in that case the title is kept in m_Title
        // for createDialogArea to apply.
        if (getShell() != null)
        {
            getShell().setText(p_Title);
        }
        else
        {
            m_Title = p_Title;
        }
    }
}
