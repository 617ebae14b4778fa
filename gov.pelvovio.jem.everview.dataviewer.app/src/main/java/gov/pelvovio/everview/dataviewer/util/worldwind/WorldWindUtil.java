/*
 * Derives the relative directory names under which WorldWind caches tile data for a data model, a
 * shapefile or min/max values, and points WorldWind at a chosen cache root. A cache name is built
 * from a prefix, the file's base name, the variable and a hash of the color ramp plus the file's
 * modification time, so a change to the ramp or the file gives a new directory. Data-model names
 * are memoised in a small bounded cache keyed by getCacheKey, unless the model supplies an
 * override. setCacheLocation writes a temporary data file store XML file and registers its path in
 * the WorldWind Configuration.
 */
package gov.pelvovio.everview.dataviewer.util.worldwind;

import com.google.common.base.MoreObjects;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.xml.XmlEscapers;

import gov.nasa.worldwind.Configuration;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IShapefileModel;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ILegendConfig;
import gov.pelvovio.jem.everview.dataviewer.util.classes.HashUtil;
import gov.pelvovio.jem.internal.io.FileUtil;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * Utilities for WorldWind data cache naming and configuration.
 */
public class WorldWindUtil {
    
    /** Data store config file prefix */
    private static final String DATA_STORE_CONFIG_FILE_PREFIX = "adsc";
    
    /** Data store config file suffix */
    private static final String DATA_STORE_CONFIG_FILE_SUFFIX = ".xml";
    
    /**
     * Shared class logger; setCacheLocation fetches its own logger instead of using this field.
     */
    private static Logger log = Logger.getLogger(WorldWindUtil.class);
    
    /** Cache directory names for models, creating the string can be expensive, so we'll cache it */
    private final static Cache<String, String> s_DataCacheDirectory = CacheBuilder.newBuilder()
            .maximumSize(8).weakKeys().build();
    
    /**
     * Root prefix for every data-model, shapefile and min/max cache name, and the fallback name
     * returned when a data-model name cannot be built.
     */
    private static final String WORLDWIND_FEATURED_DATA_CACHE_PREFIX = "Earth/";

    /**
     * Prefix handed out for WMS legend caching; none of the name builders in this class use it.
     */
    private static final String WORLDWIND_WMS_DATA_CACHE_PREFIX = "WMSLegends/";
    
    
    /**
     * Joins the parts into a slash-terminated relative path, with null prefix or variable becoming
     * empty segments and spaces in the file name becoming underscores. The last segment hashes the
     * color ramp bytes together with the file's modification time, which java.io.File reports as 0
     * for a missing file. Example: prefix "Earth/", file "my data.nc" and variable "temp" give
     * "Earth/my_data/temp/<hash>/".
     */
    private static String createCacheName(
            String p_Prefix,
            File p_DataFile,
            String p_Variable,
            ColorRamp p_ColorRamp) {
        Byte[] colorRampHashBytes =
                getHashBytes(p_ColorRamp).toArray(new Byte[0]);
        String colorRampHash = HashUtil.builder()
                .add(colorRampHashBytes)
                .add(p_DataFile.lastModified())
                .create();
        return Strings.nullToEmpty(p_Prefix)
            + Files.getNameWithoutExtension(p_DataFile.getName().replace(' ', '_')) + "/"
            + Strings.nullToEmpty(p_Variable) + "/"
            + Strings.nullToEmpty(colorRampHash) + "/";
    }
    
    private static String getCacheKey(final IDataModel p_Model) {
        // Do not call getDataCacheName(final IDataModel p_Model) in this method
        // as it will cause recursive calls to getCacheKey(final IDataModel p_Model)
        File file = new File(p_Model.getFilePath());
        // A missing file contributes 0, so the key can still be formed before the data file
        // exists.
        long lastModified = 0l;
        if (file.exists()) {
            lastModified = file.lastModified();
        }
        // Hash codes and time are concatenated without separators; e.g. hashes 12, 34 and 5 with
        // time 1000 give "123451000".
        return String.format("%s%s%s%s",
                p_Model.hashCode(),
                p_Model.getColorRamp().hashCode(),
                p_Model.getDataAccess().hashCode(),
                lastModified);

    }
    
