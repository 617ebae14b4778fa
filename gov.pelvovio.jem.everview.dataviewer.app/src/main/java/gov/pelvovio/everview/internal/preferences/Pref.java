/*
 * Defines the application's global preference catalogue: each enum constant pairs a PrefKey with a
 * display description, a default value and, for some, a starting current value, and wraps them in
 * a Preference object built when the enum class initializes. Each constructor also registers its
 * Preference in a shared static EnumMap keyed by PrefKey, so code can reach a setting either
 * through the constant or through the static get(PrefKey) lookup. The instance getters and setters
 * forward to the wrapped Preference, converting colors to and from ColorPreference text. A
 * separate static routine writes per-globe UI values straight into the workbench preference store,
 * under keys formed from a PrefKey plus a globe index.
 */
package gov.pelvovio.everview.internal.preferences;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.dataviewer.util.layers.ImageReprojectionType;
import gov.pelvovio.everview.internal.constants.WorldWindModelConstants;
import gov.pelvovio.jem.everview.dataviewer.api.preferences.PrefKey;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AreaUnit;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ScaleBarUnits;
import gov.pelvovio.jem.internal.preferences.ColorPreference;
import gov.pelvovio.jem.internal.preferences.IPreference;
import gov.pelvovio.jem.internal.preferences.Preference;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * Constants are built in declaration order during class initialization, and every constructor
 * registers its key. Two constants naming the same PrefKey therefore stop the enum from loading:
 * the IllegalStateException from addPreference surfaces as an ExceptionInInitializerError on the
 * first touch of Pref, and as NoClassDefFoundError on later attempts.
 */
public enum Pref {
	
	/**
	 * Each abbreviation switch is followed by a _LENGTH entry whose description is only "Max
	 * length". The pairing exists only in the key names and their placement. The defaults true and
	 * 30 are autoboxed to Boolean and Integer before they reach Preference.
	 */
	ABBREVIATE_CHART_DATA_VARIABLE_NAME					(PrefKey.ABBREVIATE_CHART_DATA_VARIABLE_NAME,
															 "Abbreviate variable name (in charts)",
															 true),
															 
	ABBREVIATE_CHART_DATA_VARIABLE_NAME_LENGTH			(PrefKey.ABBREVIATE_CHART_DATA_VARIABLE_NAME_LENGTH,
															 "Max length",
															 30),
														 
	ABBREVIATE_FILE_NAME								(PrefKey.ABBREVIATE_FILE_NAME,
															 "Abbreviate file name / alias (data info widget)",
															 true),
														 
	ABBREVIATE_FILE_NAME_LENGTH							(PrefKey.ABBREVIATE_FILE_NAME_LENGTH,
															 "Max length",
															 30),
														 
	ABBREVIATE_IDENTIFY_OBJECT_NAMES					(PrefKey.ABBREVIATE_IDENTIFY_OBJECT_NAMES,
															 "Abbreviate identify object names",
															 true),
														 
	ABBREVIATE_IDENTIFY_OBJECT_NAMES_LENGTH				(PrefKey.ABBREVIATE_IDENTIFY_OBJECT_NAMES_LENGTH,
														 	 "Max length",
														 	 30),
														 
	ABBREVIATE_LEGEND_VARIABLE							(PrefKey.ABBREVIATE_LEGEND_VARIABLE,
															 "Abbreviate legend variable name",
															 true),
														 
	ABBREVIATE_LEGEND_VARIABLE_LENGTH					(PrefKey.ABBREVIATE_LEGEND_VARIABLE_LENGTH,
															 "Max length",
															 30),
														 
	ABBREVIATE_SHP_LAYERS								(PrefKey.ABBREVIATE_SHP_LAYERS,
															 "Abbreviate shapefile layer names (layer list widget)",
															 true),
														 
	ABBREVIATE_SHP_LAYERS_LENGTH						(PrefKey.ABBREVIATE_SHP_LAYERS_LENGTH,
															 "Max length",
															 30),
														 
	ABBREVIATE_VARIABLE_NAME							(PrefKey.ABBREVIATE_VARIABLE_NAME,
															 "Abbreviate variable name (data info widget)",
															 true),
														 
	ABBREVIATE_VARIABLE_NAME_LENGTH						(PrefKey.ABBREVIATE_VARIABLE_NAME_LENGTH,
															 "Max length",
															 30),
														 
	ABBREVIATE_WMS_LAYERS								(PrefKey.ABBREVIATE_WMS_LAYERS,
															 "Abbreviate WMS layer names (layer list widget)",
															 true),
														 
	ABBREVIATE_WMS_LAYERS_LENGTH						(PrefKey.ABBREVIATE_WMS_LAYERS_LENGTH,
															 "Max length",
															 30),
														 
	/**
	 * The literal 60000 is an int, so the default handed to Preference is an Integer rather than a
	 * Long, even though getLong and setLong exist. The same holds for every whole-number default
	 * in this list.
	 */
	ABSENT_TILE_TRY_AGAIN_INTERVAL						(PrefKey.ABSENT_TILE_TRY_AGAIN_INTERVAL,
												  	 		 "Interval after which an image tile is removed from the permanently absent list",
												  	 		 60000),
												  	 
	ANALYTIC_SURFACE_ENABLE								(PrefKey.ANALYTIC_SURFACE_ENABLE,
															 "Show Analytic Surface",
												 			 false),
												 
