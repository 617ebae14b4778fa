package gov.pelvovio.jem.internal.preferences;

/**
 * One setting kept in the workbench preference store under its ID, with a description for the
 * user and a default. Values are read and written in the type asked for; a read in a type other
 * than the stored one gives the store's fallback for that type (false, 0 or "").
 */
public interface IPreference {

  Boolean getBoolean();

  Boolean getDefaultBoolean();

  Double getDefaultDouble();

  Float getDefaultFloat();

  Integer getDefaultInteger();

  Long getDefaultLong();

  String getDefaultString();

  /**
   * @return The text shown to the user for this setting.
   */
  String getDescription();

  Double getDouble();

  Float getFloat();

  /**
   * @return The key under which the value is stored.
   */
  String getID();

  Integer getInteger();

  Long getLong();

  String getString();

  void setBoolean(Boolean p_Value);

  void setDefaultBoolean(Boolean p_Value);

  void setDefaultDouble(Double p_Value);

  void setDefaultFloat(Float p_Value);

  void setDefaultInteger(Integer p_Value);

  void setDefaultLong(Long p_Value);

  void setDefaultString(String p_Value);

  void setDouble(Double p_Value);

  void setFloat(Float p_Value);

  void setInteger(Integer p_Value);

  void setLong(Long p_Value);

  void setString(String p_Value);
}
