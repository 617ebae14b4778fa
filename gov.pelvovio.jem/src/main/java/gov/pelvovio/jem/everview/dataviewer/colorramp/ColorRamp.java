package gov.pelvovio.jem.everview.dataviewer.colorramp;

import com.google.common.collect.Range;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.awt.Color;
import java.util.List;
import java.util.Optional;

/**
 * Maps data values to colors through an ordered list of color items that do not overlap. A value
 * takes the color of the item whose range holds it; fill values and values no item holds are not
 * painted. An automatic ramp was generated from a palette and a value range.
 */
public interface ColorRamp extends IModel {

	/**
	 * Adds the item in value order.
	 *
	 * @return false when the item overlaps one already in the ramp, which is then left unchanged
	 */
	boolean addColorItem(ColorItem p_ColorItem);

	/** Removes every item. */
	void clear();

	/**
	 * The color of the value: the fill color for a null or NaN value or one equal to the fill
	 * value, the color of the item holding it, or else the invalid color.
	 *
	 * @param p_FillValue the data's fill value, or null
	 */
	Color getColorForValue(Number p_Value, Number p_FillValue);

	/**
	 * The item holding the value; empty for a null or NaN value, one equal to the fill value, or
	 * one no item holds.
	 *
	 * @param p_FillValue the data's fill value, or null
	 */
	Optional<ColorItem> getColorItemForValue(Number p_Value, Number p_FillValue);

	/** The items in value order; the list cannot be changed through this view. */
	List<ColorItem> getColorItems();

	/** The items in value order, as copies in a new list when asked to clone. */
	List<ColorItem> getColorItems(boolean p_CloneList);

	/** The color of fill values. */
	Color getFillColor();

	/** The color of values no item holds. */
	Color getInvalidColor();

	String getName();

	/** The palette the ramp's colors come from. */
	Palette getPalette();

	/** The values the items span, from the lowest minimum to the highest maximum; all for none. */
	Range<Double> getRange();

	/** Whether the items were generated from the palette over a value range. */
	boolean isAutoColorRamp();

	/** Removes the item equal to the given one. */
	void removeColorItem(ColorItem p_ColorItem);

	/** Removes the item at the index. */
	void removeColorItem(int p_Index);

	void setName(String p_Name);

	/**
	 * Sets the palette. An automatic ramp spreads the new palette over its range again.
	 *
	 * @throws IllegalStateException when an automatic ramp has no range to spread it over
	 */
	void setPalette(Palette p_Palette) throws IllegalStateException;

	/** Gives the item at the index a new color. */
	void updateColorItem(int p_Index, Color p_NewColor);

	/**
	 * Checks that the ramp has items and that they are in value order without overlapping.
	 *
	 * @throws Exception describing the first problem found
	 */
	@Override
	void validateModel() throws Exception;
}
