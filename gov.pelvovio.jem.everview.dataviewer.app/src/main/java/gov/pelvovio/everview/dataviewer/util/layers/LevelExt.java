/*
 * Replaces the absent-tile list that Level creates with one sized from how many tiles this level
 * has. Retry settings come from the level params when present and from preferences otherwise. The
 * cache holds half the estimated tile count, up to 1000 entries.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.util.AbsentResourceList;
import gov.nasa.worldwind.util.Level;
import gov.pelvovio.everview.internal.preferences.Pref;

/**
 * Extends {@link Level} to allow setting of proper cache sizes.
 */
class LevelExt extends Level {
	/**
	 * The maximum number of absent tiles to pre-allocate cache space for,
	 * regardless of their actual number, to avoid excessive memory allocation.
	 */
	private final static int MAX_ABSENT_RESOURCES = 1000;

	/**
	 * Simple constructor.
	 *
	 * @param p_Params
	 *            the params
	 */
	LevelExt(AVList p_Params) {
		super(p_Params);

		// A value in the params wins over the preference. A stored value that is not an Integer
		// throws ClassCastException.
		Integer maxAbsentTileAttempts =
			(Integer) params.getValue(AVKey.MAX_ABSENT_TILE_ATTEMPTS);
		if(maxAbsentTileAttempts == null)
			maxAbsentTileAttempts = Pref.MAX_ABSENT_TILE_ATTEMPTS.getInteger();

		Integer minAbsentTileCheckInterval =
			(Integer) params.getValue(AVKey.MIN_ABSENT_TILE_CHECK_INTERVAL);
		if(minAbsentTileCheckInterval == null)
			minAbsentTileCheckInterval =
				Pref.MIN_ABSENT_TILE_CHECK_INTERVAL.getInteger();

		int levelNum = this.getLevelNumber();
		LatLon delta =
			LatLon.class.cast(p_Params.getValue(AVKey.LEVEL_ZERO_TILE_DELTA));
		Sector sector = Sector.class.cast(p_Params.getValue(AVKey.SECTOR));

		// The level-zero delta is halved once per level plus one. A 36-degree delta gives 18
		// degrees at level 0 and 9 at level 1.
		double xDelta = delta.getLongitude().degrees / Math.pow(2, levelNum + 1);
		double yDelta = delta.getLatitude().degrees / Math.pow(2, levelNum + 1);

		// sector sizes can be fractional. we must round up.
		double xSize = Math.ceil(Math.abs(sector.getDeltaLon().degrees));
		double ySize = Math.ceil(Math.abs(sector.getDeltaLat().degrees));

		// For a 20 by 10 degree sector, a 36-degree delta and level 2, both deltas are 4.5. The
		// counts are about 4.44 and 2.22, so half their product, about 4.94, rounds to a cache of
		// 5.
		double xCount = xSize / xDelta;
		double yCount = ySize / yDelta;

		// Size the cache for half of the tile count, capped at the maximum
		Long cacheSize = Math.round(Math.min(xCount * yCount / 2.0,
			MAX_ABSENT_RESOURCES));

		// The try-again interval always comes from preferences; params are not consulted.
		Integer absentTileTryAgainInterval =
			Pref.ABSENT_TILE_TRY_AGAIN_INTERVAL.getInteger();

		this.absentTiles = new AbsentResourceList(cacheSize.intValue(),
			maxAbsentTileAttempts, minAbsentTileCheckInterval,
			absentTileTryAgainInterval);
	}
}
