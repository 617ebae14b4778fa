/*
 * Pairs an area amount with its AreaUnit; the unit is fixed and required at construction, while
 * the amount may be replaced later.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.base.Preconditions;

/**
 * The <code>AreaUnitValue</code> class is a unit value wrapper.
 *
 */
public class AreaUnitValue {
    private final AreaUnit m_AreaUnit;
    private Number m_Value;
    
    ///////////////////
    // Other methods //
    ///////////////////

    public AreaUnitValue(AreaUnit p_AreaUnit, Number p_Value) {
        m_AreaUnit = Preconditions.checkNotNull(p_AreaUnit, "argument cannot be null.");
        // The value is not checked and may be null, but AreaUnitConversion.convertTo calls
        // doubleValue() on it, so converting such a value throws NullPointerException.
        m_Value = p_Value;
    }

    ////////////////////
    // Getter methods //
    ////////////////////
    
    public AreaUnit getType() {
        return m_AreaUnit;
    }

    public Number getValue() {
        return m_Value;
    }

    ////////////////////
    // Setter methods //
    ////////////////////
    
    public void setValue(Number p_Value) {
        m_Value = p_Value;
    }
}
