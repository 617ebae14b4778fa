package gov.pelvovio.jem.internal.collect;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.stream.Stream;

/**
 * Stream helpers.
 */
public final class Streams {

    private Streams() {
    }

    /**
     * The stream as an Iterable for a for-each loop. The stream can be walked only once, so the
     * Iterable gives one iterator only.
     */
    public static <T> Iterable<T> toIterable(Stream<T> p_Stream) {
        checkNotNull(p_Stream, "Stream cannot be null.");
        return p_Stream::iterator;
    }
}
