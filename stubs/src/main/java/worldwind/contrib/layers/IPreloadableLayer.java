/*
 * Stand-in for the WorldWind contrib interface worldwind.contrib.layers.IPreloadableLayer: only
 * the members this project calls. A layer that can load its textures ahead of being shown.
 */
package worldwind.contrib.layers;

public interface IPreloadableLayer {

    /**
     * Loads the textures the layer needs to be drawn.
     *
     * @return true if they were loaded, false if there was nothing to load or loading failed
     */
    Boolean preloadTextures();
}
