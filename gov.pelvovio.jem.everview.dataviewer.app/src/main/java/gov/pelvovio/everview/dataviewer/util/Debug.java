/*
 * Reports whether the Eclipse platform was launched in debug mode.
 */
package gov.pelvovio.everview.dataviewer.util;

import org.eclipse.core.runtime.Platform;

/** Retrieve the current debugging state **/
public class Debug
{
  public static boolean debug()
  {
    return Platform.inDebugMode();
  }
}