	/**
	 * Literals written with .0, such as 0.0 here and 50.0 below, box to Double, while 30 or 100
	 * elsewhere box to Integer. Changing 0.0 to 0 would change the type of the default passed to
	 * Preference.
	 */
	ANALYTIC_SURFACE_HEIGHT								(PrefKey.ANALYTIC_SURFACE_HEIGHT,
												 	  	 	 "Height of Analytic Surface above the ground",
												 	  	 	 0.0),
												 	  
	ANALYTIC_SURFACE_HEIGHT_SCALE_FACTOR				(PrefKey.ANALYTIC_SURFACE_HEIGHT_SCALE_FACTOR,
												  		 	 "Amount to multiply the Analytic Surface height",
												  		 	 50.0),
												  		 
	ANALYTIC_SURFACE_INVERTED							(PrefKey.ANALYTIC_SURFACE_INVERTED,
													 	 	 "Invert the Analytic Surface height",
													 	 	 false),
												  	 
	ATEMPORAL_DATE_NAME									(PrefKey.ATEMPORAL_DATE_NAME,
															 "Atemporal data 'date' name:",
												 			 "Entire Data"),
												 
	CHART_VIEW_LABEL_FONT_DELTA							(PrefKey.CHART_VIEW_LABEL_FONT_DELTA,
																"Delta font size to apply to the chart view labels",
																-4),
															
	CHART_VIEW_TICK_LABEL_FONT_DELTA					(PrefKey.CHART_VIEW_TICK_LABEL_FONT_DELTA,
																"Delta font size to apply to the chart view tick labels",
																-2),
															
	COLOR_RAMP_LEGEND_MIN_FONT_SIZE						(PrefKey.COLOR_RAMP_LEGEND_MIN_FONT_SIZE,
															 "Minimum legend font size",
															 6),
															
	COLOR_RAMP_LEGEND_SHOW_GAPS							(PrefKey.COLOR_RAMP_LEGEND_SHOW_GAPS,
															 "Show gaps in legend ranges?",
															 false),
															
	COLOR_RAMP_NUM_AUTOMATIC_INTERVAL_LABELS			(PrefKey.COLOR_RAMP_NUM_AUTOMATIC_INTERVAL_LABELS,
															 "The number of interval labels to display for an automatic color ramp",
															 5),
															
	COLOR_RAMP_PRESET_COLORS							(PrefKey.COLOR_RAMP_PRESET_COLORS,
											  				 "Number of colors for preset color ramp",
											  				 10),
											  		
	DATA_LOAD_BATCH_APPEND_TO_ENTRIES					(PrefKey.DATA_LOAD_BATCH_APPEND_TO_ENTRIES,
										  	 	   			 "Append new entries to existing",
										  	 	   			 true),
										  	 	   
	DATA_LOAD_BATCH_LOAD_ALL_VARIABLES					(PrefKey.DATA_LOAD_BATCH_LOAD_ALL_VARIABLES,
												  			 "Create an entry for each data variable in a file",
												  			 true),
												  	
	DATA_LOAD_BATCH_REORDER_WHEN_SORTING				(PrefKey.DATA_LOAD_BATCH_REORDER_WHEN_SORTING,
											  			   	 "Reorder entries (loading order) when sorting",
											  			   	 true),
											  	
	DATA_LOAD_BATCH_SHOW_MIN_MAX_COLUMN					(PrefKey.DATA_LOAD_BATCH_SHOW_MIN_MAX_COLUMN,
												   			 "Show min, max column",
												   			 false),
												  	   
	DATA_LOAD_ENABLE_DATE_SEARCH						(PrefKey.DATA_LOAD_ENABLE_DATE_SEARCH,
															 "Enable date search box",
															 false),
														 
	DATA_LOAD_ENABLE_END_DATE_MATCHING					(PrefKey.DATA_LOAD_ENABLE_END_DATE_MATCHING,
															 "Enable end date matching",
															 false),
															 
	DATA_LOAD_FOCUS_DATA_ENABLE							(PrefKey.DATA_LOAD_FOCUS_DATA_ENABLE,
															 "Zoom and focus dataset after load (globe)",
															 true),
															
	DATA_LOAD_PRELOAD_ENABLE							(PrefKey.DATA_LOAD_PRELOAD_ENABLE,
															 "Automatically use current dataset information in loader dialog",
															 true),
															
	DATA_LOAD_REMEMBER_CONVERTER						(PrefKey.DATA_LOAD_REMEMBER_CONVERTER,
															 "Remember load converter",
															 false),
															
	DATA_LOAD_REMEMBER_DATE_SELECTIONS					(PrefKey.DATA_LOAD_REMEMBER_DATE_SELECTIONS,
															 "Remember previous date selections when changing variables",
															 true),
																
	DATASET_HISTORY_COUNT								(PrefKey.DATASET_HISTORY_COUNT,
															 "Number of items in the dataset history",
															 15),
																		 
	DATASET_SHOW_FILE_PATH								(PrefKey.DATASET_SHOW_FILE_PATH,
															 "Show file path of loaded dataset?",
															 true),
																		  
