package gov.pelvovio.jem.everview.dataviewer.colorramp;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * One class of a color ramp: the values between a minimum and a maximum are painted in one
 * color. Each bound may be inclusive or exclusive, so neighbouring classes can share a bound
 * without overlapping, e.g. [0, 5) and [5, 10].
 */
public class ColorItem {

	/**
	 * The name shown for the item: its name when class names are shown and it has one, otherwise
	 * its range, e.g. "[0, 5)".
	 */
	public static String getDisplayedName(ColorItem p_ColorItem, boolean p_ShowClassName) {
		checkNotNull(p_ColorItem, "argument cannot be null.");
		if(p_ShowClassName && !Strings.isNullOrEmpty(p_ColorItem.getName())) {
			return p_ColorItem.getName();
		}
		return p_ColorItem.getRangeString();
	}

	private static String format(double p_Value) {
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(6);
		return format.format(p_Value);
	}

	private final Color m_Color;

	/** The maximum as it was given. */
	private Number m_MaxValue;

	private boolean m_MaxValueIsLE;

	/** The minimum as it was given. */
	private Number m_MinValue;

	private boolean m_MinValueIsGE;

	private String m_Name;

	/** A copy of the item. */
	public ColorItem(ColorItem p_ColorItem) {
		this(checkNotNull(p_ColorItem, "argument cannot be null.").m_Name, p_ColorItem.m_MinValue,
				p_ColorItem.m_MinValueIsGE, p_ColorItem.m_MaxValue, p_ColorItem.m_MaxValueIsLE, p_ColorItem.m_Color);
	}

	/**
	 * @param p_MinValueIsGE whether the minimum itself belongs to the item
	 * @param p_MaxValueIsLE whether the maximum itself belongs to the item
	 * @throws IllegalArgumentException when the range holds no value
	 */
	public ColorItem(String p_Name, Number p_MinValue, boolean p_MinValueIsGE, Number p_MaxValue,
			boolean p_MaxValueIsLE, Color p_Color) {
		m_Name = Strings.nullToEmpty(p_Name);
		m_MinValue = checkNotNull(p_MinValue, "Minimum value cannot be null.");
		m_MinValueIsGE = p_MinValueIsGE;
		m_MaxValue = checkNotNull(p_MaxValue, "Maximum value cannot be null.");
		m_MaxValueIsLE = p_MaxValueIsLE;
		m_Color = checkNotNull(p_Color, "Color cannot be null.");
		checkRange(m_MinValue.doubleValue(), m_MinValueIsGE, m_MaxValue.doubleValue(), m_MaxValueIsLE);
	}

	private static void checkRange(double p_Min, boolean p_MinIsGE, double p_Max, boolean p_MaxIsLE) {
		checkArgument(!Double.isNaN(p_Min) && !Double.isNaN(p_Max), "Range bounds cannot be NaN.");
		checkArgument(p_Min < p_Max || (p_Min == p_Max && p_MinIsGE && p_MaxIsLE),
				"Range holds no value: %s to %s.", p_Min, p_Max);
	}

	/** Whether the value lies in the item's range. */
	boolean contains(double p_Value) {
		double min = m_MinValue.doubleValue();
		double max = m_MaxValue.doubleValue();
		boolean aboveMin = m_MinValueIsGE ? p_Value >= min : p_Value > min;
		boolean belowMax = m_MaxValueIsLE ? p_Value <= max : p_Value < max;
		return aboveMin && belowMax;
	}

	@Override
	public boolean equals(Object p_Obj) {
		if(this == p_Obj) {
			return true;
		}
		if(!(p_Obj instanceof ColorItem)) {
			return false;
		}
		ColorItem other = (ColorItem)p_Obj;
		return Objects.equal(m_Name, other.m_Name) && getMinValueAsDouble().equals(other.getMinValueAsDouble())
				&& m_MinValueIsGE == other.m_MinValueIsGE && getMaxValueAsDouble().equals(other.getMaxValueAsDouble())
				&& m_MaxValueIsLE == other.m_MaxValueIsLE && Objects.equal(m_Color, other.m_Color);
	}

	public Color getColor() {
		return m_Color;
	}

	/** The maximum as it was given. */
	public Number getMaxValue() {
		return m_MaxValue;
	}

	public Double getMaxValueAsDouble() {
		return m_MaxValue.doubleValue();
	}

	public boolean getMaxValueIsLE() {
		return m_MaxValueIsLE;
	}

	/** The minimum as it was given. */
	public Number getMinValue() {
		return m_MinValue;
	}

	public Double getMinValueAsDouble() {
		return m_MinValue.doubleValue();
	}

	public boolean getMinValueIsGE() {
		return m_MinValueIsGE;
	}

	public String getName() {
		return m_Name;
	}

	/** The range in interval notation, e.g. "[0, 5)". */
	private String getRangeString() {
		return String.format("%s%s, %s%s", m_MinValueIsGE ? "[" : "(", format(m_MinValue.doubleValue()), format(m_MaxValue.doubleValue()),
				m_MaxValueIsLE ? "]" : ")");
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_Name, getMinValueAsDouble(), m_MinValueIsGE, getMaxValueAsDouble(), m_MaxValueIsLE, m_Color);
	}

	/** Whether some value lies in both this item's range and the other's. */
	boolean overlaps(ColorItem p_Other) {
		double min = m_MinValue.doubleValue();
		double max = m_MaxValue.doubleValue();
		double otherMin = p_Other.m_MinValue.doubleValue();
		double otherMax = p_Other.m_MaxValue.doubleValue();
		boolean thisEndsAfterOtherStarts = max > otherMin
				|| (max == otherMin && m_MaxValueIsLE && p_Other.m_MinValueIsGE);
		boolean otherEndsAfterThisStarts = otherMax > min
				|| (otherMax == min && p_Other.m_MaxValueIsLE && m_MinValueIsGE);
		return thisEndsAfterOtherStarts && otherEndsAfterThisStarts;
	}

	/** @throws IllegalArgumentException when the range would hold no value */
	public void setMaxValue(Number p_MaxValue) {
		checkNotNull(p_MaxValue, "argument cannot be null.");
		checkRange(m_MinValue.doubleValue(), m_MinValueIsGE, p_MaxValue.doubleValue(), m_MaxValueIsLE);
		m_MaxValue = p_MaxValue;
	}

	/** @throws IllegalArgumentException when the range would hold no value */
	public void setMinValue(Number p_MinValue) {
		checkNotNull(p_MinValue, "argument cannot be null.");
		checkRange(p_MinValue.doubleValue(), m_MinValueIsGE, m_MaxValue.doubleValue(), m_MaxValueIsLE);
		m_MinValue = p_MinValue;
	}

	public void setName(String p_Name) {
		m_Name = Strings.nullToEmpty(p_Name);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("name", m_Name).add("range", getRangeString())
				.add("color", m_Color).toString();
	}
}
