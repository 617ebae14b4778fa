/*
 * A resizable, non-blocking JFace dialog that shows a THREDDS catalog as a lazily filled tree and
 * reports user actions as ThreddsEvent property changes instead of acting on them. Like the WMS
 * catalog view, every TreeData is indexed by its getData() key (the catalog dataset), so that
 * setChildren can find the TreeItem of a parent; nodes with children get a "Loading..."
 * placeholder that setChildren replaces. Expanding a node fires DATASET_EXPAND_CLICKED, Info fires
 * DATASET_INFO_CLICKED and Load (or a double-click on a loadable dataset) fires DATASET_CHOSEN and
 * closes the dialog, each with the dataset wrapped in a StructuredSelection. Closing the dialog any
 * other way fires CANCEL_CLICKED.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.eventproperty.ThreddsEvent;
import gov.pelvovio.everview.dataviewer.util.TreeData;
import gov.pelvovio.everview.dataviewer.views.interfaces.IThreddsCatalogView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * View of a THREDDS catalog's datasets.
 */
public class ThreddsCatalogView extends AbstractJFaceDialog implements IThreddsCatalogView
{
    /**
     * Button id of the Info button; neither OK nor Cancel, so it acts only through its listener.
     */
    private static final int INFO_ID = IDialogConstants.CLIENT_ID + 1;

    private Composite m_CatalogContainer;
    private Tree m_CatalogTree;
    /**
     * Set once a dataset was chosen, so closing the dialog afterwards is not reported as a cancel.
     */
    private boolean m_DatasetChosen;
    private Button m_InfoButton;
    /**
     * Held until the tree exists; setInitialEntries is called before open.
     */
    private List<TreeData> m_InitialEntries;
    private Button m_LoadButton;
    private String m_Title;
    /**
     * Keyed by TreeData.getData(), the same key as m_TreeItems.
     */
    private final Map<Object, TreeData> m_TreeData = Maps.newHashMap();
    private final Map<Object, TreeItem> m_TreeItems = Maps.newHashMap();

    /**
     * The parent shell comes from ViewUtil, and the dialog does not block on open.
     */
    public ThreddsCatalogView()
    {
        super(ViewUtil.getShell());
        setInitialSize(new Point(800, 600));
        setBlockOnOpen(false);
    }

