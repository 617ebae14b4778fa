/*
 * A resizable, non-blocking JFace dialog that shows a lazily filled tree of catalog entries and
 * reports user actions as property-change events instead of acting on them. createDialog builds
 * the inner Dialog, whose createDialogArea lays out a path field, Add and Remove buttons and the
 * tree, fills the tree from the stored initial entries and only then attaches listeners. Each
 * TreeData is indexed by its getData() key in two maps, so that later calls to setChildren and
 * remove can find the matching TreeItem. Nodes with children get a "Loading..." placeholder child,
 * which setChildren replaces with real children.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.eventproperty.WMSCatalogViewEvent;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.util.TreeData;
import gov.pelvovio.everview.dataviewer.views.interfaces.IWMSCatalogView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class WMSCatalogView extends AbstractJFaceDialog implements
    IWMSCatalogView
{
    /**
     * Created once when the class loads and shared by every instance of the view.
     */
    private static final Image ADD_IMAGE = Images.ADD.createImage();
    private static final Image REMOVE_IMAGE = Images.REMOVE.createImage();

    private Button m_AddButton;
    private Composite m_CatalogContainer;
    private Tree m_CatalogTree;
    private Button m_CloseButton;
    private Button m_InfoButton;
    /**
     * Held until createDialogArea runs, because the tree does not exist when setInitialEntries is
     * called.
     */
    private ImmutableList<TreeData> m_InitialEntries;
    private Button m_LoadButton;
    private Text m_PathText;
    private Button m_RemoveButton;
    private String m_Title;
    /**
     * Keyed by TreeData.getData(), the same key as m_TreeItems, so a duplicate key replaces the
     * earlier entry in both maps.
     */
    private final Map<Object, TreeData> m_TreeData;
    private final Map<Object, TreeItem> m_TreeItems = Maps.newHashMap();

    /**
     * The parent shell comes from ViewUtil, and setBlockOnOpen(false) makes open() return at once
     * instead of waiting for the dialog to close.
     */
    public WMSCatalogView()
    {
        super(ViewUtil.getShell());
        m_TreeData = Maps.newHashMap();
        setInitialSize(new Point(800, 600));
        setBlockOnOpen(false);
    }

    /**
     * Called from createDialogArea only after every widget exists, since it dereferences all of
     * them; each button is tagged under "PROPERTY_NAME" with the event it stands for.
     */
    private void addListeners()
    {
        m_AddButton.addSelectionListener(getSelectionListener());
        m_AddButton.setData(
                "PROPERTY_NAME",
                WMSCatalogViewEvent.ADD_CLICKED);
        m_RemoveButton.addSelectionListener(getSelectionListener());
        m_RemoveButton.setData("PROPERTY_NAME",
                WMSCatalogViewEvent.REMOVE_CLICKED);

        TreeListener treeListener = new TreeAdapter()
        {
            @Override
            public void treeExpanded(TreeEvent p_Event)
            {
                TreeData dataItem = (TreeData) p_Event.item.getData();
                handleTreeExpand(dataItem);
            }
        };
        MouseAdapter treeMouseListener = new MouseAdapter()
        {
            @Override
            public void mouseDoubleClick(MouseEvent event)
            {
                TreeItem[] selection = m_CatalogTree.getSelection();
                if (selection.length > 0)
                {
                    TreeData treeData = (TreeData) selection[0].getData();
                    // A double-click toggles expansion of the first selected item and fires the
                    // expand event whether the item opened or closed.
                    selection[0].setExpanded(!selection[0].getExpanded());
                    if (treeData != null)
                    {
                        handleTreeExpand(treeData);
                    }
                }
            }
        };

        SelectionListener treeSelectionListener = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent p_Event)
            {
                Object i = p_Event.item;
                if (i != null && i instanceof TreeItem)
                {
                    TreeItem treeItem = (TreeItem) i;
                    TreeData dataItem = (TreeData) treeItem.getData();
                    if (dataItem == null)
                    {
                        return;
                    }
                    // Buttons are enabled from the TreeData stored under the item's key, which is
                    // the most recently registered object for that key.
                    TreeData treeData = m_TreeData.get(dataItem.getData());
                    Boolean enabled = treeData.isValidSelection();
                    m_RemoveButton.setEnabled(enabled);
                    m_LoadButton.setEnabled(enabled);
                    m_InfoButton.setEnabled(enabled);

                    // Climbs to the top-level ancestor and shows its text without the first
                    // parenthesised prefix; the greedy pattern turns "(WMS) server" into "server",
                    // and "(a) b (c) d" into "d".
                    TreeItem parent = treeItem;
                    while (parent.getParentItem() != null)
                    {
                        parent = parent.getParentItem();
                    }
                    m_PathText.setText(parent.getText().replaceFirst(
                            "\\(.*\\) ", ""));
                }
            }
        };
        m_CatalogTree.addTreeListener(treeListener);
        m_CatalogTree.addSelectionListener(treeSelectionListener);
        m_CatalogTree.addMouseListener(treeMouseListener);
    }

    @Override
    protected Dialog createDialog(Shell p_ParentShell)
    {
        return new Dialog(p_ParentShell)
        {

            @Override
            protected void createButtonsForButtonBar(Composite p_Parent)
            {
                // Ids 24 and 25 are neither OK nor Cancel, so Dialog's default button handling
                // ignores them and these buttons act only through the shared selection listener.
                m_InfoButton = createButton(p_Parent,
                        25, "&Info", false);
                m_InfoButton.addSelectionListener(getSelectionListener());
                m_InfoButton.setData("PROPERTY_NAME",
                        WMSCatalogViewEvent.INFO_CLICKED);

                m_LoadButton = createButton(p_Parent,
                        24, "&Load", false);
                m_LoadButton.addSelectionListener(getSelectionListener());
                m_LoadButton.setData("PROPERTY_NAME",
                        WMSCatalogViewEvent.LOAD_CLICKED);

                // Close uses OK_ID and is the default button, so its event is fired from okPressed
                // and not from a selection listener.
                m_CloseButton = createButton(p_Parent,
                        IDialogConstants.OK_ID,
                        IDialogConstants.CLOSE_LABEL, true);
                m_CloseButton.setData("PROPERTY_NAME",
                        WMSCatalogViewEvent.OK_CLICKED);
            }

            @Override
            protected Control createDialogArea(Composite p_Parent)
            {
                // Applies a title that setTitle stored before the shell existed.
                if (m_Title != null)
                {
                    getShell().setText(m_Title);
                }
                m_CatalogContainer = (Composite) super
                        .createDialogArea(p_Parent);
                m_CatalogContainer.setLayout(new GridLayout(1, false));

                Composite m_AddRemoveComposite = new Composite(
                        m_CatalogContainer, SWT.NONE);
                m_AddRemoveComposite.setLayoutData(new GridData(
                        SWT.FILL,
                        SWT.FILL, true, false, 1, 1));
                m_AddRemoveComposite.setLayout(new GridLayout(3, false));

                int pathTextStyle = SWT.BORDER | SWT.READ_ONLY;
                m_PathText = new Text(m_AddRemoveComposite, pathTextStyle);
                m_PathText.setLayoutData(new GridData(
                        SWT.FILL,
                        SWT.CENTER, true, false));

                m_AddButton = new Button(m_AddRemoveComposite, SWT.PUSH);
                m_AddButton.setText("&Add");
                m_AddButton.setImage(ADD_IMAGE);
                setButtonLayoutData(m_AddButton);

                m_RemoveButton = new Button(m_AddRemoveComposite, SWT.PUSH);
                m_RemoveButton.setText("&Remove");
                m_RemoveButton.setImage(REMOVE_IMAGE);
                setButtonLayoutData(m_RemoveButton);

                int treeStyle = SWT.BORDER;

                m_CatalogTree = new Tree(m_CatalogContainer, treeStyle);
                m_CatalogTree.setLayoutData(new GridData(
                        SWT.FILL,
                        SWT.FILL, true, true, 1, 1));

                // Filling the tree before addListeners means no listener receives events from the
                // initial population; a null initial list shows the "Catalog empty" item.
                setEntries(m_InitialEntries);
                addListeners();

                return m_CatalogContainer;
            }

            @Override
            protected Point getInitialSize()
            {
                // The size comes from m_This instead of JFace's computed default.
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
                // The OK_CLICKED name is fired before super.okPressed() closes the dialog, so
                // listeners still see live widgets.
                firePropertyChange(
                        String.valueOf(m_CloseButton.getData("PROPERTY_NAME")));
                super.okPressed();
            }
        };
    }

    /**
     * Only a Tree or a TreeItem can be a parent; any other widget is ignored and nothing is
     * recorded in either map.
     */
    private void createTreeItem(Widget p_Parent, TreeData p_Item)
    {
        TreeItem treeItem = null;
        if (p_Parent instanceof Tree)
        {
            treeItem = new TreeItem(((Tree) p_Parent), SWT.NONE);
        }
        else if (p_Parent instanceof TreeItem)
        {
            treeItem = new TreeItem((TreeItem) p_Parent, SWT.NONE);
        }
        else
        {
            // don't understand how else you would create a tree item.
            return;
        }
        treeItem.setText(p_Item.getName());
        treeItem.setData(p_Item);
        treeItem.setImage(p_Item.getImage());
        m_TreeItems.put(p_Item.getData(), treeItem);
        m_TreeData.put(p_Item.getData(), p_Item);
        if (p_Item.hasChildren())
        {
            // The placeholder gives the item an expand arrow before its real children are known.
            createLoadingTreeItem(treeItem);
        }
    }

    /**
     * Returns an empty array when nothing is selected; items are mapped in the tree's selection
     * order.
     */
    @Override
    public TreeData[] getSelection()
    {
        TreeItem[] selection = m_CatalogTree.getSelection();
        TreeData treeData[] = new TreeData[selection.length];
        for (int i = 0; i < selection.length; ++i)
        {
            treeData[i] = (TreeData) selection[i].getData();
        }

        return treeData;
    }

    /**
     * Listeners receive the node's key wrapped in a StructuredSelection, not the TreeData itself.
     */
    private void handleTreeExpand(TreeData p_TreeData)
    {
        firePropertyChange(
                WMSCatalogViewEvent.EXPAND_CLICKED,
                new StructuredSelection(p_TreeData.getData()));
    }

    /**
     * Throws IllegalStateException when the node was never registered; the item's children are
     * removed before the item itself is disposed.
     */
    @Override
    public void remove(TreeData p_Parent)
    {
        TreeItem parent = m_TreeItems.get(p_Parent.getData());
        Preconditions.checkState(parent != null,
                "Could not locate tree item for %s", p_Parent.getName());
        parent.removeAll();
        m_TreeData.remove(p_Parent.getData());
        m_TreeItems.remove(p_Parent.getData());
        parent.dispose();
    }

    @Override
    public void setChildren(TreeData p_Parent,
            ImmutableList<TreeData> p_ValidChildren)
    {
        // Throws IllegalStateException when no item has been registered under the parent's key.
        TreeItem parent = m_TreeItems.get(p_Parent.getData());
        Preconditions.checkState(parent != null,
                "Could not locate tree item for %s", p_Parent.getName());

        // Expansion is read before removeAll, because removing the placeholder can collapse the
        // item.
        boolean isExpanded = parent.getExpanded();
        parent.removeAll();
        // The label is refreshed in case the parent's name changed since it was created.
        parent.setText(p_Parent.getName());
        if (p_ValidChildren.isEmpty())
        {
            // With no children the item count is zero, so the expand arrow disappears.
            parent.setItemCount(0);
        }
        else
        {
            int count = 0;
            for (int i = 0; i < p_ValidChildren.size(); i++)
            {
                createTreeItem(parent, p_ValidChildren.get(i));
            }
            // Restores the expansion state recorded before the old children were removed.
            parent.setExpanded(isExpanded);
        }
    }

    @Override
    public void setEntries(ImmutableList<TreeData> p_Entries)
    {
        // A null or empty list leaves one "Catalog empty" item that has no TreeData attached.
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

    @Override
    public void setInitialEntries(ImmutableList<TreeData> p_InitialEntries)
    {
        m_InitialEntries = p_InitialEntries;
    }

    /**
     * Before the dialog opens there is no shell, so the title is kept for createDialogArea;
     * afterwards it is applied directly.
     */
    @Override
    public void setTitle(String p_Title)
    {
        if (getShell() != null)
        {
            getShell().setText(p_Title);
        }
        else
        {
            m_Title = p_Title;
        }
    }

    /**
     * The placeholder has no data and is not registered in either map, so only removeAll on its
     * parent gets rid of it.
     */
    private static void createLoadingTreeItem(TreeItem p_Parent)
    {
        TreeItem treeItem = new TreeItem(p_Parent, SWT.NONE);
        treeItem.setText("Loading...");
    }
}
