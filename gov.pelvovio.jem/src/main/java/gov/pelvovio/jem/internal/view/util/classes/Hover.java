package gov.pelvovio.jem.internal.view.util.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.internal.constants.Align;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tracker;

/**
 * Mouse listeners that let the user resize a floating control by dragging its borders: one shows
 * a resize cursor while the pointer is near a chosen border, one tracks the drag and applies the
 * new bounds, and one restores a cursor when the pointer leaves. The listeners may be added to the
 * control and to its children; positions are always measured against the control itself.
 */
public final class Hover {

  private static final Logger log = Logger.getLogger(Hover.class);

  /**
   * @return A listener that, while p_IsEnabled answers true, sets a resize cursor on the widget
   *         under the pointer when the pointer is within p_Margin pixels of one of p_Borders of
   *         p_Control, and clears the cursor otherwise.
   */
  public static MouseMoveListener createCursorChangingBorderListener(final Control p_Control,
      final Set<Align> p_Borders, final int p_Margin, final Callable<Boolean> p_IsEnabled) {
    check(p_Control, p_Borders, p_IsEnabled);
    final ImmutableSet<Align> borders = ImmutableSet.copyOf(p_Borders);
    return new MouseMoveListener() {
      @Override
      public void mouseMove(MouseEvent p_Event) {
        if (p_Control.isDisposed() || !(p_Event.widget instanceof Control)) {
          return;
        }
        Control widget = (Control) p_Event.widget;
        Set<Align> near = isEnabled(p_IsEnabled) ? getBordersNear(p_Control, widget, p_Event, borders, p_Margin)
            : EnumSet.noneOf(Align.class);
        int cursor = getCursorStyle(near);
        widget.setCursor(cursor == SWT.NONE ? null : widget.getDisplay().getSystemCursor(cursor));
      }
    };
  }

  /**
   * @return A listener that, on a left-button press within p_Margin pixels of one of p_Borders of
   *         p_Control and while p_IsEnabled answers true, lets the user drag those borders. When the
   *         drag ends the control takes the new bounds and p_Changed receives the change of x, y,
   *         width and height (new minus old).
   */
  public static MouseListener createResizeTrackingListener(final Control p_Control, final Set<Align> p_Borders,
      final int p_Margin, final Callable<Boolean> p_IsEnabled, final Consumer<Rectangle> p_Changed) {
    check(p_Control, p_Borders, p_IsEnabled);
    Preconditions.checkNotNull(p_Changed, "Change consumer cannot be null.");
    final ImmutableSet<Align> borders = ImmutableSet.copyOf(p_Borders);
    return new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent p_Event) {
        if (p_Event.button != 1 || p_Control.isDisposed() || !(p_Event.widget instanceof Control)
            || !isEnabled(p_IsEnabled)) {
          return;
        }
        Set<Align> near = getBordersNear(p_Control, (Control) p_Event.widget, p_Event, borders, p_Margin);
        if (near.isEmpty()) {
          return;
        }
        int style = SWT.RESIZE;
        if (near.contains(Align.LEFT)) style |= SWT.LEFT;
        if (near.contains(Align.RIGHT)) style |= SWT.RIGHT;
        if (near.contains(Align.TOP)) style |= SWT.UP;
        if (near.contains(Align.BOTTOM)) style |= SWT.DOWN;

        Rectangle before = p_Control.getBounds();
        Tracker tracker = new Tracker(p_Control.getParent(), style);
        final Rectangle after;
        try {
          tracker.setRectangles(new Rectangle[] { before });
          if (!tracker.open()) {
            return;
          }
          after = tracker.getRectangles()[0];
        } finally {
          tracker.dispose();
        }
        if (after.equals(before)) {
          return;
        }
        p_Control.setBounds(after);
        p_Changed.accept(new Rectangle(after.x - before.x, after.y - before.y, after.width - before.width,
            after.height - before.height));
      }
    };
  }

  /**
   * @return A listener that sets the given system cursor (SWT.CURSOR_*) on a widget the pointer
   *         leaves.
   */
  public static MouseTrackListener createCursorChangingExitListener(final int p_CursorStyle) {
    return new MouseTrackAdapter() {
      @Override
      public void mouseExit(MouseEvent p_Event) {
        if (p_Event.widget instanceof Control && !p_Event.widget.isDisposed()) {
          Control widget = (Control) p_Event.widget;
          widget.setCursor(widget.getDisplay().getSystemCursor(p_CursorStyle));
        }
      }
    };
  }

  private static void check(Control p_Control, Set<Align> p_Borders, Callable<Boolean> p_IsEnabled) {
    Preconditions.checkNotNull(p_Control, "Control cannot be null.");
    Preconditions.checkNotNull(p_Borders, "Borders cannot be null.");
    Preconditions.checkNotNull(p_IsEnabled, "Enabled check cannot be null.");
  }

  private static boolean isEnabled(Callable<Boolean> p_IsEnabled) {
    try {
      return Boolean.TRUE.equals(p_IsEnabled.call());
    } catch (Exception e) {
      log.error("Unable to check whether border resizing is enabled.", e);
      return false;
    }
  }

  /**
   * @return Those of p_Borders of p_Control that the event's position lies within p_Margin of.
   */
  private static Set<Align> getBordersNear(Control p_Control, Control p_Widget, MouseEvent p_Event,
      Set<Align> p_Borders, int p_Margin) {
    Point pointer = p_Widget.toDisplay(p_Event.x, p_Event.y);
    Point origin = p_Control.toDisplay(0, 0);
    Point size = p_Control.getSize();
    Set<Align> near = EnumSet.noneOf(Align.class);
    if (pointer.x - origin.x < p_Margin) near.add(Align.LEFT);
    if (origin.x + size.x - pointer.x <= p_Margin) near.add(Align.RIGHT);
    if (pointer.y - origin.y < p_Margin) near.add(Align.TOP);
    if (origin.y + size.y - pointer.y <= p_Margin) near.add(Align.BOTTOM);
    return Sets.intersection(near, p_Borders).immutableCopy();
  }

  /**
   * @return The resize cursor for the borders, or SWT.NONE for none.
   */
  private static int getCursorStyle(Set<Align> p_Borders) {
    boolean left = p_Borders.contains(Align.LEFT);
    boolean right = p_Borders.contains(Align.RIGHT);
    boolean top = p_Borders.contains(Align.TOP);
    boolean bottom = p_Borders.contains(Align.BOTTOM);
    if (top && left) return SWT.CURSOR_SIZENW;
    if (top && right) return SWT.CURSOR_SIZENE;
    if (bottom && left) return SWT.CURSOR_SIZESW;
    if (bottom && right) return SWT.CURSOR_SIZESE;
    if (top) return SWT.CURSOR_SIZEN;
    if (bottom) return SWT.CURSOR_SIZES;
    if (left) return SWT.CURSOR_SIZEW;
    if (right) return SWT.CURSOR_SIZEE;
    return SWT.NONE;
  }

  private Hover() {
  }
}
