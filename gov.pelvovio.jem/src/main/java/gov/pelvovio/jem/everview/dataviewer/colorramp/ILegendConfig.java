package gov.pelvovio.jem.everview.dataviewer.colorramp;

import java.awt.Color;

/**
 * What a legend image shows and how it is drawn.
 */
public interface ILegendConfig {

	/** Whether breaks between items that do not touch are drawn as gaps. */
	boolean areGapsVisible();

	/** The number of value labels along an automatic ramp. */
	int getAutomaticIntervalLabelCount();

	/** The color of the text outline. */
	Color getBackgroundColor();

	/** The ramp the legend shows. */
	ColorRamp getColorRamp();

	String getFontName();

	/** The preferred font size in points. */
	int getFontSizeHint();

	/** An AWT font style such as Font.BOLD. */
	int getFontStyle();

	/** The color of the text. */
	Color getForegroundColor();

	/** The preferred height of the image in pixels. */
	int getHeight();

	/** SWT.VERTICAL for a color bar from bottom to top, SWT.HORIZONTAL for one from left to right. */
	int getLabelPosition();

	/** The largest height the image may grow to. */
	int getMaxHeightHint();

	/** The largest width the image may grow to. */
	int getMaxWidthHint();

	/** The lines of text above the color bar, e.g. the variable name and its units. */
	String[] getSeriesLabels();

	/** Whether items are labelled with their names instead of their values. */
	boolean getShowColorItemNames();

	/** The largest number of digits after the decimal point of a value label. */
	int getTrailingDigitsHint();

	/** Whether value labels use thousands separators. */
	boolean getValueGroupingEnabled();

	/** The preferred width of the image in pixels. */
	int getWidth();
}
