package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The elements of a JFace selection, typed as the caller expects and copied when created, so a
 * job can walk them after the viewer's selection has changed. A selection that is not structured
 * gives no elements. The elements are cast when read, so an element of another type fails there
 * with ClassCastException.
 *
 * @param <T> the element type
 */
public final class StructuredSelectionIterable<T> implements Iterable<T> {

    public static <T> StructuredSelectionIterable<T> of(ISelection p_Selection) {
        return new StructuredSelectionIterable<>(p_Selection);
    }

    private final ImmutableList<Object> m_Elements;

    private StructuredSelectionIterable(ISelection p_Selection) {
        ImmutableList.Builder<Object> builder = ImmutableList.builder();
        if (p_Selection instanceof IStructuredSelection) {
            for (Object element : ((IStructuredSelection) p_Selection).toList()) {
                if (element != null) {
                    builder.add(element);
                }
            }
        }
        m_Elements = builder.build();
    }

    public boolean isEmpty() {
        return m_Elements.isEmpty();
    }

    public int size() {
        return m_Elements.size();
    }

    /**
     * The first element, or null when the selection is empty.
     */
    @SuppressWarnings("unchecked")
    public T getFirst() {
        return m_Elements.isEmpty() ? null : (T) m_Elements.get(0);
    }

    @SuppressWarnings("unchecked")
    public List<T> toList() {
        return (List<T>) (List<?>) m_Elements;
    }

    @Override
    public Iterator<T> iterator() {
        return toList().iterator();
    }

    @Override
    public String toString() {
        return m_Elements.toString();
    }
}
