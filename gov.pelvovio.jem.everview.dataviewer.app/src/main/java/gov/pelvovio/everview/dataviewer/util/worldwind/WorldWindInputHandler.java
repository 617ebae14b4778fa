/*
 * Feeds WorldWind's AWT input handler mouse points that match the GL drawable's pixel size when
 * that size differs from the canvas's logical width. setEventSource keeps the canvas. Each
 * propertyChange then tries, until it succeeds once, to compare the drawable's surface width with
 * the canvas bounds and derive a ratio. After a ratio other than 1 is found, the seven mouse
 * button and motion handlers wrap each event in MouseEventWrapper so its getPoint is scaled.
 * Wheel, key, focus and the remaining overrides call the superclass unchanged. setEventSource must
 * receive a WorldWindowGLCanvas before a propertyChange reaches the measuring step, because that
 * step reads the stored canvas.
 */
package gov.pelvovio.everview.dataviewer.util.worldwind;

import com.jogamp.opengl.GLContext;

import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.awt.AWTInputHandler;
import gov.nasa.worldwind.awt.WorldWindowGLCanvas;
import gov.nasa.worldwind.event.SelectEvent;
import gov.nasa.worldwind.event.SelectListener;
import gov.nasa.worldwind.pick.PickedObjectList;

import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class WorldWindInputHandler
    extends AWTInputHandler
{
    private static Logger log = Logger.getLogger(WorldWindInputHandler.class);

    /**
     * Read on every mouse event to choose between wrapping and passing through. It becomes true
     * only when the measured ratio differs from 1.
     */
    private final AtomicBoolean m_ApplyCanvasScaleFactor;
    /**
     * Surface width divided by logical canvas width. It stays 1 until propertyChange finds the two
     * widths unequal.
     */
    private float m_CanvasScaleFactor = 1f;
    /**
     * Set once a GL context has been found and measured, so the ratio is computed at most once. A
     * later resize or a change of screen density is not measured again.
     */
    private final AtomicBoolean m_CanvasScaleFactorDetermined = new AtomicBoolean(false);
    /**
     * Assigned only by setEventSource, when the source is a WorldWindowGLCanvas.
     */
    private transient WorldWindowGLCanvas m_WorldWindowGLCanvas;

    public WorldWindInputHandler()
    {
        super();

        m_ApplyCanvasScaleFactor = new AtomicBoolean(false);
    }

    @Override
    public void addKeyListener(KeyListener p_Listener)
    {
        super.addKeyListener(p_Listener);
    }

    @Override
    public void addMouseListener(MouseListener p_Listener)
    {
        super.addMouseListener(p_Listener);
    }

    @Override
    public void addMouseMotionListener(MouseMotionListener p_Listener)
    {
        super.addMouseMotionListener(p_Listener);
    }

    @Override
    public void addMouseWheelListener(MouseWheelListener p_Listener)
    {
        super.addMouseWheelListener(p_Listener);
    }

    @Override
    public void addSelectListener(SelectListener p_Listener)
    {
        super.addSelectListener(p_Listener);
    }

    @Override
    protected void callKeyPressedListeners(KeyEvent p_Event)
    {
        super.callKeyPressedListeners(p_Event);
    }

    @Override
    protected void callKeyReleasedListeners(KeyEvent p_Event)
    {
        super.callKeyReleasedListeners(p_Event);
    }

    @Override
    protected void callKeyTypedListeners(KeyEvent p_Event)
    {
        super.callKeyTypedListeners(p_Event);
    }

    @Override
    protected void callMouseClickedListeners(MouseEvent p_Event)
    {
        super.callMouseClickedListeners(p_Event);
    }

    @Override
    protected void callMouseDraggedListeners(MouseEvent p_Event)
    {
        super.callMouseDraggedListeners(p_Event);
    }

    @Override
    protected void callMouseEnteredListeners(MouseEvent p_Event)
    {
        super.callMouseEnteredListeners(p_Event);
    }

    @Override
    protected void callMouseExitedListeners(MouseEvent p_Event)
    {
        super.callMouseExitedListeners(p_Event);
    }

    @Override
    protected void callMouseMovedListeners(MouseEvent p_Event)
    {
        super.callMouseMovedListeners(p_Event);
    }

    @Override
    protected void callMousePressedListeners(MouseEvent p_Event)
    {
        super.callMousePressedListeners(p_Event);
    }

    @Override
    protected void callMouseReleasedListeners(MouseEvent p_Event)
    {
        super.callMouseReleasedListeners(p_Event);
    }

    @Override
    protected void callMouseWheelMovedListeners(MouseWheelEvent p_Event)
    {
        super.callMouseWheelMovedListeners(p_Event);
    }

    @Override
    protected void callSelectListeners(SelectEvent p_Event)
    {
        super.callSelectListeners(p_Event);
    }

    @Override
    protected void cancelDrag()
    {
        super.cancelDrag();
    }

    @Override
    protected void cancelHover()
    {
        super.cancelHover();
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    @Override
    protected void doHover(boolean p_Reset)
    {
        super.doHover(p_Reset);
    }

    @Override
    public void focusGained(FocusEvent p_Event)
    {
        super.focusGained(p_Event);
    }

    @Override
    public void focusLost(FocusEvent p_Event)
    {
        super.focusLost(p_Event);
    }

    @Override
    public WorldWindow getEventSource()
    {
        return super.getEventSource();
    }

    @Override
    public int getHoverDelay()
    {
        return super.getHoverDelay();
    }

    @Override
    protected PickedObjectList getHoverObjects()
    {
        return super.getHoverObjects();
    }

    @Override
    protected Point getMousePoint()
    {
        return super.getMousePoint();
    }

    @Override
    protected PickedObjectList getObjectsAtButtonPress()
    {
        return super.getObjectsAtButtonPress();
    }

    @Override
    protected WorldWindow getWorldWindow()
    {
        return super.getWorldWindow();
    }

    @Override
    public boolean isForceRedrawOnMousePressed()
    {
        return super.isForceRedrawOnMousePressed();
    }

    @Override
    protected boolean isHovering()
    {
        return super.isHovering();
    }

    @Override
    public boolean isLockViewHeading()
    {
        return super.isLockViewHeading();
    }

    @Override
    protected boolean isPickListEmpty(PickedObjectList p_PickedObjectList)
    {
        return super.isPickListEmpty(p_PickedObjectList);
    }

    @Override
    public boolean isSmoothViewChanges()
    {
        return super.isSmoothViewChanges();
    }

    @Override
    public boolean isStopViewOnFocusLost()
    {
        return super.isStopViewOnFocusLost();
    }

    @Override
    public void keyPressed(KeyEvent p_Event)
    {
        super.keyPressed(p_Event);
    }

    @Override
    public void keyReleased(KeyEvent p_Event)
    {
        super.keyReleased(p_Event);
    }

    @Override
    public void keyTyped(KeyEvent p_Event)
    {
        super.keyTyped(p_Event);
    }

    @Override
    public void mouseClicked(MouseEvent p_Event)
    {
        // Every mouse handler below repeats this pattern: a new wrapper per event with the current
        // factor, or the original event when scaling is off.
        if (m_ApplyCanvasScaleFactor.get())
        {
            super.mouseClicked(new MouseEventWrapper(p_Event, m_CanvasScaleFactor));
        }
        else
        {
            super.mouseClicked(p_Event);
        }
    }

    @Override
    public void mouseDragged(MouseEvent p_Event)
    {
        if (m_ApplyCanvasScaleFactor.get())
        {
            // Drags are scaled like presses and releases, so the points in one press-drag-release
            // sequence all use the same coordinate space.
            super.mouseDragged(new MouseEventWrapper(p_Event, m_CanvasScaleFactor));
        }
        else
        {
            super.mouseDragged(p_Event);
        }
    }

    @Override
    public void mouseEntered(MouseEvent p_Event)
    {
        if (m_ApplyCanvasScaleFactor.get())
        {
            // Enter and exit events are wrapped too, so every mouse point this handler passes on
            // uses one scale.
            super.mouseEntered(new MouseEventWrapper(p_Event, m_CanvasScaleFactor));
        }
        else
        {
            super.mouseEntered(p_Event);
        }
    }

    @Override
    public void mouseExited(MouseEvent p_Event)
    {
        if (m_ApplyCanvasScaleFactor.get())
        {
            super.mouseExited(new MouseEventWrapper(p_Event, m_CanvasScaleFactor));
        }
        else
        {
            super.mouseExited(p_Event);
        }
    }

    @Override
    public void mouseMoved(MouseEvent p_Event)
    {
        if (m_ApplyCanvasScaleFactor.get())
        {
            super.mouseMoved(new MouseEventWrapper(p_Event, m_CanvasScaleFactor));
        }
        else
        {
            super.mouseMoved(p_Event);
        }
    }

    @Override
    public void mousePressed(MouseEvent p_Event)
    {
        if (m_ApplyCanvasScaleFactor.get())
        {
            super.mousePressed(new MouseEventWrapper(p_Event, m_CanvasScaleFactor));
        }
        else
        {
            super.mousePressed(p_Event);
        }
    }

    @Override
    public void mouseReleased(MouseEvent p_Event)
    {
        if (m_ApplyCanvasScaleFactor.get())
        {
            super.mouseReleased(new MouseEventWrapper(p_Event, m_CanvasScaleFactor));
        }
        else
        {
            super.mouseReleased(p_Event);
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent p_Event)
    {
        // Wheel events are never wrapped and reach the superclass with their original point.
        super.mouseWheelMoved(p_Event);
    }

    @Override
    protected boolean pickMatches(PickedObjectList p_PickedObjectList)
    {
        return super.pickMatches(p_PickedObjectList);
    }

    @Override
    public void propertyChange(PropertyChangeEvent p_Event)
    {
        // The superclass handles the change first, whether or not measuring happens below.
        super.propertyChange(p_Event);

        // After the first successful measurement this block is skipped entirely.
        if (!m_CanvasScaleFactorDetermined.get())
        {
            GLContext context = m_WorldWindowGLCanvas.getContext();

            // A null context means the canvas has no GL context yet. Nothing is marked as
            // determined, so the next property change tries again.
            if (context != null)
            {
                // Example: a surface width of 2560 with bounds width 1280 gives a factor of 2.0,
                // so a click at (100, 40) reaches the superclass as (200, 80).
                int surfaceWidth = context.getGLDrawable().getSurfaceWidth();
                int width = (int) m_WorldWindowGLCanvas.getBounds().getWidth();

                // When the widths are equal, the factor stays 1 and the flag stays false, so
                // events pass through unwrapped.
                if (surfaceWidth != width)
                {
                    m_CanvasScaleFactor = (float) surfaceWidth / width;

                    // Scaling is applied only when the float ratio is not exactly 1.
                    m_ApplyCanvasScaleFactor.set(Float.compare(m_CanvasScaleFactor, 1f) != 0);
                }

                // Marked as done even when the widths matched, so a match on the first measurement
                // turns scaling off for good.
                m_CanvasScaleFactorDetermined.set(true);
            }
        }
    }

    @Override
    public void removeHoverSelectListener()
    {
        super.removeHoverSelectListener();
    }

    @Override
    public void removeKeyListener(KeyListener p_Listener)
    {
        super.removeKeyListener(p_Listener);
    }

    @Override
    public void removeMouseListener(MouseListener p_Listener)
    {
        super.removeMouseListener(p_Listener);
    }

    @Override
    public void removeMouseMotionListener(MouseMotionListener p_Listener)
    {
        super.removeMouseMotionListener(p_Listener);
    }

    @Override
    public void removeMouseWheelListener(MouseWheelListener p_Listener)
    {
        super.removeMouseWheelListener(p_Listener);
    }

    @Override
    public void removeSelectListener(SelectListener p_Listener)
    {
        super.removeSelectListener(p_Listener);
    }

    @Override
    public void setEventSource(WorldWindow p_WorldWindow)
    {
        // The superclass registers the source first. The canvas is then kept only if it is a
        // WorldWindowGLCanvas; otherwise the field keeps its earlier value and a warning is
        // logged.
        super.setEventSource(p_WorldWindow);

        if (p_WorldWindow instanceof WorldWindowGLCanvas)
        {
            m_WorldWindowGLCanvas = (WorldWindowGLCanvas) p_WorldWindow;
        }
        else
        {
            log.warn("WorldWindow is not a WorldWindowGLCanvas.");
        }
    }

    @Override
    public void setForceRedrawOnMousePressed(boolean p_Enabled)
    {
        super.setForceRedrawOnMousePressed(p_Enabled);
    }

    @Override
    public void setHoverDelay(int p_Delay)
    {
        super.setHoverDelay(p_Delay);
    }

    @Override
    protected void setHovering(boolean p_Enabled)
    {
        super.setHovering(p_Enabled);
    }

    @Override
    protected void setHoverObjects(PickedObjectList p_PickedObjectList)
    {
        super.setHoverObjects(p_PickedObjectList);
    }

    @Override
    public void setLockViewHeading(boolean p_Enabled)
    {
        super.setLockViewHeading(p_Enabled);
    }

    @Override
    protected void setMousePoint(Point p_Point)
    {
        super.setMousePoint(p_Point);
    }

    @Override
    protected void setObjectsAtButtonPress(PickedObjectList p_PickedObjectList)
    {
        super.setObjectsAtButtonPress(p_PickedObjectList);
    }

    @Override
    public void setSmoothViewChanges(boolean p_Enabled)
    {
        super.setSmoothViewChanges(p_Enabled);
    }

    @Override
    public void setStopViewOnFocusLost(boolean p_Enabled)
    {
        super.setStopViewOnFocusLost(p_Enabled);
    }

}
