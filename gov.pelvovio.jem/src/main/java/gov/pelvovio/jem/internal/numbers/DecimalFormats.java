package gov.pelvovio.jem.internal.numbers;

import static com.google.common.base.Preconditions.checkArgument;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Creates DecimalFormats for showing values to the user.
 */
public final class DecimalFormats {

    private DecimalFormats() {
    }

    /**
     * A format that shows at most the given number of fraction digits, rounding half up and
     * dropping trailing zeros, with '.' as the decimal separator and no grouping: with 2 digits,
     * 1.234 shows as "1.23", 0.125 as "0.13" and 3.0 as "3".
     */
    public static DecimalFormat createDecimalFormat(int p_MaximumFractionDigits) {
        checkArgument(p_MaximumFractionDigits >= 0, "Fraction digits cannot be negative: %s",
                p_MaximumFractionDigits);
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(p_MaximumFractionDigits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setGroupingUsed(false);
        return format;
    }
}
