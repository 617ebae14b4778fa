/*
 * Keeps a World Wind scale bar in line with the user's scale bar units preference and limits where
 * it can be placed. The constructor registers the layer for preference events and marks units as
 * pending. The first doPreRender applies the units, and after that only a change to the units
 * preference reapplies them. Both paths go through updateUnits, which reads the stored preference
 * and falls back to metric when it cannot be used.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.collect.Sets;

import gov.nasa.worldwind.layers.ScalebarLayer;
import gov.nasa.worldwind.render.DrawContext;
import gov.pelvovio.everview.dataviewer.events.listeners.IPreferenceChangeHandler;
import gov.pelvovio.everview.dataviewer.events.listeners.PreferenceChangeListener;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ScaleBarUnits;

import java.awt.Dimension;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * This class extends the basic ScaleBar Layer of World Wind to make it respect a few of our
 * user settings, so it can behave the way we want it to.
 */
public class ScalebarLayerExt extends ScalebarLayer implements IPreferenceChangeHandler {
    /**
     * setPosition matches against these strings exactly, so any other position key is ignored.
     */
    private static final Set<String> ALLOWED_POSITIONS =
            Sets.newHashSet("gov.nasa.worldwdind.avkey.South",
                    "gov.nasa.worldwind.layers.ViewControlsLayer.SouthWest",
                    "gov.nasa.worldwind.layers.ViewControlsLayer.SouthEast",
                    "gov.nasa.worldwind.avkey.East", "gov.nasa.worldwind.avkey.West",
                    "gov.nasa.worldwind.avkey.North",
                    "gov.nasa.worldwind.layers.ViewControlsLayer.NorthWest",
                    "gov.nasa.worldwind.layers.ViewControlsLayer.NorthEast");

    private static final Logger log = Logger.getLogger(ScalebarLayerExt.class);
    /**
     * True from construction until the first pre-render has applied the units once.
     */
    private boolean m_SetUnits;

    /**
     * Instantiates a new scalebar layer ext.
     */
    public ScalebarLayerExt() {
        // Preference listener will call handlePreferenceChange() automatically
        new PreferenceChangeListener(this);

        setSize(new Dimension(150, 5));
        m_SetUnits = true;
    }

    @Override
    protected void doPreRender(DrawContext dc) {
        super.doPreRender(dc);
        // The flag is cleared after the first call, so later frames skip the preference lookup.
        if (m_SetUnits) {
            updateUnits();
            m_SetUnits = false;
        }
    }

    @Override
    public void handlePreferenceChange(PrefKey key, Object oldVal, Object newVal) {
        // Only the units key triggers an update; every other preference change is ignored.
        switch (key) {
            case GLOBE_VIEW_SCALE_BAR_UNITS:
                updateUnits();
                break;
            default:
                break;
        }
    }

    /*
     * If the specified position is in our set of allowed positions, store it. Otherwise the
     * current position is kept.
     *
     * @see gov.nasa.worldwind.layers.ScalebarLayer#setPosition(java.lang.String)
     */
    @Override
    public void setPosition(String scalePosition) {
        // A position outside the set leaves the current position in place and gives no error.
        if (ALLOWED_POSITIONS.contains(scalePosition)) {
            super.setPosition(scalePosition);
        }
    }

    /*
     * Determine to use metric or imperial units with the scalebar.
     */
    private void updateUnits() {
        String units = Pref.GLOBE_VIEW_SCALE_BAR_UNITS.getString();
        try {
            // The preference is upper-cased, so a stored "metric" still matches METRIC. A null or
            // unknown value throws and falls into the catch.
            ScaleBarUnits scaleBarUnits = ScaleBarUnits.valueOf(units.toUpperCase());
            setUnit(scaleBarUnits.getLayerConstant());
        } catch (Exception e) {
            log.warn("Unable to get units for scalebar.", e);
            // Any failure falls back to metric, so the scale bar always has a unit set.
            setUnit(ScaleBarUnits.METRIC.getLayerConstant());
        }
    }
}
