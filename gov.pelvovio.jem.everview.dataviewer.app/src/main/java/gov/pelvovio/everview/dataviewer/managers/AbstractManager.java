/*
 * Base for managers that react to model events and preference changes. Construction registers the
 * instance in three ways: globally with Events for all models, with the preference store through
 * its own PreferenceChangeListener, and directly with each model passed in. dispose removes all
 * three. Subclasses override propertyChange and handlePreferenceChange, whose base versions do
 * nothing, and report through MessageEvent with the fire...Message helpers.
 */
package gov.pelvovio.everview.dataviewer.managers;

import static com.google.common.base.MoreObjects.toStringHelper;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.String.format;

import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.events.listeners.IPreferenceChangeHandler;
import gov.pelvovio.everview.dataviewer.events.listeners.PreferenceChangeListener;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;
import gov.pelvovio.jem.internal.events.interfaces.IPropertyChangeListenable;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.classes.AbstractPresenter;
import gov.pelvovio.jem.internal.util.IDisposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import org.apache.log4j.Logger;

abstract class AbstractManager extends PropertyChangeListenable implements
    PropertyChangeListener, IPreferenceChangeHandler, IDisposable {

  /**
   * Built from getClass(), so log output is named after the concrete subclass and not after
   * AbstractManager.
   */
  protected final Logger log;

  /**
   * Keeps insertion order; a model passed twice is stored once.
   */
  private final Set<IModel> m_Models;

  private final PreferenceChangeListener m_PreferenceChangeListener;

  /**
   * Gets the path of the last directory in which a filter was selected
   */
  static String getLastFilterPath() {
    // Both filter-path helpers delegate to AbstractPresenter, so managers and presenters share the
    // same path.
    return AbstractPresenter.getLastFilterPath();
  }

  /**
   * Set the path of the last directory in which a filter was selected
   */
  static void setLastFilterPath(String p_FilePath) {
    AbstractPresenter.setLastFilterPath(p_FilePath);
  }

  /**
   * Reachable only through the varargs constructor, so every manager has its logger, the global
   * listener and the preference listener before any model is added.
   */
  private AbstractManager() {
    m_Models = Sets.newLinkedHashSet();
    log = Logger.getLogger(getClass());
    log.debug(format("%s created", this));

    // listen for events in ALL models
    Events.addPropertyChangeListener(this);

    // Create the preference listener; removed again in dispose().
    m_PreferenceChangeListener = new PreferenceChangeListener(this);
  }

  AbstractManager(IModel... p_Models) {
    this();

    // With no models, only the global and preference registrations exist. A null model throws
    // NullPointerException after the earlier models have already been registered.
    for (final IModel model : p_Models) {
      m_Models.add(checkNotNull(model));
      startListening(model);
    }
  }

  @Override
  public void
  dispose() {
    // Runs the inherited dispose first, then undoes the constructor's global-event,
    // per-model and preference-store registrations.
    super.dispose();
    Events.removePropertyChangeListener(this);

    for (final IModel model : m_Models) {
      stopListening(model);
    }

    m_PreferenceChangeListener.dispose();
  }

  protected void
  fireErrorMessage(Object p_Message) {
    MessageEvent.ERROR.fire(p_Message);
  }

  protected void
  fireInfoMessage(Object p_Message) {
    MessageEvent.INFO.fire(p_Message);
  }

  protected void
  fireWarnMessage(Object p_Message) {
    MessageEvent.WARN.fire(p_Message);
  }

  @Override
  public void
  handlePreferenceChange(PrefKey p_Key, Object p_OldValue, Object p_NewValue) {
    checkNotNull(p_Key);

    // Overridden by subclasses.
  }

  @Override
  public void
  propertyChange(PropertyChangeEvent p_Event) {
    // Overridden by subclasses.
  }

  protected void
  startListening(IPropertyChangeListenable p_Listenable) {
    checkNotNull(p_Listenable);
    p_Listenable.addPropertyChangeListener(this);
  }

  protected void
  stopListening(IPropertyChangeListenable p_Listenable) {
    checkNotNull(p_Listenable);
    p_Listenable.removePropertyChangeListener(this);
  }

  @Override
  public String
  toString() {
    // toStringHelper is given no fields, so this yields the simple class name with empty braces
    // plus the hash code, e.g. "SomeManager{}@12345".
    return toStringHelper(this).toString() + "@" + hashCode();
  }
}
