/*
 * Exposes what a web map service export needs: the service URI as a string and an immutable set of
 * visible layer strings.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

public interface IWebMapServiceExportable extends IModel {
  public String getURIString();
  public ImmutableSet<String> getVisibleLayers();
}