	/**
	 * The default is the text String.valueOf gives for DateSyncType.ABSOLUTE, not the enum value
	 * itself, so the preference holds a String and a reader has to map it back to a DateSyncType.
	 * GLOBE_VIEW_SCALE_BAR_UNITS and IDENTIFY_OBJECT_LABEL_AREA_TYPE follow the same pattern.
	 */
	DATE_SYNCHRONIZATION_TYPE							(PrefKey.DATE_SYNCHRONIZATION_TYPE,
												   			 "Date synchronization type",
												   			 String.valueOf(DateSyncType.ABSOLUTE)),

	FILE_INFORMATION_DIALOG_USE_FILEPATH				(PrefKey.FILE_INFORMATION_DIALOG_USE_FILEPATH,
												  			 "Use the file path of the loaded dataset?",
												  			 true),
															
	GLOBE_VIEW_ENABLE_SMOOTHING							(PrefKey.GLOBE_VIEW_ENABLE_SMOOTHING,
															 "Enable smooth globe view movements",
															 true),
															
	GLOBE_VIEW_IDOBJ_CIRCLE_SIZE						(PrefKey.GLOBE_VIEW_IDOBJ_CIRCLE_SIZE,
															 "Identify object circle size (on globe)",
															 25.0),
															
	/**
	 * Color defaults are ColorPreference objects passed as plain Objects. getDefaultColor reads
	 * the default back as a String and parses it with ColorPreference.toColor rather than
	 * returning the object given here.
	 */
	GLOBE_VIEW_IDOBJ_INTERIOR_COLOR						(PrefKey.GLOBE_VIEW_IDOBJ_INTERIOR_COLOR,
															 "Identify object interior color (e.g. for circles)",
															 ColorPreference.of(Color.GRAY)),
															
	GLOBE_VIEW_IDOBJ_OUTLINE_COLOR						(PrefKey.GLOBE_VIEW_IDOBJ_OUTLINE_COLOR,
															 "Identify object outline color (e.g. for circles)",
															 ColorPreference.of(Color.BLACK)),
															
	GLOBE_VIEW_IDOBJBUBBLE_ENABLE						(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_ENABLE,
															 "Enable call-outs",
															 true),
															
	GLOBE_VIEW_IDOBJBUBBLE_FONT_SIZE					(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_FONT_SIZE,
															 "Font size",
															 12),
															
	/**
	 * Font.BOLD is an AWT int style constant, so the stored default is an Integer style flag, not
	 * a Font. GLOBE_VIEW_SHPLABEL_FONT_STYLE uses Font.PLAIN the same way.
	 */
	GLOBE_VIEW_IDOBJBUBBLE_FONT_STYLE					(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_FONT_STYLE,
															 "Font style",
															 Font.BOLD),
															
	GLOBE_VIEW_IDOBJBUBBLE_HORIZONTAL_INSETS			(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_HORIZONTAL_INSETS,
															 "Horizontal text insets",
															 4),
															
	GLOBE_VIEW_IDOBJBUBBLE_OPACITY						(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_OPACITY,
															 "Call-out opacity",
															 75),
															
	GLOBE_VIEW_IDOBJBUBBLE_SCALE						(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_SCALE,
															 "Call-out scale",
															 100),
															
	/**
	 * The call-out shape is kept as its full WorldWind key text rather than as a constant
	 * reference, so the default is a plain String. GLOBE_VIEW_SHPLABEL_SHAPE stores its shape key
	 * the same way.
	 */
	GLOBE_VIEW_IDOBJBUBBLE_SHAPE						(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_SHAPE,
															 "Call-out shape",
															 "gov.nasa.worldwind.avkey.ShapeRectangle"),
															
	GLOBE_VIEW_IDOBJBUBBLE_TEXT_BACKGROUND_COLOR		(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_TEXT_BACKGROUND_COLOR,
															 "Text background color for identify object call-out bubbles",
															 ColorPreference.of(Color.BLACK)),
															
	GLOBE_VIEW_IDOBJBUBBLE_TEXT_BORDER_COLOR			(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_TEXT_BORDER_COLOR,
															 "Identify object call-out bubble border color",
															 ColorPreference.of(Color.GRAY)),
															
	GLOBE_VIEW_IDOBJBUBBLE_TEXT_FOREGROUND_COLOR		(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_TEXT_FOREGROUND_COLOR,
															 "Text foreground color for identify object call-out bubbles",
															 ColorPreference.of(Color.WHITE)),
															
	GLOBE_VIEW_IDOBJBUBBLE_VERTICAL_INSETS				(PrefKey.GLOBE_VIEW_IDOBJBUBBLE_VERTICAL_INSETS,
															 "Vertical text insets",
															 4),
															
	GLOBE_VIEW_SCALE_BAR_UNITS							(PrefKey.GLOBE_VIEW_SCALE_BAR_UNITS,
															 "Units to display on globe scale bar",
															 String.valueOf(ScaleBarUnits.METRIC)),
															
	/**
	 * These shapefile color defaults come from WorldWindModelConstants at class initialization.
	 * Changing those constants changes the defaults registered here without any edit to this enum.
	 */
	GLOBE_VIEW_SHP_INTERIOR_COLOR						(PrefKey.GLOBE_VIEW_SHP_INTERIOR_COLOR,
															 "Default interior color (non-numeric features)",
															 ColorPreference.of(WorldWindModelConstants.SHP_INTERIOR_COLOR)),
															
	GLOBE_VIEW_SHP_INTERIOR_COLOR_ENABLED				(PrefKey.GLOBE_VIEW_SHP_INTERIOR_COLOR_ENABLED,
															 "Enable interior color (non-numeric features)",
															 true),
															
