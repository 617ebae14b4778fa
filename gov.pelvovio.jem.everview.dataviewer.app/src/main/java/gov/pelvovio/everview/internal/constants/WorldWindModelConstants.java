/*
 * Holds defaults for the WorldWind globe: the configuration document property, annotation-style
 * settings for identify bubbles and shapefile labels, shapefile colors and size limits, and the
 * default focus, view, globe and model key. The shape and model strings are WorldWind AVKey values
 * written out as literals, so they must match the library's spelling exactly.
 */
package gov.pelvovio.everview.internal.constants;

import gov.nasa.worldwind.View;
import gov.nasa.worldwind.globes.Earth;
import gov.nasa.worldwind.globes.Globe;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;

import java.awt.Color;

public final class WorldWindModelConstants
{

    public static final String CONFIG_APP_DOCUMENT_VALUE = "/data/config/worldwind.xml";

    /**
     * This is the property name WorldWind reads to find its application configuration document;
     * CONFIG_APP_DOCUMENT_VALUE supplies a path that starts with a slash.
     */
    public static final String CONFIG_APP_DOCUMENT_KEY = "gov.nasa.worldwind.app.config.document";

    // Bubble
    public static final String IDOBJBUBBLE_SHAPE_DEFAULT = "gov.nasa.worldwind.avkey.ShapeRectangle";

    public static final boolean IDOBJBUBBLE_ENABLED_DEFAULT = true;

    public static final int IDOBJBUBBLE_SCALE_DEFAULT = 100;

    public static final int IDOBJBUBBLE_OPACITY_DEFAULT = 75;

    public static final int IDOBJBUBBLE_FONT_STYLE_DEFAULT = 1;

    public static final int IDOBJBUBBLE_FONT_SIZE_DEFAULT = 12;

    public static final int IDOBJBUBBLE_HORIZONTAL_INSETS_DEFAULT = 4;

    public static final int IDOBJBUBBLE_VERTICAL_INSETS_DEFAULT = 4;

    // Label	
    public static final String SHPLABEL_SHAPE_DEFAULT = "gov.nasa.worldwind.avkey.ShapeNone";

    public static final boolean SHPLABEL_ENABLED_DEFAULT = true;

    public static final Color SHPLABEL_TEXT_FOREGROUND_COLOR_DEFAULT = Color.WHITE;

    public static final Color SHPLABEL_TEXT_BACKGROUND_COLOR_DEFAULT = Color.BLACK;

    public static final Color SHPLABEL_BORDER_COLOR_DEFAULT = Color.GRAY;

    public static final int SHPLABEL_SCALE_DEFAULT = 100;

    public static final int SHPLABEL_OPACITY_DEFAULT = 100;

    public static final int SHPLABEL_FONT_SIZE_DEFAULT = 10;

    public static final int SHPLABEL_FONT_STYLE_DEFAULT = 0;

    public static final int SHPLABEL_HORIZONTAL_INSETS_DEFAULT = 0;

    public static final int SHPLABEL_VERTICAL_INSETS_DEFAULT = 0;

    public static final int SHPLABEL_BORDER_WIDTH_DEFAULT = 0;

    public static final double SHPLABEL_MAX_ALTITUDE_FACTOR_DEFAULT = 1.0;

    /**
     * With the default factor of 1.0, the product of the two is 2,000,000; a factor of 0.5 would
     * give 1,000,000.
     */
    public static final double SHPLABEL_MAX_ALTITUDE_MULTIPLIER = 2e6;

    public static final int SHPLABEL_DRAW_OFFSET_X_DEFAULT = 2;

    public static final int SHPLABEL_DRAW_OFFSET_Y_DEFAULT = -5;

    // SHAPEFILE BORDER LAYER
    public static final Color SHP_OUTLINE_COLOR = Color.BLACK;

    public static final Color SHP_INTERIOR_COLOR = Color.GRAY;

    // TODO: This maximum should be based on the available RAM
    public static final int SHP_FEATURE_LIMIT = 500;

    /**
     * A separate cap from SHP_FEATURE_LIMIT, so a file can stay under 500 features yet still
     * exceed 50000 vertices.
     */
    public static final int SHP_VERTICES_LIMIT = 50000;

    // Animation
    public static final Boolean ANIMATE_ON_EVERVIEW_STATE_RESTORE = false;

    /**
     * Default Focus Type
     */
    public static final FocusType DEFAULT_FOCUS_TYPE = FocusType.CENTER_AND_ZOOM;

    /**
     * Stored as Class objects rather than instances, so the caller must create the BasicOrbitView
     * and Earth objects itself.
     */
    public static final Class< ? extends View> DEFAULT_VIEW_CLASS = BasicOrbitView.class;

    public static final Class< ? extends Globe> DEFAULT_GLOBE_CLASS = Earth.class;

    /**
     * Spelled the same as WorldWind's model class name key, which the library reads to pick its
     * model class.
     */
    public static final String DEFAULT_MODEL_AVKEY_CLASS_NAME = "gov.nasa.worldwind.avkey.ModelClassName";

    /*
     * Enforces Static
     */
    private WorldWindModelConstants()
    {
        // NOOP
    }
}
