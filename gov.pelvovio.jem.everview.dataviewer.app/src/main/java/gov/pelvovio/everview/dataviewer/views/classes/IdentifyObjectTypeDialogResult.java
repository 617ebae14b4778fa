/*
 * Holds the dialog's choices as an immutable value. Only the geometry type is required, and it is
 * checked at construction. The name is exposed as an Optional, while the value method and area
 * unit are returned as they are and may be null.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnit;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.util.Optional;

/**
 * The result of the choices in the identify object type dialog.
 */
public class IdentifyObjectTypeDialogResult {
  private final AreaUnit m_AreaUnitType;
  private final String m_Name;
  private final GeometryType m_Type;
  private final ValueAggregationMethod m_ValueMethod;

  /**
   * Leaves the name, value method and area unit null.
   */
  IdentifyObjectTypeDialogResult(GeometryType p_Type) {
    this(p_Type, null, null, null);
  }

  IdentifyObjectTypeDialogResult(GeometryType p_Type, String p_Name,
      ValueAggregationMethod p_ValueMethod, AreaUnit p_AreaUnit) {
    // Preconditions.checkNotNull throws a NullPointerException with this message when no type is
    // given.
    m_Type = Preconditions.checkNotNull(p_Type, "Type required.");
    m_Name = p_Name;
    m_ValueMethod = p_ValueMethod;
    m_AreaUnitType = p_AreaUnit;
  }
  
  /**
   *  Gets the area unit type.
   *  
   * @return the area unit type (may be null)
   */
  public AreaUnit getAreaUnitType() {
    // Null when the dialog's area checkbox was disabled or unticked, meaning no area is shown.
    return m_AreaUnitType;
  }
  
  /**
   * Gets the name.
   * @return name optional
   */
  public Optional<String> getName() {
    return Optional.ofNullable(m_Name);
  }

  /**
   * Gets the type.
   * @return the type
   */
  public GeometryType getType() {
    return m_Type;
  }

  /**
   * Gets the value method.
   * @return the value method
   */
  public ValueAggregationMethod getValueMethod() {
    return m_ValueMethod;
  }
}
