/*
 * Cycles endlessly through a fixed, copied list of integers, returning one per next() call and
 * wrapping to the start after the last; a reference value sets where reset() restarts the cycle.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public class AnimationData {
    private int m_CurrentIndex;
    private int m_ReferenceIndex = 0;
    private final List<Integer> m_Values;
    
    ///////////////////
    // Other methods //
    ///////////////////
    
    public AnimationData(Collection<Integer> p_Values) {
        m_Values = ImmutableList.copyOf(p_Values);
    }

    ////////////////////
    // Getter methods //
    ////////////////////
    
    public List<Integer> getValues() {
        return m_Values;
    }
    
    public boolean isValid() {
        return !m_Values.isEmpty();
    }

    /**
     * Needs a non-empty list, so callers check isValid() first: on an empty list get(0) throws
     * IndexOutOfBoundsException.
     */
    public Integer next() {
        final Integer value = m_Values.get(m_CurrentIndex);
        m_CurrentIndex++;
        if (m_CurrentIndex >= m_Values.size()) {
            m_CurrentIndex = 0;
        }
        return value;
    }
    
    public void reset() {
        m_CurrentIndex = m_ReferenceIndex;
    }
    
    public AnimationData setReferenceValue(int p_Value) {
        final int index = m_Values.indexOf(p_Value);
        if (index >= 0) {
            m_ReferenceIndex = index;
            m_CurrentIndex = index;
            // For values [10, 20, 30] and reference 30, this returns 30 and wraps the cursor to 0,
            // so the next call yields 10; reset() later puts it back on 30.
            next(); // Advance the current index
        }
        return this;
    }

}
