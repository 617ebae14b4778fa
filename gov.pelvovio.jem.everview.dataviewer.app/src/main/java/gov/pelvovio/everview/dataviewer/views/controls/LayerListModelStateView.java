/*
 * Shows the globe's layers in an SWT check tree with three fixed roots: the featured data layer,
 * supporting shapefile and web map service layers, and base layers. The panel can float over the
 * globe or sit inside an expand bar. Callers must call setParent and then createView, which builds
 * the widgets and wires their listeners. After that, the add, remove and set methods rebuild
 * branches and record domain objects in bidirectional maps, so tree items and layers can be found
 * from either side. Checking an item fires the property event stored on that item, and
 * updateTreeItemStates pushes checked and grayed states up to each root. setLayoutData sizes and
 * places the panel, often run later through delayedLayout, and a popup menu rebuilt on every show
 * offers general and selection-specific actions.
 */
package gov.pelvovio.everview.dataviewer.views.controls;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.layers.AnnotationLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.pelvovio.everview.dataviewer.eventproperty.LayerListViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.ModelStateIOViewEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.SupportingDataEvent;
import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.everview.dataviewer.views.classes.AbstractEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IEverVIEWDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.IFloatingCompositeInternal;
import gov.pelvovio.everview.dataviewer.views.interfaces.ILayerListModelStateView;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LayerType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.LoaderType;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.internal.constants.Align;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.numbers.Numbers;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.util.classes.Hover;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;


/**
 * The view keeps no layer model beyond the tree itself. Each item holds its domain object as
 * default data, the event to fire under "PROPERTY_NAME", and its full text under TOOLTIP_DATA. The
 * displayed name sits under the key String.valueOf(String.class), which evaluates to "class
 * java.lang.String".
 */
