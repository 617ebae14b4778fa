/*
 * Element and attribute names used to write and read shapefile loader sessions as XML: a
 * ShapefileLayers list that holds ShapefileLayer entries.
 */
package gov.pelvovio.everview.internal.constants;

/**
 * Constants specific to <code>ShapefileLoaderDialog</code> session storage.
 */
public final class SHPXMLConstants {
  
  /**
   * Private constructor (all constants static).
   */
  private SHPXMLConstants() { }
  
  // Top-level elements
  public static final String XMLELEMENT_ENTRY_LIST = "ShapefileLayers";

  // Entry element and its attributes
  public static final String XMLELEMENT_ENTRY = "ShapefileLayer";
  public static final String XMLATTR_ENTRY_FILE = "file";
  public static final String XMLATTR_ENTRY_FILE_ALIAS = "fileAlias";
  public static final String XMLATTR_ENTRY_ATTRIBUTE = "attribute";
  public static final String XMLATTR_ENTRY_ATTRIBUTE_ALIAS = "attributeAlias";
  /**
   * showLabels and showShapes each store one visibility flag per layer entry, kept apart from the
   * file and attribute names and their aliases.
   */
  public static final String XMLATTR_ENTRY_LABELS_VISIBLE = "showLabels";
  public static final String XMLATTR_ENTRY_SHAPES_VISIBLE = "showShapes";
  
  // Feature
  public static final String XMLELEMENT_ENTRY_FEATURE_ID = "Id";
}