	GLOBE_VIEW_SHP_OUTLINE_COLOR						(PrefKey.GLOBE_VIEW_SHP_OUTLINE_COLOR,
															 "Default outline color (non-numeric features)",
															 ColorPreference.of(WorldWindModelConstants.SHP_OUTLINE_COLOR)),
															
	GLOBE_VIEW_SHP_OUTLINE_COLOR_ENABLED				(PrefKey.GLOBE_VIEW_SHP_OUTLINE_COLOR_ENABLED,
															 "Enable outline color (non-numeric features)",
															 true),
															
	GLOBE_VIEW_SHP_POINT_SIZE							(PrefKey.GLOBE_VIEW_SHP_POINT_SIZE,
															 "Shapefile point size",
															 25.0),
															
	GLOBE_VIEW_SHPLABEL_BORDER_COLOR					(PrefKey.GLOBE_VIEW_SHPLABEL_BORDER_COLOR,
															 "Label border color",
															 ColorPreference.of(WorldWindModelConstants.SHPLABEL_BORDER_COLOR_DEFAULT)),
														 
	GLOBE_VIEW_SHPLABEL_BORDER_WIDTH					(PrefKey.GLOBE_VIEW_SHPLABEL_BORDER_WIDTH,
														 	 "Label border width",
														 	 0),
														 
	GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_X					(PrefKey.GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_X,
														 	 "Label text draw offset (x)",
														 	 2),
														 
	GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_Y					(PrefKey.GLOBE_VIEW_SHPLABEL_DRAW_OFFSET_Y,
														 	 "Label text draw offset (y)",
														 	 -5),
														 
	GLOBE_VIEW_SHPLABEL_ENABLE							(PrefKey.GLOBE_VIEW_SHPLABEL_ENABLE,
													 		 "Enable labels by default",
													 		 true),
										  
	GLOBE_VIEW_SHPLABEL_FONT_SIZE						(PrefKey.GLOBE_VIEW_SHPLABEL_FONT_SIZE,
															 "Label font size",
															 10),
															
	GLOBE_VIEW_SHPLABEL_FONT_STYLE						(PrefKey.GLOBE_VIEW_SHPLABEL_FONT_STYLE,
															 "Label font style",
															 Font.PLAIN),
															 
	GLOBE_VIEW_SHPLABEL_HORIZONTAL_INSETS				(PrefKey.GLOBE_VIEW_SHPLABEL_HORIZONTAL_INSETS,
															 "Label horizontal insets",
															 0),
															 
	GLOBE_VIEW_SHPLABEL_MAX_ALTITUDE_FACTOR				(PrefKey.GLOBE_VIEW_SHPLABEL_MAX_ALTITUDE_FACTOR,
															 "Label max altitude factor",
															 1.0),
															 
	GLOBE_VIEW_SHPLABEL_OPACITY							(PrefKey.GLOBE_VIEW_SHPLABEL_OPACITY,
															 "Label opacity",
															 100),
														 
	GLOBE_VIEW_SHPLABEL_SCALE							(PrefKey.GLOBE_VIEW_SHPLABEL_SCALE,
															 "Label scale",
															 100),
														 
	GLOBE_VIEW_SHPLABEL_SHAPE							(PrefKey.GLOBE_VIEW_SHPLABEL_SHAPE,
															 "Label shape",
															 "gov.nasa.worldwind.avkey.ShapeNone"),
														
	GLOBE_VIEW_SHPLABEL_TEXT_BACKGROUND_COLOR			(PrefKey.GLOBE_VIEW_SHPLABEL_TEXT_BACKGROUND_COLOR,
															 "Label background color",
															 ColorPreference.of(WorldWindModelConstants.SHPLABEL_TEXT_BACKGROUND_COLOR_DEFAULT)),
														 
	GLOBE_VIEW_SHPLABEL_TEXT_FOREGROUND_COLOR			(PrefKey.GLOBE_VIEW_SHPLABEL_TEXT_FOREGROUND_COLOR,
															 "Label foreground color",
															 ColorPreference.of(WorldWindModelConstants.SHPLABEL_TEXT_FOREGROUND_COLOR_DEFAULT)),
														 
	GLOBE_VIEW_SHPLABEL_VERTICAL_INSETS					(PrefKey.GLOBE_VIEW_SHPLABEL_VERTICAL_INSETS,
															 "Label vertical insets",
															 0),
															 
	GLOBE_VIEW_SYNCHRONIZATION_REAL_TIME				(PrefKey.GLOBE_VIEW_SYNCHRONIZATION_REAL_TIME,
															 "Synchronize globe views in real time",
															 true),
															
	ID_CHART_DATE_FORMAT								(PrefKey.ID_CHART_DATE_FORMAT,
															 "Date format for identify chart domain tick labels",
															 "yyyy-MM-dd"),
															
	ID_CHART_RANGE_PERCENT_BUFFER						(PrefKey.ID_CHART_RANGE_PERCENT_BUFFER,
															 "Percent of range to pad identify chart",
															 10),
															
	ID_CHART_SERIES_STROKE_SIZE							(PrefKey.ID_CHART_SERIES_STROKE_SIZE,
															 "Identify object series stroke size",
															 1),
															
	IDENTIFY_APPEND_LOADED_LIST							(PrefKey.IDENTIFY_APPEND_LOADED_LIST,
															 "Append loaded identify objects to existing list",
											 	  			 true),
											  	 
