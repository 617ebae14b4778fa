package gov.pelvovio.jem.internal.numbers;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.math.BigDecimal;
import java.math.BigInteger;

import ucar.nc2.iosp.netcdf3.N3iosp;

/**
 * Number helpers.
 */
public final class Numbers {

    private Numbers() {
    }

    /**
     * The value limited to the range [min, max]: below min gives min, above max gives max.
     */
    public static int bound(int p_Value, int p_Min, int p_Max) {
        checkArgument(p_Min <= p_Max, "Min %s is greater than max %s.", p_Min, p_Max);
        return Math.max(p_Min, Math.min(p_Max, p_Value));
    }

    /**
     * The value limited to the range [min, max]: below min gives min, above max gives max; NaN
     * stays NaN.
     */
    public static double bound(double p_Value, double p_Min, double p_Max) {
        checkArgument(p_Min <= p_Max, "Min %s is greater than max %s.", p_Min, p_Max);
        if (Double.isNaN(p_Value)) {
            return p_Value;
        }
        return Math.max(p_Min, Math.min(p_Max, p_Value));
    }

    /**
     * The value converted to the given number class (boxed or primitive, e.g. Integer.class or
     * int.class) the way a Java cast converts it: integral targets drop the fraction, so 3.9 cast to
     * int is 3.
     *
     * @throws IllegalArgumentException for a class that is not a number class
     */
    public static Number cast(Number p_Value, Class<?> p_Class) {
        checkNotNull(p_Value, "Value cannot be null.");
        checkNotNull(p_Class, "Class cannot be null.");
        if (p_Class == Double.class || p_Class == double.class) {
            return p_Value.doubleValue();
        } else if (p_Class == Float.class || p_Class == float.class) {
            return p_Value.floatValue();
        } else if (p_Class == Long.class || p_Class == long.class) {
            return p_Value.longValue();
        } else if (p_Class == Integer.class || p_Class == int.class) {
            return p_Value.intValue();
        } else if (p_Class == Short.class || p_Class == short.class) {
            return p_Value.shortValue();
        } else if (p_Class == Byte.class || p_Class == byte.class) {
            return p_Value.byteValue();
        } else if (p_Class == BigDecimal.class) {
            return p_Value instanceof BigDecimal ? p_Value : new BigDecimal(p_Value.toString());
        } else if (p_Class == BigInteger.class) {
            return p_Value instanceof BigInteger ? p_Value
                    : new BigDecimal(p_Value.toString()).toBigInteger();
        } else if (p_Class.isInstance(p_Value)) {
            return p_Value;
        }
        throw new IllegalArgumentException("Not a number class: " + p_Class.getName());
    }

    /**
     * Whether the number is of a floating point type (Float, Double or BigDecimal).
     */
    public static boolean isFloatingPoint(Number p_Value) {
        return p_Value instanceof Double || p_Value instanceof Float || p_Value instanceof BigDecimal;
    }

    /**
     * Whether the number is NaN or the netCDF default fill value of its own type (for example
     * -32767 for a Short, 9.96921E36f for a Float). Null counts as a fill value.
     */
    public static boolean isFillValue(Number p_Value) {
        if (p_Value == null) {
            return true;
        }
        if (p_Value instanceof Double) {
            double value = p_Value.doubleValue();
            return Double.isNaN(value) || value == N3iosp.NC_FILL_DOUBLE;
        }
        if (p_Value instanceof Float) {
            float value = p_Value.floatValue();
            return Float.isNaN(value) || value == N3iosp.NC_FILL_FLOAT;
        }
        if (p_Value instanceof Integer) {
            return p_Value.intValue() == N3iosp.NC_FILL_INT;
        }
        if (p_Value instanceof Short) {
            return p_Value.shortValue() == N3iosp.NC_FILL_SHORT;
        }
        if (p_Value instanceof Byte) {
            return p_Value.byteValue() == N3iosp.NC_FILL_BYTE;
        }
        if (p_Value instanceof Long) {
            return p_Value.longValue() == N3iosp.NC_FILL_LONG;
        }
        return Double.isNaN(p_Value.doubleValue());
    }
}
