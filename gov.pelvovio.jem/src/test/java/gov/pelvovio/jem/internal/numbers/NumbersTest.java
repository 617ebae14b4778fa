/*
 * Checks the Numbers and DecimalFormats helpers: clamping a value into a range, casting to a
 * target numeric class, recognising fill values of each numeric type, telling floating-point
 * values apart, and formatting decimals with a dot whatever the default locale is.
 */
package gov.pelvovio.jem.internal.numbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.DecimalFormat;
import java.util.Locale;

import org.junit.Test;

public class NumbersTest {

    @Test
    public void boundClampsToTheRange() {
        // The arguments are value, low, high. 100 is below 195 and becomes 195, 250 is kept, and
        // 500 becomes 390.
        assertEquals(195, Numbers.bound(100, 195, 390));
        assertEquals(250, Numbers.bound(250, 195, 390));
        assertEquals(390, Numbers.bound(500, 195, 390));
    }

    @Test
    public void castConvertsLikeAJavaCastToTheClassOfTheFillValue() {
        // Min/max text follows the variable's type: an int variable shows 3, not 3.9.
        assertEquals(Integer.valueOf(3), Numbers.cast(3.9, int.class));
        // The fraction is truncated toward zero, so -3.9 becomes -3, as a Java cast would.
        assertEquals(Integer.valueOf(-3), Numbers.cast(-3.9, Integer.class));
        assertEquals(Short.valueOf((short) 7), Numbers.cast(7.2, Short.class));
        // Float.valueOf(0f).getClass() is Float.class, so this is the target class taken from a
        // fill value's runtime class.
        assertEquals(Float.valueOf(2.5f), Numbers.cast(2.5, Float.valueOf(0f).getClass()));
        // The string form shows the result's type: a Long prints "4" and a Double prints "4.0".
        assertEquals("4", String.valueOf(Numbers.cast(4.0, Long.class)));
        assertEquals("4.0", String.valueOf(Numbers.cast(4L, Double.class)));
    }

    @Test
    public void fillValuesAreNaNAndTheNetcdfDefaultsOfEachType() {
        assertTrue(Numbers.isFillValue(Double.NaN));
        assertTrue(Numbers.isFillValue(Float.NaN));
        // The float and the double constant are each type's NetCDF default, so each must match as
        // its own type.
        assertTrue(Numbers.isFillValue(9.96921E36f));
        assertTrue(Numbers.isFillValue(9.969209968386869E36));
        assertTrue(Numbers.isFillValue((short) -32767));
        assertTrue(Numbers.isFillValue(-2147483647));
        assertTrue(Numbers.isFillValue((byte) -127));
        assertFalse(Numbers.isFillValue(0.0));
        // -32767 as an int is not a fill value, because the int fill is -2147483647. The Java type
        // of the argument decides which default applies.
        assertFalse(Numbers.isFillValue(-32767));
        assertFalse(Numbers.isFillValue((short) 12));
    }

    @Test
    public void floatingPointTypesAreRecognised() {
        assertTrue(Numbers.isFloatingPoint(1.0));
        assertTrue(Numbers.isFloatingPoint(1.0f));
        assertFalse(Numbers.isFloatingPoint(1));
        assertFalse(Numbers.isFloatingPoint(1L));
    }

    @Test
    public void decimalFormatShowsAtMostTheGivenDigitsWithADotInAnyLocale() {
        // The default locale is changed below and restored in the finally block, so other tests
        // keep their own locale.
        Locale before = Locale.getDefault();
        // The German locale uses a comma as its decimal separator, so a dot in the output shows
        // the format ignores the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            DecimalFormat format = DecimalFormats.createDecimalFormat(2);
            assertEquals("1.23", format.format(1.234));
            // 0.125 becomes 0.13, so a half rounds up here rather than to the even digit.
            assertEquals("0.13", format.format(0.125));
            // Trailing zeros are dropped, so 3.0 prints as "3".
            assertEquals("3", format.format(3.0));
            // Large values print with no grouping separators.
            assertEquals("1234567.5", format.format(1234567.5));
            assertEquals("-0.5", format.format(-0.5));
        } finally {
            Locale.setDefault(before);
        }
    }
}
