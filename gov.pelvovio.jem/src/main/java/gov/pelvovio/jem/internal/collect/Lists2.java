package gov.pelvovio.jem.internal.collect;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Comparator;
import java.util.List;

/**
 * List helpers beyond Guava's Lists.
 */
public final class Lists2 {

    private Lists2() {
    }

    /**
     * The index of the first element that the comparator finds equal to the given one (compare
     * returns 0), or -1 when there is none. The list need not be sorted.
     */
    public static <T> int indexOf(List<? extends T> p_List, T p_Element, Comparator<? super T> p_Comparator) {
        checkNotNull(p_List, "List cannot be null.");
        checkNotNull(p_Comparator, "Comparator cannot be null.");
        for (int i = 0; i < p_List.size(); i++) {
            if (p_Comparator.compare(p_List.get(i), p_Element) == 0) {
                return i;
            }
        }
        return -1;
    }
}
