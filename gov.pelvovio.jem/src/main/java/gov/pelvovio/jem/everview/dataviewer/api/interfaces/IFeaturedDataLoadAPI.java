package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.internal.util.Properties;

import java.awt.Color;
import java.util.List;
import java.util.Optional;

import ucar.ma2.MAMath.MinMax;

/**
 * Loads featured data into a globe section step by step: open a file, select a variable,
 * optionally choose the dates and build a color ramp, then load. Progress and results are fired
 * as DataLoadEvent properties.
 */
public interface IFeaturedDataLoadAPI {

	/** Adds a color item to the ramp; false when the ramp declines it. */
	boolean addColorItem(ColorItem p_ColorItem);

	/** Calculates the minimum and maximum of the selected variable in the background. */
	void calculateMinMax();

	/** Replaces the ramp by one of evenly spaced classes over the range. */
	void generatePresetColorItems(double p_MinValue, double p_MaxValue, int p_NumberOfColors);

	Optional<ColorItem> getColorItemForValue(Number p_Value);

	ImmutableList<ColorItem> getColorItems();

	/** The minimum and maximum calculated, or null. */
	MinMax getMinMax();

	boolean hasTemporalData();

	/** Sets up a load from properties keyed by DataLoadProperty. */
	void initialize(Properties p_Properties);

	/** Reads the first color ramp of a color ramp file; false when it cannot be read. */
	boolean loadColorRamp(String p_FilePath);

	/** Loads the selected data into the section. */
	void loadData();

	/** Opens a data file and lists its variables. */
	void openFile(String p_FilePath);

	void removeAllColorItems();

	void removeColorItem(int p_Index);

	void selectDateIndex(int p_DateIndex);

	void selectVariable(String p_VariableName);

	/** Replaces the ramp by one spreading the palette's colors over the range in classes. */
	void setColorRampFromRange(Color[] p_ColorRampPalette, int p_ColorRampPaletteClasses, Number p_ColorRampMin,
			Number p_ColorRampMax);

	void setDateList(List<Integer> p_DateList);

	void setVariableAlias(Optional<String> p_VariableAlias);

	void updateColorItem(int p_Index, org.eclipse.swt.graphics.Color p_NewColor);
}
