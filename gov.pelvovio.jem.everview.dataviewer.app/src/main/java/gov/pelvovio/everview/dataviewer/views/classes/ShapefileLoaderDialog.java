/*
 * Builds an SWT window in which the user picks rows (features) from a table and one attribute name
 * from a read-only drop-down, then confirms with OK or Cancel. The constructor builds every
 * control at once through createView, so the setters and listener methods can be used before open
 * is called. open runs its own event loop until the shell is disposed, then returns TRUE for OK or
 * FALSE for Cancel. Reactions to shape and attribute selection are supplied from outside through
 * the add and remove methods. The class itself only handles its four buttons and keeps enabled
 * state, colors and labels in step.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.views.interfaces.IShapefileLoaderDialog;
import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.classes.tables.TableViewerUtil;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.opengis.feature.simple.SimpleFeature;

/**
 * <p>
 * A custom SWT dialog that allows users to select features to use from a
 * shapefile.
 * </p>
 *
 * @see AbstractDialog
 */
public class ShapefileLoaderDialog extends AbstractDialog<Boolean> implements IShapefileLoaderDialog {
  // UI controls
  private Combo m_AttributeCombo;
  private Composite m_ButtonComposite;
  private Button m_CancelButton;
  private Label m_ChooseShapesLabel;
  private Button m_OkButton;
  private Button m_SelectAllButton;
  private Label m_SelectAttributeLabel;
  private Label m_SelectionCountLabel;
  private Button m_SelectNoneButton;
  /**
   * Fixed at construction and applied to the shell in createView before the centering step, which
   * reads the size back from the shell.
   */
  private final Point m_ShellSize;
  private TableViewer m_TableViewer;
  
  /**
   * Column configuration passed to TableViewerUtil.createTableViewer; it is assigned only in the
   * constructor, where a null argument is replaced, so it is never null afterwards.
   */
  private ITableViewerData<SimpleFeature> m_TableViewerData;
  
