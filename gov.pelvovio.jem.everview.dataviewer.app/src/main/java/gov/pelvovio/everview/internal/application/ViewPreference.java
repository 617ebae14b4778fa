/*
 * Holds a view placeholder ID and whether its view may be closed or moved, fixed at construction;
 * MultiGlobePerspective reads it to configure each view layout.
 */
package gov.pelvovio.everview.internal.application;

class ViewPreference {
    private final String m_ID;
    private final Boolean m_IsCloseable;
    private final Boolean m_IsMoveable;

    ViewPreference(String p_ID, Boolean p_IsCloseable, Boolean p_IsMoveable) {
        m_ID = p_ID;
        m_IsCloseable = p_IsCloseable;
        m_IsMoveable = p_IsMoveable;
    }

    public String getID() {
        return m_ID;
    }

    Boolean isCloseable() {
        return m_IsCloseable;
    }

    Boolean isMoveable() {
        return m_IsMoveable;
    }
}
