package gov.pelvovio.jem.internal.preferences;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * A setting kept in the workbench preference store (the store the preference pages edit) under
 * the ID prefix + name. Its default is registered in the store's default layer, typed by the
 * default's class: Boolean, Integer, Long, Float and Double as such, anything else (e.g. a
 * ColorPreference or an enum) by its string form. An optional current value is written as the
 * stored value while the store holds no value of its own, so a user's later choice is kept.
 * The store is reached on first use, or at construction when the platform is running.
 */
public class Preference implements IPreference {

  private static final Logger log = Logger.getLogger(Preference.class);

  private final String m_ID;
  private final String m_Description;
  private final Object m_Default;
  private final Object m_Current;
  private volatile boolean m_IsRegistered;

  /**
   * @param p_ID The store key.
   * @param p_Description The text shown to the user.
   * @param p_Default The default, or null for none.
   */
  public Preference(String p_ID, String p_Description, Object p_Default) {
    this("", p_ID, p_Description, p_Default, null);
  }

  /**
   * @param p_Prefix Put before the name to form the store key; may be empty.
   * @param p_Name The rest of the store key.
   * @param p_Description The text shown to the user.
   * @param p_Default The default, or null for none.
   * @param p_Current A starting value, or null for none.
   */
  public Preference(String p_Prefix, String p_Name, String p_Description, Object p_Default, Object p_Current) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(p_Name), "Preference name cannot be empty.");
    m_ID = Strings.nullToEmpty(p_Prefix) + p_Name;
    m_Description = Strings.nullToEmpty(p_Description);
    m_Default = p_Default;
    m_Current = p_Current;
    registerIfRunning();
  }

  /**
   * Registers the default and starting value now if the workbench runs, so a preference page
   * editing this ID shows them even before the value is first read through this object.
   */
  private void registerIfRunning() {
    if (!m_IsRegistered && Platform.isRunning() && PlatformUI.isWorkbenchRunning()) {
      getStore();
    }
  }

  /**
   * @return The workbench preference store, with this preference's default and starting value
   *         registered on the first call.
   */
  protected synchronized IPreferenceStore getStore() {
    IPreferenceStore store = PlatformUI.getPreferenceStore();
    if (!m_IsRegistered) {
      m_IsRegistered = true;
      if (m_Default != null) {
        setDefault(store, m_Default);
      }
      if (m_Current != null && (!store.contains(m_ID) || store.isDefault(m_ID))) {
        setValue(store, m_Current);
      }
    }
    return store;
  }

  private void setDefault(IPreferenceStore p_Store, Object p_Value) {
    if (p_Value instanceof Boolean) {
      p_Store.setDefault(m_ID, (Boolean) p_Value);
    } else if (p_Value instanceof Integer || p_Value instanceof Short || p_Value instanceof Byte) {
      p_Store.setDefault(m_ID, ((Number) p_Value).intValue());
    } else if (p_Value instanceof Long) {
      p_Store.setDefault(m_ID, (Long) p_Value);
    } else if (p_Value instanceof Float) {
      p_Store.setDefault(m_ID, (Float) p_Value);
    } else if (p_Value instanceof Double) {
      p_Store.setDefault(m_ID, (Double) p_Value);
    } else {
      p_Store.setDefault(m_ID, String.valueOf(p_Value));
    }
  }

  private void setValue(IPreferenceStore p_Store, Object p_Value) {
    if (p_Value instanceof Boolean) {
      p_Store.setValue(m_ID, (Boolean) p_Value);
    } else if (p_Value instanceof Integer || p_Value instanceof Short || p_Value instanceof Byte) {
      p_Store.setValue(m_ID, ((Number) p_Value).intValue());
    } else if (p_Value instanceof Long) {
      p_Store.setValue(m_ID, (Long) p_Value);
    } else if (p_Value instanceof Float) {
      p_Store.setValue(m_ID, (Float) p_Value);
    } else if (p_Value instanceof Double) {
      p_Store.setValue(m_ID, (Double) p_Value);
    } else {
      p_Store.setValue(m_ID, String.valueOf(p_Value));
    }
  }

  /**
   * Writes a value; null puts the setting back to its default.
   */
  private void set(Object p_Value) {
    IPreferenceStore store = getStore();
    if (p_Value == null) {
      store.setToDefault(m_ID);
    } else {
      setValue(store, p_Value);
    }
    if (log.isDebugEnabled()) {
      log.debug(String.format("Preference %s set to %s", m_ID, p_Value));
    }
  }

  /**
   * Writes a default; null removes it, so the store's fallback (false, 0 or "") applies.
   */
  private void setDefaultValue(Object p_Value) {
    IPreferenceStore store = getStore();
    setDefault(store, p_Value == null ? "" : p_Value);
  }

  @Override
  public Boolean getBoolean() {
    return getStore().getBoolean(m_ID);
  }

  @Override
  public Boolean getDefaultBoolean() {
    return getStore().getDefaultBoolean(m_ID);
  }

  @Override
  public Double getDefaultDouble() {
    return getStore().getDefaultDouble(m_ID);
  }

  @Override
  public Float getDefaultFloat() {
    return getStore().getDefaultFloat(m_ID);
  }

  @Override
  public Integer getDefaultInteger() {
    return getStore().getDefaultInt(m_ID);
  }

  @Override
  public Long getDefaultLong() {
    return getStore().getDefaultLong(m_ID);
  }

  @Override
  public String getDefaultString() {
    return getStore().getDefaultString(m_ID);
  }

  @Override
  public String getDescription() {
    registerIfRunning();
    return m_Description;
  }

  @Override
  public Double getDouble() {
    return getStore().getDouble(m_ID);
  }

  @Override
  public Float getFloat() {
    return getStore().getFloat(m_ID);
  }

  @Override
  public String getID() {
    registerIfRunning();
    return m_ID;
  }

  @Override
  public Integer getInteger() {
    return getStore().getInt(m_ID);
  }

  @Override
  public Long getLong() {
    return getStore().getLong(m_ID);
  }

  @Override
  public String getString() {
    return getStore().getString(m_ID);
  }

  @Override
  public void setBoolean(Boolean p_Value) {
    set(p_Value);
  }

  @Override
  public void setDefaultBoolean(Boolean p_Value) {
    setDefaultValue(p_Value == null ? Boolean.FALSE : p_Value);
  }

  @Override
  public void setDefaultDouble(Double p_Value) {
    setDefaultValue(p_Value == null ? Double.valueOf(0) : p_Value);
  }

  @Override
  public void setDefaultFloat(Float p_Value) {
    setDefaultValue(p_Value == null ? Float.valueOf(0) : p_Value);
  }

  @Override
  public void setDefaultInteger(Integer p_Value) {
    setDefaultValue(p_Value == null ? Integer.valueOf(0) : p_Value);
  }

  @Override
  public void setDefaultLong(Long p_Value) {
    setDefaultValue(p_Value == null ? Long.valueOf(0) : p_Value);
  }

  @Override
  public void setDefaultString(String p_Value) {
    setDefaultValue(p_Value);
  }

  @Override
  public void setDouble(Double p_Value) {
    set(p_Value);
  }

  @Override
  public void setFloat(Float p_Value) {
    set(p_Value);
  }

  @Override
  public void setInteger(Integer p_Value) {
    set(p_Value);
  }

  @Override
  public void setLong(Long p_Value) {
    set(p_Value);
  }

  @Override
  public void setString(String p_Value) {
    set(p_Value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("id", m_ID).add("description", m_Description).toString();
  }
}