    /**
     * An override from the model is returned as is and bypasses the memo; otherwise the name is
     * looked up under getCacheKey and built by createCacheName only on a miss.
     */
    public static String getDataCacheName(final IDataModel p_Model) {
        try {
            if (p_Model.getCacheOverride().isPresent()) {
                return p_Model.getCacheOverride().get();
            }
            // The loader runs only when the key is absent; the memo holds at most 8 names, so
            // evicted entries are rebuilt on a later call.
            return s_DataCacheDirectory.get(getCacheKey(p_Model), new Callable<String>() {
                @Override
                public String call() throws Exception {
                    File dataFile = new File(p_Model.getFilePath());
                    String variableName = p_Model.getDataVariableName();
                    String cacheName = createCacheName(getDataCachePrefix(), dataFile, variableName, p_Model.getColorRamp());
                    return cacheName;
                }});
        }
        catch (ExecutionException e) {
            log.error("Unable to determine cache directory for model: " + p_Model, e);
            // A checked failure in the loader is logged, and the bare root prefix is returned in
            // place of a model-specific path.
            return WORLDWIND_FEATURED_DATA_CACHE_PREFIX;
        }
    }
    
    /**
     * Gets the shapefile cache name.
     *
     * @param p_ShapefileModel the p_ShapefileModel
     * @return the shapefile cache name
     */
    public static String getDataCacheName(IShapefileModel p_ShapefileModel) {
        File fileToDisplay = new File(p_ShapefileModel.getFilePath().get());
        // Not memoised, so each call rehashes the ramp; with no attribute selected the variable
        // segment is "Feature ID".
        String variableToDisplay = p_ShapefileModel.getSelectedAttributeName().orElse("Feature ID");
        String cacheName = createCacheName(
            getDataCachePrefix(), fileToDisplay, variableToDisplay, p_ShapefileModel.getColorRamp());
        return cacheName;
        
    }
    
    private static String getDataCachePrefix() {
        return WORLDWIND_FEATURED_DATA_CACHE_PREFIX;
    }
    
    /**
     * Hash bytes for one color item, taken from its name, color and value range, so changing any
     * of them alters the ramp hash.
     */
    private static ImmutableList<Byte> getHashBytes(ColorItem p_ColorItem) {
        return ImmutableList.copyOf(HashUtil.builder()
                .add(p_ColorItem.getName())
                .add(p_ColorItem.getColor())
                .add(p_ColorItem.getMinValueAsDouble(), p_ColorItem.getMaxValueAsDouble())
                .byteList());
    }
    
    /**
     * Concatenates the item bytes in ramp order, so reordering items changes the hash; an empty
     * ramp yields an empty list.
     */
    private static ImmutableList<Byte> getHashBytes(ColorRamp p_ColorRamp) {
        List<Byte> byteList = Lists.newArrayList();
        for (ColorItem item : p_ColorRamp.getColorItems()) {
            byteList.addAll(getHashBytes(item));
        }
        return ImmutableList.copyOf(byteList);
    }
    
