/*
 * Stand-in for SWT Designer's com.swtdesigner.SWTResourceManager (the older package name of
 * WindowBuilder's resource manager): only the members this project calls, all inherited from the
 * stand-in org.eclipse.wb.swt.SWTResourceManager (getColor, getFont, getImage, dispose).
 */
package com.swtdesigner;

public class SWTResourceManager extends org.eclipse.wb.swt.SWTResourceManager {

    protected SWTResourceManager() {
    }
}
