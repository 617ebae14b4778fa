/*
 * Connects the workbench preference store to an IPreferenceChangeHandler. The constructor
 * registers with the store, each change is mapped to a PrefKey and passed on with its old and new
 * values, and dispose unregisters. Until dispose is called, the store keeps a reference and goes
 * on calling the handler.
 */
package gov.pelvovio.everview.dataviewer.events.listeners;

import static com.google.common.base.CharMatcher.inRange;
import static com.google.common.base.Preconditions.checkNotNull;

import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.util.IDisposable;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;

public class PreferenceChangeListener
    implements IPropertyChangeListener, IDisposable {
  private final IPreferenceChangeHandler m_Handler;

  public  PreferenceChangeListener(IPreferenceChangeHandler p_Handler) {
    m_Handler = checkNotNull(p_Handler);

    PlatformUI.getPreferenceStore().addPropertyChangeListener(this);
  }

  @Override
  public void
  dispose () {
    PlatformUI.getPreferenceStore().removePropertyChangeListener(this);
  }

  @Override
  public void
  propertyChange(PropertyChangeEvent p_Event) {
    PrefKey t_Key = null;
    final Object t_NewValue = p_Event.getNewValue();
    final Object t_OldValue = p_Event.getOldValue();
    final String t_Property = p_Event.getProperty();

    try {
      // strip digits from the property name to find the matching key
      t_Key = PrefKey.valueOf(inRange('0', '9').removeFrom(t_Property));
    } catch (final IllegalArgumentException e) {
      // A name with no matching constant makes valueOf throw; the exception is dropped and t_Key
      // stays null, so that change is ignored.
      checkNotNull(e);
    }

    if (t_Key != null) {
      m_Handler.handlePreferenceChange(t_Key, t_OldValue, t_NewValue);
    }
  }
}
