/*
 * Holds an immutable map from section ID to the World Wind layer manager for that section. The
 * setter replaces the whole map rather than editing entries.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindLayerManager;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

public interface ILayerManagerModel extends IModel {
  public ImmutableMap<Integer, WorldWindLayerManager> getSectionLayerManagers();
  public void setSectionLayerManagers(final ImmutableMap<Integer, WorldWindLayerManager> sectionLayerManagers);
}
