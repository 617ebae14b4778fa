/*
 * Builds a bordered panel pinned near the bottom of a form-layout parent that either shows a
 * hosted widget area or collapses to a small tab. createView assembles a black outer rounded
 * composite, a white inner one, an optional toggle label and the widget composite, then hides the
 * panel. setLayoutData turns the shared height, half-width and offset fields into FormData
 * attachments whenever the shown state, a size hint or a top-edge drag changes them. When floating
 * widgets are disabled, the same state also drives an ExpandItem if the parent is an ExpandBar.
 */
package gov.pelvovio.everview.dataviewer.views.controls;

import com.google.common.base.MoreObjects;

import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.AbstractEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IDataViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IFloatingCompositeInternal;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGenericBottomFloatingView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IGlobeViewPart;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;
import gov.pelvovio.jem.internal.constants.Align;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.internal.view.util.classes.Hover;

import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

public class GenericBottomFloatingView extends AbstractEverVIEWView implements
    IGenericBottomFloatingView {

  /**
   * These are resolved when the class initializes, so the workbench display must exist before this
   * class is first used. White fills the inner composite, while black on the outer composite shows
   * through its margins as a border.
   */
  private final static Color BG_COLOR = PlatformUI.getWorkbench().getDisplay()
      .getSystemColor(SWT.COLOR_WHITE);
  private final static Color FG_COLOR = PlatformUI.getWorkbench().getDisplay()
      .getSystemColor(SWT.COLOR_BLACK);

  /**
   * Panel height in pixels, where -1 means not yet known. In that case setLayoutData or
   * setSizeHint take the smaller of the inner composite's preferred height and half the parent's
   * height.
   */
  private int m_Height;
  /**
   * Half-widths on either side of the parent's horizontal centre. A side left at 0 attaches to the
   * parent's edge instead.
   */
  private int m_WidthLeft;
  private int m_WidthRight;
  private RoundedComposite m_OuterComposite;
  private RoundedComposite m_InnerComposite;
  private Composite m_WidgetComposite;
  private FormData m_FormData;
  private Label m_VisibilityButton;
  /**
   * True when expanded and false when drawn as the collapsed tab. isShown and setShown read and
   * write it under the instance lock.
   */
  private boolean m_Shown;
  /**
   * Distance from the parent's bottom up to the panel's top edge. After sizing it is 15 plus
   * m_Height, which leaves a 15-pixel gap below the panel.
   */
  private int m_PositionTopOffset;
  private final Composite m_Parent;
  private final IDataViewPart m_View;

  public GenericBottomFloatingView(final Composite p_Parent,
      final IDataViewPart p_View) {
    m_Parent = p_Parent;
    m_View = p_View;
    // The panel starts expanded when floating widgets are disabled, the mode in which setShown
    // never changes the toggle label's text.
    m_Shown = IConstants.IS_FLOATING_WIDGET_DISABLED;
    m_PositionTopOffset = 15;
    // -1 makes the first setLayoutData compute the height from the content and the parent size.
    m_Height = -1;
    m_WidthLeft = 0;
    m_WidthRight = 0;
    // This builds the widgets and applies the first layout, so every field above must be set
    // before it runs, because setLayoutData reads them.
    createView();
  }

  private void addListeners() {

    // do not add listeners if floating widget not being used
    if (m_View instanceof IGlobeViewPart
        && IConstants.IS_FLOATING_WIDGET_DISABLED) {
      return;
    }

    // VISIBILITY BUTTON
    final MouseAdapter showHideMouseListener = new MouseAdapter() {
      @Override
      public void mouseDown(final MouseEvent p_Event) {
        if (Debug.debug()) {
          log.debug(MoreObjects
              .toStringHelper("Visibility button clicked ").add("on", this)
              .add("setShown", !m_Shown).toString());
        }
        // Toggling goes through setShown, which ignores the click while the outer composite is
        // hidden.
        setShown(!m_Shown);
      }
    };
    m_VisibilityButton.addMouseListener(showHideMouseListener);

    // HOVER BORDER RESIZING
    final int hoverMargin = 8;

    // This gates the border cursor and drag-resize so they act only while the panel is expanded
    // and never on the collapsed tab.
    final Callable<Boolean> isEnabled = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return m_Shown;
      }
    };

    // Only the top, left and right edges react within 8 pixels. The bottom edge stays anchored to
    // the parent.
    final MouseMoveListener mouseMoveListener = Hover
        .createCursorChangingBorderListener(m_OuterComposite,
            EnumSet.of(Align.TOP, Align.LEFT, Align.RIGHT), hoverMargin,
            isEnabled);

    final MouseListener mouseDownListenerTopResize = Hover
        .createResizeTrackingListener(m_OuterComposite,
            EnumSet.of(Align.TOP), hoverMargin, isEnabled,
            new Consumer<Rectangle>() {
              @Override
              public void accept(final Rectangle p_Param) {
                // The bottom attachment is height minus offset, so it stays put when the y change
                // is the negative of the height change. For example, y -20 and height +20 take the
                // offset from 115 to 135 and the height from 100 to 120, and the bottom stays at
                // -15.
                m_PositionTopOffset -= p_Param.y;
                m_Height += p_Param.height;
              }
            });

    final MouseTrackListener mouseTrackListener = Hover
        .createCursorChangingExitListener(SWT.CURSOR_ARROW);

    // The same listeners go on the outer composite, the inner composite and the toggle, because
    // the inner composite and the label cover nearly all of the outer one. The label gets no
    // resize listener, so a drag starts only on the composites.
    m_OuterComposite.addMouseTrackListener(mouseTrackListener);
    m_OuterComposite.addMouseListener(mouseDownListenerTopResize);
    m_OuterComposite.addMouseMoveListener(mouseMoveListener);

    m_InnerComposite.addMouseTrackListener(mouseTrackListener);
    m_InnerComposite.addMouseListener(mouseDownListenerTopResize);
    m_InnerComposite.addMouseMoveListener(mouseMoveListener);

    m_VisibilityButton.addMouseTrackListener(mouseTrackListener);
    m_VisibilityButton.addMouseMoveListener(mouseMoveListener);
  }

  @Override
  public IView createView() {

    // OUTER COMPOSITE
    m_OuterComposite = new RoundedComposite(m_Parent, SWT.NONE);
    // The inner white composite sits inside 1-pixel side margins and a 2-pixel top margin, so the
    // black outer composite shows as a thin border.
    m_OuterComposite.setBackground(FG_COLOR);
    {
      GridLayout gridLayout = new GridLayout(1, false);
      gridLayout.marginWidth = 0;
      gridLayout.marginHeight = 0;
      gridLayout.marginRight = 1;
      gridLayout.marginLeft = 1;
      gridLayout.marginBottom = 0;
      gridLayout.marginTop = 2;
      gridLayout.verticalSpacing = 0;
      gridLayout.horizontalSpacing = 0;
      m_OuterComposite.setLayout(gridLayout);
    }

    // INNER COMPOSITE (same size as outer composite, but rendered inset)
    m_InnerComposite = new RoundedComposite(m_OuterComposite, SWT.NONE);
    m_InnerComposite.setBackground(BG_COLOR);
    m_InnerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
        1, 1));
    {
      GridLayout gridLayout = new GridLayout(1, false);
      gridLayout.horizontalSpacing = 0;
      gridLayout.verticalSpacing = 0;
      gridLayout.marginWidth = 0;
      gridLayout.marginHeight = 0;
      m_InnerComposite.setLayout(gridLayout);
    }

    // BUTTON
    if (!(m_View instanceof IGlobeViewPart)
        || !IConstants.IS_FLOATING_WIDGET_DISABLED) {
      m_VisibilityButton = new Label(m_InnerComposite, SWT.FLAT);
      {
        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, false,
            1, 1);
        gd.horizontalIndent = 0;
        gd.verticalIndent = 0;
        m_VisibilityButton.setLayoutData(gd);
        m_VisibilityButton.setBackground(
            m_InnerComposite.getBackground());
        // '^' marks the collapsed state, and setShown switches it to 'v' when the panel is
        // expanded.
        m_VisibilityButton.setText("^");
      }
    }

    // ACTUAL WIDGET COMPOSITE
    m_WidgetComposite = new Composite(m_InnerComposite, SWT.NONE);
    {
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
      gd.horizontalIndent = 0;
      gd.verticalIndent = 0;
      m_WidgetComposite.setLayoutData(gd);
      m_WidgetComposite.setBackground(m_InnerComposite.getBackground());
    }

    // SETUP LISTENERS
    addListeners();

    // FINALIZE
    setLayoutData();
    // The panel starts hidden, and setShown does nothing until setVisible(true) is called, because
    // it checks getVisible first.
    m_OuterComposite.setVisible(false);

    return this;
  }

  @Override
  public Composite getComposite() {
    return m_OuterComposite;
  }

  @Override
  public IFloatingCompositeInternal.FloatingCompositeType getFloatingCompositeType() {
    return IFloatingCompositeInternal.FloatingCompositeType.GENERIC_BOTTOM;
  }

  @Override
  public boolean getVisible() {
    // This reports whether the outer composite is visible, which is separate from m_Shown, so a
    // visible panel may still be collapsed.
    return m_OuterComposite.getVisible();
  }

  @Override
  public Composite getWidgetComposite() {
    return m_WidgetComposite;
  }

  @Override
  public synchronized boolean isShown() {
    return m_Shown;
  }

  @Override
  public void refreshLayout() {
    setLayoutData();
  }

  private void setLayoutData() {
    // This guards against a call made after the widget tree is disposed, for instance through
    // refreshLayout.
    if (m_OuterComposite.isDisposed()) {
      return;
    }

    if (m_Height < 0) {
      // Example: if the content prefers 300 pixels in a 400-pixel-tall parent, the height becomes
      // min(300, 200) = 200 and the top offset becomes 215.
      m_Height = Math.min(
          m_InnerComposite.computeSize(-1, -1, true).y,
          m_Parent.getSize().y / 2);
      m_PositionTopOffset = 15 + m_Height;
    }

    // Attach to the bottom of the parent
    m_FormData = new FormData();
    if (isShown()) {
      // With half-widths of 150 and 150 the panel spans 150 pixels on each side of centre. With 0
      // it stretches to the parent's edges.
      if (m_WidthLeft == 0) {
        m_FormData.left = new FormAttachment(0, 0);
      } else {
        m_FormData.left = new FormAttachment(50, -m_WidthLeft);
      }
      if (m_WidthRight == 0) {
        m_FormData.right = new FormAttachment(100, 0);
      } else {
        m_FormData.right = new FormAttachment(50, m_WidthRight);
      }
      // The top sits m_PositionTopOffset above the parent's bottom, and the bottom sits m_Height
      // below the top. For example, an offset of 115 and a height of 100 place the top at -115 and
      // the bottom at -15.
      m_FormData.top = new FormAttachment(100, -m_PositionTopOffset);
      m_FormData.bottom = new FormAttachment(100, -m_PositionTopOffset
          + m_Height);
    } else {
      // When collapsed, the panel is a 20-by-12 tab centred horizontally, 15 pixels above the
      // parent's bottom.
      m_FormData.left = new FormAttachment(50, -10);
      m_FormData.right = new FormAttachment(50, 10);
      m_FormData.top = new FormAttachment(100, -15 - 12);
      m_FormData.bottom = new FormAttachment(100, -15);
    }
    m_OuterComposite.setLayoutData(m_FormData);
    // Laying out the whole parent again applies the new FormData at once and recomputes the child
    // sizes.
    m_OuterComposite.getParent().layout(true, true);

    // In disabled mode the parent may be an ExpandBar, so the item's height and expansion must
    // follow the new state.
    if (IConstants.IS_FLOATING_WIDGET_DISABLED) {
      setLayoutDataForExpandBar();
    }
  }


  private void setLayoutDataForExpandBar() {

    // There is nothing to do unless the outer composite sits directly in an ExpandBar.
    if (!(m_OuterComposite.getParent() instanceof ExpandBar)) {
      return;
    }

    // get existing expand item for this view (if there is one)
    ExpandBar parent = (ExpandBar) m_OuterComposite.getParent();
    ExpandItem item = null;
    // This finds the item whose control is this panel's outer composite. If several items match,
    // the last one wins.
    for (ExpandItem c : parent.getItems()) {
      if (c.getControl() != null
          && c.getControl().equals(getComposite())) {
        item = c;
      }
    }

    // update visibility
    if (getVisible()) {

      // create item to house this control (if needed)
      if (item == null) {
        // A visible panel with no item gets a new one, expanded and sized to m_Height. A hidden
        // panel has its item disposed.
        item = new ExpandItem(parent, SWT.NONE);
        item.setExpanded(true);
        item.setControl(m_OuterComposite);
        item.setHeight(m_Height);
      }

    } else {
      if (item != null) {
        item.dispose();
        item = null;
      }
    }

    // update properties
    if (item != null) {
      // The title is read from data stored on the widget composite under the key
      // String.valueOf(SWT.TITLE). A missing entry gives an empty title.
      String title = String.valueOf(MoreObjects.firstNonNull(
          m_WidgetComposite.getData(String.valueOf(SWT.TITLE)), ""));
      item.setText(title);
      item.setHeight(m_Height);
      // The item's expansion tracks m_Shown, so collapsing the panel also collapses its
      // ExpandItem.
      item.setExpanded(isShown());
    }
  }

  @Override
  public synchronized void setShown(boolean p_Shown) {
    // This does nothing while the outer composite is hidden, so the state changes only for a
    // visible panel.
    if (getVisible()) {
      m_Shown = p_Shown;

      // The label text changes only when floating widgets are enabled, and in that mode createView
      // always creates the label.
      if (!IConstants.IS_FLOATING_WIDGET_DISABLED) {
        if (m_Shown) {
          m_VisibilityButton.setText("v");
        } else {
          m_VisibilityButton.setText("^");
        }
      }

      if (m_Shown && !getVisible()) {
        setVisible(m_Shown);
      }

      // Recomputing the attachments switches the panel between its full size and the collapsed
      // tab.
      setLayoutData();
    }
  }

  @Override
  public void setSizeHint(int p_Width, int p_Height) {

    // if width >= 0 evenly distribute to left and right
    if (p_Width >= 0) {
      // Integer halving drops an odd pixel, so a width of 201 gives 100 on each side. A width of 0
      // or 1 gives 0 and therefore the full parent width, and a negative width keeps the previous
      // half-widths.
      m_WidthLeft = p_Width / 2;
      m_WidthRight = p_Width / 2;
    }

    m_Height = p_Height;
    if (m_Height < 0) {
      m_Height = Math
          .min(m_InnerComposite.computeSize(-1, -1, true).y,
              m_Parent.getSize().y / 2);
    }
    // The offset is always rebuilt from the height, which undoes any earlier top-edge drag and
    // restores the 15-pixel bottom gap.
    m_PositionTopOffset = 15 + m_Height;

    refreshLayout();
  }

  @Override
  public void setVisible(Boolean p_IsVisible) {
    m_OuterComposite.setVisible(p_IsVisible);

    // In disabled mode, showing or hiding the panel also creates or disposes its ExpandItem.
    if (IConstants.IS_FLOATING_WIDGET_DISABLED) {
      setLayoutDataForExpandBar();
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(GenericBottomFloatingView.class)
        .add("view", m_View)
        .add("isShown", m_Shown)
        .toString();
  }
}
