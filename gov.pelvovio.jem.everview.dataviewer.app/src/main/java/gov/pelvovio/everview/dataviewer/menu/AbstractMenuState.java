/*
 * Keeps an enabled flag for each menu type and publishes it to the Eclipse workbench as source
 * variables: each type's stateID names a variable whose value is "enabled" or "disabled".
 * Subclasses fill m_States in their constructors. After that, setEnabled updates the map and
 * notifies listeners, and getCurrentState rebuilds the whole variable map from it.
 */
package gov.pelvovio.everview.dataviewer.menu;

import com.google.common.collect.Maps;

import gov.pelvovio.jem.everview.dataviewer.api.util.IMenuType;

import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

abstract class AbstractMenuState<T extends IMenuType> extends AbstractSourceProvider implements IMenuState<T> {
	/**
	 * Returns a string of the current menu state
	 * @param p_Enabled Indicates if the state is enabled or not
	 * @return The current menu state
	 */
	private static String getState(boolean p_Enabled) {
		return p_Enabled ? ENABLED : DISABLED;
	}
	
	/**
	 * Keyed by menu type. The provided source names and the current state both come from its keys,
	 * so a type with no entry here is never published.
	 */
	protected final Map<T, Boolean> m_States = Maps.newHashMap();
	
	
	/**
	 * Constructor for AbstractMenuState
	 */
	protected AbstractMenuState() {
		// Do nothing
	}
	
	
	@Override
	public void dispose() {
		// Do nothing
	}
	
	
	@Override
	public Map<?, ?> getCurrentState() {
		Map<String, String> map = Maps.newHashMap();
		for(Entry<T, Boolean> entry: m_States.entrySet()) {
			map.put(entry.getKey().stateID(), getState(entry.getValue()));
		}
		return map;
	}
	

	@Override
	public String[] getProvidedSourceNames() {
		String[] sourceNames = m_States.keySet().stream().map(T::stateID).toArray(String[]::new);
		return sourceNames;
	}
	

	@Override
	public boolean isEnabled(T p_Type) {
		// The type must already have an entry, because unboxing a missing value throws a
		// NullPointerException.
		return m_States.get(p_Type);
	}


	@Override
	public void setEnabled(T p_Type, boolean p_IsEnabled) {
		m_States.put(p_Type, p_IsEnabled);
		// Notifies listeners on every call, even when the flag did not change.
		fireSourceChanged(ISources.WORKBENCH, p_Type.stateID(), getState(m_States.get(p_Type)));
	}
}
