package org.jfree.chart;

/**
 * An extension of the ChartMouseListener interface that adds mouse-release events.
 */
public interface ChartMouseListener2 extends ChartMouseListener{

	/**
     * Receives notification of the mouse released (SWT) event.
     *
     * @param event  information about the event.
     */
    void chartMouseReleased(ChartMouseEvent event);


}
