/*
 * Shortens display strings according to user preferences. Each abbreviation setting is a pair of
 * preferences, an on/off flag and a maximum length, kept in one bidirectional map so callers can
 * name either half of the pair. Strings are cut with StringUtils.abbreviate, which ends them with
 * "...", and file paths can be reduced to their last name segment.
 */
package gov.pelvovio.everview.dataviewer.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Iterables;

import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.internal.util.Logging;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Class used to consolidate all provided strings that have special abbreviation settings
 *  
 */
public final class Abbreviation
{
  // Maps boolean preference key for enabling abbreviation to preference key for length of
  // abbreviation
  private final static ImmutableBiMap<Pref,Pref> ABBREVIATION_KEY_TO_LENGTH;

  /**
   * Every flag preference must pair with exactly one length preference; build() rejects a repeated
   * key or a repeated value.
   */
  static
  {
    ImmutableBiMap.Builder<Pref,Pref> builder = ImmutableBiMap.builder();

    builder.put(Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES, Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES_LENGTH);
    builder.put(Pref.ABBREVIATE_SHP_LAYERS, Pref.ABBREVIATE_SHP_LAYERS_LENGTH);
    builder.put(Pref.ABBREVIATE_WMS_LAYERS, Pref.ABBREVIATE_WMS_LAYERS_LENGTH);
    builder.put(Pref.ABBREVIATE_LEGEND_VARIABLE, Pref.ABBREVIATE_LEGEND_VARIABLE_LENGTH);
    builder.put(Pref.ABBREVIATE_FILE_NAME, Pref.ABBREVIATE_FILE_NAME_LENGTH);
    builder.put(Pref.ABBREVIATE_VARIABLE_NAME, Pref.ABBREVIATE_VARIABLE_NAME_LENGTH);
    builder.put(Pref.ABBREVIATE_CHART_DATA_VARIABLE_NAME, Pref.ABBREVIATE_CHART_DATA_VARIABLE_NAME_LENGTH);

    ABBREVIATION_KEY_TO_LENGTH = builder.build();
  }

  /**
   * Given an object[] of objects convert each object into a string 
   * and abbreviate as necessary
   * @param p_Array The array of objects you would like to convert to a string array
   * @return The resulting string array
   */
  public static String[] of(Object[] p_Array)
  {
    return Logging.abbreviate(p_Array);
  }

  /**
   * Given a string abbreviate as necessary using the default abbreviation length
   * @param p_String The string to be abbreviated
   * @return The resulting string
   */
  public static String of(String p_String)
  {
    // A null input becomes the text "null"; a 40-character name is cut to its first 27 characters
    // plus "...", giving 30.
    return StringUtils.abbreviate(String.valueOf(p_String), 30);
  }

  /**
   * Given a string abbreviate as necessary and given abbreviation boolean and length preferences
   * @param p_String The string to be abbreviated
   * @param p_Pref The boolean or length abbreviation preferences
   * @return The resulting string
   */
  public static String of(String p_String, Pref p_Pref)
  {
    // Checking both sides lets either preference of a pair select it: ABBREVIATE_FILE_NAME_LENGTH
    // finds its flag through the inverse map, and ABBREVIATE_FILE_NAME finds its length directly.
    boolean isKey = ABBREVIATION_KEY_TO_LENGTH.containsKey(p_Pref);
    boolean isValue = ABBREVIATION_KEY_TO_LENGTH.containsValue(p_Pref);
    Preconditions.checkArgument(isKey || isValue,
        "The provided preference has not been added to the abbreviation map: %s", p_Pref.getKey());

    // Get abbreviation boolean and length preferences
    Pref enabledPref = isKey ? p_Pref : ABBREVIATION_KEY_TO_LENGTH.inverse().get(p_Pref);
    Pref lengthPref = isValue ? p_Pref : ABBREVIATION_KEY_TO_LENGTH.get(p_Pref);

    if (enabledPref.getBoolean())
    {
      // The width is raised to at least 4 because StringUtils.abbreviate rejects narrower widths;
      // a stored length of 2 turns "Temperature" into "T...".
      return StringUtils.abbreviate(String.valueOf(p_String),
          Math.max(4, lengthPref.getInteger().intValue()));
    }
    
    return String.valueOf(p_String);
  }
  
  /**
   * Given a path, shorten it to just the file name unless the preference is set to
   * show the full path
   *
   * @param p_FilePath the path to (potentially) simplify
   * @return Potentially modified path
   */
  public static String ofPath(String p_FilePath)
  {
    String printedPath = p_FilePath;

    // A path that is not an existing local file is split as slash-separated text, so
    // "data/run1/a.nc" yields "a.nc" and a path ending in "/" yields an empty string.
    if (!Pref.DATASET_SHOW_FILE_PATH.getBoolean())
    {
      File localFile = new File(printedPath);

      if (localFile.exists())
      {
        printedPath = localFile.getName();
      }
      else
      {
        printedPath = Iterables.getLast(Splitter.on("/").split(printedPath));
      }
    }

    return printedPath;
  }

  private Abbreviation()
  {}
}
