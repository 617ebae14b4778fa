/*
 * Static factories fill a private SimpleColorRamp by setting its fields directly, and createItems
 * splits a value range into equal-width items, one per palette color, for both the automatic and
 * preset factories and for setPalette on an automatic ramp. The ramp keeps its items sorted by
 * minimum. Adding, removing, recoloring or clearing items turns an automatic ramp into a custom
 * one, so a later setPalette only stores the palette instead of regenerating the items. Fill and
 * invalid values are always painted transparent.
 */
package gov.pelvovio.jem.everview.dataviewer.colorramp;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkElementIndex;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.BoundType;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Creates color ramps.
 */
public final class ColorRamps {

	/**
	 * An automatic ramp spreading the palette's colors over the range: one item per color, of
	 * equal width, each including its minimum and the last also its maximum. Equal minimum and
	 * maximum give one item of the first color.
	 */
	public static ColorRamp createAutomatic(Palette p_Palette, Number p_MinValue, Number p_MaxValue) {
		// The items go straight into the list rather than through addColorItem, which would clear
		// the automatic flag; createItems already returns them in order without overlaps.
		SimpleColorRamp colorRamp = new SimpleColorRamp();
		colorRamp.m_Palette = checkNotNull(p_Palette, "Palette cannot be null.");
		colorRamp.m_Items.addAll(createItems(p_Palette, p_MinValue, p_MaxValue));
		colorRamp.m_IsAuto = true;
		return colorRamp;
	}

	/** A ramp with copies of the other ramp's name, palette, items and automatic flag. */
	public static ColorRamp createCopy(ColorRamp p_ColorRamp) {
		checkNotNull(p_ColorRamp, "argument cannot be null.");
		SimpleColorRamp colorRamp = new SimpleColorRamp();
		colorRamp.m_Name = p_ColorRamp.getName();
		colorRamp.m_Palette = p_ColorRamp.getPalette();
		// Copies are taken so the two ramps share no ColorItem, whose bounds and name can be
		// changed through setters; they keep the source ramp's order and are not checked again.
		colorRamp.m_Items.addAll(p_ColorRamp.getColorItems(true));
		colorRamp.m_IsAuto = p_ColorRamp.isAutoColorRamp();
		return colorRamp;
	}

	/**
	 * A ramp of copies of the items, put in value order.
	 *
	 * @throws IllegalArgumentException when two items overlap
	 */
	public static ColorRamp createCustom(List<ColorItem> p_ColorItems) {
		checkNotNull(p_ColorItems, "argument cannot be null.");
		SimpleColorRamp colorRamp = new SimpleColorRamp();
		for(ColorItem item : p_ColorItems) {
			// addColorItem puts each copy in value order, so the input may come in any order; the
			// first overlap throws and no ramp is returned.
			checkArgument(colorRamp.addColorItem(new ColorItem(item)), "Color item overlaps another: %s", item);
		}
		return colorRamp;
	}

	/** A ramp without items. */
	public static ColorRamp createEmpty() {
		return new SimpleColorRamp();
	}

	/**
	 * A ramp laid out like an automatic one from the palette and range, but whose items are its
	 * own to edit: it is not automatic.
	 */
	public static ColorRamp createPreset(Palette p_Palette, Number p_MinValue, Number p_MaxValue) {
		SimpleColorRamp colorRamp = new SimpleColorRamp();
		colorRamp.m_Palette = checkNotNull(p_Palette, "Palette cannot be null.");
		colorRamp.m_Items.addAll(createItems(p_Palette, p_MinValue, p_MaxValue));
		return colorRamp;
	}

	/**
	 * Items of equal width over [min, max], one per palette color. Each shares its maximum with
	 * the next item's minimum, which only the next item includes. An unknown (NaN) bound, as for an
	 * attribute without numbers, gives no items.
	 */
	static List<ColorItem> createItems(Palette p_Palette, Number p_MinValue, Number p_MaxValue) {
		checkNotNull(p_MinValue, "Minimum value cannot be null.");
		checkNotNull(p_MaxValue, "Maximum value cannot be null.");
		double min = p_MinValue.doubleValue();
		double max = p_MaxValue.doubleValue();
		// Written as a negated comparison so that NaN bounds pass here and yield an empty list
		// below.
		checkArgument(!(min > max), "Minimum %s is above maximum %s.", min, max);

		Color[] colors = p_Palette.getColors();
		List<ColorItem> items = Lists.newArrayList();
		if(colors.length == 0 || Double.isNaN(min) || Double.isNaN(max)) {
			return items;
		}
		// Needed because a zero step would give items such as [3, 3), which ColorItem rejects as
		// holding no value.
		if(min == max) {
			items.add(new ColorItem("", min, true, max, true, colors[0]));
			return items;
		}

		// With min 0, max 10 and four colors, step is 2.5, giving [0, 2.5), [2.5, 5), [5, 7.5) and
		// [7.5, 10]. Each upper bound is computed from min instead of summing steps, and the last
		// is max itself, so max always falls inside the last item.
		double step = (max - min) / colors.length;
		double lower = min;
		for(int i = 0; i < colors.length; i++) {
			boolean last = (i == colors.length - 1);
			double upper = last ? max : min + step * (i + 1);
			items.add(new ColorItem("", lower, true, upper, last, colors[i]));
			lower = upper;
		}
		return items;
	}

