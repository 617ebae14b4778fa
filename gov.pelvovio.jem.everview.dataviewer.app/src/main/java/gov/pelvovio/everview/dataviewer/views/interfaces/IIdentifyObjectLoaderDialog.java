/*
 * Dialog for importing identify objects from a list given beforehand.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;

import java.util.List;

/**
* A dialog where users can import a list of {@link IdentifyObject}
* into EverVIEW presented previously defined {@link IdentifyObject}s
*/
public interface IIdentifyObjectLoaderDialog extends
    IEverVIEWDialog<List<IdentifyObject>> {

  /**
   * Narrows the dialog result to a list of identify objects.
   */
  List<IdentifyObject> open();

  /**
   * Returns the dialog itself, so the list can be set and open called in one chained expression.
   */
  IIdentifyObjectLoaderDialog setIdentifyObjects(
      List<IdentifyObject> identifyObjectList);
}
