package gov.pelvovio.jem.internal.collect;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;

import java.util.Comparator;

/**
 * Multiset helpers beyond Guava's Multisets.
 */
public final class Multisets2 {

    private Multisets2() {
    }

    /**
     * The distinct elements, most frequent first; elements with the same count are in natural
     * order. For {a, b, b, c, c} this gives [b, c, a].
     */
    public static <E extends Comparable<? super E>> ImmutableList<E> copyHighestCountFirstThenSort(
            Multiset<E> p_Multiset) {
        return copyHighestCountFirstThenSort(p_Multiset, Ordering.<E>natural());
    }

    /**
     * The distinct elements, most frequent first; elements with the same count are ordered by the
     * tiebreaker.
     */
    public static <E> ImmutableList<E> copyHighestCountFirstThenSort(Multiset<E> p_Multiset,
            Comparator<? super E> p_Tiebreaker) {
        checkNotNull(p_Multiset, "Multiset cannot be null.");
        checkNotNull(p_Tiebreaker, "Tiebreaker cannot be null.");
        Comparator<E> byCountDescending =
                (p_A, p_B) -> Integer.compare(p_Multiset.count(p_B), p_Multiset.count(p_A));
        return Ordering.from(byCountDescending.thenComparing(p_Tiebreaker))
                .immutableSortedCopy(p_Multiset.elementSet());
    }
}