	/**
	 * The default is computed once, while Pref initializes. Iterables.getFirst takes the first
	 * format code of IdentifyObject.Format.VALUE, or the given fallback when that list has none,
	 * and String.format with "%s" turns the result into its string form. Initializing Pref
	 * therefore also initializes IdentifyObject.Format, and a later change to the format codes is
	 * not picked up once Pref has loaded.
	 */
	IDENTIFY_OBJECT_DEFAULT_NAME						(PrefKey.IDENTIFY_OBJECT_DEFAULT_NAME,
											 	 			 "Default name for identify objects",
											 	 			 String.format(
											 	 	 				"%s", 
											 	 	 				Iterables.getFirst(
											 	 	 					IdentifyObject.Format.VALUE.getFormatCodes(),
											 	 	 					""))),
											 	 
	IDENTIFY_OBJECT_FOCUS_AFTER_LOAD					(PrefKey.IDENTIFY_OBJECT_FOCUS_AFTER_LOAD,
											   				 "Focus on identify objects after load",
											   				 true),
											 
	IDENTIFY_OBJECT_LABEL_AREA_TYPE						(PrefKey.IDENTIFY_OBJECT_LABEL_AREA_TYPE,
											  				 "Default area units for polygon identify objects:",
											  				 AreaUnit.HECTARES.toString()),
											  	
	IDENTIFY_OBJECT_VALUE_TRAILING_DIGITS				(PrefKey.IDENTIFY_OBJECT_VALUE_TRAILING_DIGITS,
															"Trailing digits for identify values",
															5),
															
	IS_UPDATE											(PrefKey.IS_UPDATE,
															 "Is the current running instance a newly updated version?",
											       			 false),
											   
	LAST_INTRO_VERSION									(PrefKey.LAST_INTRO_VERSION,
															 "Last product version that the intro page was shown for.",
											   				 ""),
											   
	LEGEND_BACKGROUND_FONT_COLOR						(PrefKey.LEGEND_BACKGROUND_FONT_COLOR,
															"Legend background font color",
															ColorPreference.of(Color.BLACK)),
														
	LEGEND_FOREGROUND_FONT_COLOR						(PrefKey.LEGEND_FOREGROUND_FONT_COLOR,
															"Legend foreground font color",
															ColorPreference.of(Color.WHITE)),
														
	LEGEND_HEIGHT										(PrefKey.LEGEND_HEIGHT,
															"Legend height",
															256),
														 
	LEGEND_LABEL_ORIENTATION							(PrefKey.LEGEND_LABEL_ORIENTATION,
															"Legend label orientation",
															512),
														
	LEGEND_MAX_HEIGHT									(PrefKey.LEGEND_MAX_HEIGHT,
															"Maximum legend height",
															700),
														
	LEGEND_MAX_WIDTH									(PrefKey.LEGEND_MAX_WIDTH,
															"Maximum legend width",
															1000),
														
	LEGEND_TRAILING_DIGITS								(PrefKey.LEGEND_TRAILING_DIGITS,
															"Trailing digits for legend",
															3),
															
	LEGEND_VALUE_GROUPING_ENABLED						(PrefKey.LEGEND_VALUE_GROUPING_ENABLED,
															"Display legend values with thousands separator",
															2),
														
	LEGEND_WIDTH										(PrefKey.LEGEND_WIDTH,
															"Legend width",
															384),
														
	MAX_ABSENT_TILE_ATTEMPTS							(PrefKey.MAX_ABSENT_TILE_ATTEMPTS,
															"Maximum number of attempts for absent image tiles",
															2),
														 
	MIN_ABSENT_TILE_CHECK_INTERVAL						(PrefKey.MIN_ABSENT_TILE_CHECK_INTERVAL,
															"Interval to wait before attempting to retrieve absent image tiles (ms)",
															10000),
														 
	OPTIMIZED_TILE_CREATION								(PrefKey.OPTIMIZED_TILE_CREATION,
															"Speed up tile creation by reading more data at one time",
															true),

	PLATFORM_ERROR_LOG_NAME								(PrefKey.PLATFORM_ERROR_LOG_NAME,
															"Platform Error Log Filename",
															"Eclipse_EverVIEW_Error_Log"),
														
	/**
	 * The default is whatever ImageReprojectionType.GRID_COVERAGE_RESAMPLE.getValue() returns,
	 * evaluated once at class initialization, so the stored type follows that method's return
	 * type.
	 */
	REPROJECTION_TYPE									(PrefKey.REPROJECTION_TYPE,
															"Image reprojection type (applies to standard resolution imagery only)",
															ImageReprojectionType.GRID_COVERAGE_RESAMPLE.getValue()),
														
	SHOW_COLOR_RAMP_CLASS_NAMES							(PrefKey.SHOW_COLOR_RAMP_CLASS_NAMES,
															"Show color ramp class names",
															true),
														
	SHOW_ID_CHART_DATETIME								(PrefKey.SHOW_ID_CHART_DATETIME,
															"Show current date/time marker on identify chart",
															true),
															
	SHOW_MEMORY_MONITOR									(PrefKey.SHOW_MEMORY_MONITOR,
															"Show memory monitor (requires application restart)",
															false),
															
