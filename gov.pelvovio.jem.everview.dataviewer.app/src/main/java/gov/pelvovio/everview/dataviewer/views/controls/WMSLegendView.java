/*
 * Shows WMS legend images in a small panel attached to the bottom-right corner of a parent
 * composite. createView builds nested widgets: a black rounded outer composite whose margins form
 * a border, a white inner composite, an optional "<"/">" toggle label, and a scrolled area holding
 * one label per legend. setWMSLegendImages rebuilds those labels. Every size or state change ends
 * in setLayoutData, which measures the panel and re-attaches it with FormData. When
 * IS_FLOATING_WIDGET_DISABLED is set, the toggle and the resize handles are left out and the panel
 * is shown as an item of a parent ExpandBar instead.
 */
package gov.pelvovio.everview.dataviewer.views.controls;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.everview.dataviewer.events.listeners.ScrolledCompositeActivateListener;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.AbstractEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IFloatingCompositeInternal;
import gov.pelvovio.everview.dataviewer.views.interfaces.IWMSLegendView;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.constants.Align;
import gov.pelvovio.jem.internal.numbers.Numbers;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.util.classes.Hover;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * A widget view that displays WMS legend images. The widget can be hidden,
 * shown and resized.
 *
 */
public class WMSLegendView extends AbstractEverVIEWView
    implements IWMSLegendView {

  /**
   * System colors are owned by the display, so they are shared by all instances and never disposed
   * here.
   */
  private static final Color BG_COLOR = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_WHITE);
  private static final Color FG_COLOR = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_BLACK);

  private FormData m_FormData;
  /**
   * Size and offsets in pixels; offsets run from the parent's right and bottom edges to the
   * panel's left and top edges, and setLayoutData recomputes all four on every call.
   */
  private int m_Height;
  private RoundedComposite m_InnerComposite;
  private ScrolledComposite m_ScrolledComposite;
  private Composite m_LegendsComposite;
  private RoundedComposite m_OuterComposite;
  private Composite m_Parent;
  private int m_PositionLeftOffset;
  private int m_PositionTopOffset;
  /**
   * Stays at -1 until setSectionID assigns a non-negative ID; it is appended to the preference key
   * read in setVisible.
   */
  private Integer m_SectionID;
  /**
   * Collapsed or expanded state, which is separate from the SWT visibility of the outer composite
   * that getVisible reports.
   */
  private Boolean m_Shown = false;
  private Label m_VisibilityButton;
  private int m_Width;

  /**
   * Default constructor.
   */
  public WMSLegendView() {
    m_SectionID = -1;
    this.m_PositionLeftOffset = 2;
    this.m_PositionTopOffset = 15;
    this.m_Height = 110;
    this.m_Width = 0;
  }

  /**
   * The new Image is owned by its label and is disposed in setWMSLegendImages when the legends are
   * replaced; the size hints keep each legend at its native image size.
   */
  private void addLegend(ImageData p_ImageData) {
    Image image =
        new Image(PlatformUI.getWorkbench().getDisplay(), p_ImageData);
    Label legendLabel = new Label(m_LegendsComposite, SWT.NONE);
    GridData layoutData =
        new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
    layoutData.widthHint = image.getBounds().width;
    layoutData.heightHint = image.getBounds().height;
    legendLabel.setLayoutData(layoutData);
    legendLabel.setBackground(BG_COLOR);
    legendLabel.setImage(image);
  }

  private void addListeners() {
    // The toggle label is only created when floating is enabled, so returning here keeps the
    // listeners off a null m_VisibilityButton.
    if (IConstants.IS_FLOATING_WIDGET_DISABLED) {
      return;
    }

    MouseAdapter showHideMouseListener = new MouseAdapter() {

      @Override
      public void mouseDown(MouseEvent p_Event) {
        if (Debug.debug()) {
          log.debug(MoreObjects.toStringHelper("Visibility button clicked ")
              .add("on", this).add("setShown", !m_Shown).toString());
        }

        setShown(!m_Shown);
      }
    };
    m_VisibilityButton.addMouseListener(showHideMouseListener);

    // An 8-pixel band along the left and top edges acts as the resize handle, and only while the
    // panel is shown, since isEnabled returns m_Shown.
    int hoverMargin = 8;
    Set<Align> borders = EnumSet.of(Align.LEFT, Align.TOP);
    Callable<Boolean> isEnabled = new Callable<Boolean>() {

      @Override
      public Boolean call() throws Exception {
        return m_Shown;
      }
    };

    MouseMoveListener mouseMoveListener =
        Hover.createCursorChangingBorderListener(m_OuterComposite, borders,
            hoverMargin, isEnabled);

    MouseListener mouseDownListener =
        Hover.createResizeTrackingListener(m_OuterComposite, borders,
            hoverMargin, isEnabled, new Consumer<Rectangle>() {

              @Override
              public void accept(Rectangle p_Param) {
                // Offsets are measured from the far edges, so the x and y deltas are subtracted
                // while the width and height deltas are added.
                m_PositionLeftOffset -= p_Param.x;
                m_PositionTopOffset -= p_Param.y;
                m_Height += p_Param.height;
                m_Width += p_Param.width;
              }
            });

    MouseTrackListener mouseTrackListener =
        Hover.createCursorChangingExitListener(SWT.NONE);

    // The same listeners go on the outer composite, the inner composite and the toggle so hover
    // feedback works over whichever is under the cursor; the toggle gets no resize listener, so a
    // click on it only toggles.
    m_OuterComposite.addMouseTrackListener(mouseTrackListener);
    m_OuterComposite.addMouseListener(mouseDownListener);
    m_OuterComposite.addMouseMoveListener(mouseMoveListener);
    m_InnerComposite.addMouseTrackListener(mouseTrackListener);
    m_InnerComposite.addMouseListener(mouseDownListener);
    m_InnerComposite.addMouseMoveListener(mouseMoveListener);
    m_VisibilityButton.addMouseTrackListener(mouseTrackListener);
    m_VisibilityButton.addMouseMoveListener(mouseMoveListener);
  }

  @Override
  public IView createView() {
    // setParent must have been called first, or the composite is created with a null parent.
    m_OuterComposite = new RoundedComposite(m_Parent, SWT.NONE);
    m_OuterComposite.setBackground(FG_COLOR);

    // The 2-pixel margins let the black outer background show as a border around the white inner
    // area.
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 2;
    gridLayout.marginRight = 2;
    gridLayout.marginLeft = 2;
    gridLayout.verticalSpacing = 0;
    gridLayout.horizontalSpacing = 0;
    m_OuterComposite.setLayout(gridLayout);

    m_InnerComposite = new RoundedComposite(m_OuterComposite, SWT.NONE);
    m_InnerComposite.setBackground(BG_COLOR);
    m_InnerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
        1, 1));

    // A second column is needed only when the toggle label sits to the left of the scrolled area.
    GridLayout innerGridLayout =
        new GridLayout((IConstants.IS_FLOATING_WIDGET_DISABLED ? 1 : 2), false);
    innerGridLayout.horizontalSpacing = 0;
    innerGridLayout.verticalSpacing = 0;
    innerGridLayout.marginWidth = 0;
    innerGridLayout.marginHeight = 0;
    m_InnerComposite.setLayout(innerGridLayout);

    if (!IConstants.IS_FLOATING_WIDGET_DISABLED) {
      m_VisibilityButton = new Label(m_InnerComposite, SWT.FLAT);
      GridData gridData =
          new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 4);
      gridData.widthHint = 10;
      m_VisibilityButton.setLayoutData(gridData);
      m_VisibilityButton.setBackground(m_InnerComposite.getBackground());
      m_VisibilityButton.setToolTipText("Layer Manager");
      m_VisibilityButton.setText("<");
    }

    m_ScrolledComposite = new ScrolledComposite(m_InnerComposite, SWT.BORDER
        | SWT.H_SCROLL | SWT.V_SCROLL);
    ScrolledCompositeActivateListener.on(m_ScrolledComposite);

    m_ScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
        true, 1, 1));
    // Expanding fills the viewport with content; the minimum height set in setWMSLegendImages
    // decides when the vertical scrollbar appears.
    m_ScrolledComposite.setExpandHorizontal(true);
    m_ScrolledComposite.setExpandVertical(true);

    m_LegendsComposite = new Composite(m_ScrolledComposite, SWT.NONE);
    m_LegendsComposite.setBackground(BG_COLOR);
    // The outer composite's GridLayout instance is reused here, so the legends get the same
    // 2-pixel margins and zero spacing.
    m_LegendsComposite.setLayout(gridLayout);

    m_ScrolledComposite.setContent(m_LegendsComposite);

    addListeners();
    setLayoutData();

    // Layout runs once right away and again from a UI-thread job about 10 ms later, so the panel
    // is measured a second time after pending work has run.
    UIJob uiJob = new UIJob("Preparing WMS legend widget") {

      @Override
      public IStatus runInUIThread(IProgressMonitor p_Monitor) {
        setLayoutData();
        return Status.OK_STATUS;
      }

    };
    uiJob.setPriority(Job.SHORT);
    uiJob.schedule(10);

    return this;
  }

  @Override
  public void dispose() {
    super.dispose();

    // Legend images are not owned by the widgets, so they are disposed separately.
    for (Control control : m_LegendsComposite.getChildren()) {
      if (control instanceof Label && ((Label) control).getImage() != null) {
        ((Label) control).getImage().dispose();
      }
    }

    // Disposing the outer composite also disposes every child widget built in createView.
    m_OuterComposite.dispose();
  }

  @Override
  public Composite getComposite() {
    return m_OuterComposite;
  }

  @Override
  public IFloatingCompositeInternal.FloatingCompositeType getFloatingCompositeType() {
    return IFloatingCompositeInternal.FloatingCompositeType.WMS_LEGEND;
  }

  /**
   * Adds 15 to the height of every legend child and caps the sum at 110; for example, legends 40
   * and 50 high give 105, while three legends 40 high give 135, capped to 110.
   */
  private int getPreferredHeight() {
    int height = 15;
    for (Control control : m_LegendsComposite.getChildren()) {
      height += control.getSize().y;
    }
    return Math.min(height, 110);
  }

  @Override
  public int getSectionID() {
    return m_SectionID;
  }

  @Override
  public boolean getVisible() {
    return m_OuterComposite.getVisible();
  }

  @Override
  public synchronized boolean isShown() {
    return m_Shown;
  }

  @Override
  public void refreshLayout() {
    setLayoutData();
  }

  /**
   * Example: with m_Width 200 and m_Height 150 the offsets become 202 and 165; when shown, the
   * panel spans from 202 to 2 pixels left of the right edge and from 165 to 15 pixels above the
   * bottom edge.
   */
  private void setLayoutData() {
    if (m_OuterComposite.isDisposed()) {
      return;
    }

    Point size = m_OuterComposite.computeSize(-1, -1, true);
    m_Width = Numbers.bound(size.x, 195, 390);
    m_Height = Numbers.bound(size.y, 110, 220);
    m_PositionLeftOffset = m_Width + 2;
    m_PositionTopOffset = m_Height + 15;

    m_FormData = new FormData();
    if (isShown()) {
      m_FormData.left =
          new FormAttachment(100, -m_PositionLeftOffset);
      m_FormData.right =
          new FormAttachment(100, (-m_PositionLeftOffset + m_Width));
      m_FormData.top =
          new FormAttachment(100, -m_PositionTopOffset);
      m_FormData.bottom =
          new FormAttachment(100, (-m_PositionTopOffset + m_Height));
    } else {
      // When collapsed, only a 10-pixel strip at the left edge, where the toggle label sits, stays
      // inside the parent; the rest extends past its right edge.
      m_FormData.left = new FormAttachment(100, -10);
      m_FormData.right = new FormAttachment(100, (-10 + m_Width));
      m_FormData.top = new FormAttachment(100, -m_PositionTopOffset);
      m_FormData.bottom =
          new FormAttachment(100, (-m_PositionTopOffset + m_Height));
    }

    m_OuterComposite.setLayoutData(m_FormData);
    // The parent must be laid out again for the new attachments to take effect.
    m_OuterComposite.getParent().layout(true, true);

    if (IConstants.IS_FLOATING_WIDGET_DISABLED) {
      setLayoutDataForExpandBar();
    }
  }

  /**
   * Finds the expand item that holds the panel, creating one when the panel is visible and
   * disposing it when hidden; if several items match, the last one is used.
   */
  private void setLayoutDataForExpandBar() {
    if (!(m_OuterComposite.getParent() instanceof ExpandBar)) {
      return;
    }

    ExpandBar parent = (ExpandBar) m_OuterComposite.getParent();
    ExpandItem item = null;
    for (ExpandItem c : parent.getItems()) {
      if (c.getControl() != null && c.getControl().equals(getComposite())) {
        item = c;
      }
    }

    if (getVisible()) {
      if (item == null) {
        item = new ExpandItem(parent, SWT.NONE);
        item.setExpanded(true);
        item.setText("WMS Legends");

        item.setControl(m_OuterComposite);
        item.setHeight(getPreferredHeight());
      }
    } else {
      if (item != null) {
        item.dispose();
        item = null;
      }
    }

    // Any remaining item is resized to the legends' preferred height and kept expanded.
    if (item != null) {
      item.setHeight(getPreferredHeight());
      item.setExpanded(true);
    }
  }

  @Override
  public void setParent(Composite p_Parent) {
    m_Parent = Preconditions.checkNotNull(p_Parent);
  }

  @Override
  public void setSectionID(int p_SectionID) {
    // A negative ID raises IllegalArgumentException and leaves the current ID unchanged.
    Preconditions.checkArgument(Preconditions.checkNotNull(p_SectionID) >= 0,
        "Invalid section ID: %s", p_SectionID);

    m_SectionID = p_SectionID;
  }

  @Override
  public synchronized void setShown(boolean p_Shown) {
    Preconditions.checkNotNull(p_Shown);

    // While the outer composite is hidden the call does nothing, so m_Shown and the toggle text
    // stay as they were.
    if (getVisible()) {
      m_Shown = p_Shown;
      if (!IConstants.IS_FLOATING_WIDGET_DISABLED) {
        // "<" marks the collapsed state and ">" the shown state.
        if (!m_Shown) {
          m_VisibilityButton.setText("<");
        } else {
          m_VisibilityButton.setText(">");
        }
      }

      if (m_Shown && !getVisible()) {
        setVisible(m_Shown);
      }

      setLayoutData();
    }
  }

  @Override
  public void setSizeHint(int p_Width, int p_Height) {
  }

  @Override
  public void setVisible(Boolean p_IsVisible) {
    // The previous visibility is read before the change so a real transition can be told apart
    // from a repeated call.
    Boolean visible = getVisible();
    m_OuterComposite.setVisible(p_IsVisible);

    // In expand-bar mode the item is updated only on a real change, and when hiding only if the
    // per-section preference for visible WMS legends is false.
    if (IConstants.IS_FLOATING_WIDGET_DISABLED && !visible.equals(p_IsVisible)
        && (p_IsVisible || !Pref.getStore().getBoolean(PrefKey.UI_WIDGET_VISIBLE_WMS_LEGENDS.toString() + m_SectionID))) {
      setLayoutDataForExpandBar();
    }
  }

  @Override
  public void setWMSLegendImages(ImmutableList<ImageData> p_Images) {
    // Each legend label's image is disposed before the label itself, since the images were created
    // in addLegend and belong to those labels.
    for (Control control : m_LegendsComposite.getChildren()) {
      if (control instanceof Label) {
        Label label = Label.class.cast(control);
        if (label.getImage() != null) {
          label.getImage().dispose();
        }
      }
      control.dispose();
    }

    for (ImageData id : p_Images) {
      addLegend(id);
    }

    // An empty list shows a "No legends." placeholder instead of an empty area.
    if (p_Images.isEmpty()) {
      Label emptyLabel = new Label(m_LegendsComposite, SWT.NONE);
      emptyLabel.setText("No legends.");
      emptyLabel.setBackground(BG_COLOR);
    }

    m_LegendsComposite.layout(true, true);

    m_ScrolledComposite.layout(true, true);
    // The minimum height is the content's full computed height, so the scrolled area scrolls
    // vertically once the viewport is shorter than the legends.
    int height = m_LegendsComposite.computeSize(-1, -1, true).y;
    m_ScrolledComposite.setMinHeight(height);

    setLayoutData();
  }

  @SuppressWarnings("nls")
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("isShown", m_Shown).toString()
        + "@" + hashCode();
  }
}
