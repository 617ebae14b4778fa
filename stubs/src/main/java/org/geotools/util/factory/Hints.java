/*
 * Stand-in for GeoTools' org.geotools.util.factory.Hints: only what this project reaches (the type
 * of the hints handed to the factory finders).
 */
package org.geotools.util.factory;

import java.awt.RenderingHints;

/**
 * Hints for the factory finders. The stand-ins have one factory of each kind, so no hint changes
 * which one is returned.
 */
public class Hints extends RenderingHints {
    public Hints() {
        super(null);
    }
}
