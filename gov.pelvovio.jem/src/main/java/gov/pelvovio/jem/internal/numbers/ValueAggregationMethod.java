package gov.pelvovio.jem.internal.numbers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.Arrays;

/**
 * How the values of an identify object over several cells or dates are combined into one value.
 * The constant's name is what is stored in files; the description is what users see.
 */
public enum ValueAggregationMethod {
    AVERAGE("Average");

    /**
     * The methods ordered by their descriptions, as shown in choice lists.
     */
    public static ImmutableList<ValueAggregationMethod> valuesSorted() {
        return Ordering.natural().onResultOf(ValueAggregationMethod::getDescription)
                .immutableSortedCopy(Arrays.asList(values()));
    }

    private final String m_Description;

    ValueAggregationMethod(String p_Description) {
        m_Description = p_Description;
    }

    public String getDescription() {
        return m_Description;
    }
}
