package gov.pelvovio.jem.internal.util;

import static com.google.common.base.Preconditions.checkArgument;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small map of settings whose keys are any objects (usually enum constants or strings) and whose
 * values are of mixed types. The getters cast to the type the caller expects, so a value of
 * another type fails with ClassCastException where it is used. Keys keep insertion order.
 */
public class Properties {

    private final Map<Object, Object> m_Values = new LinkedHashMap<>();

    public Properties() {
    }

    /**
     * Creates the properties from alternating keys and values: key1, value1, key2, value2...
     *
     * @throws IllegalArgumentException for an odd number of arguments
     */
    public Properties(Object... p_KeysAndValues) {
        checkArgument(p_KeysAndValues != null && p_KeysAndValues.length % 2 == 0,
                "Keys and values must come in pairs.");
        for (int i = 0; i < p_KeysAndValues.length; i += 2) {
            put(p_KeysAndValues[i], p_KeysAndValues[i + 1]);
        }
    }

    /**
     * Sets the value of a key, replacing any earlier value.
     *
     * @return this object
     */
    public Properties put(Object p_Key, Object p_Value) {
        m_Values.put(p_Key, p_Value);
        return this;
    }

    public Object get(Object p_Key) {
        return m_Values.get(p_Key);
    }

    public boolean containsKey(Object p_Key) {
        return m_Values.containsKey(p_Key);
    }

    /**
     * Removes the key and returns its value cast to the type the caller expects, or null when the
     * key was absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T remove(Object p_Key) {
        return (T) m_Values.remove(p_Key);
    }

    public void clear() {
        m_Values.clear();
    }

    public boolean isEmpty() {
        return m_Values.isEmpty();
    }

    public int size() {
        return m_Values.size();
    }

    /**
     * The value of the key cast to the type the caller expects, or null when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOptionalCast(Object p_Key) {
        return (T) m_Values.get(p_Key);
    }

    /**
     * The value of the key cast to the type the caller expects, or the default when the key is
     * absent or holds null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOptionalCast(Object p_Key, T p_Default) {
        Object value = m_Values.get(p_Key);
        return value != null ? (T) value : p_Default;
    }

    /**
     * The value of the key cast to the type the caller expects.
     *
     * @throws IllegalArgumentException when the key is absent or holds null
     */
    @SuppressWarnings("unchecked")
    public <T> T getRequiredCast(Object p_Key) {
        Object value = m_Values.get(p_Key);
        checkArgument(value != null, "Required property missing: %s", p_Key);
        return (T) value;
    }

    @Override
    public boolean equals(Object p_Obj) {
        return p_Obj instanceof Properties && m_Values.equals(((Properties) p_Obj).m_Values);
    }

    @Override
    public int hashCode() {
        return m_Values.hashCode();
    }

    @Override
    public String toString() {
        return m_Values.toString();
    }
}
