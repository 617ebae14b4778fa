/*
 * Stand-in for GeoTools' org.geotools.util.WeakHashSet: only the members this project calls.
 */
package org.geotools.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A thread-safe set of elements of one class that does not keep its elements from being garbage
 * collected; collected elements drop out of the set.
 */
public class WeakHashSet<E> extends AbstractSet<E> {
    private final Class<E> m_Type;
    private final Set<E> m_Elements = Collections.newSetFromMap(new WeakHashMap<E, Boolean>());

    public WeakHashSet(Class<E> p_Type) {
        m_Type = p_Type;
    }

    @Override
    public synchronized boolean add(E p_Element) {
        return m_Elements.add(m_Type.cast(p_Element));
    }

    @Override
    public synchronized boolean contains(Object p_Element) {
        return m_Elements.contains(p_Element);
    }

    @Override
    public synchronized boolean remove(Object p_Element) {
        return m_Elements.remove(p_Element);
    }

    @Override
    public synchronized int size() {
        return m_Elements.size();
    }

    @Override
    public synchronized void clear() {
        m_Elements.clear();
    }

    /** Iterates over a snapshot of the elements still alive. */
    @Override
    public synchronized Iterator<E> iterator() {
        return new ArrayList<>(m_Elements).iterator();
    }
}
