/*
 * Carries what a centering request needs: the source data model, an optional bounding sector,
 * identify objects and coordinate locations.
 */
package gov.pelvovio.everview.dataviewer.models.interfaces;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;

import java.util.List;
import java.util.Optional;

import org.locationtech.jts.geom.Coordinate;

public interface ICenterOnData {
  public Optional<Sector> getBoundingSector();
  public List<IdentifyObject> getIdentifyObjects();
  public List<Coordinate> getLocations();
  public IDataModel getSource();
}