	SHOW_TIME_STEP_CHARTS_WHILE_ANIMATING				(PrefKey.SHOW_TIME_STEP_CHARTS_WHILE_ANIMATING,
															"Show step-based charts while animating",
															true),
														
	SLOW_ANIMATION_SPEED_MS								(PrefKey.SLOW_ANIMATION_SPEED_MS,
															"Slowest animation refresh speed (ms.)",
															2000),
								
	TABLE_VIEW_CELL_HEIGHT								(PrefKey.TABLE_VIEW_CELL_HEIGHT,
															"The height, in pixels, to use for the table cells",
															20),
														
	TABLE_VIEW_CELL_WIDTH								(PrefKey.TABLE_VIEW_CELL_WIDTH,
															"The width, in pixels, to use for the table cells",
															85),
														
	TABLE_VIEW_COLUMN_HEADER_HEIGHT						(PrefKey.TABLE_VIEW_COLUMN_HEADER_HEIGHT,
															"The height, in pixels, to use for the table column header cells",
															20),
														
	TABLE_VIEW_ROW_HEADER_WIDTH							(PrefKey.TABLE_VIEW_ROW_HEADER_WIDTH,
															"The width, in pixels, to use for the table row header cells",
															100),
								
	THREDDS_HISTORY_COUNT								(PrefKey.THREDDS_HISTORY_COUNT,
															"Number of items in THREDDS (remote dataset) history",
															15),
								
	TILING_ENABLED										(PrefKey.TILING_ENABLED,
															"Enable image tiling by default",
															false),
								
	TILING_PRELOAD_ENABLED								(PrefKey.TILING_PRELOAD_ENABLED,
															"Force loading of image tiles",
															false),
								
	TILING_PRELOAD_LEVELS								(PrefKey.TILING_PRELOAD_LEVELS,
															"Number of additional tiling levels to pregenerate",
															3),
								
	TILING_QUALITY										(PrefKey.TILING_QUALITY,
															"Tiling quality (max: 10.0)",
															5.0),
							
	/**
	 * The UI_CHOICE entries use the four-argument constructor, with a null default and a current
	 * value of true. The Boolean cast does not pick the overload, since both parameters are Object
	 * and only one constructor takes four arguments. All other constants get a default and a null
	 * current value.
	 */
	UI_CHOICE_ADD_GLOBE_SECTION							(PrefKey.UI_CHOICE_ADD_GLOBE_SECTION,
															 "Allow add globe section via UI widget.", 
															 (Boolean)null,
															 true),

	UI_CHOICE_CHANGE_PERSPECTIVES						(PrefKey.UI_CHOICE_CHANGE_PERSPECTIVES,
															 "Allow change perspective via UI widget.", 
															 (Boolean)null,
															 true),

	UI_CHOICE_CLOSE_GLOBE_SECTION						(PrefKey.UI_CHOICE_CLOSE_GLOBE_SECTION,
															 "Allow close globe section via UI widget.", 
															 (Boolean)null,
															 true),
													 
	/**
	 * This constant's name ends in _FILES, but its key is
	 * PrefKey.UI_CHOICE_OPEN_BATCH_FEATURED_DATA. A lookup through get(PrefKey) uses the shorter
	 * key name, while code holding the constant uses the longer one.
	 */
	UI_CHOICE_OPEN_BATCH_FEATURED_DATA_FILES			(PrefKey.UI_CHOICE_OPEN_BATCH_FEATURED_DATA,
															 "Allow open batch featured data files.", 
															 (Boolean)null,
															 true),
	
	UI_CHOICE_OPEN_EVERVIEW_STATE_FILE					(PrefKey.UI_CHOICE_OPEN_EVERVIEW_STATE_FILE,
															 "Allow open EverVIEW state files via UI widget.", 
															 (Boolean)null,
															 true),
													 
	UI_CHOICE_SAVE_EVERVIEW_STATE_FILE					(PrefKey.UI_CHOICE_SAVE_EVERVIEW_STATE_FILE,
															 "Allow save EverVIEW state files via UI widget.", 
															 (Boolean)null,
															 true),
	
	/**
	 * resetUIDefaults copies the current value of this global entry, not its default, into every
	 * per-globe units-format key, so changing this entry changes what a reset writes.
	 */
	UI_LEGEND_UNITS_FORMAT								(PrefKey.UI_LEGEND_UNITS_FORMAT,
															 "Format string for the legend units.", 
															 "%s"),
															
	/**
	 * The global default is 16, while resetUIDefaults writes -1 to each per-globe font-size key
	 * rather than copying this value.
	 */
	UI_LEGEND_VALUES_FONT_SIZE							(PrefKey.UI_LEGEND_VALUES_FONT_SIZE,
															"Legend values font size",
															16),
								
	UNSTRUCTURED_GRID_TABLEVIEW_HORIZONTAL_DIVISIONS	(PrefKey.UNSTRUCTURED_GRID_TABLEVIEW_HORIZONTAL_DIVISIONS,
															"Number of columns when displaying data from an unstructured grid source",
															300),
								
	UNSTRUCTURED_GRID_TABLEVIEW_VERTICAL_DIVISIONS		(PrefKey.UNSTRUCTURED_GRID_TABLEVIEW_VERTICAL_DIVISIONS,
															"Number of rows when displaying data from an unstructured grid source",
															300),
								
	WORLDWIND_CACHE										(PrefKey.WORLDWIND_CACHE,
															"Cache directory (requires application restart)",
																 ""),
	;
	
