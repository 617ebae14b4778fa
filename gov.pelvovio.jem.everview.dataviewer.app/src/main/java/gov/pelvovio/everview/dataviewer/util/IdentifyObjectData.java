/*
 * Holds a copy of an identify object's name, geometry type and aggregation method, alongside the
 * wrapped object itself, a selection flag and a fixed editable flag. The constructor copies the
 * three values once, so the setters change only this wrapper and never write back to the wrapped
 * object. getIdentifyObject always returns the original as it was given. Selection starts as true.
 */
package gov.pelvovio.everview.dataviewer.util;

import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.spatial.model.GeometryType;

/**
 * Wraps a {@link IdentifyObject} with data for the identify review dialog.
 * 
 */
public class IdentifyObjectData {
  private ValueAggregationMethod m_CalculationMethod;
  /**
   * Kept exactly as passed in, and no method of this class changes it.
   */
  private final IdentifyObject m_IdentifyObject;
  /**
   * Set once in the constructor; there is no setter.
   */
  private final boolean m_IsEditable;
  private String m_Name;
  private boolean m_Selected;
  private GeometryType m_Type;

  /**
   * @param p_IdentifyObject
   *          object to wrap
   * @param p_Editable
   *          if the object can be edited
   */
  public IdentifyObjectData(IdentifyObject p_IdentifyObject, Boolean p_Editable) {
    m_IdentifyObject = p_IdentifyObject;
    // The Boolean argument is unboxed here, so passing null throws a NullPointerException.
    m_IsEditable = p_Editable;
    // Every wrapped object starts out selected until setSelected changes it.
    m_Selected = true;

    // These values are copied once from the wrapped object, which must not be null. Later changes
    // to that object do not show up here.
    m_Name = p_IdentifyObject.getName();
    m_Type = p_IdentifyObject.getType();
    m_CalculationMethod = p_IdentifyObject.getValueAggregationMethod();
  }

  /**
   * Get the {@link ValueAggregationMethod}.
   * 
   * @return the ValueAggregationMethod
   */
  public ValueAggregationMethod getCalculationMethod() {
    return m_CalculationMethod;
  }

  /**
   * get the wrapped identify object.
   * 
   * @return p_IdentifyObject
   */
  public IdentifyObject getIdentifyObject() {
    return m_IdentifyObject;
  }

  /**
   * get name of the IdentifyObject.
   * 
   * @return m_Name
   */
  public String getName() {
    return m_Name;
  }

  /**
   * get type of the {@link IdentifyObject}.
   * 
   * @return m_Type
   */
  public GeometryType getType() {
    return m_Type;
  }

  /**
   * get if is editable.
   * 
   * @return editable
   */
  public Boolean isEditable() {
    // The primitive field is boxed on return, so this never returns null.
    return m_IsEditable;
  }

  /**
   * get if is selected.
   * 
   * @return selected
   */
  public Boolean isSelected() {
    return m_Selected;
  }

  /**
   * Set the {@link ValueAggregationMethod}.
   * 
   */
  public void setCalculationMethod(ValueAggregationMethod p_CalculationMethod) {
    m_CalculationMethod = p_CalculationMethod;
  }

  /**
   * Set the name of our IdentifyObject.
   * 
   * @param p_Name
   *          the new name
   */
  public void setName(String p_Name) {
    m_Name = p_Name;
  }

  /**
   * set to selected.
   * 
   * @param p_Selected
   *          selected
   */
  public void setSelected(Boolean p_Selected) {
    // The argument is unboxed on assignment, so null throws a NullPointerException.
    m_Selected = p_Selected;
  }

  /**
   * set the {@link GeometryType}.
   * 
   * @param p_Type
   *          geometry type
   */
  public void setType(GeometryType p_Type) {
    m_Type = p_Type;
  }
}
