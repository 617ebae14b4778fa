/*
 * Sets the cache manager's initial layout, with no editor area and a layout that is not fixed.
 */
package gov.pelvovio.everview.dataviewer.cachemanager;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class CacheManagerPerspective implements IPerspectiveFactory {

  @Override
  public void createInitialLayout(IPageLayout p_Layout) {
    p_Layout.setEditorAreaVisible(false);
    p_Layout.setFixed(false);
  }

}
