/*
 * Palette editor contract exposing the composite that hosts the editor, the current and available
 * palettes, and an optional numeric range for the ramp.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import gov.pelvovio.jem.everview.dataviewer.colorramp.Palette;

import java.util.Optional;

import org.eclipse.swt.widgets.Composite;

public interface IColorRampPaletteEditor extends IEverVIEWView {

  Composite getColorRampEditorComposite();

  void setPalette(Palette userDefinedPalette);
  void setPalettes(ImmutableSet<Palette> palettes, Palette palette);
  
  public Palette getPalette();

  /**
   * Each bound is Optional, so an unset bound is empty rather than a sentinel number.
   */
  public Optional<Double> getColorRampRangeMin();

  public Optional<Double> getColorRampRangeMax();

  public Range<Double> getColorRampRangeMinMax();

  public void setColorRampRangeMin(Optional<Double> min);

  public void setColorRampRangeMax(Optional<Double> max);

}
