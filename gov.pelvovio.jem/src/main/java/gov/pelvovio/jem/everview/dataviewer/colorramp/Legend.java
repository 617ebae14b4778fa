package gov.pelvovio.jem.everview.dataviewer.colorramp;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;

/**
 * Draws the legend image of a color ramp: the series labels on top, then a color bar with one box
 * per color item and labels beside (vertical) or below (horizontal) it, on a transparent
 * background. A custom ramp labels every item with its name or range; an automatic ramp is
 * labelled with evenly spaced values over its range.
 */
public final class Legend {

	private static final int PADDING = 4;

	/** A label and where along the color bar it belongs, from 0 (lowest) to 1 (highest). */
	private static final class Label {
		private final String m_Text;
		private final double m_Position;

		private Label(String p_Text, double p_Position) {
			m_Text = p_Text;
			m_Position = p_Position;
		}
	}

	/**
	 * The legend image of the configuration. It is the preferred size, grown to fit its text but
	 * not beyond the maximum size.
	 */
	public static BufferedImage create(ILegendConfig p_Config) {
		checkNotNull(p_Config, "argument cannot be null.");
		ColorRamp colorRamp = checkNotNull(p_Config.getColorRamp(), "A color ramp is required.");
		List<ColorItem> items = colorRamp.getColorItems(true);
		boolean vertical = p_Config.getLabelPosition() != SWT.HORIZONTAL;

		Font font = new Font(p_Config.getFontName(), p_Config.getFontStyle(), p_Config.getFontSizeHint());
		List<Label> labels = createLabels(p_Config, colorRamp, items);
		String[] seriesLabels = p_Config.getSeriesLabels();

		// Measure the text on a scratch image.
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D sg = scratch.createGraphics();
		sg.setFont(font);
		FontMetrics metrics = sg.getFontMetrics();
		sg.dispose();

		int lineHeight = metrics.getHeight();
		int maxLabelWidth = 0;
		for(Label label : labels) {
			maxLabelWidth = Math.max(maxLabelWidth, metrics.stringWidth(label.m_Text));
		}
		int maxSeriesWidth = 0;
		for(String line : seriesLabels) {
			maxSeriesWidth = Math.max(maxSeriesWidth, metrics.stringWidth(line));
		}
		int headerHeight = seriesLabels.length * lineHeight + (seriesLabels.length > 0 ? PADDING : 0);
		int barThickness = Math.max(16, lineHeight * 3 / 2);
		int count = Math.max(1, labels.size());

		int neededWidth;
		int neededHeight;
		if(vertical) {
			neededWidth = Math.max(PADDING * 3 + barThickness + maxLabelWidth, PADDING * 2 + maxSeriesWidth);
			neededHeight = PADDING * 2 + headerHeight + count * lineHeight + lineHeight;
		} else {
			neededWidth = Math.max(PADDING * 2 + count * (maxLabelWidth + PADDING), PADDING * 2 + maxSeriesWidth);
			neededHeight = PADDING * 3 + headerHeight + barThickness + lineHeight;
		}
		int width = Math.max(1, Math.min(p_Config.getMaxWidthHint(), Math.max(p_Config.getWidth(), neededWidth)));
		int height = Math.max(1, Math.min(p_Config.getMaxHeightHint(), Math.max(p_Config.getHeight(), neededHeight)));

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(font);

			int y = PADDING;
			for(String line : seriesLabels) {
				drawText(g, p_Config, line, PADDING, y + metrics.getAscent());
				y += lineHeight;
			}
			int top = PADDING + headerHeight;

			if(vertical) {
				// The bar leaves half a line above and below so the end labels fit.
				int barTop = top + lineHeight / 2;
				int barBottom = height - PADDING - lineHeight / 2;
				int barLength = Math.max(1, barBottom - barTop);
				drawBar(g, p_Config, items, PADDING, barBottom, barThickness, barLength, true);
				for(Label label : labels) {
					int center = barBottom - (int)Math.round(label.m_Position * barLength);
					drawText(g, p_Config, label.m_Text, PADDING * 2 + barThickness,
							center - metrics.getHeight() / 2 + metrics.getAscent());
				}
			} else {
				int barLeft = PADDING + maxLabelWidth / 2;
				int barLength = Math.max(1, width - PADDING - maxLabelWidth / 2 - barLeft);
				drawBar(g, p_Config, items, barLeft, top, barThickness, barLength, false);
				for(Label label : labels) {
					int center = barLeft + (int)Math.round(label.m_Position * barLength);
					int textWidth = metrics.stringWidth(label.m_Text);
					int x = Math.max(0, Math.min(width - textWidth, center - textWidth / 2));
					drawText(g, p_Config, label.m_Text, x, top + barThickness + PADDING + metrics.getAscent());
				}
			}
		} finally {
			g.dispose();
		}
		return image;
	}

	/**
	 * The labels: each item's displayed name at the middle of its box for a custom ramp, evenly
	 * spaced values over the range for an automatic one.
	 */
	private static List<Label> createLabels(ILegendConfig p_Config, ColorRamp p_ColorRamp, List<ColorItem> p_Items) {
		List<Label> labels = Lists.newArrayList();
		if(p_Items.isEmpty()) {
			return labels;
		}
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		format.setGroupingUsed(p_Config.getValueGroupingEnabled());
		format.setMaximumFractionDigits(p_Config.getTrailingDigitsHint());

		if(p_ColorRamp.isAutoColorRamp()) {
			Range<Double> range = p_ColorRamp.getRange();
			double min = range.lowerEndpoint();
			double max = range.upperEndpoint();
			int count = p_Config.getAutomaticIntervalLabelCount();
			if(count <= 1 || min == max) {
				labels.add(new Label(format.format(min), 0));
			} else {
				for(int i = 0; i < count; i++) {
					double fraction = (double)i / (count - 1);
					labels.add(new Label(format.format(min + (max - min) * fraction), fraction));
				}
			}
		} else {
			int n = p_Items.size();
			for(int i = 0; i < n; i++) {
				ColorItem item = p_Items.get(i);
				String text;
				if(p_Config.getShowColorItemNames() && !Strings.isNullOrEmpty(item.getName())) {
					text = item.getName();
				} else {
					text = String.format("%s%s, %s%s", item.getMinValueIsGE() ? "[" : "(",
							format.format(item.getMinValue()), format.format(item.getMaxValue()),
							item.getMaxValueIsLE() ? "]" : ")");
				}
				labels.add(new Label(text, (i + 0.5) / n));
			}
		}
		return labels;
	}

	/**
	 * Draws one box per item along the bar, lowest item at the bottom (vertical) or left
	 * (horizontal). With gaps visible, items that do not touch are drawn apart.
	 */
	private static void drawBar(Graphics2D p_G, ILegendConfig p_Config, List<ColorItem> p_Items, int p_X, int p_Y,
			int p_Thickness, int p_Length, boolean p_Vertical) {
		int n = p_Items.size();
		if(n == 0) {
			return;
		}
		for(int i = 0; i < n; i++) {
			int start = (int)Math.round((double)i * p_Length / n);
			int end = (int)Math.round((double)(i + 1) * p_Length / n);
			if(p_Config.areGapsVisible() && i < n - 1
					&& !p_Items.get(i).getMaxValueAsDouble().equals(p_Items.get(i + 1).getMinValueAsDouble())) {
				end = Math.max(start + 1, end - PADDING);
			}
			p_G.setColor(p_Items.get(i).getColor());
			if(p_Vertical) {
				p_G.fillRect(p_X, p_Y - end, p_Thickness, end - start);
			} else {
				p_G.fillRect(p_X + start, p_Y, end - start, p_Thickness);
			}
		}
		p_G.setColor(p_Config.getForegroundColor());
		if(p_Vertical) {
			p_G.drawRect(p_X, p_Y - p_Length, p_Thickness - 1, p_Length - 1);
		} else {
			p_G.drawRect(p_X, p_Y, p_Length - 1, p_Thickness - 1);
		}
	}

	/** Draws text outlined in the background color so it reads on any globe imagery. */
	private static void drawText(Graphics2D p_G, ILegendConfig p_Config, String p_Text, int p_X, int p_Y) {
		Color background = p_Config.getBackgroundColor();
		p_G.setColor(background);
		p_G.drawString(p_Text, p_X - 1, p_Y);
		p_G.drawString(p_Text, p_X + 1, p_Y);
		p_G.drawString(p_Text, p_X, p_Y - 1);
		p_G.drawString(p_Text, p_X, p_Y + 1);
		p_G.setColor(p_Config.getForegroundColor());
		p_G.drawString(p_Text, p_X, p_Y);
	}

	private Legend() {
	}
}
