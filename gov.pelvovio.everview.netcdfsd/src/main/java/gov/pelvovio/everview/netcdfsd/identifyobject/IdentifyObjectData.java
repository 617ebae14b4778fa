/*
 * Wraps an IdentifyObject as one row of a table, adding a selected flag that starts true and an
 * editable flag fixed at construction. Name, type and calculation method are copied from the
 * wrapped object once, and the setters change only these copies, not the wrapped object.
 */
package gov.pelvovio.everview.netcdfsd.identifyobject;

public class IdentifyObjectData {
  protected IdentifyObjectValueMethod m_CalculationMethod;
  protected final IdentifyObject m_IdentifyObject;
  /**
   * The name and selected column editors return this flag from canEdit, so it decides whether
   * either cell of the row can be changed.
   */
  protected final Boolean m_IsEditable;
  protected String m_Name;
  protected Boolean m_Selected;
  protected IdentifyObjectType m_Type;

  public IdentifyObjectData( IdentifyObject p_IdentifyObject, Boolean p_Editable ) {
    m_IdentifyObject = p_IdentifyObject;
    m_IsEditable = p_Editable;
    m_Selected = true;
    m_Name = p_IdentifyObject.getName();
    m_Type = p_IdentifyObject.getType();
    m_CalculationMethod = p_IdentifyObject.getValueCalculationMethod();
  }

  public IdentifyObjectValueMethod getCalculationMethod() {
    return m_CalculationMethod;
  }

  public IdentifyObject getIdentifyObject() {
    return m_IdentifyObject;
  }

  public String getName() {
    return m_Name;
  }

  public IdentifyObjectType getType() {
    return m_Type;
  }

  public Boolean isEditable() {
    return m_IsEditable;
  }

  public Boolean isSelected() {
    return m_Selected;
  }

  public void setCalculationMethod( IdentifyObjectValueMethod p_CalculationMethod ) {
    m_CalculationMethod = p_CalculationMethod;
  }

  public void setName( String p_Name ) {
    m_Name = p_Name;
  }

  public void setSelected( Boolean p_Selected ) {
    m_Selected = p_Selected;
  }

  public void setType( IdentifyObjectType p_Type ) {
    m_Type = p_Type;
  }
}
