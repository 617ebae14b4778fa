/*
 * Defines application-level preferences as enum constants, each wrapping one Preference object
 * that is built when the enum is initialised. Every getter and setter delegates to that object, so
 * storage, defaults and type conversion happen there. The only conversion done here is for
 * colours, which are kept as strings and turned to and from Color objects through ColorPreference.
 * Callers read and write a value through its constant, for example
 * PrefInternal.MONITOR.getInteger().
 */
package gov.pelvovio.everview.internal.preferences;

import gov.pelvovio.jem.internal.preferences.ColorPreference;
import gov.pelvovio.jem.internal.preferences.IPreference;
import gov.pelvovio.jem.internal.preferences.Preference;

import java.awt.Color;

public enum PrefInternal {

  /**
   * The -1 default is boxed to an Integer, so getInteger and getDefaultInteger are the accessors
   * that match this constant.
   */
  MONITOR("Preferred monitor", -1);

  // The property prefix used for each preference.
  private final String PREFIX = "gov.pelvovio.jem.everview.dataviewer.app";

  // The property used for this preference.
  private final IPreference m_Preference;

  /**
   * Create a preference property.
   * 
   * @param p_Description Used to name the preference.
   * @param p_Default The default value associated with the preference.
   */
  private PrefInternal(String p_Description, Object p_Default) {
    // The key is the prefix joined directly to the constant's name with no separator, so MONITOR
    // gives gov.pelvovio.jem.everview.dataviewer.appMONITOR. Renaming a constant changes its key, and
    // a value saved under the old name is then no longer read.
    m_Preference = new Preference(PREFIX + this.toString(), p_Description, p_Default);
  }

  /**
   * @return The value of this property as a Boolean.
   */
  public Boolean getBoolean() {
    return m_Preference.getBoolean();
  }

  /**
   * @return The value of this property as a Color.
   */
  public Color getColor() {
    // Colours are stored in their ColorPreference string form. This reads that string and converts
    // it, so the result depends on toColor accepting what setColor wrote.
    return ColorPreference.toColor(m_Preference.getString());
  }

  /**
   * @return The default value of this property as a Boolean.
   */
  public Boolean getDefaultBoolean() {
    return m_Preference.getDefaultBoolean();
  }

  /**
   * @return The default value of this property as a Color.
   */
  public Color getDefaultColor() {
    return ColorPreference.toColor(m_Preference.getDefaultString());
  }

  /**
   * @return The default value of this property as a Double.
   */
  public Double getDefaultDouble() {
    return m_Preference.getDefaultDouble();
  }

  /**
   * @return The default value of this property as a Float.
   */
  public Float getDefaultFloat() {
    return m_Preference.getDefaultFloat();
  }

  /**
   * @return The default value of this property as an Integer.
   */
  public Integer getDefaultInteger() {
    return m_Preference.getDefaultInteger();
  }

  /**
   * @return The default value of this property as a Long.
   */
  public Long getDefaultLong() {
    return m_Preference.getDefaultLong();
  }

  /**
   * @return The default value of this property as a String.
   */
  public String getDefaultString() {
    return m_Preference.getDefaultString();
  }

  /**
   * @return A string describing this property.
   */
  public String getDescription() {
    return m_Preference.getDescription();
  }

  /**
   * @return The value of this property as a Double.
   */
  public Double getDouble() {
    return m_Preference.getDouble();
  }

  /**
   * @return The value of this property as a Float.
   */
  public Float getFloat() {
    return m_Preference.getFloat();
  }

  /**
   * @return The value of this property as an Integer.
   */
  public Integer getInteger() {
    return m_Preference.getInteger();
  }

  /**
   * @return The value of this property as a Long.
   */
  public Long getLong() {
    return m_Preference.getLong();
  }

  /**
   * @return The value of this property as a String.
   */
  public String getString() {
    return m_Preference.getString();
  }

  /**
   * Set the value associated with this property.
   * 
   * @param b The input value.
   */
  public void setBoolean(Boolean b) {
    m_Preference.setBoolean(b);
  }

  /**
   * Set the value associated with this property.
   * 
   * @param c The input value.
   */
  public void setColor(Color c) {
    // Writes the ColorPreference string form of c, the same form getColor parses. A set followed
    // by a get therefore makes one round trip through that string.
    m_Preference.setString(ColorPreference.of(c).toString());
  }

  /**
   * Set the default value associated with this property.
   * 
   * @param b The input value.
   */
  public void setDefaultBoolean(Boolean b) {
    m_Preference.setDefaultBoolean(b);
  }

  /**
   * Set the default value associated with this property.
   * 
   * @param c The input value.
   */
  public void setDefaultColor(Color c) {
    // Colour defaults live in the string default slot, so setDefaultString and setDefaultColor
    // overwrite the same default value.
    m_Preference.setDefaultString(ColorPreference.of(c).toString());
  }

  /**
   * Set the default value associated with this property.
   * 
   * @param d The input value.
   */
  public void setDefaultDouble(Double d) {
    m_Preference.setDefaultDouble(d);
  }

  /**
   * Set the default value associated with this property.
   * 
   * @param f The input value.
   */
  public void setDefaultFloat(Float f) {
    m_Preference.setDefaultFloat(f);
  }

  /**
   * Set the default value associated with this property.
   * 
   * @param i The input value.
   */
  public void setDefaultInteger(Integer i) {
    m_Preference.setDefaultInteger(i);
  }

  /**
   * Set the default value associated with this property.
   * 
   * @param l The input value.
   */
  public void setDefaultLong(Long l) {
    m_Preference.setDefaultLong(l);
  }

  /**
   * Set the default value associated with this property.
   * 
   * @param s The input value.
   */
  public void setDefaultString(String s) {
    m_Preference.setDefaultString(s);
  }

  /**
   * Set the value associated with this property.
   * 
   * @param d The input value.
   */
  public void setDouble(Double d) {
    m_Preference.setDouble(d);
  }

  /**
   * Set the value associated with this property.
   * 
   * @param f The input value.
   */
  public void setFloat(Float f) {
    m_Preference.setFloat(f);
  }

  /**
   * Set the value associated with this property.
   * 
   * @param i The input value.
   */
  public void setInteger(Integer i) {
    m_Preference.setInteger(i);
  }

  /**
   * Set the value associated with this property.
   * 
   * @param l The input value.
   */
  public void setLong(Long l) {
    m_Preference.setLong(l);
  }

  /**
   * Set the value associated with this property.
   * 
   * @param s The input value.
   */
  public void setString(String s) {
    // Shares its stored value with setColor, which writes through this same string slot.
    m_Preference.setString(s);
  }
}
