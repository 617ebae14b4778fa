/*
 * Base for models that react to preference changes. Each instance creates a listener bound to
 * itself at construction and releases it on dispose. Subclasses override handlePreferenceChange to
 * act on a key, and they inherit a validateModel that does nothing.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.events.listeners.IPreferenceChangeHandler;
import gov.pelvovio.everview.dataviewer.events.listeners.PreferenceChangeListener;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

/**
 * Super-class for all EverVIEW models
 */
public abstract class AbstractEverVIEWModel extends AbstractModel
	implements IModel, IPreferenceChangeHandler {

	private final PreferenceChangeListener m_PreferenceChangeListener;
	
	
	/**
	 * Constructor for Abstract EverVIEW
	 */
	public AbstractEverVIEWModel() {
		super();
		
		m_PreferenceChangeListener = new PreferenceChangeListener(this);
	}
	
	
	@Override
	public void dispose() {
		super.dispose();
		
		// The listener is created per instance, so each model must be disposed for its listener to
		// be released.
		m_PreferenceChangeListener.dispose();
	}
	
	
	/**
	 * A null-implementation that asserts on non-null key.
	 */
	@Override
	public void handlePreferenceChange(PrefKey p_Key, Object p_OldValue, Object p_NewValue) {
		// A null key throws NullPointerException, and any other key is ignored.
		Preconditions.checkNotNull(p_Key);
		// Pass
	}


	@Override
	public String toString() {
		return super.toString() + "@" + hashCode();
	}

	
	@Override
	public void validateModel() throws Exception {
		// Pass
	}
}
