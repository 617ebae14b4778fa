/*
 * Holds the settings that Legend reads through ILegendConfig. The nested Builder's with-methods
 * change a private scratch LegendConfig and check their arguments at call time, throwing
 * IllegalArgumentException or NullPointerException. build() then copies every field into a new
 * LegendConfig, so one builder can build several configs and later with-calls leave earlier
 * configs unchanged. The series-label array is copied on build and again on every read, so no
 * caller can change a config's labels after it is built.
 */
package gov.pelvovio.jem.everview.dataviewer.colorramp;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.eclipse.swt.SWT;

/**
 * The settings of a legend image, made with a builder.
 */
public class LegendConfig implements ILegendConfig {

	/**
	 * Collects the settings of a legend. Only the color ramp is required; the others default to a
	 * 384 by 256 vertical legend in 12 point plain sans serif, white on black.
	 */
	public static class Builder {

		/**
		 * The scratch config that the with-methods change; it is never returned, only copied by
		 * build().
		 */
		private final LegendConfig m_Config = new LegendConfig();

		private Builder() {
		}

		/** @throws NullPointerException when no color ramp was given */
		public LegendConfig build() {
			// The color ramp has no default, so a builder that never called withColorRamp fails
			// here.
			checkNotNull(m_Config.m_ColorRamp, "A color ramp is required.");
			// A new object on each call; the ramp and colors are copied by reference, not
			// duplicated.
			LegendConfig config = new LegendConfig();
			config.m_AutomaticIntervalLabelCount = m_Config.m_AutomaticIntervalLabelCount;
			config.m_BackgroundColor = m_Config.m_BackgroundColor;
			config.m_ColorRamp = m_Config.m_ColorRamp;
			config.m_FontName = m_Config.m_FontName;
			config.m_FontSizeHint = m_Config.m_FontSizeHint;
			config.m_FontStyle = m_Config.m_FontStyle;
			config.m_ForegroundColor = m_Config.m_ForegroundColor;
			config.m_GapsVisible = m_Config.m_GapsVisible;
			config.m_Height = m_Config.m_Height;
			config.m_LabelPosition = m_Config.m_LabelPosition;
			config.m_MaxHeightHint = m_Config.m_MaxHeightHint;
			config.m_MaxWidthHint = m_Config.m_MaxWidthHint;
			// The built config gets its own array, separate from the builder's.
			config.m_SeriesLabels = m_Config.m_SeriesLabels.clone();
			config.m_ShowColorItemNames = m_Config.m_ShowColorItemNames;
			config.m_TrailingDigitsHint = m_Config.m_TrailingDigitsHint;
			config.m_ValueGroupingEnabled = m_Config.m_ValueGroupingEnabled;
			config.m_Width = m_Config.m_Width;
			return config;
		}

		public Builder withAutomaticIntervalLabelCount(int p_Count) {
			// Zero is rejected. In Legend a count of 1 gives one label at the range minimum, and
			// the default of 5 places labels at 0, 1/4, 1/2, 3/4 and 1 of the range.
			checkArgument(p_Count > 0, "At least one interval label is required.");
			m_Config.m_AutomaticIntervalLabelCount = p_Count;
			return this;
		}

		public Builder withBackground(Color p_Color) {
			m_Config.m_BackgroundColor = checkNotNull(p_Color, "argument cannot be null.");
			return this;
		}

		public Builder withColorItemClassNamesShown(boolean p_Shown) {
			m_Config.m_ShowColorItemNames = p_Shown;
			return this;
		}

		public Builder withColorRamp(ColorRamp p_ColorRamp) {
			m_Config.m_ColorRamp = checkNotNull(p_ColorRamp, "argument cannot be null.");
			return this;
		}

		public Builder withDimensions(int p_Width, int p_Height) {
			// Legend grows the image past these preferred sizes to fit its text, but never past
			// the maximum hints.
			checkArgument(p_Width > 0 && p_Height > 0, "Dimensions must be positive.");
			m_Config.m_Width = p_Width;
			m_Config.m_Height = p_Height;
			return this;
		}

		/**
		 * Legend takes min(max, max(preferred, needed)), so a maximum below the preferred size
		 * wins; for example, width 384 with a maximum of 300 gives 300.
		 */
		public Builder withDimensionsMax(int p_MaxWidth, int p_MaxHeight) {
			checkArgument(p_MaxWidth > 0 && p_MaxHeight > 0, "Dimensions must be positive.");
			m_Config.m_MaxWidthHint = p_MaxWidth;
			m_Config.m_MaxHeightHint = p_MaxHeight;
			return this;
		}

		public Builder withFontName(String p_FontName) {
			m_Config.m_FontName = checkNotNull(p_FontName, "argument cannot be null.");
			return this;
		}