	private ColorRamps() {
	}

	/**
	 * The ramp the factories create: items kept sorted by minimum in a list. Its listeners are
	 * told of nothing; ColorRampModel adds the events.
	 */
	private static final class SimpleColorRamp extends AbstractModel implements ColorRamp {

		private final Color m_FillColor = ColorRampConstants.TRANSPARENT_COLOR;

		private final Color m_InvalidColor = ColorRampConstants.TRANSPARENT_COLOR;

		private boolean m_IsAuto = false;

		private final List<ColorItem> m_Items = Lists.newArrayList();

		private String m_Name = "";

		/** Null until set; the ramp's palette then is the colors of its items. */
		private Palette m_Palette;

		@Override
		public boolean addColorItem(ColorItem p_ColorItem) {
			checkNotNull(p_ColorItem, "argument cannot be null.");
			// Every existing item is checked for overlap before anything is inserted, so a
			// rejected item leaves the ramp unchanged. The index counts the items with a strictly
			// lower minimum, so a new item goes before existing items with the same minimum.
			int index = 0;
			for(ColorItem item : m_Items) {
				if(item.overlaps(p_ColorItem)) {
					return false;
				}
				if(item.getMinValueAsDouble() < p_ColorItem.getMinValueAsDouble()) {
					index++;
				}
			}
			m_Items.add(index, p_ColorItem);
			// A hand-added item makes the ramp custom, so setPalette no longer rebuilds its items.
			m_IsAuto = false;
			return true;
		}

		@Override
		public void clear() {
			m_Items.clear();
			m_IsAuto = false;
		}

		@Override
		public boolean equals(Object p_Obj) {
			if(this == p_Obj) {
				return true;
			}
			if(!(p_Obj instanceof SimpleColorRamp)) {
				return false;
			}
			SimpleColorRamp other = (SimpleColorRamp)p_Obj;
			return Objects.equal(m_Name, other.m_Name) && m_IsAuto == other.m_IsAuto
					&& Objects.equal(m_Items, other.m_Items) && Objects.equal(m_Palette, other.m_Palette);
		}

		@Override
		public Color getColorForValue(Number p_Value, Number p_FillValue) {
			// Null and NaN values count as fill, so they get the fill color before any item is
			// searched.
			if(isFillValue(p_Value, p_FillValue)) {
				return getFillColor();
			}
			Optional<ColorItem> item = getColorItemForValue(p_Value, p_FillValue);
			return item.isPresent() ? item.get().getColor() : getInvalidColor();
		}

		@Override
		public Optional<ColorItem> getColorItemForValue(Number p_Value, Number p_FillValue) {
			if(isFillValue(p_Value, p_FillValue)) {
				return Optional.empty();
			}
			double value = p_Value.doubleValue();
			for(ColorItem item : m_Items) {
				if(item.contains(value)) {
					return Optional.of(item);
				}
			}
			return Optional.empty();
		}

		@Override
		public List<ColorItem> getColorItems() {
			// A live read-only view: later edits to the ramp show through it.
			return Collections.unmodifiableList(m_Items);
		}

		@Override
		public List<ColorItem> getColorItems(boolean p_CloneList) {
			if(!p_CloneList) {
				return getColorItems();
			}
			List<ColorItem> copies = Lists.newArrayListWithCapacity(m_Items.size());
			for(ColorItem item : m_Items) {
				copies.add(new ColorItem(item));
			}
			return copies;
		}

		@Override
		public Color getFillColor() {
			return m_FillColor;
		}

		@Override
		public Color getInvalidColor() {
			return m_InvalidColor;
		}

		@Override
		public String getName() {
			return m_Name;
		}

