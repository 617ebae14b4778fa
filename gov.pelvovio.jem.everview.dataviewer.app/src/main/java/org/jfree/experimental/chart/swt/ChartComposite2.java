/*
 * Adds a mouse-release notification and a draw size that follows the widget's bounds to the SWT
 * chart composite, by reading and writing the superclass's private fields through reflection.
 * Every lookup goes through getClass().getSuperclass(), so the fields are found only when the
 * runtime class's direct superclass declares them. mouseUp lets the superclass handle the event
 * first, then hit-tests the chart's entities and passes a ChartMouseEvent to listeners that
 * implement ChartMouseListener2. paintControl raises the maximum draw width and height to the
 * current bounds before the superclass paints.
 */
package org.jfree.experimental.chart.swt;

import java.lang.reflect.Field;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartMouseListener2;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.swt.ChartComposite;
import org.jfree.swt.SWTUtils;

public class ChartComposite2 extends ChartComposite {
	private static Logger log = Logger.getLogger(ChartComposite2.class);
	
	/**
	 * Constructs an instance with the given parent and style.
	 *
	 * @param p_Composite The parent composite.
	 * @param p_Style The SWT style bits.
	 */
	public ChartComposite2(Composite p_Composite, int p_Style) {
		super(p_Composite, p_Style);
	}
	
	/**
	 * Snap the given point at the sides or the edge positions of a rectangle.
	 * 
	 * @param x the x-position of the point possibly outside the rectangle.
	 * @param y the y-position of the point possibly outside the rectangle.
	 * @param area the drawing area.
	 * @return The snapped point.
	 */
	protected Point getPointInRectangle(int x, int y, Rectangle area) {
		// Clamps each coordinate into the closed range from the origin to origin plus extent, so
		// the far edge counts as inside; with area.x 10 and width 100, x 150 becomes 110 and x 5
		// becomes 10.
		x = Math.max(area.x, Math.min(x, area.x + area.width));
		y = Math.max(area.y, Math.min(y, area.y + area.height));
		return new Point(x, y);
	}
	
	/**
	 * Reads the superclass' private zoom rectangle by reflection.
	 * 
	 * @return The zoom rectangle, or null if it cannot be read.
	 */
	public Rectangle getZoomRectangle(){
		Rectangle rv = null;
		
		try {
			// Any failure, such as a missing field, denied access or a value that is not a
			// Rectangle, is caught and logged, and null is returned instead.
			Field zoomRectangle = this.getClass().getSuperclass().getDeclaredField("zoomRectangle");
			zoomRectangle.setAccessible(true);
			Object zoomRectangleObject = zoomRectangle.get(this);
			rv = Rectangle.class.cast(zoomRectangleObject);
		} catch (Exception exception) {
			log.warn("Unable to retrieve zoomRectangle", exception);
		}  
		
		return rv;
	}
	