    /**
     * Gets the legend configuration hash string.
     *
     * @param p_Config the p_Config
     * @return the hash string
     */
    public static String getHashString(ILegendConfig p_Config) {
        // Feeds every size, font, label and color setting into one hash, with booleans folded to 1
        // or 0. The global minimum legend font size preference is included, so changing that
        // preference changes the hash for every config.
        return HashUtil.builder()
                .add(p_Config.getWidth(),
                        p_Config.getHeight(),
                        p_Config.getMaxWidthHint(),
                        p_Config.getMaxHeightHint(),
                        p_Config.getFontStyle(),
                        p_Config.getFontSizeHint(),
                        Pref.COLOR_RAMP_LEGEND_MIN_FONT_SIZE.getInteger(),
                        p_Config.getTrailingDigitsHint(),
                        p_Config.getLabelPosition(),
                        p_Config.getAutomaticIntervalLabelCount())
                .add(p_Config.getShowColorItemNames() ? 1 : 0)
                .add(p_Config.getValueGroupingEnabled() ? 1 : 0)
                .add(p_Config.areGapsVisible() ? 1 : 0)
                .add(p_Config.getForegroundColor(), p_Config.getBackgroundColor())
                .add(p_Config.getSeriesLabels())
                .add(p_Config.getFontName())
                .create();
    }
    
    /**
     * Same layout as createCacheName without the hash segment, so min/max data stays shared across
     * ramp changes and file edits; e.g. "/x/my data.nc" with "temp" gives "Earth/my_data/temp/".
     */
    public static String getMinMaxCacheName(String p_FilePath, String p_DataVariable) {
        return Strings.nullToEmpty(getDataCachePrefix())
                + Files.getNameWithoutExtension(new File(p_FilePath).getName().replace(' ', '_'))
                + "/"
                + Strings.nullToEmpty(p_DataVariable) + "/";
    }
    
    /**
     * Get cache prefix for WMS.
     *
     * @return the WMS cache prefix
     */
    public static String getWMSCachePrefix() {
        return WORLDWIND_WMS_DATA_CACHE_PREFIX;
    }
    
    /**
     * Sets the cache location.
     *
     * @param p_Location the new cache location
     */
    public static void setCacheLocation(String p_Location) {
        // Write our own data file store configuration file and tell WW
        // to read it.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>");
        // The location is XML-escaped so that quotes or ampersands in the path keep the attribute
        // well formed; create="true" is written beside it.
        sb.append("<dataFileStore><writeLocations><location wwDir=\"");
        sb.append(XmlEscapers.xmlAttributeEscaper().escape(p_Location));
        sb.append("\" create=\"true\"/></writeLocations></dataFileStore>");
        try {
            // Config files from earlier calls or sessions are found in the system temp directory
            // by the adsc*.xml name pattern.
            File defaultDir = new File(StandardSystemProperty.JAVA_IO_TMPDIR.value());
            File[] configFiles = defaultDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File p_Dir, String p_Name) {
                    if (p_Name.startsWith(DATA_STORE_CONFIG_FILE_PREFIX) 
                            && p_Name.endsWith(DATA_STORE_CONFIG_FILE_SUFFIX)) {
                        return true;
                    }
                    return false;
                }
            });
            // Remove previously written config files when this session ends
            for (File configFile : configFiles) {
                configFile.deleteOnExit();
            }
            // Each call writes a new uniquely named file instead of overwriting an old one, and
            // the new file is also deleted at exit.
            File locationFile = FileUtil.createTempFile(
                    DATA_STORE_CONFIG_FILE_PREFIX, 
                    DATA_STORE_CONFIG_FILE_SUFFIX);
            locationFile.deleteOnExit();
            try (Writer fw = Files.newWriter(locationFile, StandardCharsets.UTF_8)) {
                fw.write(sb.toString());
            }
            // Set only after the writer is closed, so the path is registered only once the file is
            // complete.
            Configuration.setValue("gov.nasa.worldwind.avkey.DataFileStoreConfigurationFileName", 
                    locationFile.getAbsolutePath());
        }
        catch (IOException e) {
            // On failure the only result is a log entry; the WorldWind configuration value stays
            // as it was.
            Logger.getLogger(WorldWindUtil.class).error(
                    MoreObjects.toStringHelper("Unable to set cache location. ")
                    .add("file", p_Location).toString(), e);
        }
    }
    
    
}
