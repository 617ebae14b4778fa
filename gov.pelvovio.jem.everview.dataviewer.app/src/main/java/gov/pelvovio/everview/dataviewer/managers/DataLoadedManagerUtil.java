/*
 * Builds legend file names from the featured-data image format, reads per-section legend
 * preferences, and creates a fixed-size screen overlay layer for a legend image. Per-section
 * preference keys are the PrefKey name with the section id appended, e.g. the name followed by 3.
 * Each of these section values falls back to a global preference when it isn't set.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.Objects;
import com.google.common.io.Files;

import gov.pelvovio.everview.internal.constants.ConstantsInternal;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;

import java.net.URL;

import worldwind.contrib.layers.ScreenOverlayLayer;

/**
 * Utility class for the {@link DataLoadedManager}
 */
final class DataLoadedManagerUtil
{
	/** The image extension. */
	private static final String s_ImageExtension =
			"." + ConstantsInternal.FEATURED_DATA_IMAGE_FORMAT.toLowerCase();
	/** The image type. */
	private static final String s_ImageType =
			ConstantsInternal.FEATURED_DATA_IMAGE_FORMAT;
	/** The legend format. */
	private static final String s_LegendFormat =
			"legend.%s." + ConstantsInternal.FEATURED_DATA_IMAGE_FORMAT.toLowerCase();

	/**
	 * Gets the image extension.
	 * 
	 * @return the image extension
	 */
	static String getImageExtension()
	{
		// The format lowercased with a leading dot, e.g. a format of PNG gives .png, while
		// getImageType returns the format unchanged.
		return s_ImageExtension;
	}

	/**
	 * Gets the image type.
	 *
	 * @return the image type
	 */
	static String getImageType()
	{
		return s_ImageType;
	}

	/**
	 * Gets the legend filename format.
	 * 
	 * @return the legend filename format
	 */
	static String getLegendFilenameFormat()
	{
		// The caller fills %s; with PNG, formatting with 3 gives legend.3.png.
		return s_LegendFormat;
	}

	/**
	 * Any stored section value of zero or more wins, including 0; a negative stored value falls
	 * back to the global LEGEND_TRAILING_DIGITS preference.
	 */
	static int getLegendTrailingDigits(final int p_SectionID)
	{
		final int customValue =
				Pref.getStore().getInt(PrefKey.LEGEND_TRAILING_DIGITS.toString() + p_SectionID);
		if (customValue >= 0)
			return customValue;

		return Pref.LEGEND_TRAILING_DIGITS.getInteger();
	}

	/**
	 * Gets the legend units format for a specified index.
	 *
	 * @param p_SectionID
	 *            the index
	 * @return the legend units format
	 */
	static String getLegendUnitsFormat(final int p_SectionID)
	{
		String formatString =
				Pref.getStore().getString(PrefKey.UI_LEGEND_UNITS_FORMAT.toString()
						+ p_SectionID);
		String returnedValue = Pref.UI_LEGEND_UNITS_FORMAT.getString();
		// When the section string differs from the global default it is returned; otherwise the
		// global default is returned.
		if (!Objects.equal(formatString, returnedValue))
			returnedValue = formatString;

		return returnedValue;
	}

	/**
	 * Gets the legend grouping option.
	 *
	 * @param p_SectionID
	 *            the index
	 * @return the legend grouping option
	 */
	static boolean getLegendValueGroupingEnabled(final int p_SectionID)
	{
		final int customValue = Pref.getStore().getInt(
			PrefKey.LEGEND_VALUE_GROUPING_ENABLED.toString() + p_SectionID);
		// An integer value of 2 means grouping is on. A section value of 0 means no override, so
		// the global value decides; any other section value decides by itself, e.g. a stored 1
		// gives false even if the global value is 2.
		boolean returnedValue =
				(Pref.LEGEND_VALUE_GROUPING_ENABLED.getInteger() == 2);

		if (!Objects.equal(customValue, 0))
			returnedValue =
					(Pref.getStore().getInt(
						PrefKey.LEGEND_VALUE_GROUPING_ENABLED.toString()
								+ p_SectionID) == 2);

		return returnedValue;
	}

	/**
	 * Same fallback as getLegendTrailingDigits: a section value of zero or more wins, and a
	 * negative one uses the global font size.
	 */
	static int getLegendValuesFontSize(final int p_SectionID)
	{
		final int customValue =
				Pref.getStore().getInt(
					PrefKey.UI_LEGEND_VALUES_FONT_SIZE.toString() + p_SectionID);
		if (customValue >= 0)
			return customValue;

		return Pref.UI_LEGEND_VALUES_FONT_SIZE.getInteger();
	}

	/**
	 * Setup the legend with an image.
	 * 
	 * @param p_Path
	 *            the path to the image
	 * @param p_WidthHint
	 *            the width hint
	 * @param p_HeightHint
	 *            the height hint
	 * @return the screen overlay layer
	 */
	static ScreenOverlayLayer setupLegend(final URL p_Path,
		final int p_WidthHint, final int p_HeightHint)
	{
		ScreenOverlayLayer sol = null;

		/* Resize to reasonable number. */
		int width = Pref.LEGEND_WIDTH.getInteger();
		int height = Pref.LEGEND_HEIGHT.getInteger();

		if (width == 0)
			width = Pref.LEGEND_WIDTH.getInteger();
		if (height == 0)
			height = Pref.LEGEND_HEIGHT.getInteger();

		// A hint larger than the preferred size grows it up to the maximum, e.g. preferred width
		// 200, max 250: a hint of 300 gives 250 and a hint of 220 gives 220. A hint at or below
		// 200 keeps 200.
		if (width < p_WidthHint)
			width =
					(Pref.LEGEND_MAX_WIDTH.getInteger() < p_WidthHint) ? Pref.LEGEND_MAX_WIDTH
							.getInteger()
							: p_WidthHint;
		if (height < p_HeightHint)
			height =
					(Pref.LEGEND_MAX_HEIGHT.getInteger() < p_HeightHint) ? Pref.LEGEND_MAX_HEIGHT
							.getInteger()
							: p_HeightHint;

		// The layer is named after the file without its extension, e.g. a path ending in
		// legend.3.png gives legend.3, and it is anchored at the south-west position key.
		sol =
				new ScreenOverlayLayer(
					Files.getNameWithoutExtension(p_Path.toString()), p_Path,
					"gov.nasa.worldwind.CompassLayer.SouthWest");
		// With fixed-size resizing and a scale of 1.0, the icon keeps the width and height
		// computed above whatever the window size.
		sol.setResizeBehavior(
			"gov.nasa.worldwind.CompassLayer.ResizeKeepFixedSize");
		sol.setIconWidth(width);
		sol.setIconHeight(height);
		sol.setIconScale(1.0);

		sol.setUseTransparentTextures(true);

		return sol;
	}

	/**
	 * Instantiates a new data loaded manager util.
	 */
	private DataLoadedManagerUtil()
	{
	}
}
