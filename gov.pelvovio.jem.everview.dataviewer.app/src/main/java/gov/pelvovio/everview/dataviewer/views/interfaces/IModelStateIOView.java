/*
 * Model state panel that holds one dialog per LoaderType and toggles the open, save, featured-data
 * and supporting-data choices.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.everview.dataviewer.util.classes.LoaderType;

import org.eclipse.swt.widgets.Composite;

public interface IModelStateIOView extends IEverVIEWView {
  
  void setParent(Composite parent);
  /**
   * getDialog looks a dialog up by the same LoaderType used here.
   */
  void setDialog( LoaderType type, IEverVIEWDialog<?> loadDialog);
  IEverVIEWDialog<?> getDialog(LoaderType type);
  
  void setOpenStateEnabled(boolean enabled);
  void setSaveStateEnabled(boolean enabled);
  void setOpenFeaturedDataChoiceEnabled(boolean enabled);
  void setLoadSupportingDataChoiceEnabled(boolean enabled);

}
