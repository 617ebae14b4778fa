/*
 * Stand-in for GeoTools' org.geotools.data.DefaultTransaction: only the members this project calls.
 */
package org.geotools.data;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named transaction. Commit writes the pending changes of every store in the order they joined;
 * rollback drops them; close drops whatever was not committed.
 */
public class DefaultTransaction implements Transaction {
    private final String m_Handle;
    private final Map<Object, State> m_States = new LinkedHashMap<>();
    private boolean m_Closed;

    public DefaultTransaction(String p_Handle) {
        m_Handle = p_Handle;
    }

    public DefaultTransaction() {
        this("Transaction");
    }

    public String getHandle() {
        return m_Handle;
    }

    private void checkOpen() {
        if (m_Closed) {
            throw new IllegalStateException("Transaction " + m_Handle + " is closed.");
        }
    }

    @Override
    public synchronized void putState(Object p_Key, State p_State) {
        checkOpen();
        // A state already kept under the key is silently replaced here, while GeoTools'
        // DefaultTransaction rejects a key that is already in use with an
        // IllegalArgumentException.
        m_States.put(p_Key, p_State);
    }

    @Override
    public synchronized State getState(Object p_Key) {
        return m_States.get(p_Key);
    }

    @Override
    public synchronized void commit() throws IOException {
        checkOpen();
        for (State state : m_States.values()) {
            state.commit();
        }
    }

    @Override
    public synchronized void rollback() throws IOException {
        checkOpen();
        for (State state : m_States.values()) {
            state.rollback();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (m_Closed) {
            return;
        }
        for (State state : m_States.values()) {
            state.rollback();
        }
        m_States.clear();
        m_Closed = true;
    }

    @Override
    public String toString() {
        return m_Handle;
    }
}
