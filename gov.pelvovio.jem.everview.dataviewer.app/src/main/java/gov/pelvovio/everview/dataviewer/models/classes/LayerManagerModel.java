/*
 * Holds WorldWind layer managers under integer keys, replacing the whole map on each set and
 * handing out immutable snapshots, so callers never change the stored map.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.models.interfaces.ILayerManagerModel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindLayerManager;

import java.util.Map;

public class LayerManagerModel extends AbstractEverVIEWModel
		implements ILayerManagerModel {

	private final Map<Integer, WorldWindLayerManager> m_WorldWindLayerManagers = Maps
			.newHashMap();


	@Override
	public ImmutableMap<Integer, WorldWindLayerManager> getSectionLayerManagers() {
		// A copy, so later setSectionLayerManagers calls do not change a map already returned.
		return ImmutableMap.copyOf(m_WorldWindLayerManagers);
	}


	@Override
	public void setSectionLayerManagers(
			ImmutableMap<Integer, WorldWindLayerManager> p_LayerManagers
	) {
		// Clearing first drops keys missing from the new map instead of merging old and new
		// entries.
		m_WorldWindLayerManagers.clear();
		m_WorldWindLayerManagers.putAll(p_LayerManagers);
	}
}