  /**
   * Create the dialog.
   * @param p_ShellSize the shell size, or null for 640x480
   */
  public ShapefileLoaderDialog(Shell p_Parent, 
                               int p_Style,
                               Point p_ShellSize,
                               ITableViewerData<SimpleFeature> p_TableViewerData) {
    super(p_Parent, p_Style);
    // A null size falls back to 640 by 480 pixels.
    m_ShellSize = MoreObjects.firstNonNull(p_ShellSize, new Point(640, 480));
    
    // When no table data is given, an anonymous instance with an empty column list is used, so the
    // table can still be built.
    m_TableViewerData = MoreObjects.firstNonNull(
        p_TableViewerData, new AbstractTableViewerData<SimpleFeature>() {
          @Override
          public ImmutableList<ITableViewerColumnData<SimpleFeature>> getColumnData() {
            return ImmutableList.of();
          }
        });
     
    // Controls are created here rather than in open, so every setter and listener method works on
    // a freshly constructed dialog.
    createView();
  }
  /**
   * @see 
   *   IShapefileLoaderDialog#addAttributeSelectionListener(SelectionListener)
   */
  @Override
  public void addAttributeSelectionListener(SelectionListener p_Listener) {
    if (m_AttributeCombo != null)
      m_AttributeCombo.addSelectionListener(p_Listener);
  }
  /**
   * Add listeners to dialog controls
   */
  private void addListeners() {
    // One shared listener serves all four buttons and tells them apart by comparing the event
    // source with each button field.
    SelectionListener buttonListener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent p_Event) {
        Object source = p_Event.getSource();
        if (source == m_CancelButton) {
          // The result must be stored before close, because open returns getResult once its event
          // loop ends.
          setResult(Boolean.FALSE);
          close();
        }
        else if (source == m_OkButton) {
          setResult(Boolean.TRUE);
          close();
        }
        else if (source == m_SelectAllButton) {
          Table table = m_TableViewer.getTable();
          table.selectAll();
          // selectAll changes the selection without sending an event, so a Selection event is sent
          // by hand; the TableViewer then reports the new selection to listeners added through
          // addShapeSelectionChangedListener.
          table.notifyListeners(SWT.Selection, new Event());
        }
        else if (source == m_SelectNoneButton) {
          Table table = m_TableViewer.getTable();
          table.deselectAll();
          // For the same reason as Select All, deselectAll is silent, so the empty selection is
          // announced by hand.
          table.notifyListeners(SWT.Selection, new Event());
        }
      }
    };
    
    // Add listeners to buttons
    m_OkButton.addSelectionListener(buttonListener);
    m_CancelButton.addSelectionListener(buttonListener);
    m_SelectAllButton.addSelectionListener(buttonListener);
    m_SelectNoneButton.addSelectionListener(buttonListener);
  }
  /**
   * @see
   *   IShapefileLoaderDialog#addShapeSelectionChangedListener(ISelectionChangedListener)
   */
  @Override
  public void addShapeSelectionChangedListener(ISelectionChangedListener p_Listener) {
    // Listeners added here hear both user clicks in the table and the effect of the Select All and
    // Select None buttons.
    m_TableViewer.addSelectionChangedListener(p_Listener);
  }
  /**
   * Create contents of the dialog.
   */
  @Override
  public IView createView() {
    // Configure the shell
    setShell(new Shell(getParent(), getShellStyle()));
    getShell().setSize(m_ShellSize);
    getShell().setText("Shapefile Feature Selection");
    // Centers the dialog on its parent. With the parent at (100, 50), sized 1000 by 800, and the
    // shell at 640 by 480, x is 100 + 500 - 320 = 280 and y is 50 + 400 - 240 = 210. This must
    // come after setSize, because it reads the shell's size.
    getShell().setLocation(getParent().getLocation().x 
        + getParent().getSize().x / 2
        - getShell().getSize().x / 2,
        getParent().getLocation().y
        + getParent().getSize().y / 2
        - getShell().getSize().y / 2);
    getShell().setLayout(new GridLayout(1, false));

    // Configure the shape selection label (top)
    m_ChooseShapesLabel = new Label(getShell(), SWT.NONE);
    GridData gd_lblChooseShapes = new GridData(SWT.FILL, SWT.CENTER,
        true, false, 1, 1);
    m_ChooseShapesLabel.setText("Select features "
        + "(ctrl+click or shift+click for multiple):");
    m_ChooseShapesLabel.setLayoutData(gd_lblChooseShapes);
    
    // Configure the shape selection table
    m_TableViewer = TableViewerUtil.createTableViewer(getShell(),
                                   SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI,
                                   new GridData(SWT.FILL, SWT.FILL,
                                   true, true, 1, 1),
                                   m_TableViewerData);

    // Configure the attribute selection label
    m_SelectAttributeLabel = new Label(getShell(), SWT.NONE);
    GridData gd_lblSelectFeatureAttribute = new GridData(SWT.FILL, SWT.CENTER,
                                                         true, false, 1, 1);
    m_SelectAttributeLabel.setText("Select attribute to use for identify object name:");
    m_SelectAttributeLabel.setLayoutData(gd_lblSelectFeatureAttribute);
    
    // Configure the attribute selection combo box
    m_AttributeCombo = new Combo(getShell(), SWT.READ_ONLY);
    GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
    m_AttributeCombo.setLayoutData(gd_combo);
    // Starts disabled and stays so until setAttributeSelectionEnabled turns it on; setAttributes
    // disables it again each time.
    m_AttributeCombo.setEnabled(false);
    
    // Configure the selection count label
    m_SelectionCountLabel = new Label(getShell(), SWT.NONE);
    GridData gd_lblXFeaturesSelected = new GridData(SWT.FILL, SWT.CENTER,
        true, false, 1, 1);
    // Empty until setSelectionCountText supplies text.
    m_SelectionCountLabel.setLayoutData(gd_lblXFeaturesSelected);
    
    // Configure and layout the button composite beneath
    m_ButtonComposite = new Composite(getShell(), SWT.NONE);
    m_ButtonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
        true, false, 1, 1));
    // Two columns for four buttons gives two rows: Select All and Select None on top, Cancel and
    // OK below.
    GridLayout gl_m_ButtonComposite = new GridLayout(2, false);
    gl_m_ButtonComposite.marginHeight = 0;
    gl_m_ButtonComposite.marginWidth = 0;
    m_ButtonComposite.setLayout(gl_m_ButtonComposite);
    
    m_SelectAllButton = new Button(m_ButtonComposite, SWT.NONE);
    m_SelectAllButton.setText("Select &All");
    
    m_SelectNoneButton = new Button(m_ButtonComposite, SWT.NONE);
    m_SelectNoneButton.setText("Select &None");
    
    m_CancelButton = new Button(m_ButtonComposite, SWT.NONE);
    m_CancelButton.setText("&Cancel");
    
    m_OkButton = new Button(m_ButtonComposite, SWT.NONE);
    m_OkButton.setText("&OK");
    
    // Format the sizes of the buttons
    GridData layoutData = ViewUtil.setButtonLayoutData(m_OkButton);
    GridData cancelLayoutData = ViewUtil.setButtonLayoutData(m_CancelButton);
    GridData selectAllLayoutData = ViewUtil.setButtonLayoutData(m_SelectAllButton);
    GridData selectNoneLayoutData = ViewUtil.setButtonLayoutData(m_SelectNoneButton);
    int size = ViewUtil.computeMaxWidth(
                 0,
                 m_OkButton,
                 m_CancelButton,
                 m_SelectAllButton,
                 m_SelectNoneButton);
    // Each button has its own GridData with the same width hint, so they
    // appear the same width.
    layoutData.widthHint = size;
    cancelLayoutData.widthHint = size;
    selectAllLayoutData.widthHint = size;
    selectNoneLayoutData.widthHint = size;
    m_OkButton.setLayoutData(layoutData);
    m_CancelButton.setLayoutData(cancelLayoutData);
    m_SelectAllButton.setLayoutData(selectAllLayoutData);
    m_SelectNoneButton.setLayoutData(selectNoneLayoutData);
    
    // Add listeners to controls 
    addListeners();

    // Pressing Enter in the dialog activates OK.
    getShell().setDefaultButton(m_OkButton);
    
    return this;
  }
  /**
   * @see IShapefileLoaderDialog#getAttributeSelectedIndex()
   */
  @Override
  public int getAttributeSelectedIndex() {
    if (m_AttributeCombo != null) {
      // Returns -1 when nothing is selected. This also happens after setAttributes with an empty
      // or null list, because SWT ignores select(0) on an empty combo.
      return m_AttributeCombo.getSelectionIndex();
    }
    return -1;
  }
  /**
   * @see IShapefileLoaderDialog#getShapeSelection()
   */
  @Override
  public IStructuredSelection getShapeSelection() {
    return (IStructuredSelection) m_TableViewer.getSelection();
  }
  /**
   * @see AbstractDialog#open
   */
  @Override
  public Boolean open() {
    // Blocks the caller. Events are dispatched until the shell is disposed, and the thread sleeps
    // whenever no event is waiting.
    getShell().open();
    getShell().layout();
    Display display = getParent().getDisplay();
    while (!getShell().isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // TRUE after OK and FALSE after Cancel; any other way of closing returns whatever result was
    // held before.
    return getResult();
  }
  /**
   * @see
   *   IShapefileLoaderDialog#removeShapeSelectionChangedListener(ISelectionChangedListener)
   */
  @Override
  public void removeShapeSelectionChangedListener(ISelectionChangedListener p_Listener) {
    m_TableViewer.removeSelectionChangedListener(p_Listener);
    
    // Refresh the viewer if an attribute is selected.
    try {
      // The viewer is refreshed only while an attribute is chosen. Any failure here is logged and
      // not passed to the caller.
      if (m_AttributeCombo.getSelectionIndex() != -1) {
        m_TableViewer.refresh();
      }
    } catch (Exception e) {
      log.error("Unable to get selection index and refresh shapefile viewer.", e);
    }
  }
  /**
   * 
   * @see
   *   IShapefileLoaderDialog#setAttributes(java.util.List)
   */
  @Override
  public void setAttributes(List<String> p_AttributeList) {
    if (m_AttributeCombo == null) return;
    
    // Replaces all previous entries; a null list leaves the combo empty.
    m_AttributeCombo.removeAll();
    if (p_AttributeList != null) {
      for (String attrib : p_AttributeList) {
        m_AttributeCombo.add(attrib);
      }
    }
    // Selects the first attribute as the default and then disables the combo, so callers must
    // enable it separately.
    m_AttributeCombo.select(0);
    m_AttributeCombo.setEnabled(false);
  }
  /**
   * @see
   *   IShapefileLoaderDialog#setAttributeSelectionEnabled(Boolean)
   */
  @Override
  public void setAttributeSelectionEnabled(Boolean p_IsEnabled) {
    if (m_AttributeCombo != null) {
      m_AttributeCombo.setEnabled(p_IsEnabled);
    }
  }
  /**
   * @see
   *   IShapefileLoaderDialog#setInput(Object)
   */
  @Override
  public void setInput(Object p_Model) {
    if (m_TableViewer != null) {
      m_TableViewer.setInput(p_Model);
    }
  }
  /**
   * @see IShapefileLoaderDialog#setSelectionCountText(String)
   */
  @Override
  public void setSelectionCountText(String p_Text) {
    m_SelectionCountLabel.setText(p_Text);
  }
  /**
   * @see IShapefileLoaderDialog#setShapeSelectionEnabled(boolean)
   */
  @Override
  public void setShapeSelectionEnabled(boolean p_IsEnabled) {
    if (m_TableViewer == null) return;
    Table table = m_TableViewer.getTable();
    table.setEnabled(p_IsEnabled);
    // A disabled table gets the widget background color so it looks grayed out; an enabled one
    // goes back to white.
    table.setBackground(
        PlatformUI.getWorkbench()
        .getDisplay()
        .getSystemColor(
            p_IsEnabled 
            ? SWT.COLOR_WHITE
            : SWT.COLOR_WIDGET_BACKGROUND));
  }
}
