/*
 * Presents a mouse event whose point is scaled, while every other query and mutation goes to the
 * wrapped event. The superclass constructor is filled from the wrapped event, but the overrides
 * read the wrapped event itself at call time rather than those copied fields. Only getPoint
 * returns the scaled coordinates. getX, getY and the screen positions still report the wrapped
 * event's unscaled values. consume, setSource and translatePoint change the wrapped event, so the
 * original and every wrapper around it see the same state.
 */
package gov.pelvovio.everview.dataviewer.util.worldwind;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Objects;

import org.apache.log4j.Logger;

public class MouseEventWrapper
    extends MouseEvent
{

    private static final Logger log = Logger.getLogger(MouseEventWrapper.class);

    private static final long serialVersionUID = 1L;

    /**
     * All overrides except getPoint read from or write to this event, so consuming it through any
     * wrapper marks it consumed.
     */
    private final MouseEvent m_MouseEvent;
    private final Point m_Point;

    public MouseEventWrapper(MouseEvent p_MouseEvent, float p_ScaleFactor)
    {
        // requireNonNull makes a null event fail before any getter runs. The cast needs the
        // event's source to be a Component, and any other source throws ClassCastException.
        super((Component) Objects.requireNonNull(p_MouseEvent).getSource(), p_MouseEvent.getID(),
            p_MouseEvent.getWhen(), p_MouseEvent.getModifiers(), p_MouseEvent.getX(),
            p_MouseEvent.getY(), p_MouseEvent.getXOnScreen(), p_MouseEvent.getYOnScreen(),
            p_MouseEvent.getClickCount(), p_MouseEvent.isPopupTrigger(), p_MouseEvent.getButton());

        m_MouseEvent = p_MouseEvent;

        // Scaled once here and truncated toward zero. For example, (101, 51) with factor 1.5
        // becomes (151, 76), since 151.5 and 76.5 are cut to 151 and 76.
        m_Point = new Point(
            (int) (m_MouseEvent.getPoint().x * p_ScaleFactor),
            (int) (m_MouseEvent.getPoint().y * p_ScaleFactor));
    }

    @Override
    public void consume()
    {
        m_MouseEvent.consume();
    }

    @Override
    public boolean equals(Object p_Object)
    {
        // Equality and hashCode both come from the wrapped event, so the two stay consistent with
        // each other.
        return m_MouseEvent.equals(p_Object);
    }

    @Override
    public int getButton()
    {
        return m_MouseEvent.getButton();
    }

    @Override
    public int getClickCount()
    {
        return m_MouseEvent.getClickCount();
    }

    @Override
    public Component getComponent()
    {
        return m_MouseEvent.getComponent();
    }

    @Override
    public int getID()
    {
        return m_MouseEvent.getID();
    }

    @Override
    public Point getLocationOnScreen()
    {
        return m_MouseEvent.getLocationOnScreen();
    }

    @Override
    public int getModifiers()
    {
        // If the wrapped event throws NullPointerException, the warning is logged and 0 is
        // returned instead of propagating the exception.
        int modifiers = 0;

        try
        {
            modifiers = m_MouseEvent.getModifiers();
        }
        catch (NullPointerException e)
        {
            Objects.requireNonNull(e);
            log.warn("Cannot get modifiers from wrapped event.");
        }

        return modifiers;
    }

    @Override
    public int getModifiersEx()
    {
        // Same fallback as getModifiers: a NullPointerException gives 0 and a logged warning.
        int modifiersEx = 0;

        try
        {
            modifiersEx = m_MouseEvent.getModifiersEx();
        }
        catch (NullPointerException e)
        {
            Objects.requireNonNull(e);
            log.warn("Cannot get extended modifiers from wrapped event.");
        }

        return modifiersEx;
    }

    @Override
    public Point getPoint()
    {
        // This is the only coordinate the factor applies to, and it was fixed at construction.
        return m_Point;
    }

    @Override
    public Object getSource()
    {
        return m_MouseEvent.getSource();
    }

    @Override
    public long getWhen()
    {
        return m_MouseEvent.getWhen();
    }

    @Override
    public int getX()
    {
        return m_MouseEvent.getX();
    }

    @Override
    public int getXOnScreen()
    {
        return m_MouseEvent.getXOnScreen();
    }

    @Override
    public int getY()
    {
        return m_MouseEvent.getY();
    }

    @Override
    public int getYOnScreen()
    {
        return m_MouseEvent.getYOnScreen();
    }

    @Override
    public int hashCode()
    {
        return m_MouseEvent.hashCode();
    }

    @Override
    public boolean isAltDown()
    {
        return m_MouseEvent.isAltDown();
    }

    @Override
    public boolean isAltGraphDown()
    {
        return m_MouseEvent.isAltGraphDown();
    }

    @Override
    public boolean isConsumed()
    {
        return m_MouseEvent.isConsumed();
    }

    @Override
    public boolean isControlDown()
    {
        return m_MouseEvent.isControlDown();
    }

    @Override
    public boolean isMetaDown()
    {
        return m_MouseEvent.isMetaDown();
    }

    @Override
    public boolean isPopupTrigger()
    {
        return m_MouseEvent.isPopupTrigger();
    }

    @Override
    public boolean isShiftDown()
    {
        return m_MouseEvent.isShiftDown();
    }

    @Override
    public String paramString()
    {
        return m_MouseEvent.paramString();
    }

    @Override
    public void setSource(Object p_NewSource)
    {
        m_MouseEvent.setSource(p_NewSource);
    }

    @Override
    public String toString()
    {
        return m_MouseEvent.toString();
    }

    @Override
    public void translatePoint(int p_X, int p_Y)
    {
        // Only the wrapped event's x and y move, so m_Point keeps its value from construction.
        m_MouseEvent.translatePoint(p_X, p_Y);
    }

}
