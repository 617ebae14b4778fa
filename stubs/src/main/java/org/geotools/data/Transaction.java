/*
 * Stand-in for GeoTools' org.geotools.data.Transaction: only the members this project and the
 * stand-ins call.
 */
package org.geotools.data;

import java.io.Closeable;
import java.io.IOException;

/**
 * Groups changes to feature stores so they are written together on commit or dropped on rollback.
 * Stores keep their pending changes as a State under a key of their own.
 */
public interface Transaction extends Closeable {
    /** Pending changes of one store. */
    interface State {
        /** Writes the pending changes. */
        void commit() throws IOException;

        /** Drops the pending changes. */
        void rollback() throws IOException;
    }

    /** No transaction: stores write every change at once. */
    Transaction AUTO_COMMIT = new Transaction() {
        @Override
        public void putState(Object p_Key, State p_State) {
            throw new IllegalStateException("AUTO_COMMIT keeps no state: changes are written at once.");
        }

        @Override
        public State getState(Object p_Key) {
            return null;
        }

        @Override
        public void commit() {
            // every change has been written already
        }

        @Override
        public void rollback() throws IOException {
            throw new IOException("AUTO_COMMIT cannot roll back: changes were written at once.");
        }

        @Override
        public void close() {
            // nothing is held
        }

        @Override
        public String toString() {
            return "AUTO_COMMIT";
        }
    };

    void putState(Object p_Key, State p_State);

    /** The state kept under the key, or null. */
    State getState(Object p_Key);

    void commit() throws IOException;

    void rollback() throws IOException;

    @Override
    void close() throws IOException;
}
