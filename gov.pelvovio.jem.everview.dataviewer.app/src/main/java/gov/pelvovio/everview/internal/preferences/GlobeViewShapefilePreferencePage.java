/*
 * Builds the preference page for how shapefile shapes and their labels are drawn on the globe by
 * registering one field editor per preference key in createFieldEditors, and hands the page title
 * to the superclass constructor. The first block covers the label switch, outline and interior
 * colours and point size. The second covers label visibility altitude, colours, border, offsets,
 * opacity, scale, font, insets and background shape.
 */
package gov.pelvovio.everview.internal.preferences;

import java.awt.Font;

import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class supports the GlobeView Shapefile preference page.
 * 
 * 
 */
public class GlobeViewShapefilePreferencePage extends AbstractPreferencePage
    implements IWorkbenchPreferencePage {

  public GlobeViewShapefilePreferencePage() {
    super("Shapefile Shapes and Labels Preferences");
  }

  @Override
  protected void createFieldEditors() {
    addBooleanFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_ENABLE);
    addBooleanFieldWithHelp(Pref.GLOBE_VIEW_SHP_OUTLINE_COLOR_ENABLED);
    addColorFieldWithHelp(Pref.GLOBE_VIEW_SHP_OUTLINE_COLOR);
    addBooleanFieldWithHelp(Pref.GLOBE_VIEW_SHP_INTERIOR_COLOR_ENABLED);
    addColorFieldWithHelp(Pref.GLOBE_VIEW_SHP_INTERIOR_COLOR);
    addDoubleFieldWithHelp(Pref.GLOBE_VIEW_SHP_POINT_SIZE, 0d, 10000d);

    // Shapefile labels
    addDoubleFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_MAX_ALTITUDE_FACTOR, 0d, 1d);
    addColorFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_TEXT_FOREGROUND_COLOR);
    addColorFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_BORDER_COLOR);
    addIntegerFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_BORDER_WIDTH, 0, 100);
    addIntegerFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_X, -100, 100);
    addIntegerFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_Y, -100, 100);
    addIntegerFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_OPACITY, 0, 100);
    addIntegerFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_SCALE, 0, 200);
    addIntegerFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_FONT_SIZE, 6, 50);
    // Each row is the label shown to the user followed by the value stored for it. The stored
    // value is the decimal text of the AWT Font style constant, so the preference holds a number
    // in string form rather than the word the user sees.
    String[][] fontStyleLabelsAndValues = new String[][] {
        {"Plain", String.valueOf(Font.PLAIN)},
        {"Italic", String.valueOf(Font.ITALIC)},
        {"Bold", String.valueOf(Font.BOLD)}};
    addRadioGroupFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_FONT_STYLE,
        fontStyleLabelsAndValues.length, fontStyleLabelsAndValues);
    addIntegerFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_HORIZONTAL_INSETS, 0, 25);
    addIntegerFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_VERTICAL_INSETS, 0, 25);
    // The stored values are full World Wind key strings written out as literals rather than taken
    // from a constant, so they must match the expected key text character for character.
    String[][] shapeLabelsAndValues = new String[][] {
        {"None", "gov.nasa.worldwind.avkey.ShapeNone"},
        {"Ellipse", "gov.nasa.worldwind.avkey.ShapeEllipse"},
        {"Rectangle", "gov.nasa.worldwind.avkey.ShapeRectangle"}};
    addRadioGroupFieldWithHelp(Pref.GLOBE_VIEW_SHPLABEL_SHAPE,
        shapeLabelsAndValues.length, shapeLabelsAndValues);
  }
}