public class LayerListModelStateView extends AbstractEverVIEWView
    implements ILayerListModelStateView
{

  //--------------------
  // Internal Enums
  //--------------------

  private enum ContextualAction
  {
    /**
     * Each action pairs the event fired from the popup menu with its icon. EnumSet iteration
     * follows this declaration order, so the menu always lists Configure, Focus, Remove in that
     * order.
     */
    CONFIGURE (LayerListViewEvent.ENTRY_CONFIGURE , FOLDER_IMAGE),
    FOCUS     (LayerListViewEvent.ENTRY_FOCUSED   , FOCUS_DATA_IMAGE),
    REMOVE    (LayerListViewEvent.ENTRY_REMOVED   , DELETE_IMAGE);


    //--------------------
    // Members
    //--------------------

    private final Image m_Image;
    /**
     * Event constant stored under "PROPERTY_NAME" on the menu item, so the shared selection
     * listener receives the event to fire.
     */
    private final Object m_PropertyEvent;


    //--------------------
    // Internal Methods
    //--------------------

    /**
     * Initialize the action with provided values.
     * @param p_EventType
     * @param p_Image
     */
    private ContextualAction(Object p_EventType, Image p_Image)
    {
      m_PropertyEvent = p_EventType;
      m_Image = p_Image;
    }


    public Image getImage()
    {
      return m_Image;
    }


    public Object getPropertyEvent()
    {
      return m_PropertyEvent;
    }


    /**
     * Return descriptive text for a specific layer.
     * @param p_LayerName to format text with
     * @return String
     */
    public String getText(String p_LayerName)
    {
      // Menu text comes from the constant's own name, lower-cased and then capitalized; REMOVE
      // with layer name "Roads" gives "Remove Roads". Renaming a constant therefore changes the
      // visible menu text.
      String type = StringUtils.capitalize(String.valueOf(this).toLowerCase());
      return String.format("%s %s", type, p_LayerName);
    }
  }


  /**
   * Actions offered both as toolbar labels and as popup menu entries. The shapefile and WMS
   * entries appear only in the menu, because createView drops them from the toolbar.
   */
  private enum GeneralAction
  {
    /**
     * Each constant overrides getOrder with a distinct value, and valuesSorted depends on these
     * staying unique.
     */
    OPEN_DATA           ("Open Dataset"               , ModelStateIOViewEvent.OPEN_DATA_CLICKED       , Images.getSystemImage(Images.OPEN_NETCDF        , 20)) { @Override public int getOrder() { return 0; } },
    OPEN_STATE          ("Load Globe State File"      , ModelStateIOViewEvent.OPEN_GLOBE_STATE_CLICKED, Images.getSystemImage(Images.OPEN_EVERVIEW_STATE, 20)) { @Override public int getOrder() { return 4; } },
    OPEN_SUPPORTING     ("Add Supporting Layer"       , ModelStateIOViewEvent.OPEN_SUPPORTING_DATA_CLICKED , Images.getSystemImage(Images.OPEN_WMS, 20)) { @Override public int getOrder() { return 1; } },
    OPEN_SUPPORTING_SHP ("Add Supporting Layer: " + SupportingDataEvent.OPEN_SHP.getDescription()         , SupportingDataEvent.OPEN_SHP                 , Images.getSystemImage(Images.OPEN_WMS, 20)) { @Override public int getOrder() { return 2; } },
    OPEN_SUPPORTING_WMS ("Add Supporting Layer: " + SupportingDataEvent.OPEN_WMS.getDescription()         , SupportingDataEvent.OPEN_WMS                 , Images.getSystemImage(Images.OPEN_WMS, 20)) { @Override public int getOrder() { return 3; } },
    SAVE_STATE          ("Save Globe State File"      , ModelStateIOViewEvent.SAVE_GLOBE_STATE_CLICKED     , Images.getSystemImage(Images.SAVE_EVERVIEW_STATE, 20)) { @Override public int getOrder() { return 5; } },
    ;


    /**
     * Builds a new set ordered by getOrder rather than by declaration order: OPEN_DATA,
     * OPEN_SUPPORTING, OPEN_SUPPORTING_SHP, OPEN_SUPPORTING_WMS, OPEN_STATE, SAVE_STATE. The
     * comparator treats equal orders as the same element, so two constants with the same order
     * would collapse into one.
     */
    public static SortedSet<GeneralAction> valuesSorted()
    {
      SortedSet<GeneralAction> values = new TreeSet<LayerListModelStateView.GeneralAction>((x, y) ->
          Integer.compare(x.getOrder(), y.getOrder()));
      values.addAll(Arrays.asList(GeneralAction.values()));
      return values;
    }


    //--------------------
    // Members
    //--------------------

    private final Image m_Image;
    /**
     * Either a ModelStateIOViewEvent or a SupportingDataEvent; populateMenu checks which of the
     * two it is to decide how to fire it.
     */
    private final Object m_PropertyEvent;
    /**
     * Serves both as the toolbar label's tooltip and as the menu item's text.
     */
    private final String m_ToolTip;


    //--------------------
    // Internal Methods
    //--------------------

    /**
     * Initialize the action.
     * @param p_ToolTip
     * @param p_EventType
     * @param p_Image
     */
    private GeneralAction(String p_ToolTip, Object p_EventType, Image p_Image)
    {
      m_ToolTip = p_ToolTip;
      m_PropertyEvent = p_EventType;
      m_Image = p_Image;
    }


    public Image getImage()
    {
      return m_Image;
    }


    /**
     * Return the order of the action. Methods should impose an ordering.
     */
    public abstract int getOrder();


    public Object getPropertyEvent()
    {
      return m_PropertyEvent;
    }


    public String getText()
    {
      return m_ToolTip;
    }
  }


  //--------------------
  // Members
  //--------------------

  private static final String BASE_LAYERS_TEXT = "Base Layers";
  /**
   * The static colors are fetched from the workbench display at class initialization, so the class
   * can only be loaded once the workbench is running.
   */
  private static final Color BG_COLOR = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE);

  /**
   * Layer options message.
   */
  private static final String CONTEXT_LABEL_TOOLTIP = "Layer Options";

  private static final String DATA_LAYER_TEXT = "Data Layer";

  private static final Image DELETE_IMAGE = Images.getSystemImage(Images.DELETE, 20);

  /**
   * Black is the outer composite's background. It shows through that composite's 2-pixel grid
   * margins as a frame around the white inner composite.
   */
  private static final Color FG_COLOR = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_BLACK);

  /**
   * Focus image.
   */
  private static final Image FOCUS_DATA_IMAGE = Images.getSystemImage(Images.FOCUS_DATA, 20);

  /**
   * Image constants.
   */
  private static final Image FOLDER_IMAGE = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);

  /**
   * Text of the annotations child under a shapefile item; it is also appended to that child's
   * tooltip.
   */
  private static final String SHP_LABELS_TEXT = "Labels";

  /**
   * Main layer categories.
   */
  private static final String SUPPORTING_LAYERS_TEXT = "Supporting Layers";

  /**
   * Tree item data key holding the full, unabbreviated name. It is shown on hover and used in the
   * contextual menu text.
   */
  private static final String TOOLTIP_DATA = "TOOLTIP";

  /**
   * Title of the ExpandBar item created when the floating widget is disabled.
   */
  private static final String WIDGET_NAME = "Layers";

  /**
   * Root of the base-layer branch. Unlike the other two roots it carries no LayerType data and no
   * tooltip entry, so hovering it shows its own label text.
   */
  private TreeItem m_BaseLayersTreeItem;

  /**
   * Base-layer items keyed by the full layer name given to setBaseLayers; the visibility getter
   * and setter look names up here.
   */
  private final Map<String, TreeItem> m_BaseLayersTreeItems;

  /**
   * Layer options label.
   */
  private Label m_ContextSelectionLabel;

  /**
   * Layer options menu.
   */
  private Menu m_ContextSelectionMenu;

  /**
   * Children of the data root created by setFeaturedDataLayer. Both are null until a featured
   * layer is set and become null again when it is cleared.
   */
  private TreeItem m_DataLayerAnimationOptimizedTreeItem;
  private TreeItem m_DataLayerDetailOptimizedTreeItem;
  /**
   * Root for the single featured data layer. Its "LayerName" and "IsTiled" data entries hold the
   * current layer's state, which getDataLayerProperties reads.
   */
  private TreeItem m_DataLayersTreeItem;

  /**
   * One dialog per loader type, stored by setDialog and cleared on dispose.
   */
  private final Map<LoaderType, IEverVIEWDialog<?>> m_Dialogs;

  /**
   * Form-data.
   */
  private FormData m_FormData;

  /**
   * Toolbar labels keyed by action, filled by createView in sorted order. A label's enabled state
   * also decides whether populateMenu offers the same action in the menu.
   */
  private final Map<GeneralAction, Label> m_GenericActions;

  /**
   * Composite dimensions.
   */
  private int m_Height;

  /**
   * White composite inside the outer frame that holds the toolbar, separator and tree. When
   * floating, it also receives the resize-tracking listeners.
   */
  private RoundedComposite m_InnerComposite;

  /**
   * Layers composite/tree.
   */
  private Tree m_LayersTree;

  /**
   * Holds the tree in a FillLayout so the tree fills its grid cell.
   */
  private Composite m_LayersTreeComposite;

  /**
   * Layer tree context menu.
   */
  private Menu m_LayersTreeMenu;

  /**
   * Top composite returned by getComposite; its FormData places the whole panel on the parent.
   */
  private RoundedComposite m_OuterComposite;

  /**
   * Parent supplied by setParent. createView needs it, so setParent must be called first.
   */
  private Composite m_ParentComposite;

  /**
   * Composite position values.
   */
  private int m_PositionLeftOffset;

  /**
   * Offsets in pixels from the parent's left and top edges. They start at 2 and change only when
   * the user drags a border while floating.
   */
  private int m_PositionTopOffset;

  /**
   * Section this view belongs to, or -1 until setSectionID supplies a non-negative value. It is
   * stored on controls and menu items and appended to the visibility preference key.
   */
  private int m_SectionID;

  private Label m_SeparatorLabel;

  /**
   * Whether the floating panel is expanded (true) or pushed mostly offscreen (false). Reads and
   * writes go through the synchronized isShown and setShown.
   */
  private boolean m_Shown = true;

  /**
   * Bidirectional map from each shapefile to its tree item. Its inverse lets
   * updateSupportingLayerAbbreviations go from an item back to its layer.
   */
  private final BiMap<IShapefileLayer, TreeItem> m_SupportingLayersShapefileTreeItems;

  private TreeItem m_SupportingLayersTreeItem;

  /**
   * WMS variables.
   */
  private final BiMap<IWebMapServiceLayer, TreeItem> m_SupportingLayersWMSLayerTreeItems;
  /**
   * The service map and the service-layer map are kept in step: adding a service fills both, and
   * removing it drops all its layers before disposing the service item.
   */
  private final BiMap<IWebMapService, TreeItem> m_SupportingLayersWMSTreeItems;
  /**
   * Text label used as the collapse toggle, showing "<" when shown and ">" when hidden. It exists
   * only when the floating widget is enabled.
   */
  private Label m_VisibilityButton;
  /**
   * Last bounded width computed by setLayoutData; it also decides how far left the hidden panel is
   * pushed.
   */
  private int m_Width;


  //--------------------
  // Internal Static Methods
  //--------------------

  /**
   * Returns the display name for the provided entry.
   *
   * @param p_Entry
   *          to format
   *
   * @return display name
   */
  private static String formatDisplayName(IShapefileLayer p_Entry)
  {
    // Abbreviates the shapefile name according to the ABBREVIATE_SHP_LAYERS preference; the full
    // name remains under TOOLTIP_DATA.
    String displayedName = Abbreviation.of(p_Entry.getName(), Pref.ABBREVIATE_SHP_LAYERS);
    return displayedName;
  }


  /**
   * Returns the display name for the provided entry.
   *
   * @param p_Entry
   *          to format
   *
   * @return display name
   */
  private static String formatDisplayName(IWebMapService p_Entry)
  {
    String displayedServiceName = Abbreviation.of(p_Entry.getName(), Pref.ABBREVIATE_WMS_LAYERS);
    return displayedServiceName;
  }


  /**
   * Returns the display name for the provided entry.
   *
   * @param p_Entry
   *          to format
   *
   * @return display name
   */
  private static String formatDisplayName(IWebMapServiceLayer p_Entry)
  {
    // Shows the layer's identifier rather than its name, while the tooltip set in
    // addWebMapServices uses getName.
    String displayedServiceName = Abbreviation.of(p_Entry.getIdentifier(), Pref.ABBREVIATE_WMS_LAYERS);
    return displayedServiceName;
  }


  /**
   * Returns the display name for the provided entry.
   *
   * @param p_Entry
   *          to format
   *
   * @return display name
   */
  private static String formatDisplayNameForShapefileLayer(Layer p_Entry)
  {
    // Applies the same shapefile abbreviation preference to the layer nested inside a shapefile;
    // the result is the text of its shapes child item.
    String displayedName = Abbreviation.of(p_Entry.getName(), Pref.ABBREVIATE_SHP_LAYERS);
    return displayedName;
  }


  /**
   * Picks the general menu actions by selection type. A data selection drops the three supporting
   * actions, a supporting selection drops OPEN_DATA, and base or unknown selections keep all six.
   * The sorted order from valuesSorted carries into the returned list.
   */
  private static ImmutableList<GeneralAction> getGeneralActions(LayerType p_LayerType)
  {
    List<GeneralAction> generalOptions = Lists.newArrayList(GeneralAction.valuesSorted());
    switch (p_LayerType)
    {
      case DATA:
      {
        generalOptions.remove(GeneralAction.OPEN_SUPPORTING);
        generalOptions.remove(GeneralAction.OPEN_SUPPORTING_SHP);
        generalOptions.remove(GeneralAction.OPEN_SUPPORTING_WMS);
      } break;

      case SUPPORTING:
      {
        generalOptions.remove(GeneralAction.OPEN_DATA);
      } break;

      default: break;
    }

    return ImmutableList.copyOf(generalOptions);
  }


  /**
   * Walk the tree to find the single root item within the tree.
   * @param p_TreeItem
   * @return TreeItem
   */
  private static TreeItem getRootTreeItem(TreeItem p_TreeItem)
  {
    // Follows parent links until an item with no parent is reached; a top-level item is returned
    // unchanged. The result is one of the three roots made in createView.
    Preconditions.checkNotNull(p_TreeItem, "Tree item cannot be null.");

    TreeItem parent = p_TreeItem;
    while (parent.getParentItem() != null)
    {
      parent = parent.getParentItem();
    }

    return parent;
  }


  //--------------------
  // Interface Methods
  //--------------------

  /**
   * Initializes the data view with default values.
   */
  public LayerListModelStateView()
  {
    // -1 marks the section as not yet assigned; setSectionID rejects negative values.
    m_SectionID = -1;

    m_SupportingLayersWMSTreeItems = HashBiMap.create();
    m_SupportingLayersWMSLayerTreeItems = HashBiMap.create();
    m_SupportingLayersShapefileTreeItems = HashBiMap.create();

    m_BaseLayersTreeItems = Maps.newHashMap();

    // An EnumMap keeps one dialog per loader type and rejects null keys.
    m_Dialogs = Maps.newEnumMap(LoaderType.class);

    // Insertion order is kept so the toolbar labels iterate in the sorted order in which they were
    // created.
    m_GenericActions = Maps.newLinkedHashMap();

    // Composite position values
    m_PositionLeftOffset = 2;
    m_PositionTopOffset = 2;
    m_Width = 0;
    // Initial values only; setLayoutData replaces width and height with bounded measured sizes
    // before the first placement.
    m_Height = 110;
  }


  /**
   * Wires every interaction of the view. It is called once from createView after all widgets
   * exist, because it dereferences the labels, composites and tree built there.
   */
  private void addListeners()
  {
    // Add listener for each action shown
    for (GeneralAction type : GeneralAction.valuesSorted())
    {
      // Only the four toolbar actions have labels, so the two menu-only actions are skipped.
      if (m_GenericActions.containsKey(type))
      {
        Label control = m_GenericActions.get(type);
        // The shared mouse-down listener receives a label carrying this section ID and the event
        // that createView stored under "PROPERTY_NAME".
        control.addMouseListener(getMouseDownListener());
        control.setData(m_SectionID);
      }
    }

    // Add label listener
    m_ContextSelectionLabel.addMouseListener(new MouseAdapter()
    {
      /*
       * (non-Javadoc)
       *
       * @see org.eclipse.swt.events.MouseAdapter#mouseDown(org.eclipse.swt.events.MouseEvent)
       */
      @Override
      public void mouseDown(MouseEvent p_Event)
      {
        // Do nothing for rightclick
        if (p_Event.button != 3)
        {
          // Left and middle clicks open the menu here; the right button already raises it through
          // the setMenu call further down.
          m_ContextSelectionMenu.setVisible(true);
        }
      }
    });

    // In the special case of using as a floating composite at the top of a globe
    if (!IConstants.IS_FLOATING_WIDGET_DISABLED)
    {
      // Allow visibility switching
      MouseAdapter showHideMouseListener = new MouseAdapter()
      {
        /*
         * (non-Javadoc)
         * @see org.eclipse.swt.events.MouseAdapter#mouseDown(org.eclipse.swt.events.MouseEvent)
         */
        @Override
        public void mouseDown(MouseEvent p_Event)
        {
          if (Debug.debug())
          {
            log.debug(MoreObjects.toStringHelper("Visibility button clicked ")   //NON-NLS
                .add("on", this)                                    //NON-NLS
                .add("setShown", !m_Shown)                          //NON-NLS
                .toString());
          }
          // Each click on the toggle flips between shown and hidden; setShown then re-places the
          // panel.
          setShown(!m_Shown);
        }
      };

      m_VisibilityButton.addMouseListener(showHideMouseListener);

      // Resizing reacts only within 8 pixels of the right or bottom border, and only while
      // isEnabled reports the panel as shown, so a collapsed panel cannot be resized.
      int hoverMargin = 8;
      Set<Align> borders = EnumSet.of(Align.RIGHT, Align.BOTTOM);
      Callable<Boolean> isEnabled =  new Callable<Boolean>()
      {
        @Override public Boolean call() throws Exception
        {
          return m_Shown;
        }
      };

      // Allow enlarging the composite by tracking mouse movement and dragging
      MouseMoveListener mouseMoveListener = Hover
          .createCursorChangingBorderListener(m_OuterComposite, borders, hoverMargin, isEnabled);

      // The consumer receives a rectangle and adds each of its fields to the stored offsets and
      // size. The next setLayoutData therefore starts from the moved position; for example, an x
      // of 30 moves the left offset from 2 to 32.
      MouseListener mouseDownListener = Hover
          .createResizeTrackingListener(m_OuterComposite, borders, hoverMargin,
              isEnabled, new Consumer<Rectangle>()
          {
            @Override
            public void accept(Rectangle p_Param)
            {
              // Update location and size offsets
              m_PositionLeftOffset += p_Param.x;
              m_PositionTopOffset += p_Param.y;
              m_Height += p_Param.height;
              m_Width += p_Param.width;
            }
          })
          ;

      // Disable hover cursor change when leaving either widget
      int defaultCursor = 0;
      // Cursor value 0 is what the exit listener restores when the pointer leaves any of the three
      // widgets.
      MouseTrackListener mouseTrackListener = Hover.createCursorChangingExitListener(defaultCursor);

      // Both composites get the cursor, resize and move listeners, so the border region works on
      // whichever widget lies under it. The button gets only the cursor listeners, not resize
      // tracking.
      m_OuterComposite.addMouseTrackListener(mouseTrackListener);
      m_OuterComposite.addMouseListener(mouseDownListener);
      m_OuterComposite.addMouseMoveListener(mouseMoveListener);
      m_InnerComposite.addMouseTrackListener(mouseTrackListener);
      m_InnerComposite.addMouseListener(mouseDownListener);
      m_InnerComposite.addMouseMoveListener(mouseMoveListener);
      m_VisibilityButton.addMouseTrackListener(mouseTrackListener);
      m_VisibilityButton.addMouseMoveListener(mouseMoveListener);
    }

    // Expanding or collapsing changes the height the tree wants, so the panel is re-measured after
    // the tree has settled.
    m_LayersTree.addTreeListener(new TreeListener()
    {
      /*
       * (non-Javadoc)
       *
       * @see org.eclipse.swt.events.TreeListener#treeCollapsed(org.eclipse.swt.events.TreeEvent)
       */
      @Override
      public void treeCollapsed(TreeEvent p_Event)
      {
        delayedLayout();
      }


      /*
       * (non-Javadoc)
       *
       * @see org.eclipse.swt.events.TreeListener#treeExpanded(org.eclipse.swt.events.TreeEvent)
       */
      @Override
      public void treeExpanded(TreeEvent p_Event)
      {
        delayedLayout();
      }
    });

    // Specific handling for checking tree items
    m_LayersTree.addListener(SWT.Selection, new Listener()
    {
      /*
       * (non-Javadoc)
       *
       * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
       */
      @Override
      public void handleEvent(Event p_Event)
      {
        // SWT reports a checkbox click as a selection event with detail CHECK; plain row selection
        // is ignored here.
        if (p_Event.detail == SWT.CHECK)
        {
          TreeItem treeItem = (TreeItem) p_Event.item;
          handleTreeItemCheck(treeItem);
        }
      }
    });

    // Create tree mouse tracking listener
    m_LayersTree.addMouseTrackListener(new MouseTrackListener()
    {
      /*
       * (non-Javadoc)
       *
       * @see org.eclipse.swt.events.MouseTrackListener#mouseEnter(org.eclipse.swt.events.MouseEvent)
       */
      @Override
      public void mouseEnter(MouseEvent p_Event)
      {
        /*
         *  Unused
         */
      }


      /*
       * (non-Javadoc)
       *
       * @see org.eclipse.swt.events.MouseTrackListener#mouseExit(org.eclipse.swt.events.MouseEvent)
       */
      @Override
      public void mouseExit(MouseEvent p_Event)
      {
        // Clears the tooltip so the last item's text does not remain once the pointer leaves the
        // tree.
        m_LayersTree.setToolTipText("");
      }


      /*
       * (non-Javadoc)
       *
       * @see org.eclipse.swt.events.MouseTrackListener#mouseHover(org.eclipse.swt.events.MouseEvent)
       */
      @Override
      public void mouseHover(MouseEvent p_Event)
      {
        // Finds the item under the pointer. Rows without TOOLTIP_DATA fall back to their visible
        // text, and empty space clears the tooltip.
        TreeItem item = m_LayersTree.getItem(new Point(p_Event.x, p_Event.y));
        if (item != null)
        {
          // Use the tooltip to display menu entry text
          Object data = item.getData(TOOLTIP_DATA);
          if (data != null)
          {
            m_LayersTree.setToolTipText(String.valueOf(data));
          }
          else
          {
            m_LayersTree.setToolTipText(item.getText());
          }
        }
        else
        {
          m_LayersTree.setToolTipText("");
        }
      }
    });

    // Both menus are attached through setMenu, so SWT shows them on a right-click; the context
    // label also opens its menu on other clicks.
    m_LayersTreeMenu = new Menu(m_LayersTree);
    m_LayersTree.setMenu(m_LayersTreeMenu);

    m_ContextSelectionMenu = new Menu(m_ContextSelectionLabel);
    m_ContextSelectionLabel.setMenu(m_ContextSelectionMenu);

    // Create menu listener
    MenuAdapter menuListener = new MenuAdapter()
    {
      /*
       * (non-Javadoc)
       *
       * @see org.eclipse.swt.events.MenuAdapter#menuShown(org.eclipse.swt.events.MenuEvent)
       */
      @Override
      public void menuShown(MenuEvent p_Event)
      {
        // One listener serves both menus and rebuilds whichever one is about to show, so its
        // entries follow the current tree selection and toolbar enabled states.
        Menu menu = Menu.class.cast(p_Event.widget);
        populateMenu(menu);
      }
    };

    m_LayersTreeMenu.addMenuListener(menuListener);
    m_ContextSelectionMenu.addMenuListener(menuListener);
  }


  /**
   * Adds each new shapefile under the supporting root with a shapes child and, when annotations
   * exist, a labels child. The input is copied into a sorted set, which drops duplicates and
   * orders items by the layers' natural ordering. Shapefiles already shown are skipped, and the
   * method always returns false.
   */
  @Override
  public boolean addShapefile(Collection<IShapefileLayer> p_Entry)
  {
    Preconditions.checkNotNull(p_Entry);

    Set<IShapefileLayer> shapefileLayers = Sets.newTreeSet(p_Entry);

    for (IShapefileLayer shapefileLayer : shapefileLayers)
    {
      Preconditions.checkNotNull(shapefileLayer, "Shapefile layer cannot be null.");

      if (m_SupportingLayersShapefileTreeItems.containsKey(shapefileLayer))
      {
        continue;
      }

      // The shapefile item starts collapsed; updateTreeItemStates derives its check state from its
      // children.
      TreeItem shapefileTreeItem = new TreeItem(m_SupportingLayersTreeItem, SWT.CHECK);
      shapefileTreeItem.setExpanded(false);

      String displayedDatasetName = formatDisplayName(shapefileLayer);
      shapefileTreeItem.setText(displayedDatasetName);
      shapefileTreeItem.setData(String.valueOf(String.class), displayedDatasetName);
      shapefileTreeItem.setData(TOOLTIP_DATA, shapefileLayer.getName());
      shapefileTreeItem.setData(shapefileLayer);
      // Checking the shapefile item itself fires SHP_CHECKED with the shapefile as its data. Its
      // children fire SHP_LAYER_CHECKED with an entry pairing the shapefile with the child's
      // layer.
      shapefileTreeItem.setData("PROPERTY_NAME", LayerListViewEvent.SHP_CHECKED);

      // Recording the item lets later calls skip this shapefile and lets removeShapefiles and
      // setShapefilesChecked find it.
      m_SupportingLayersShapefileTreeItems.put(shapefileLayer, shapefileTreeItem);

      String displayedLayerName = formatDisplayNameForShapefileLayer(shapefileLayer.getShapesLayer());
      TreeItem shapesLayerTreeItem = new TreeItem(shapefileTreeItem, SWT.CHECK);
      // Child check states copy the layers' current enabled flags, so the tree matches the globe
      // from the moment the shapefile is added.
      shapesLayerTreeItem.setChecked(shapefileLayer.getShapesLayer().isEnabled());
      shapesLayerTreeItem.setText(displayedLayerName);
      shapesLayerTreeItem
          .setData(TOOLTIP_DATA, String.format("%s: %s", shapefileLayer.getName(), shapefileLayer.getShapesLayer().getName())); //NON-NLS
      shapesLayerTreeItem.setData(String.valueOf(String.class), displayedLayerName);
      shapesLayerTreeItem.setData(new AbstractMap.SimpleImmutableEntry<>(shapefileLayer, shapefileLayer.getShapesLayer()));
      shapesLayerTreeItem.setData("PROPERTY_NAME", LayerListViewEvent.SHP_LAYER_CHECKED);

      // The labels child exists only when annotations are present, so a shapefile item has one or
      // two children. setShapefilesChecked relies on the shapes child always coming first.
      Optional<? extends AnnotationLayer> annotations = shapefileLayer.getAnnotations();

      // Only listen to the annotations if they have an annotation layer.
      if (annotations.isPresent())
      {
        TreeItem labelsLayerTreeItem = new TreeItem(shapefileTreeItem, SWT.CHECK);
        labelsLayerTreeItem.setChecked(annotations.get().isEnabled());
        labelsLayerTreeItem.setText(SHP_LABELS_TEXT);
        labelsLayerTreeItem
            .setData(
                TOOLTIP_DATA, String.format("%s: %s %s", shapefileLayer.getName(), shapefileLayer.getShapesLayer().getName(), SHP_LABELS_TEXT)); //NON-NLS
        labelsLayerTreeItem.setData(String.valueOf(String.class), displayedLayerName);
        labelsLayerTreeItem.setData(new AbstractMap.SimpleImmutableEntry<>(shapefileLayer, annotations.get()));
        labelsLayerTreeItem.setData("PROPERTY_NAME", LayerListViewEvent.SHP_LAYER_CHECKED);
      }

      // Derives the shapefile item's state from its children; for example, shapes enabled and
      // labels disabled leave it checked and grayed.
      updateTreeItemStates(shapefileTreeItem);
    }

    // The supporting root is recomputed once after all additions and expanded so the new entries
    // are visible.
    updateTreeItemStates(m_SupportingLayersTreeItem);
    m_SupportingLayersTreeItem.setExpanded(true);
    delayedLayout();

    return false;
  }


  /**
   * Adds each new service with one child per service layer, all initially unchecked. Services and
   * their layers are sorted by natural order, duplicates are dropped, and known services are
   * skipped. The method always returns false.
   */
  @Override
  public boolean addWebMapServices(Collection<IWebMapService> p_Entries)
  {
    Preconditions.checkNotNull(p_Entries);

    Set<IWebMapService> webMapServices = Sets.newTreeSet(p_Entries);

    for (IWebMapService webMapService : webMapServices)
    {
      Preconditions.checkNotNull(webMapService);

      if (m_SupportingLayersWMSTreeItems.containsKey(webMapService))
      {
        continue;
      }

      // Add the web map service to the layers view
      TreeItem webMapServiceTreeItem = new TreeItem(m_SupportingLayersTreeItem, SWT.CHECK);
      webMapServiceTreeItem.setChecked(false);
      // Service items start expanded, unlike shapefile items, so their layers are visible at once.
      webMapServiceTreeItem.setExpanded(true);

      String displayedServiceName = formatDisplayName(webMapService);
      webMapServiceTreeItem.setText(displayedServiceName);
      webMapServiceTreeItem.setData(String.valueOf(String.class), displayedServiceName);
      webMapServiceTreeItem.setData(TOOLTIP_DATA, webMapService.getName());
      webMapServiceTreeItem.setData(webMapService);
      webMapServiceTreeItem.setData("PROPERTY_NAME", LayerListViewEvent.WMS_CHECKED);

      m_SupportingLayersWMSTreeItems.put(webMapService, webMapServiceTreeItem);

      // Add the layers for the web map service to the layers view
      for (IWebMapServiceLayer webMapServiceLayer : Sets.newTreeSet(webMapService.getLayers()))
      {
        TreeItem webMapServiceLayerTreeItem = new TreeItem(webMapServiceTreeItem, SWT.CHECK);
        webMapServiceLayerTreeItem.setChecked(false);

        String displayedLayerName = formatDisplayName(webMapServiceLayer);
        webMapServiceLayerTreeItem.setText(displayedLayerName);
        webMapServiceLayerTreeItem.setData(TOOLTIP_DATA, webMapServiceLayer.getName());
        webMapServiceLayerTreeItem.setData(String.valueOf(String.class), displayedLayerName);
        webMapServiceLayerTreeItem.setData(webMapServiceLayer);
        webMapServiceLayerTreeItem.setData("PROPERTY_NAME", LayerListViewEvent.WMS_LAYER_CHECKED);

        // Each layer item is recorded so setWebMapServiceLayersChecked and the abbreviation
        // refresh can find it from its layer object.
        m_SupportingLayersWMSLayerTreeItems.put(webMapServiceLayer, webMapServiceLayerTreeItem);
      }
    }

    // The new items are all unchecked. The supporting root ends unchecked unless existing entries
    // were checked, in which case it becomes checked and grayed.
    updateTreeItemStates(m_SupportingLayersTreeItem);
    m_SupportingLayersTreeItem.setExpanded(true);
    delayedLayout();

    return false;
  }


  /**
   * Builds the widget tree under the parent given to setParent, which must come first, and returns
   * the view itself. The widgets made here are used by addListeners and setLayoutData, so those
   * two calls come last.
   */
  @Override
  public IView createView()
  {
    // Create layer outer list composite
    m_OuterComposite = new RoundedComposite(m_ParentComposite, SWT.NONE);
    m_OuterComposite.setBackground(FG_COLOR);

    // Create header layout
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginWidth = 0;
    // Margins of 2 on every side, with marginWidth 0, leave a 2-pixel band of the black outer
    // background around the inner composite.
    gridLayout.marginHeight = 2;
    gridLayout.marginRight = 2;
    gridLayout.marginLeft = 2;
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 0;
    m_OuterComposite.setLayout(gridLayout);

    // Create inner composite
    m_InnerComposite = new RoundedComposite(m_OuterComposite, SWT.NONE);
    m_InnerComposite.setBackground(BG_COLOR);
    m_InnerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    // Create header layout
    gridLayout = new GridLayout(IConstants.IS_FLOATING_WIDGET_DISABLED ? 1 : 2, false);
    gridLayout.horizontalSpacing = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    m_InnerComposite.setLayout(gridLayout);

    // Create data action composite
    Composite actionsComposite = new Composite(m_InnerComposite, SWT.NONE);
    actionsComposite.setBackground(BG_COLOR);
    actionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

    // Create layout for data actions
    gridLayout = new GridLayout(5, false);
    gridLayout.horizontalSpacing = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    actionsComposite.setLayout(gridLayout);

    // One GridData instance is shared by all five labels and fixes each at 18 by 18 pixels, so
    // changing it changes all of them.
    GridData actionGridData = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
    actionGridData.horizontalIndent = 0;
    actionGridData.widthHint = 18;
    actionGridData.heightHint = 18;

    List<GeneralAction> actionTypes = Lists.newArrayList(GeneralAction.valuesSorted());
    actionTypes.remove(GeneralAction.OPEN_SUPPORTING_SHP);
    actionTypes.remove(GeneralAction.OPEN_SUPPORTING_WMS);

    for (GeneralAction controlType : actionTypes)
    {
      Label control = new Label(actionsComposite, SWT.NONE);
      control.setToolTipText(controlType.getText());
      control.setImage(controlType.getImage());
      control.setBackground(BG_COLOR);
      control.setAlignment(SWT.CENTER);
      control.setLayoutData(actionGridData);
      control.setEnabled(true);
      // Stores whatever section ID was set before createView; addListeners stores it again on the
      // same labels.
      control.setData(m_SectionID);
      control.setData("PROPERTY_NAME", controlType.getPropertyEvent());

      m_GenericActions.put(controlType, control);
    }

    m_ContextSelectionLabel = new Label(actionsComposite, SWT.NONE);
    m_ContextSelectionLabel.setToolTipText(CONTEXT_LABEL_TOOLTIP);
    m_ContextSelectionLabel.setText("..."); //NON-NLS
    m_ContextSelectionLabel.setBackground(BG_COLOR);
    m_ContextSelectionLabel.setAlignment(SWT.CENTER);
    m_ContextSelectionLabel.setLayoutData(actionGridData);

    if (!IConstants.IS_FLOATING_WIDGET_DISABLED)
    {
      // Create visibility button
      m_VisibilityButton = new Label(m_InnerComposite, SWT.FLAT);
      // A vertical span of 4 matches the four rows of the left column, so the button runs the full
      // height beside them.
      GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 4);
      gridData.widthHint = 10;
      m_VisibilityButton.setLayoutData(gridData);
      m_VisibilityButton.setBackground(m_InnerComposite.getBackground());
      m_VisibilityButton.setToolTipText("Layers"); //NON-NLS
      m_VisibilityButton.setText("<"); //NON-NLS
    }

    // Create separator
    m_SeparatorLabel = new Label(m_InnerComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
    m_SeparatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    // Create tree holding formatter
    m_LayersTreeComposite = new Composite(m_InnerComposite, SWT.NONE);
    m_LayersTreeComposite.setLayout(new FillLayout(SWT.HORIZONTAL));
    m_LayersTreeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    m_LayersTreeComposite.setBackground(BG_COLOR);

    // A tree created with SWT.CHECK gives every item a checkbox, including items created with
    // SWT.NONE.
    m_LayersTree = new Tree(m_LayersTreeComposite, SWT.CHECK);

    // Start with the single data layer
    m_DataLayersTreeItem = new TreeItem(m_LayersTree, SWT.NONE);
    m_DataLayersTreeItem.setText(DATA_LAYER_TEXT);
    m_DataLayersTreeItem.setExpanded(true);
    m_DataLayersTreeItem.setChecked(false);
    m_DataLayersTreeItem.setData(LayerType.DATA);
    m_DataLayersTreeItem.setData(TOOLTIP_DATA, DATA_LAYER_TEXT);

    m_SupportingLayersTreeItem = new TreeItem(m_LayersTree, SWT.NONE);
    m_SupportingLayersTreeItem.setText(SUPPORTING_LAYERS_TEXT);
    m_SupportingLayersTreeItem.setData(TOOLTIP_DATA, SUPPORTING_LAYERS_TEXT);
    m_SupportingLayersTreeItem.setData(LayerType.SUPPORTING);
    m_SupportingLayersTreeItem.setExpanded(true);
    m_SupportingLayersTreeItem.setChecked(false);

    // Although the base root carries no LayerType data, getTreeItemType still classifies its
    // branch as BASE by identity.
    m_BaseLayersTreeItem = new TreeItem(m_LayersTree, SWT.NONE);
    m_BaseLayersTreeItem.setText(BASE_LAYERS_TEXT);
    m_BaseLayersTreeItem.setExpanded(true);
    m_BaseLayersTreeItem.setChecked(false);

    // Create status composite for scrollable
    new Label(m_InnerComposite, SWT.NONE);

    // Listeners are added before the first layout so menus and resize tracking work from the first
    // display.
    addListeners();

    setLayoutData();

    return this;
  }


  /**
   * Schedules setLayoutData as a short-priority UI job 10 milliseconds later instead of running it
   * at once, so tree changes take effect before the panel is measured. Every call schedules its
   * own job, so rapid changes can queue several layouts.
   */
  private void delayedLayout()
  {
    UIJob uiJob = new UIJob("Preparing layer list widget")    //NON-NLS
    {
      /*
       * (non-Javadoc)
       *
       * @see org.eclipse.ui.progress.UIJob#runInUIThread(org.eclipse.core.runtime.IProgressMonitor)
       */
      @Override
      public IStatus runInUIThread(IProgressMonitor p_Monitor)
      {
        // Runs on the UI thread, which SWT widget access requires. setLayoutData returns early if
        // the panel was disposed in the meantime.
        setLayoutData();
        return Status.OK_STATUS;
      }
    };

    uiJob.setPriority(Job.SHORT);
    uiJob.schedule(10);
  }


  @Override
  public void dispose()
  {
    // Disposing the outer composite also disposes every widget created inside it, including the
    // tree and its menus.
    super.dispose();
    m_Dialogs.clear();
    m_OuterComposite.dispose();
  }


  @Override
  public ImmutableSet<IWebMapService> getAllWebMapServices()
  {
    // Returns a copy of the current services, so later additions or removals do not change it.
    return ImmutableSet.copyOf(m_SupportingLayersWMSTreeItems.keySet());
  }


  @Override
  public boolean getBaseLayerVisibility(String p_LayerName)
  {
    // The name must have been given to setBaseLayers; the check here rejects only a null name.
    TreeItem baseTreeItem = m_BaseLayersTreeItems.get(Preconditions.checkNotNull(p_LayerName, "Unable to locate base layer"));
    return baseTreeItem.getChecked();
  }


  @Override
  public Composite getComposite()
  {
    return m_OuterComposite;
  }


  /**
   * Chooses menu actions from the first selected item only. Data items get all three actions.
   * Supporting items get all three, except the supporting root itself, which gets only FOCUS. Base
   * and unknown items get none, and so does an empty selection.
   */
  private Set<ContextualAction> getContextualActions(TreeItem[] p_Selection)
  {
    if (p_Selection.length == 0)
    {
      return Sets.newHashSet();
    }

    LayerType layerType = getTreeItemType(p_Selection[0]);
    switch (layerType)
    {
      case BASE:
        return Sets.newHashSet();

      case DATA:
        return EnumSet.of(ContextualAction.REMOVE, ContextualAction.FOCUS, ContextualAction.CONFIGURE);

      case SUPPORTING:
        if (!com.google.common.base.Objects.equal(m_SupportingLayersTreeItem, p_Selection[0]))
        {
          return EnumSet.of(ContextualAction.REMOVE, ContextualAction.FOCUS, ContextualAction.CONFIGURE);
        }
        else
        {
          return EnumSet.of(ContextualAction.FOCUS);
        }

      default: return Sets.newHashSet();
    }
  }


  /**
   * Builds the settings the featured layer should take after a check change on its children.
   * IsEnabled is the root's checked state, which is true whenever at least one child is checked.
   */
  @Override
  public Properties getDataLayerProperties()
  {
    // This unboxes the Boolean that setFeaturedDataLayer stores only when it receives non-empty
    // properties.
    boolean isTiledNow = (boolean) m_DataLayersTreeItem.getData("IsTiled");
    boolean newTileState = false;

    // When the layer is tiled, Speed Optimized decides: checked gives false (untiled), unchecked
    // keeps true. When it is untiled, Detail Optimized decides: checked gives true, unchecked
    // keeps false.
    if (isTiledNow)
    {
      newTileState = !m_DataLayerAnimationOptimizedTreeItem.getChecked(); // Switch to un-tiled
    }
    else
    {
      newTileState = m_DataLayerDetailOptimizedTreeItem.getChecked(); // Reflect user's new choice
    }

    Properties properties = new Properties(
        "IsEnabled", m_DataLayersTreeItem.getChecked(), //NON-NLS
        "LayerName", m_DataLayersTreeItem.getData("LayerName"), //NON-NLS
        "IsTiled", newTileState); //NON-NLS

    return properties;
  }


  @Override
  public IEverVIEWDialog<?> getDialog(LoaderType p_Type)
  {
    return m_Dialogs.get(Preconditions.checkNotNull(p_Type));
  }


  @Override
  public IFloatingCompositeInternal.FloatingCompositeType getFloatingCompositeType()
  {
    return IFloatingCompositeInternal.FloatingCompositeType.LAYER_LIST;
  }


  /**
   * Return the layer type for the tree item. The layer type is determined by looking at the top tree item and is not dependent on the second level
   * item selected.
   *
   * @param p_TreeItem
   *          to determine type
   *
   * @return layer type
   */
  private LayerType getTreeItemType(TreeItem... p_TreeItem)
  {
    // Only the first item is classified; an empty array yields UNKNOWN.
    if (p_TreeItem.length == 0)
    {
      return LayerType.UNKNOWN;
    }

    // Classification goes by branch root, so a service layer two levels below Supporting Layers is
    // still SUPPORTING.
    TreeItem rootParent = getRootTreeItem(p_TreeItem[0]);
    if (com.google.common.base.Objects.equal(rootParent, m_DataLayersTreeItem))
    {
      return LayerType.DATA;
    }

    if (com.google.common.base.Objects.equal(rootParent, m_SupportingLayersTreeItem))
    {
      return LayerType.SUPPORTING;
    }

    if (com.google.common.base.Objects.equal(rootParent, m_BaseLayersTreeItem))
    {
      return LayerType.BASE;
    }

    return LayerType.UNKNOWN;
  }


  @Override
  public boolean getVisible()
  {
    return m_OuterComposite.getVisible();
  }


  /**
   * Fires the property event for the tree item and updates its checked state. Items that are in a gray checked state will be changed to checked.
   * If p_TreeItem has been handled, this method will return true; otherwise, this method does not affect p_TreeItem in any way.
   *
   * @param p_TreeItem
   * @return true if tree item was handled, false otherwise.
   */
  private boolean handleCheckingPropertyEvent(TreeItem p_TreeItem)
  {
    // Only items with both a default data object and a "PROPERTY_NAME" event are handled. The
    // three roots have no event and fall through to child handling in handleTreeItemCheck.
    Object data = p_TreeItem.getData();
    Object propertyEventName = p_TreeItem.getData("PROPERTY_NAME");

    if (data == null || propertyEventName == null)
    {
      return false;
    }

    // If a checkbox is in a gray check state, we want it to change to just checked, checked to false,
    // and unchecked to checked. This is instead of just unchecked to checked as the primitive API
    // provides.
    boolean isGrayed = p_TreeItem.getGrayed();
    boolean isChecked = p_TreeItem.getChecked();

    // Change checks appropriately
    // New states are boolean flipped
    boolean newCheckState = isGrayed ? true : isChecked;
    boolean oldCheckState = !newCheckState;

    // Update UI element
    p_TreeItem.setGrayed(false);
    // Clearing the gray flag first keeps an explicitly clicked item from showing a mixed box.
    p_TreeItem.setChecked(newCheckState);

    // Update data
    firePropertyChange(propertyEventName, oldCheckState, data);

    return true;
  }


  /**
   * All four abbreviation preferences refresh the supporting item names; other keys are left to
   * the superclass.
   */
  @Override
  public void handlePreferenceChange(PrefKey p_Key, Object p_OldValue, Object p_NewValue)
  {
    super.handlePreferenceChange(p_Key, p_OldValue, p_NewValue);

    switch (p_Key)
    {
      case ABBREVIATE_SHP_LAYERS:
      {
        updateSupportingLayerAbbreviations();
      } break;

      case ABBREVIATE_SHP_LAYERS_LENGTH:
      {
        updateSupportingLayerAbbreviations();
      } break;

      case ABBREVIATE_WMS_LAYERS:
      {
        updateSupportingLayerAbbreviations();
      } break;

      case ABBREVIATE_WMS_LAYERS_LENGTH:
      {
        updateSupportingLayerAbbreviations();
      } break;

      default:
        /*
         * Unused
         */
    }
  }


  /**
   * Handle actions taken upon checking an entry. The default behavior is to handle all checked items as a union: they should be handled as one unit
   * of toggled properties.
   *
   * @param p_TreeItem
   * @return true or false
   */
  private boolean handleTreeItemCheck(TreeItem p_TreeItem)
  {
    // Highlight row on checkbox click. This is more for look-and-feel
    // and is probably not too important.
    m_LayersTree.setSelection(p_TreeItem);

    // If parent or grandparent chosen, reflect same choice with parent event
    boolean wasHandled = handleCheckingPropertyEvent(p_TreeItem);

    // The event did not occur on a parent so manually deal child items and then the items they are attached to
    if (!wasHandled)
    {
      // Check parent branch
      for (TreeItem child : p_TreeItem.getItems())
      {
        // Reached only for the roots, which carry no event. Every direct child takes the root's
        // new state, and a root still marked grayed checks all of them. For example, clicking a
        // mixed Supporting Layers root leaves every service and shapefile checked.
        child.setGrayed(false);
        child.setChecked(p_TreeItem.getChecked() || p_TreeItem.getGrayed());
      }

      // Check property branches associated with tree branch
      for (TreeItem child : p_TreeItem.getItems())
      {
        // Each child then fires its own event. Grandchildren are not visited, so their boxes keep
        // their previous states.
        handleCheckingPropertyEvent(child);
      }
    }

    // Recomputes the clicked item and its ancestors from their children, so checking one leaf can
    // turn its parent grayed.
    updateTreeItemStates(p_TreeItem);

    // Remove remove button from disabled list
    boolean removeSelectionButtonEnabled;

    // The result is true only for supporting items.
    switch (getTreeItemType(p_TreeItem))
    {
      case SUPPORTING:
        removeSelectionButtonEnabled = true;
        break;

      default:
        removeSelectionButtonEnabled = false;
        break;
    }

    return removeSelectionButtonEnabled;
  }


  @Override
  public synchronized boolean isShown()
  {
    return m_Shown;
  }


  /**
   * Initialize generic options and add view specific options.
   *
   * @param p_Menu
   */
  private void populateMenu(Menu p_Menu)
  {
    // Old entries are disposed first because the menu is rebuilt every time it shows.
    for (MenuItem item : p_Menu.getItems())
    {
      item.dispose();
    }

    // Add title
    MenuItem titleItem = new MenuItem(p_Menu, SWT.NONE);
    titleItem.setText("Options..."); //NON-NLS
    titleItem.setEnabled(false);

    new MenuItem(p_Menu, SWT.SEPARATOR);

    // Contents depend on the current selection; with nothing selected the type is UNKNOWN and all
    // six general actions are candidates.
    LayerType layerType = getTreeItemType(m_LayersTree.getSelection());
    ImmutableList<GeneralAction> generalOptions = getGeneralActions(layerType);

    for (GeneralAction actionType : generalOptions)
    {
      // An action that has a toolbar label appears only while that label is enabled, so disabling
      // a toolbar choice also hides it in the menu. The two menu-only actions appear whenever the
      // selection type allows them.
      boolean addAction = !m_GenericActions.containsKey(actionType) || m_GenericActions.get(actionType).isEnabled();
      if (addAction)
      {
        final Object propertyEvent = actionType.getPropertyEvent();
        MenuItem menuItem = new MenuItem(p_Menu, SWT.NONE);
        menuItem.setImage(actionType.getImage());
        menuItem.setText(actionType.getText());
        menuItem.setData(m_SectionID);
        menuItem.setData("PROPERTY_NAME", propertyEvent);

        // Add fire listener
        if (propertyEvent instanceof SupportingDataEvent)
        {
          menuItem.addSelectionListener(new SelectionAdapter()
          {
            public void widgetSelected(SelectionEvent p_e)
            {
              // Supporting data events are fired directly, keyed by the event's class, with the
              // section ID as the value.
              Events.firePropertyChange(propertyEvent.getClass(), propertyEvent, m_SectionID);
            }
          });
        }
        else if (propertyEvent instanceof ModelStateIOViewEvent)
        {
          // Model-state events use the inherited selection listener instead; the item carries the
          // section ID and event set above.
          menuItem.addSelectionListener(getSelectionListener());
        }
      }
    }

    new MenuItem(p_Menu, SWT.SEPARATOR);

    Set<ContextualAction> contextualActionTypes = getContextualActions(m_LayersTree.getSelection());
    if (!contextualActionTypes.isEmpty())
    {
      // Contextual items act on the first selected item. Its tooltip text names the layer in the
      // menu label, and its domain object becomes each menu item's data.
      TreeItem treeItem = m_LayersTree.getSelection()[0];
      String toolTip = String.valueOf(treeItem.getData(TOOLTIP_DATA));
      Object data = treeItem.getData();

      for (ContextualAction option : contextualActionTypes)
      {
        MenuItem menuItem = new MenuItem(p_Menu, SWT.NONE);
        menuItem.setImage(option.getImage());
        menuItem.setText(option.getText(toolTip));
        menuItem.setData(data);
        menuItem.setData("PROPERTY_NAME", option.getPropertyEvent());

        menuItem.addSelectionListener(getSelectionListener());
      }
    }
    else
    {
      // When there are no contextual actions, a disabled hint entry is shown instead.
      MenuItem noOptionsItem = new MenuItem(p_Menu, SWT.NONE);
      noOptionsItem.setText("Select a data or supporting layer for specific options.");
      noOptionsItem.setEnabled(false);
    }
  }


  @Override
  public void refreshLayout()
  {
    setLayoutData();
  }


  /**
   * Removes each shapefile's item and children and forgets the shapefile. Every entry must be
   * known; an unknown one throws, leaving the earlier entries already removed. Returns true when
   * all entries succeed.
   */
  @Override
  public boolean removeShapefiles(Collection<IShapefileLayer> p_Entry)
  {
    Preconditions.checkNotNull(p_Entry);

    for (IShapefileLayer shapefileLayer : p_Entry)
    {
      Preconditions.checkNotNull(shapefileLayer, "Shapefile layer cannot be null.");
      Preconditions
          .checkArgument(m_SupportingLayersShapefileTreeItems.containsKey(shapefileLayer),
              "The provided shapefile layer is not known to the view: %s", shapefileLayer);

      TreeItem shapefileLayerTreeItem = m_SupportingLayersShapefileTreeItems.get(shapefileLayer);
      for (TreeItem child : shapefileLayerTreeItem.getItems())
      {
        // Data is cleared before disposal so the disposed items no longer reference the layers.
        child.setData(null);
        child.dispose();
      }

      shapefileLayerTreeItem.setData(null);
      shapefileLayerTreeItem.dispose();

      m_SupportingLayersShapefileTreeItems.remove(shapefileLayer);
    }

    // Recomputes the supporting root from its remaining children. When none remain, its state is
    // left as it was, since updateTreeItemStates reconciles only items that have children.
    updateTreeItemStates(m_SupportingLayersTreeItem);
    m_LayersTree.redraw();
    delayedLayout();

    return true;
  }


  /**
   * Has the same rule as removeShapefiles: every service must be known, and an unknown one throws
   * after the earlier ones are already removed.
   */
  @Override
  public boolean removeWebMapServices(Collection<IWebMapService> p_Entries)
  {
    Preconditions.checkNotNull(p_Entries);

    for (IWebMapService webMapService : p_Entries)
    {
      Preconditions.checkNotNull(webMapService);
      Preconditions.checkArgument(m_SupportingLayersWMSTreeItems.containsKey(webMapService),
          "The provided web map service is not known to the view: %s", webMapService);

      // Parents dispose of their children automatically, so we can just fetch the parent tree item
      TreeItem webMapServiceTreeItem = m_SupportingLayersWMSTreeItems.get(webMapService);

      // Layer entries are removed by iterating the service's current layers, keeping the layer map
      // in step with the service map.
      for (IWebMapServiceLayer webMapServiceLayer : webMapService.getLayers())
      {
        m_SupportingLayersWMSLayerTreeItems.remove(webMapServiceLayer);
      }

      m_SupportingLayersWMSTreeItems.remove(webMapService);
      // Disposing the service item also disposes its layer children.
      webMapServiceTreeItem.dispose();
    }

    updateTreeItemStates(m_SupportingLayersTreeItem);
    m_LayersTree.redraw();
    delayedLayout();

    return true;
  }


  /**
   * Rebuilds the base branch in the map's iteration order. Each item shows an abbreviated name and
   * fires BASE_LAYER_CHECKED with the full name as its data. Entries in m_BaseLayersTreeItems are
   * overwritten by name.
   */
  @Override
  public void setBaseLayers(ImmutableMap<String, Boolean> p_Layers)
  {
    Preconditions.checkNotNull(p_Layers, "Layers map cannot be null");

    m_BaseLayersTreeItem.removeAll();
    m_BaseLayersTreeItems.clear();
    for (Map.Entry<String, Boolean> layer : p_Layers.entrySet())
    {
      TreeItem baseTreeItem = new TreeItem(m_BaseLayersTreeItem, SWT.NONE);
      String layerName = layer.getKey();
      boolean isEnabled = layer.getValue();

      baseTreeItem.setText(Abbreviation.of(layerName));
      baseTreeItem.setData(TOOLTIP_DATA, layerName);
      baseTreeItem.setData(String.valueOf(String.class), layerName);
      baseTreeItem.setData("PROPERTY_NAME", LayerListViewEvent.BASE_LAYER_CHECKED);
      baseTreeItem.setData(layerName);
      baseTreeItem.setGrayed(false);
      baseTreeItem.setChecked(isEnabled);

      m_BaseLayersTreeItems.put(layerName, baseTreeItem);
    }

    // For example, one enabled and one disabled layer leave the Base Layers root checked and
    // grayed.
    updateTreeItemStates(m_BaseLayersTreeItem);
    m_LayersTree.redraw();
  }


  @Override
  public void setBaseLayerVisibility(String p_LayerName, boolean p_Visible)
  {
    // An unknown name fails here, with the name included in the message.
    Preconditions.checkArgument(m_BaseLayersTreeItems.containsKey(p_LayerName), "Provided layer name \"%s\" does not exist", p_LayerName);

    TreeItem baseTreeItem = Preconditions.checkNotNull(m_BaseLayersTreeItems.get(p_LayerName), "Tree item is null."); //NON-NLS
    baseTreeItem.setGrayed(false);
    baseTreeItem.setChecked(p_Visible);
    // Propagates the new state up to the Base Layers root.
    updateTreeItemStates(baseTreeItem);
  }


  @Override
  public void setDialog(LoaderType p_Type, IEverVIEWDialog<?> p_Dialog)
  {
    // Both the type and the dialog must be non-null; a later call for the same type replaces the
    // earlier dialog.
    m_Dialogs.put(Preconditions.checkNotNull(p_Type), Preconditions.checkNotNull(p_Dialog));
  }


  /**
   * Replaces the data branch: removes its children, resets the root to the "Data Layer" text, then
   * adds two option children when the properties are non-empty. Non-empty properties must contain
   * LayerName, IsEnabled and IsTiled. Enabled and tiled checks only Detail Optimized, making the
   * root checked and grayed; a disabled layer leaves everything unchecked.
   */
  @Override
  public void setFeaturedDataLayer(Properties p_Properties)
  {
    // Remove any pre-existing handler
    m_DataLayersTreeItem.removeAll();
    m_DataLayersTreeItem.setChecked(false);
    m_DataLayerAnimationOptimizedTreeItem = null;
    m_DataLayerDetailOptimizedTreeItem = null;
    m_DataLayersTreeItem.setData(TOOLTIP_DATA, DATA_LAYER_TEXT);
    m_DataLayersTreeItem.setData("LayerName", DATA_LAYER_TEXT);
    // IsTiled is cleared here and set again only when the properties are non-empty.
    m_DataLayersTreeItem.setData("IsTiled", null);

    // Empty properties only clear the data layer
    if (p_Properties.isEmpty())
    {
      return;
    }

    String layerName = p_Properties.getRequiredCast("LayerName");    //NON-NLS
    boolean isEnabled = p_Properties.getRequiredCast("IsEnabled");   //NON-NLS
    boolean isTiled = p_Properties.getRequiredCast("IsTiled");       //NON-NLS

    m_DataLayersTreeItem.setData(TOOLTIP_DATA, layerName);
    m_DataLayersTreeItem.setData("LayerName", layerName);
    m_DataLayersTreeItem.setData("IsTiled", isTiled); //NON-NLS

    // Add an icon for optimizing the layer for animation
    m_DataLayerAnimationOptimizedTreeItem = new TreeItem(m_DataLayersTreeItem, SWT.NONE);
    m_DataLayerAnimationOptimizedTreeItem.setText("Speed Optimized");
    // Both children carry LayerType.DATA as data and fire FEATURED_LAYER_CHECKED when clicked.
    // Their "IsTiled" entry records the mode each stands for: false for speed, true for detail.
    m_DataLayerAnimationOptimizedTreeItem.setData(LayerType.DATA);
    m_DataLayerAnimationOptimizedTreeItem.setData("PROPERTY_NAME", LayerListViewEvent.FEATURED_LAYER_CHECKED);
    m_DataLayerAnimationOptimizedTreeItem.setData("LayerName", layerName);
    m_DataLayerAnimationOptimizedTreeItem.setData(TOOLTIP_DATA, layerName);
    m_DataLayerAnimationOptimizedTreeItem.setData("IsTiled", false); //NON-NLS
    m_DataLayerAnimationOptimizedTreeItem.setGrayed(false);
    m_DataLayerAnimationOptimizedTreeItem.setChecked(isEnabled && !isTiled);

    // Add an icon for optimizing the layer for detail
    m_DataLayerDetailOptimizedTreeItem = new TreeItem(m_DataLayersTreeItem, SWT.NONE);
    m_DataLayerDetailOptimizedTreeItem.setText("Detail Optimized"); //NON-NLS
    m_DataLayerDetailOptimizedTreeItem.setData(LayerType.DATA);
    m_DataLayerDetailOptimizedTreeItem.setData("PROPERTY_NAME", LayerListViewEvent.FEATURED_LAYER_CHECKED);
    m_DataLayerDetailOptimizedTreeItem.setData("LayerName", layerName);
    m_DataLayerDetailOptimizedTreeItem.setData(TOOLTIP_DATA, layerName);
    m_DataLayerDetailOptimizedTreeItem.setData("IsTiled", true); //NON-NLS
    m_DataLayerDetailOptimizedTreeItem.setGrayed(false);
    m_DataLayerDetailOptimizedTreeItem.setChecked(isEnabled && isTiled);

    m_DataLayersTreeItem.setExpanded(true);
    updateTreeItemStates(m_DataLayersTreeItem);
  }


  /**
   * Measures the panel, bounds it to 195–390 pixels wide and 110–220 tall, and attaches it to the
   * parent's top-left corner with FormData. For example, a preferred size of 500 by 80 becomes 390
   * by 110.
   */
  private void setLayoutData()
  {
    // Delayed jobs also call this, and they may run after dispose.
    if (m_OuterComposite.isDisposed())
    {
      return;
    }

    // Set composite size
    Point size = m_OuterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);

    // Keep the size within its bounds
    m_Width = Numbers.bound(size.x, 195, 390);
    m_Height = Numbers.bound(size.y, 110, 220);

    m_FormData = new FormData();
    // Hide or show dialog
    if (isShown())
    {
      // When shown, the panel sits at the stored offsets with the bounded size.
      m_FormData.left = new FormAttachment(0, m_PositionLeftOffset);
      m_FormData.right = new FormAttachment(0, m_PositionLeftOffset + m_Width);
      m_FormData.top = new FormAttachment(0, m_PositionTopOffset);
      m_FormData.bottom = new FormAttachment(0, m_PositionTopOffset + m_Height);
    }
    else
    {
      // Size and hide offscreen
      m_FormData.left = new FormAttachment(0, -m_Width + 10);
      m_FormData.right = new FormAttachment(0, 10);
      m_FormData.top = new FormAttachment(0, m_PositionTopOffset);
      m_FormData.bottom = new FormAttachment(0, m_PositionTopOffset + m_Height);
    }

    // Set layout for composite.
    m_OuterComposite.setLayoutData(m_FormData);

    // Force a double layout, since this is an addition to a base composite.
    // The parent layout takes care of increasing size, and forcing the layout will recompute the
    // composite size prior to this value changing in the layout attachments.
    m_OuterComposite.getParent().layout(true, true);

    // If used inside the ExpandBar, set as item
    if (IConstants.IS_FLOATING_WIDGET_DISABLED)
    {
      // With floating disabled, the panel lives in an ExpandBar item whose height must follow the
      // new size.
      setLayoutDataForExpandBar();
    }
  }


  private void setLayoutDataForExpandBar()
  {
    // Returns early unless the parent is an ExpandBar, so in floating mode nothing changes.
    if (!(m_OuterComposite.getParent() instanceof ExpandBar))
    {
      return;
    }

    ExpandBar parent = (ExpandBar) m_OuterComposite.getParent();

    ExpandItem item = null;

    // Finds the existing item whose control is this panel; if several match, the last one wins.
    for (ExpandItem c : parent.getItems())
    {
      if (c.getControl() != null && c.getControl().equals(getComposite()))
      {
        item = c;
      }
    }

    if (getVisible())
    {
      // A visible panel without an item gets a new, expanded one; a hidden panel's item is
      // disposed.
      if (item == null)
      {
        ExpandItem expandItem = new ExpandItem(parent, SWT.NONE);
        expandItem.setExpanded(true);
        expandItem.setText(WIDGET_NAME);
        expandItem.setControl(m_OuterComposite);
        expandItem.setHeight(expandItem.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
        item = expandItem;
      }
    }
    else
    {
      if (item != null)
      {
        item.dispose();
        item = null;
      }
    }

    if (item != null)
    {
      // The height is measured again each time, so the item grows or shrinks with the tree.
      item.setHeight(m_OuterComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
      item.setExpanded(true);
    }
  }


  @Override
  public void setLoadSupportingDataChoiceEnabled(boolean p_Enabled)
  {
    // This and the other toolbar setters need createView to have filled m_GenericActions; before
    // that the lookup returns null.
    m_GenericActions.get(GeneralAction.OPEN_SUPPORTING).setEnabled(p_Enabled);
  }


  /**
   * Enable or disable the open data option.
   * @param p_Enabled
   *        true or false to open featured data
   */
  @Override
  public void setOpenFeaturedDataChoiceEnabled(boolean p_Enabled)
  {
    m_GenericActions.get(GeneralAction.OPEN_DATA).setEnabled(p_Enabled);
  }


  @Override
  public void setOpenStateEnabled(boolean p_Enabled)
  {
    m_GenericActions.get(GeneralAction.OPEN_STATE).setEnabled(p_Enabled);
  }


  @Override
  public void setParent(Composite p_Parent)
  {
    m_ParentComposite = Preconditions.checkNotNull(p_Parent);
  }


  @Override
  public void setSaveStateEnabled(boolean p_Enabled)
  {
    m_GenericActions.get(GeneralAction.SAVE_STATE).setEnabled(p_Enabled);
  }


  @Override
  public void setSectionID(int p_SectionID)
  {
    // Accepts only non-negative IDs; the -1 set in the constructor means unassigned.
    Preconditions.checkArgument(p_SectionID >= 0, "Invalid section ID: %s", p_SectionID);
    m_SectionID = p_SectionID;
  }


  /**
   * Copies each shapefile's current enabled flags onto its children, then recomputes each
   * shapefile item once. Every shapefile must be known; an unknown one throws after the earlier
   * ones are already updated.
   */
  @Override
  public void setShapefilesChecked(Collection<IShapefileLayer> p_Entry)
  {
    Preconditions.checkNotNull(p_Entry);

    Set<IShapefileLayer> shapefileLayersEncountered = Sets.newHashSet();

    for (IShapefileLayer shapefileLayer : p_Entry)
    {
      Preconditions.checkNotNull(shapefileLayer, "Shapefile layer cannot be null.");
      Preconditions.checkArgument(m_SupportingLayersShapefileTreeItems.containsKey(shapefileLayer),
                                  "The provided layer is not known to the view: %s", shapefileLayer);

      TreeItem shapefileLayerTreeItem = m_SupportingLayersShapefileTreeItems.get(shapefileLayer);
      shapefileLayerTreeItem.setGrayed(false);

      // Shapefile layers have two children, with the shapes and annotations layers, in order.
      // If we index the children, 0 will be the shapes layer, and 1 will be the labels/annotations.
      TreeItem[] items = shapefileLayerTreeItem.getItems();

      // Index 0 is always the shapes child. Index 1 exists only when annotations were present when
      // addShapefile ran.
      items[0].setChecked(shapefileLayer.getShapesLayer().isEnabled());

      Optional<? extends AnnotationLayer> annotations = shapefileLayer.getAnnotations();

      // Only listen to the annotations if they have an annotation layer.
      if (annotations.isPresent())
      {
        items[1].setChecked(annotations.get().isEnabled());
      }

      shapefileLayersEncountered.add(shapefileLayer);
    }

    // The set collapses duplicates from the input, so each shapefile item is recomputed only once.
    for (IShapefileLayer shapefileLayer : shapefileLayersEncountered)
    {
      TreeItem shapefileLayerTreeItem = m_SupportingLayersShapefileTreeItems.get(shapefileLayer);
      updateTreeItemStates(shapefileLayerTreeItem);
    }
  }


  /**
   * Does nothing while the panel is not visible. Otherwise it stores the state, updates the toggle
   * arrow when floating, and re-places the panel through setLayoutData.
   */
  @Override
  public synchronized void setShown(boolean p_Shown)
  {
    if (getVisible())
    {
      m_Shown = p_Shown;

      if (!IConstants.IS_FLOATING_WIDGET_DISABLED)
      {
        // Indicate current visibility
        if (m_Shown)
        {
          m_VisibilityButton.setText("<"); //NON-NLS
        }
        else
        {
          m_VisibilityButton.setText(">"); //NON-NLS
        }
      }

      // If composite previously hidden, force it to be visible
      if (m_Shown && !getVisible())
      {
        setVisible(m_Shown);
      }

      setLayoutData();
    }
  }


  @Override
  public void setSizeHint(int p_Width, int p_Height)
  {
    // Unused
  }


  /**
   * Set the composite visible.
   *
   * @param p_IsVisible
   *          to set
   */
  @Override
  public void setVisible(Boolean p_IsVisible)
  {
    // Visibility before the change, compared below to detect whether it actually changed.
    Boolean visible = getVisible();

    m_OuterComposite.setVisible(p_IsVisible);

    // Set data if visibility changed
    if (IConstants.IS_FLOATING_WIDGET_DISABLED)
    {
      // Do layout for expand bar
      if (!visible.equals(p_IsVisible))
      {
        // A real change rebuilds the ExpandBar item when showing, or when hiding while the
        // per-section visibility preference is false. The preference key is the PrefKey's string
        // form with the section ID appended.
        if (p_IsVisible ||
            !(Pref.getStore().getBoolean(PrefKey.UI_WIDGET_VISIBLE_LAYER_LIST.toString() + m_SectionID)))
        {
          setLayoutDataForExpandBar();
        }
      }
    }
  }


  /**
   * Sets every given service layer to the same check state, then recomputes each parent service
   * once; that recomputation propagates up to the Supporting Layers root. All the layers must be
   * known.
   */
  @Override
  public void setWebMapServiceLayersChecked(boolean p_Checked, Collection<IWebMapServiceLayer> p_WebMapServiceLayer)
  {
    Preconditions.checkNotNull(p_WebMapServiceLayer);

    Set<IWebMapService> webMapServicesEncountered = Sets.newHashSet();

    for (IWebMapServiceLayer webMapServiceLayer : p_WebMapServiceLayer)
    {
      Preconditions.checkNotNull(webMapServiceLayer);
      Preconditions.checkArgument(m_SupportingLayersWMSLayerTreeItems.containsKey(webMapServiceLayer),
          "The provided layer is not known to the view: %s", webMapServiceLayer);

      // Collecting services lets each one be recomputed once, even when several of its layers
      // change.
      webMapServicesEncountered.add(webMapServiceLayer.getWebMapService());

      TreeItem wmsTreeItem = m_SupportingLayersWMSLayerTreeItems.get(webMapServiceLayer);
      wmsTreeItem.setGrayed(false);
      wmsTreeItem.setChecked(p_Checked);
    }

    for (IWebMapService webMapService : webMapServicesEncountered)
    {
      TreeItem wmsTreeItem = m_SupportingLayersWMSTreeItems.get(webMapService);
      updateTreeItemStates(wmsTreeItem);
    }
  }


  /**
   * Returns a information on the current state of the view.
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Appends the identity hash so views with the same section ID can be told apart.
    return MoreObjects
        .toStringHelper(this)
        .add("id", m_SectionID) //NON-NLS
        .add("isShown", m_Shown) //NON-NLS
        .toString() + "@" + hashCode();
  }


  //--------------------
  // Internal Methods
  //--------------------

  /**
   * Update all naming related to the shapefile and WMS layers.
   */
  private void updateSupportingLayerAbbreviations()
  {
    // Visits only the direct children of the supporting root; each child's role is found through
    // inverse lookups in the two maps.
    TreeItem[] supportingTreeItems = m_SupportingLayersTreeItem.getItems();
    for (TreeItem treeItem : supportingTreeItems)
    {
      // WMS
      if (m_SupportingLayersWMSTreeItems.containsValue(treeItem))
      {
        IWebMapService webMapService = m_SupportingLayersWMSTreeItems.inverse().get(treeItem);

        // Update web map services
        treeItem.setText(formatDisplayName(webMapService));

        // Update web map layers
        for (TreeItem wmsLayerTreeItem : treeItem.getItems())
        {
          // Service layer items are renamed from their identifiers through the inverse layer map.
          IWebMapServiceLayer webMapServiceLayer = m_SupportingLayersWMSLayerTreeItems.inverse().get(wmsLayerTreeItem);
          wmsLayerTreeItem.setText(formatDisplayName(webMapServiceLayer));
        }
      }

      // SHP
      if (m_SupportingLayersShapefileTreeItems.containsValue(treeItem))
      {
        // Only the shapefile item's own text is refreshed here.
        IShapefileLayer shapefileLayer = m_SupportingLayersShapefileTreeItems.inverse().get(treeItem);
        treeItem.setText(formatDisplayName(shapefileLayer));
      }
    }
  }


  /**
   * Update the states for the provided tree item so the check states are properly tracked.
   *
   * @param p_TreeItem
   *          to update all states for
   */
  private void updateTreeItemStates(TreeItem p_TreeItem)
  {
    // Reconciles upward: the item takes its state from its children, then its parent is processed,
    // up to a root. If all children share the same checked and grayed flags the item copies them;
    // otherwise it becomes checked and grayed. Items without children keep their own state. For
    // example, children checked, checked and unchecked make the item checked and grayed.
    Preconditions.checkNotNull(p_TreeItem, "Tree item cannot be null");

    // Reconcile check states
    if (p_TreeItem.getItemCount() > 0)
    {
      TreeItem firstChild = p_TreeItem.getItem(0);
      boolean itemChecked = firstChild.getChecked();
      boolean itemGrayed = firstChild.getGrayed();
      Boolean allChildrenAgree = true;

      // Reconcile adjacent check states
      for (TreeItem childItem : p_TreeItem.getItems())
      {
        if (itemChecked != childItem.getChecked() || itemGrayed != childItem.getGrayed())
        {
          allChildrenAgree = false;
          break;
        }
      }

      // Since all items are in the same state, they should be treated as a "group"
      if (allChildrenAgree)
      {
        p_TreeItem.setChecked(itemChecked);
        p_TreeItem.setGrayed(itemGrayed);
      }
      else
      {
        p_TreeItem.setChecked(true);
        p_TreeItem.setGrayed(true);
      }
    }

    TreeItem immediateParent = p_TreeItem.getParentItem();
    if (immediateParent == null)
    {
      return;
    }

    // Recursion depth equals the item's depth, at most three levels in this tree: service layer,
    // service, root.
    updateTreeItemStates(immediateParent);
  }
}