	/**
	 * Handles a 'mouse up' event.
	 * 
	 * @param p_MouseEvent  information about the event.
	 */
	@Override
	public void mouseUp(MouseEvent p_MouseEvent) {
		// The superclass's own mouse-up handling always runs before the release listeners are
		// notified.
		super.mouseUp(p_MouseEvent);
	
		try {
			// Get scaleX and scaleY
            Field scaleX = this.getClass().getSuperclass().getDeclaredField("scaleX");
            scaleX.setAccessible(true);
            
            Field scaleY = this.getClass().getSuperclass().getDeclaredField("scaleY");
            scaleY.setAccessible(true);
			
			// Get info
			Field info = this.getClass().getSuperclass().getDeclaredField("info");
			info.setAccessible(true);
			
			// Get chartMouseListeners
			Field chartMouseListeners = this.getClass().getSuperclass().getDeclaredField("chartMouseListeners");
			chartMouseListeners.setAccessible(true);
			
			// Convert the event position into chart coordinates
	        int x = (int) ((p_MouseEvent.x - getClientArea().x) / scaleX.getDouble(this));
	        int y = (int) ((p_MouseEvent.y - getClientArea().y) / scaleY.getDouble(this));
			ChartEntity entity = null;

			ChartRenderingInfo chartRenderingInfo = ChartRenderingInfo.class.cast(info.get(this));
			EntityCollection entities = chartRenderingInfo.getEntityCollection();
			
			// Find the entity under the mouse
			if (entities != null) {
			    // With no entity collection the entity stays null, and listeners still receive the
			    // event with a null entity.
			    entity = entities.getEntity(x, y);
			}
			
			Object[] listeners = EventListenerList.class.cast(chartMouseListeners.get(this)).getListeners(ChartMouseListener.class);
			// Returning here skips building the AWT event when nobody is registered.
			if (listeners.length == 0) {
			    return;
			}
			
			// Create AWT MouseEvent and run the listeners
			java.awt.event.MouseEvent mouseEvent = SWTUtils.toAwtMouseEvent(p_MouseEvent);
			ChartMouseEvent chartEvent = new ChartMouseEvent(getChart(), mouseEvent, entity);

			// Listeners are walked from last to first, and only those implementing
			// ChartMouseListener2 receive the release; plain ChartMouseListener instances are
			// skipped.
			for (int i = listeners.length - 1; i >= 0; i -= 1) {
			     if (listeners[i] instanceof ChartMouseListener2) {
			         ((ChartMouseListener2)listeners[i]).chartMouseReleased(chartEvent);
			     }
			}

			return;
		} catch (NoSuchFieldException noSuchFieldException) {
			// A reflection failure is only logged, so the release is then reported to no listener.
			log.error("Member field does not exist for access.", noSuchFieldException);
		} catch (IllegalAccessException illegalAccessException) {
			log.error("Unable to access required member field.", illegalAccessException);
		}
	}
	
	/**
	 * Handles a paint event.
	 * <P>
	 * If you override this method, make sure you call your superclass' method
	 * to ensure the chart is redrawn properly.
	 * 
	 * @param p_Event  information about the paint event.
	 */
	@Override
	public void paintControl(PaintEvent p_Event) {
		// Reflection failures are caught and logged inside this block, so the superclass paint
		// after it runs whether or not the limits could be changed.
		try {
			Rectangle available = getBounds();
			
			// Grow the maximum draw size to the available bounds
			Field maximumDrawWidth = this.getClass().getSuperclass().getDeclaredField("maximumDrawWidth");
			maximumDrawWidth.setAccessible(true);
			
			Field maximumDrawHeight = this.getClass().getSuperclass().getDeclaredField("maximumDrawHeight");
			maximumDrawHeight.setAccessible(true);
			
			// The limits only grow and never shrink; a bound of 1200 over a limit of 1024 raises
			// the limit to 1200, while a bound of 800 leaves it at 1024.
			if (available.height > maximumDrawHeight.getInt(this)) {
				maximumDrawHeight.setInt(this, available.height);
			}
			
			if (available.width > maximumDrawWidth.getInt(this)) {
				maximumDrawWidth.setInt(this, available.width);
			}
		} catch (SecurityException p_SecurityException) {
			log.error("Unable to access and/or modify the maximum draw width and height due to access restriction.",	p_SecurityException);
		} catch (NoSuchFieldException p_NoSuchFieldException) {
			log.error("Unable to access and/or modify the maximum draw width and height due to incorrect/unavailable field name.", p_NoSuchFieldException);
		} catch (IllegalArgumentException p_IllegalArgumentException) {
			log.error("Unable to access and/or modify the maximum draw width and height due to invalid argument.", p_IllegalArgumentException);
		} catch (IllegalAccessException p_IllegalAccessException) {
			log.error("Unable to access and/or modify the maximum draw width and height due to access restriction.", p_IllegalAccessException);
		}

		// Paint the control		
		super.paintControl(p_Event);
	}
	
}
