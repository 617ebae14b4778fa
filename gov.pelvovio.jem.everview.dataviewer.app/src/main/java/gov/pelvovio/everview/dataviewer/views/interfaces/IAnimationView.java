/*
 * Setter-only contract for driving animation controls: speed, mode, an overall enabled flag, and
 * separate enabled flags for play, pause, stop and speed.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;

public interface IAnimationView extends IEverVIEWView {
  public void setSpeed(Float speed);
  public void speedChanged(Float speed);
  public void setEnabled(Boolean enabled);
  public void setPlayEnabled(Boolean enabled);
  public void setPauseEnabled(Boolean enabled);
  public void setStopEnabled(Boolean enabled);
  public void setSpeedEnabled(Boolean enabled);
  public void setMode(AnimationMode mode);
}
