/*
 * Preset color-ramp dialog that adds a bounded, settable number of color classes to the palette
 * editor.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

public interface IColorRampPresetDialog extends
    IColorRampPaletteEditor,
    IEverVIEWDialog<Object> {

  void setNumberOfColorClassesRange(Integer min, Integer max);

  public Integer getNumberOfColorClasses();

  public void setNumberOfColorClasses(Integer numColors);

}
