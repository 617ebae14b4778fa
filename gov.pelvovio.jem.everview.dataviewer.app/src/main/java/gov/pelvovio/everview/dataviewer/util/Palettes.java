/*
 * Builds and caches the set of preset palettes on first request. The four built-in presets come
 * first, followed by palettes read from qualifying XML files in the install's palette directory in
 * sorted file order. A linked set keeps that insertion order and drops palettes that compare
 * equal. The method is synchronized, so the lazy build runs only once, and every caller shares the
 * same immutable result.
 */
package gov.pelvovio.everview.dataviewer.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;
import gov.pelvovio.jem.everview.dataviewer.colorramp.PalettePreset;
import gov.pelvovio.jem.everview.dataviewer.colorramp.PalettePresetType;
import gov.pelvovio.jem.everview.dataviewer.colorramp.io.PaletteIO;
import gov.pelvovio.jem.internal.io.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Utility class for handling palette objects.
 * 
 */
public final class Palettes {
  
  private static final String IMPORT_DIRECTORY = "/data/palettes";
  
  private static final Logger log = Logger.getLogger(Palettes.class);
  
  /**
   * This stays null until the first call, then holds the cache for the lifetime of the process.
   * Files added later are not picked up.
   */
  private static ImmutableSet<Palette> PRESET_PALETTES;

  /**
   * Get the preset palettes, including the bundled ones.
   * 
   * @return set of preset palettes
   * 
   */
  public static synchronized ImmutableSet<Palette> getPresetPalettes() {
    if (PRESET_PALETTES == null) {
      String name = null;
      Set<Palette> paletteSet = Sets.newLinkedHashSet();
      
      name = "Blue to Red (Rainbow)";
      paletteSet.add(new Palette(name, PalettePreset.factory(PalettePresetType.RAINBOW_BLUE_TO_RED)));
      
      name = "Red to Blue (Rainbow)";
      paletteSet.add(new Palette(name, PalettePreset.factory(PalettePresetType.RAINBOW_RED_TO_BLUE)));
      
      name = "White to Black";
      paletteSet.add(new Palette(name,PalettePreset.factory(PalettePresetType.WHITE_TO_BLACK)));
      
      name = "Black to White";
      paletteSet.add(new Palette(name, PalettePreset.factory(PalettePresetType.BLACK_TO_WHITE)));
      
      // The bundled palettes are added after the presets, so the built-ins always lead the list
      // and an equal imported palette is dropped.
      ImmutableSet<Palette> importPalettes = getPresetPalettesBundled();
      paletteSet.addAll(importPalettes);
      
      PRESET_PALETTES = ImmutableSet.copyOf(paletteSet);
    }
    
    return PRESET_PALETTES;
  }
  
  /**
   * Imports palettes bundled in the install directory.
   * 
   * @return palette collection if any are found
   */
  private static ImmutableSet<Palette> getPresetPalettesBundled() {
    Set<Palette> paletteSet =  Sets.newLinkedHashSet();

    // Determine file path.
    String importDirectory = FileUtil.getInstallFilePath(IMPORT_DIRECTORY);
    // A missing install path or a path that is not a directory yields an empty set rather than an
    // error.
    if (Strings.isNullOrEmpty(importDirectory)) {
      return ImmutableSet.of();
    } else if (!new File(importDirectory).isDirectory()) {
      return ImmutableSet.of();
    }
    
    // Get files.
    File[] importFiles = new File(importDirectory).listFiles(new FileFilter() {
      @Override
      public boolean accept(File p_File) {
        // A file passes only if it has an xml extension, matched case-insensitively, and
        // PaletteIO.checkType accepts it.
        if (Files.getFileExtension(p_File.getAbsolutePath()).equalsIgnoreCase("xml") && PaletteIO.checkType(p_File.getAbsolutePath())) {
          return true;
        }
        return false;
      }
    });
    
    // Sort alphabetically.
    Arrays.sort(importFiles);
    
    for (File file : importFiles) {
      String filePath = file.getAbsolutePath();
      // Existence and type are checked again because a file can change between the listing and the
      // read.
      if (!file.exists()) {
        continue;
      } else if (!PaletteIO.checkType(filePath)) {
        continue;
      } else {
        try {
          paletteSet.addAll(PaletteIO.open(file.getAbsolutePath()));
        } catch (Exception e) {
          log.error(MoreObjects.toStringHelper("Could not import palettes.").add("file", file).toString(), e);
        }
      }
    }
    
    return ImmutableSet.copyOf(paletteSet);
  }
  
  /**
   * Prevent instantiation.
   * 
   */
  private Palettes() {
    // Do nothing.
  }
}
