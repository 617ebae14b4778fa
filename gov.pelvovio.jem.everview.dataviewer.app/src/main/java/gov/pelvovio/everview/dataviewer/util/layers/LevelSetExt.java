/*
 * Builds the usual level set from the params and then swaps each level for a LevelExt made from
 * that level's own params. Every level thereby gets an absent-tile cache sized to its tile count.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.util.Level;
import gov.nasa.worldwind.util.LevelSet;

import java.util.List;

/**
 * Allows new cache sizes to be calculated within the
 * {@link gov.pelvovio.everview.dataviewer.util.layers.LevelExt} object based on
 * the number of tiles for that level. This helps keep memory usage in check.
 */
class LevelSetExt extends LevelSet {

	/**
	 * Instantiates a new level set ext.
	 *
	 * @param p_Params
	 *            the params
	 */
	LevelSetExt(AVList p_Params) {
		super(p_Params);

		// Replace each level in the level set with a level created from the
		// level's params that sizes its absent tile cache based on the number
		// of tiles.
		List<Level> levels = getLevels();
		int numLevels = levels.size();
		for(int i = 0; i < numLevels; i++) {
			// Levels are replaced by index, so the count and order of levels stay the same as the
			// base class built them.
			Level oldLevel = levels.get(i);
			AVList oldParams = oldLevel.getParams();

			LevelExt newLevel = new LevelExt(oldParams);
			levels.set(i, newLevel);
		}
	}
}