		@Override
		public Palette getPalette() {
			// Ramps from createCustom and createEmpty have no palette, so a new one is built on
			// each call from the item colors in list order and named after the ramp.
			if(m_Palette != null) {
				return m_Palette;
			}
			Color[] colors = new Color[m_Items.size()];
			for(int i = 0; i < colors.length; i++) {
				colors[i] = m_Items.get(i).getColor();
			}
			return new Palette(m_Name, colors);
		}

		@Override
		public Range<Double> getRange() {
			if(m_Items.isEmpty()) {
				return Range.all();
			}
			// The first item has the lowest minimum because the list is sorted. The highest
			// maximum is found by scanning, and on a tie the inclusive item wins: for (0, 5) and
			// [5, 5] the range is [0, 5].
			ColorItem lowest = m_Items.get(0);
			ColorItem highest = lowest;
			for(ColorItem item : m_Items) {
				if(item.getMaxValueAsDouble() > highest.getMaxValueAsDouble()
						|| (item.getMaxValueAsDouble().equals(highest.getMaxValueAsDouble()) && item.getMaxValueIsLE())) {
					highest = item;
				}
			}
			double min = lowest.getMinValueAsDouble();
			double max = highest.getMaxValueAsDouble();
			// Guava rejects an open range with equal endpoints, so a single-point span is always
			// returned as closed.
			if(min == max) {
				return Range.closed(min, max);
			}
			return Range.range(min, lowest.getMinValueIsGE() ? BoundType.CLOSED : BoundType.OPEN,
					max, highest.getMaxValueIsLE() ? BoundType.CLOSED : BoundType.OPEN);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(m_Name, m_IsAuto, m_Items, m_Palette);
		}

		@Override
		public boolean isAutoColorRamp() {
			return m_IsAuto;
		}

		private boolean isFillValue(Number p_Value, Number p_FillValue) {
			if(p_Value == null || Double.isNaN(p_Value.doubleValue())) {
				return true;
			}
			// Double.compare tells 0.0 from -0.0, so a fill value of 0.0 does not match -0.0.
			return p_FillValue != null && Double.compare(p_Value.doubleValue(), p_FillValue.doubleValue()) == 0;
		}

		@Override
		public void removeColorItem(ColorItem p_ColorItem) {
			// Removes the first item that is equal by value, not only the same object; when
			// nothing matches, the automatic flag is kept.
			if(m_Items.remove(p_ColorItem)) {
				m_IsAuto = false;
			}
		}

		@Override
		public void removeColorItem(int p_Index) {
			checkElementIndex(p_Index, m_Items.size());
			m_Items.remove(p_Index);
			m_IsAuto = false;
		}

		@Override
		public void setName(String p_Name) {
			m_Name = Strings.nullToEmpty(p_Name);
		}

		@Override
		public void setPalette(Palette p_Palette) throws IllegalStateException {
			checkNotNull(p_Palette, "argument cannot be null.");
			if(m_IsAuto) {
				// An empty ramp has Range.all, which has no endpoints to spread the palette over.
				// The regenerated items go into the list directly, so the ramp stays automatic.
				checkState(!m_Items.isEmpty(), "An automatic color ramp without a range cannot take a palette.");
				Range<Double> range = getRange();
				List<ColorItem> items = createItems(p_Palette, range.lowerEndpoint(), range.upperEndpoint());
				m_Items.clear();
				m_Items.addAll(items);
			}
			m_Palette = p_Palette;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("name", m_Name).add("auto", m_IsAuto)
					.add("items", m_Items.size()).add("palette", m_Palette).toString();
		}

		@Override
		public void updateColorItem(int p_Index, Color p_NewColor) {
			checkElementIndex(p_Index, m_Items.size());
			checkNotNull(p_NewColor, "Color cannot be null.");
			ColorItem item = m_Items.get(p_Index);
			// ColorItem has no color setter, so the item is replaced by one with the same bounds
			// and name; its position in value order stays valid.
			m_Items.set(p_Index, new ColorItem(item.getName(), item.getMinValue(), item.getMinValueIsGE(),
					item.getMaxValue(), item.getMaxValueIsLE(), p_NewColor));
			m_IsAuto = false;
		}

		@Override
		public void validateModel() throws Exception {
			checkState(!m_Items.isEmpty(), "Color ramp has no color items.");
			// Each item is compared only with the one before it.
			for(int i = 1; i < m_Items.size(); i++) {
				ColorItem previous = m_Items.get(i - 1);
				ColorItem item = m_Items.get(i);
				checkState(previous.getMinValueAsDouble() <= item.getMinValueAsDouble(), "Color items out of order: %s, %s", previous, item);
				checkState(!previous.overlaps(item), "Color items overlap: %s, %s", previous, item);
			}
		}
	}
}