	/**
	 * The lack of an initializer matters. Java runs static field initializers in textual order
	 * after the enum constants are built, so an initializer here would replace the map the
	 * constructors had already filled and lose every entry. Only addPreference writes this field.
	 */
	private static Map<PrefKey, IPreference> PREFERENCES;
	
	/**
	 * Kept alongside the Preference, whose own name is only the key's string form, so getKey can
	 * return the typed PrefKey.
	 */
	protected final PrefKey     m_Key;
	protected final IPreference m_Preference;
	
	/**
	 * Called from each constructor. The constructor reaches the map through this static method
	 * because Java forbids an enum constructor from reading a non-constant static field such as
	 * PREFERENCES directly.
	 */
	private static void addPreference(PrefKey p_PrefKey, IPreference p_Preference) {
		// The map is created on the first registration because the constructors run before any
		// static initializer this enum has. An EnumMap keyed by PrefKey.class accepts only PrefKey
		// keys and iterates in PrefKey order.
		if(PREFERENCES == null) PREFERENCES = Maps.newEnumMap(PrefKey.class);

		// A second registration of the same key fails here with IllegalStateException, and its
		// message ends with that key's string form. Because this happens inside class
		// initialization, the whole enum then fails to load.
		Preconditions.checkState(!PREFERENCES.containsKey(p_PrefKey),
				"Preference already defined for this key: %s", p_PrefKey);
		PREFERENCES.put(p_PrefKey, p_Preference);
	}
	/**
	 * Looking up by PrefKey first forces Pref to initialize, which builds every constant and fills
	 * the map before this line reads it. A PrefKey that no constant uses, such as the per-globe
	 * UI_WIDGET_VISIBLE keys written by resetUIDefaults, returns null.
	 */
	public static IPreference get(PrefKey p_Key) {
		return PREFERENCES.get(p_Key);
	}
	/**
	 * Returns the Eclipse workbench preference store from PlatformUI on every call rather than
	 * caching it. In this enum only resetUIDefaults uses it; the constants' Preference objects are
	 * built without it.
	 */
	public static IPreferenceStore getStore() {
		return PlatformUI.getPreferenceStore();
	}

	/**
	 * Builds the wrapped Preference, named by the key's string form, and passes it the
	 * description, default and current values unchanged. It then registers that Preference under
	 * the key, so get(PrefKey) and this constant's get() return the same object.
	 */
	private Pref(PrefKey p_PrefKey, String p_Description, Object p_Default, Object p_Current) {
		m_Preference = new Preference("", String.valueOf(p_PrefKey), p_Description, p_Default, p_Current);
		m_Key = p_PrefKey;
		
		addPreference(p_PrefKey, m_Preference);
	}
	/**
	 * Used by every constant except the UI_CHOICE ones, passing null as the current value.
	 */
	private Pref(PrefKey p_PrefKey, String p_Description, Object p_Default) {
		this(p_PrefKey, p_Description, p_Default, null);
	}

	/**
	 * Returns the same Preference object that get(PrefKey) returns for this key, so changes made
	 * through either path are seen by both.
	 */
	public IPreference get() {
		return m_Preference;
	}
	/**
	 * This getter and the typed getters and setters below do no conversion of their own; they
	 * forward to the wrapped Preference. A read with a type that differs from the default's type
	 * returns whatever Preference yields. Each constant is a single shared instance, so a value
	 * set by one caller is what every other caller reads.
	 */
	public Boolean getBoolean() {
		return m_Preference.getBoolean();
	}
	/**
	 * Colors are not kept as Color objects. The value is read as a String and parsed by
	 * ColorPreference.toColor, which reads the same text setColor writes.
	 */
	public Color getColor() {
		return ColorPreference.toColor(m_Preference.getString());
	}
	public Boolean getDefaultBoolean() {
		return m_Preference.getDefaultBoolean();
	}
	/**
	 * Parses the default's string form, so it works both for the ColorPreference defaults given
	 * above and for text written later by setDefaultColor.
	 */
	public Color getDefaultColor() {
		return ColorPreference.toColor(m_Preference.getDefaultString());
	}
	public Double getDefaultDouble() {
		return m_Preference.getDefaultDouble();
	}
	public Float getDefaultFloat() {
		return m_Preference.getDefaultFloat();
	}
	public Integer getDefaultInteger() {
		return m_Preference.getDefaultInteger();
	}
	public Long getDefaultLong() {
		return m_Preference.getDefaultLong();
	}
	public String getDefaultString() {
		return m_Preference.getDefaultString();
	}
	public String getDescription() {
		return m_Preference.getDescription();
	}
	public Double getDouble() {
		return m_Preference.getDouble();
	}
	public Float getFloat() {
		return m_Preference.getFloat();
	}
	public Integer getInteger() {
		return m_Preference.getInteger();
	}
	public PrefKey getKey() {
		return m_Key;
	}
	public Long getLong() {
		return m_Preference.getLong();
	}
	public String getString() {
		return m_Preference.getString();
	}
	public void setBoolean(Boolean b) {
		m_Preference.setBoolean(b);
	}
	/**
	 * Wraps the Color in a ColorPreference and stores its toString text through setString. The
	 * value then reads back as a Color through getColor and as plain text through getString.
	 */
	public void setColor(Color c) {
		m_Preference.setString(ColorPreference.of(c).toString());
	}
	public void setDefaultBoolean(Boolean b) {
		m_Preference.setDefaultBoolean(b);
	}
	public void setDefaultColor(Color c) {
		// Applies the same conversion as setColor to the default, which getDefaultColor parses
		// back.
		m_Preference.setDefaultString(ColorPreference.of(c).toString());
	}
	public void setDefaultDouble(Double d) {
		m_Preference.setDefaultDouble(d);
	}
	public void setDefaultFloat(Float f) {
		m_Preference.setDefaultFloat(f);
	}
	public void setDefaultInteger(Integer i) {
		m_Preference.setDefaultInteger(i);
	}
	public void setDefaultLong(Long l) {
		m_Preference.setDefaultLong(l);
	}
	public void setDefaultString(String s) {
		m_Preference.setDefaultString(s);
	}
	public void setDouble(Double d) {
		m_Preference.setDouble(d);
	}
	public void setFloat(Float f) {
		m_Preference.setFloat(f);
	}
	public void setInteger(Integer i) {
		m_Preference.setInteger(i);
	}
	public void setLong(Long l) {
		m_Preference.setLong(l);
	}
	public void setString(String s) {
		m_Preference.setString(s);
	}
	
