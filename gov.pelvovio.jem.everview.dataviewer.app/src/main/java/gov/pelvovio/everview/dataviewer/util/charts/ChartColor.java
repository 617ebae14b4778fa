/*
 * Defines a fixed palette of named AWT colors for charts, each constant holding the Color built in
 * its constructor and returned by getColor. getDefaults maps a chosen subset through getColor into
 * a new list, giving a default order for series colors.
 */
package gov.pelvovio.everview.dataviewer.util.charts;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.util.List;

public enum ChartColor {

    BLACK(new Color(0,0,0)),
    BLUE(new Color(0,0,255)),
    BROWN(new Color(0x8b, 0x69, 0x14)),
    CYAN(new Color(0xAD, 0xD8, 0xE6)),
    DARK_BLUE(new Color(0,0,192)),
    DARK_CYAN(new Color(0,192,192)),
    DARK_GRAY(new Color(127,127,127)),
    DARK_GREEN(new Color(0,192,0)),
    DARK_MAGENTA(new Color(192,0,192)),
    DARK_RED(new Color(192,0,0)),
    DARK_YELLOW(new Color(192,192,0)),
    GREEN(new Color(0,255,0)),
    LIGHT_BLUE(new Color(64,64,255)),
    LIGHT_CYAN(new Color(64,255,255)),
    LIGHT_GREEN(new Color(64,255,64)),
    LIGHT_MAGENTA(new Color(255,64,255)),
    LIGHT_RED(new Color(255,64,64)),
    LIGHT_YELLOW(new Color(255,255,64)),
    ORANGE(new Color(0xE8, 0x96, 0x00)),
    PINK(new Color(0xFF, 0xC0, 0xCB)),
    PURPLE(new Color(0xA0, 0x20, 0xF0)),
    RED(new Color(255,0,0)),
    VERY_DARK_BLUE(new Color(0,0,128)),
    VERY_DARK_CYAN(new Color(0,128,128)),
    VERY_DARK_GREEN(new Color(0,128,0)),
    VERY_DARK_MAGENTA(new Color(128,0,128)),
    VERY_DARK_RED(new Color(128,0,0)),
    VERY_DARK_YELLOW(new Color(128,128,0)),
    VERY_LIGHT_BLUE(new Color(128,128,255)),
    VERY_LIGHT_CYAN(new Color(128,255,255)),
    VERY_LIGHT_GREEN(new Color(128,255,128)),
    VERY_LIGHT_MAGENTA(new Color(255,128,255)),
    VERY_LIGHT_RED(new Color(255,128,128)),
    VERY_LIGHT_YELLOW(new Color(255,255,128)),
    /**
     * Unlike the other constants, this one reuses the AWT constant rather than building its own
     * Color.
     */
    YELLOW(Color.YELLOW),
    ;

    private final Color m_Color;
    public Color getColor()
        { return m_Color; }

    /**
     * Returns a new ArrayList of 17 colors in exactly this order, RED first, then BLUE, GREEN and
     * so on. The transformed view is copied eagerly, so a caller may modify the list without
     * affecting later calls. Indexes 17 and above do not exist.
     */
    public static List<Color> getDefaults()
        {
        return Lists.newArrayList(Iterables.transform(Lists.newArrayList(
            RED,
            BLUE,
            GREEN,
            BLACK,
            ORANGE,
            DARK_MAGENTA,
            DARK_GRAY,
            CYAN,
            PURPLE,
            DARK_GREEN,
            BROWN,
            PINK,
            DARK_YELLOW,
            YELLOW,
            LIGHT_BLUE,
            LIGHT_RED,
            LIGHT_GREEN
        ), ChartColor::getColor));
        }

    private ChartColor(Color p_Color)
        { m_Color = p_Color; }
    }