    /**
     * Called from createDialogArea once the tree and the buttons exist.
     */
    private void addListeners()
    {
        m_CatalogTree.addTreeListener(new TreeAdapter()
        {
            @Override
            public void treeExpanded(TreeEvent p_Event)
            {
                Object data = p_Event.item.getData();
                if (data instanceof TreeData)
                {
                    fireDatasetEvent(ThreddsEvent.DATASET_EXPAND_CLICKED, (TreeData) data);
                }
            }
        });

        m_CatalogTree.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent p_Event)
            {
                updateButtons();
            }
        });

        m_CatalogTree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDoubleClick(MouseEvent p_Event)
            {
                TreeData selected = getSelectedTreeData();
                if (selected == null)
                {
                    return;
                }

                if (Boolean.TRUE.equals(selected.isValidSelection()))
                {
                    // A loadable dataset is chosen directly.
                    chooseSelectedDataset();
                }
                else if (Boolean.TRUE.equals(selected.hasChildren()))
                {
                    // A folder is toggled; opening it asks for its children.
                    TreeItem item = m_CatalogTree.getSelection()[0];
                    item.setExpanded(!item.getExpanded());
                    if (item.getExpanded())
                    {
                        fireDatasetEvent(ThreddsEvent.DATASET_EXPAND_CLICKED, selected);
                    }
                }
            }
        });

        m_InfoButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent p_Event)
            {
                TreeData selected = getSelectedTreeData();
                if (selected != null && Boolean.TRUE.equals(selected.isValidSelection()))
                {
                    fireDatasetEvent(ThreddsEvent.DATASET_INFO_CLICKED, selected);
                }
            }
        });
    }

    /**
     * Fires DATASET_CHOSEN for the selected dataset and closes the dialog.
     */
    private void chooseSelectedDataset()
    {
        TreeData selected = getSelectedTreeData();
        if (selected == null || !Boolean.TRUE.equals(selected.isValidSelection()))
        {
            setErrorMessage("Select a dataset to load.");
            return;
        }

        m_DatasetChosen = true;
        fireDatasetEvent(ThreddsEvent.DATASET_CHOSEN, selected);
        m_Dialog.close();
    }

    @Override
    protected Dialog createDialog(Shell p_ParentShell)
    {
        return new Dialog(p_ParentShell)
        {
            @Override
            public boolean close()
            {
                // Any close that did not choose a dataset counts as a cancel; it is fired while
                // the widgets still exist.
                if (!m_DatasetChosen && getShell() != null && !getShell().isDisposed())
                {
                    firePropertyChange(ThreddsEvent.CANCEL_CLICKED);
                }
                return super.close();
            }

            @Override
            protected void createButtonsForButtonBar(Composite p_Parent)
            {
                m_InfoButton = createButton(p_Parent, INFO_ID, "&Info", false);
                m_LoadButton = createButton(p_Parent, IDialogConstants.OK_ID, "&Load", true);
                createButton(p_Parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
                updateButtons();
            }

            @Override
            protected Control createDialogArea(Composite p_Parent)
            {
                // Applies a title that setTitle stored before the shell existed.
                if (m_Title != null)
                {
                    getShell().setText(m_Title);
                }
                m_DatasetChosen = false;

                m_CatalogContainer = (Composite) super.createDialogArea(p_Parent);
                m_CatalogContainer.setLayout(new GridLayout(1, false));

                m_CatalogTree = new Tree(m_CatalogContainer, SWT.BORDER | SWT.SINGLE);
                m_CatalogTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

                // Filled before the listeners are attached, so the initial population fires
                // nothing.
                setEntries(m_InitialEntries);

                return m_CatalogContainer;
            }

            @Override
            protected Control createContents(Composite p_Parent)
            {
                // The button bar is built after the dialog area, so listeners are attached once
                // both exist.
                Control contents = super.createContents(p_Parent);
                addListeners();
                return contents;
            }

            @Override
            protected Point getInitialSize()
            {
                return m_This.getInitialSize();
            }

            @Override
            protected boolean isResizable()
            {
                return true;
            }

            @Override
            protected void okPressed()
            {
                chooseSelectedDataset();
            }
        };
    }

    /**
     * Only a Tree or a TreeItem can be a parent; any other widget is ignored.
     */
    private void createTreeItem(Widget p_Parent, TreeData p_Item)
    {
        TreeItem treeItem;
        if (p_Parent instanceof Tree)
        {
            treeItem = new TreeItem((Tree) p_Parent, SWT.NONE);
        }
        else if (p_Parent instanceof TreeItem)
        {
            treeItem = new TreeItem((TreeItem) p_Parent, SWT.NONE);
        }
        else
        {
            return;
        }
        treeItem.setText(p_Item.getName());
        treeItem.setData(p_Item);
        treeItem.setImage(p_Item.getImage());
        m_TreeItems.put(p_Item.getData(), treeItem);
        m_TreeData.put(p_Item.getData(), p_Item);
        if (Boolean.TRUE.equals(p_Item.hasChildren()))
        {
            // The placeholder gives the item an expand arrow before its children are known.
            TreeItem loading = new TreeItem(treeItem, SWT.NONE);
            loading.setText("Loading...");
        }
    }

    /**
     * Wraps the node's key (the dataset) in a StructuredSelection as the event's value.
     */
    private void fireDatasetEvent(ThreddsEvent p_Event, TreeData p_TreeData)
    {
        firePropertyChange(p_Event, new StructuredSelection(p_TreeData.getData()));
    }

    /**
     * @return The TreeData of the first selected item, or null when nothing (or the placeholder)
     *         is selected.
     */
    private TreeData getSelectedTreeData()
    {
        if (m_CatalogTree == null || m_CatalogTree.isDisposed())
        {
            return null;
        }
        TreeItem[] selection = m_CatalogTree.getSelection();
        if (selection.length == 0 || !(selection[0].getData() instanceof TreeData))
        {
            return null;
        }
        return (TreeData) selection[0].getData();
    }

    /**
     * Brings an already open dialog to the front instead of building a second one.
     */
    @Override
    public int open()
    {
        Shell shell = getShell();
        if (shell != null && !shell.isDisposed())
        {
            shell.setVisible(true);
            shell.setActive();
            return Window.OK;
        }

        return super.open();
    }

    @Override
    public void setChildren(TreeData p_Parent, List<TreeData> p_Children)
    {
        TreeItem parent = m_TreeItems.get(p_Parent.getData());
        Preconditions.checkState(parent != null && !parent.isDisposed(),
                "Could not locate tree item for %s", p_Parent.getName());

        // Expansion is read before removeAll, because removing the placeholder can collapse the
        // item.
        boolean isExpanded = parent.getExpanded();
        parent.removeAll();
        parent.setText(p_Parent.getName());
        parent.setImage(p_Parent.getImage());
        parent.setData(p_Parent);
        m_TreeData.put(p_Parent.getData(), p_Parent);

        if (p_Children.isEmpty())
        {
            parent.setItemCount(0);
        }
        else
        {
            for (TreeData child : p_Children)
            {
                createTreeItem(parent, child);
            }
            parent.setExpanded(isExpanded);
        }
        updateButtons();
    }

    /**
     * Replaces the whole tree. A null or empty list leaves one "Catalog empty" item.
     */
    private void setEntries(List<TreeData> p_Entries)
    {
        m_CatalogTree.removeAll();
        m_TreeItems.clear();
        m_TreeData.clear();
        if (p_Entries == null || p_Entries.isEmpty())
        {
            TreeItem treeItem = new TreeItem(m_CatalogTree, SWT.NONE);
            treeItem.setText("Catalog empty");
        }
        else
        {
            for (TreeData item : p_Entries)
            {
                createTreeItem(m_CatalogTree, item);
            }
        }
    }

    /**
     * Stored for the tree that open builds; when the dialog is already open, the tree is refilled
     * at once.
     */
    @Override
    public void setInitialEntries(List<TreeData> p_InitialEntries)
    {
        m_InitialEntries = p_InitialEntries;
        if (m_CatalogTree != null && !m_CatalogTree.isDisposed())
        {
            setEntries(p_InitialEntries);
            updateButtons();
        }
    }

    /**
     * Before the dialog opens there is no shell, so the title is kept for createDialogArea.
     */
    @Override
    public void setTitle(String p_Title)
    {
        m_Title = p_Title;
        if (getShell() != null && !getShell().isDisposed())
        {
            getShell().setText(p_Title);
        }
    }

    /**
     * Info and Load are enabled only for a dataset that can be loaded.
     */
    private void updateButtons()
    {
        TreeData selected = getSelectedTreeData();
        boolean enabled = selected != null && Boolean.TRUE.equals(selected.isValidSelection());
        if (m_InfoButton != null && !m_InfoButton.isDisposed())
        {
            m_InfoButton.setEnabled(enabled);
        }
        if (m_LoadButton != null && !m_LoadButton.isDisposed())
        {
            m_LoadButton.setEnabled(enabled);
        }
    }
}