	/**
	 * Sets the per-globe UI entries for indices 0 through 7 back to fixed values by writing
	 * directly into the workbench store, bypassing the Pref constants and their Preference
	 * objects. Entries for an index of 8 or above are left untouched, and each setValue call
	 * fetches the store again through getStore.
	 */
	public static void resetUIDefaults() {
		// per-globe keys are the preference key followed by the globe index
		for(int i = 0; i < 8; i++) {
			// Every boolean entry in this pass is set to true. After a reset, all eight indices
			// carry the same true value for each of these keys, whatever was stored before.
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_FEATURED_DATA.toString() 					+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_LAYER_LIST.toString() 					+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_WMS_LEGENDS.toString() 					+ i, true);
			
			getStore().setValue(PrefKey.UI_CHOICE_CHANGE_ANIMATION_MODE.toString() 					+ i, true);
			getStore().setValue(PrefKey.UI_CHOICE_CHANGE_IDENTIFY_MODE.toString() 					+ i, true);
			getStore().setValue(PrefKey.UI_CHOICE_CHANGE_DATE_SYNCHRONIZATION.toString()			+ i, true);
			getStore().setValue(PrefKey.UI_CHOICE_CHANGE_GLOBE_SYNCHRONIZATION.toString()			+ i, true);
			// UI_CHOICE_CHANGE_PERSPECTIVES and UI_CHOICE_CLOSE_GLOBE_SECTION also have Pref
			// constants. Those constants' Preference objects are named with the bare key text,
			// while these writes use that text plus the index, so the two names never match.
			getStore().setValue(PrefKey.UI_CHOICE_CHANGE_PERSPECTIVES.toString()					+ i, true);
			getStore().setValue(PrefKey.UI_CHOICE_CLOSE_GLOBE_SECTION.toString()					+ i, true);
			getStore().setValue(PrefKey.UI_CHOICE_LOAD_SUPPORTING_DATA.toString() 					+ i, true);
			getStore().setValue(PrefKey.UI_CHOICE_OPEN_FEATURED_DATA.toString() 					+ i, true);
			getStore().setValue(PrefKey.UI_CHOICE_OPEN_STATE_FILE.toString() 						+ i, true);
			getStore().setValue(PrefKey.UI_CHOICE_SAVE_STATE_FILE.toString()						+ i, true);
			
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_DATE_SYNCHRONIZATION_ACTION.toString()	+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_ANIMATION_ACTION.toString()				+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_IDENTIFY_ACTION.toString()				+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_FOCUSDATA_ACTION.toString()				+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_GLOBE_SYNCHRONIZATION_ACTION.toString()	+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_TABLE_ACTION.toString()					+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_CHART_ACTION.toString()					+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_CHANGE_PERSPECTIVES_ACTION.toString()		+ i, true);
			getStore().setValue(PrefKey.UI_WIDGET_VISIBLE_CLOSE_GLOBE_SECTION_ACTION.toString()		+ i, true);
			
			// LEGEND_TRAILING_DIGITS has a global default of 3. Here the per-globe copies are set
			// to -1 instead of that default or the global entry's current value.
			getStore().setValue(PrefKey.LEGEND_TRAILING_DIGITS.toString() 								+ i, -1);
			// The series name and units are set to the four-letter text "NULL", which is a real
			// String and not a Java null.
			getStore().setValue(PrefKey.UI_LEGEND_SERIES_NAME.toString() 								+ i, "NULL");
			getStore().setValue(PrefKey.UI_LEGEND_UNITS.toString() 										+ i, "NULL");

			// Unlike the other entries, this one copies the global UI_LEGEND_UNITS_FORMAT value as
			// read through its Preference at call time. A changed global format therefore becomes
			// every globe's format after the reset.
			getStore().setValue(PrefKey.UI_LEGEND_UNITS_FORMAT.toString() 								+ i, UI_LEGEND_UNITS_FORMAT.getString());
			// Like the trailing digits above, the legend values font size is set to -1 rather than
			// to the global default of 16.
			getStore().setValue(PrefKey.UI_LEGEND_VALUES_FONT_SIZE.toString() 							+ i, -1);
			
		}
	}
}