		public Builder withFontSizeHint(int p_Size) {
			checkArgument(p_Size > 0, "Font size must be positive.");
			m_Config.m_FontSizeHint = p_Size;
			return this;
		}

		public Builder withFontStyle(int p_Style) {
			// Not checked; the value goes straight into the AWT Font constructor.
			m_Config.m_FontStyle = p_Style;
			return this;
		}

		public Builder withForeground(Color p_Color) {
			m_Config.m_ForegroundColor = checkNotNull(p_Color, "argument cannot be null.");
			return this;
		}

		public Builder withGapsVisible(boolean p_Visible) {
			m_Config.m_GapsVisible = p_Visible;
			return this;
		}

		public Builder withLabelPosition(int p_Position) {
			// Not checked. Legend draws a horizontal legend only for SWT.HORIZONTAL, and a
			// vertical one for any other value.
			m_Config.m_LabelPosition = p_Position;
			return this;
		}

		/** The lines of text above the color bar; null lines are left out. */
		public Builder withSeriesLabels(String... p_Labels) {
			checkNotNull(p_Labels, "argument cannot be null.");
			// For example, ("Temp", null, "K") keeps two lines, so Legend's header height counts
			// two lines.
			List<String> labels = Lists.newArrayList();
			for(String label : p_Labels) {
				if(label != null) {
					labels.add(label);
				}
			}
			m_Config.m_SeriesLabels = labels.toArray(new String[0]);
			return this;
		}

		public Builder withTrailingDigitsHint(int p_Digits) {
			// Zero makes value labels show no digits after the decimal point.
			checkArgument(p_Digits >= 0, "Trailing digits cannot be negative.");
			m_Config.m_TrailingDigitsHint = p_Digits;
			return this;
		}

		public Builder withValueGroupingEnabled(boolean p_Enabled) {
			m_Config.m_ValueGroupingEnabled = p_Enabled;
			return this;
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	private int m_AutomaticIntervalLabelCount = 5;

	private Color m_BackgroundColor = Color.BLACK;

	private ColorRamp m_ColorRamp;

	private String m_FontName = Font.SANS_SERIF;

	private int m_FontSizeHint = 12;

	private int m_FontStyle = Font.PLAIN;

	private Color m_ForegroundColor = Color.WHITE;

	private boolean m_GapsVisible = false;

	private int m_Height = 256;

	private int m_LabelPosition = SWT.VERTICAL;

	private int m_MaxHeightHint = 700;

	private int m_MaxWidthHint = 1000;

	private String[] m_SeriesLabels = new String[0];

	/**
	 * Even when this is on, Legend shows the range text for an item whose name is null or empty.
	 */
	private boolean m_ShowColorItemNames = true;

	private int m_TrailingDigitsHint = 3;

	private boolean m_ValueGroupingEnabled = false;

	private int m_Width = 384;

	/**
	 * Instances come only from Builder.build().
	 */
	private LegendConfig() {
	}

	@Override
	public boolean areGapsVisible() {
		return m_GapsVisible;
	}

	@Override
	public int getAutomaticIntervalLabelCount() {
		return m_AutomaticIntervalLabelCount;
	}

	@Override
	public Color getBackgroundColor() {
		return m_BackgroundColor;
	}

	@Override
	public ColorRamp getColorRamp() {
		return m_ColorRamp;
	}

	@Override
	public String getFontName() {
		return m_FontName;
	}

	@Override
	public int getFontSizeHint() {
		return m_FontSizeHint;
	}

	@Override
	public int getFontStyle() {
		return m_FontStyle;
	}

	@Override
	public Color getForegroundColor() {
		return m_ForegroundColor;
	}

	@Override
	public int getHeight() {
		return m_Height;
	}

	@Override
	public int getLabelPosition() {
		return m_LabelPosition;
	}

	@Override
	public int getMaxHeightHint() {
		return m_MaxHeightHint;
	}

	@Override
	public int getMaxWidthHint() {
		return m_MaxWidthHint;
	}

	@Override
	public String[] getSeriesLabels() {
		// A copy, so changes to the returned array do not reach this config.
		return m_SeriesLabels.clone();
	}

	@Override
	public boolean getShowColorItemNames() {
		return m_ShowColorItemNames;
	}

	@Override
	public int getTrailingDigitsHint() {
		return m_TrailingDigitsHint;
	}

	@Override
	public boolean getValueGroupingEnabled() {
		return m_ValueGroupingEnabled;
	}

	@Override
	public int getWidth() {
		return m_Width;
	}

	@Override
	public String toString() {
		// Lists only the ramp, the preferred size and the label position.
		return MoreObjects.toStringHelper(this).add("colorRamp", m_ColorRamp).add("width", m_Width)
				.add("height", m_Height).add("labelPosition", m_LabelPosition).toString();
	}
}
