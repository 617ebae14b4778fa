/*
 * Stand-in for SWT Designer's com.swtdesigner.ResourceManager (the older package name of
 * WindowBuilder's resource manager): only the members this project calls, all inherited from the
 * stand-in org.eclipse.wb.swt.ResourceManager (getPluginImage and the SWTResourceManager members).
 */
package com.swtdesigner;

public class ResourceManager extends org.eclipse.wb.swt.ResourceManager {

    protected ResourceManager() {
    }
}
