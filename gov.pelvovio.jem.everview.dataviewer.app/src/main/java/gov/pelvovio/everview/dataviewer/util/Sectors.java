/*
 * Computes geographic bounding sectors. getBounds inspects the first element of a collection to
 * choose among WMS services, WMS layers and shapefile layers, then merges the per-element sectors
 * with World Wind's Sector.union. toSector turns a GeoAPI envelope into a Sector with longitudes
 * folded into -180..180. The class keeps no state apart from its logger and cannot be
 * instantiated.
 */
package gov.pelvovio.everview.dataviewer.util;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.everview.dataviewer.util.layers.IShapefileLayer;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.spatial.model.Dim;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.opengis.geometry.Envelope;

import ucar.unidata.geoloc.LatLonPointImpl;

/**
 * This class is used to round up spatial fragments within iterable objects
 *
 */
public final class Sectors {

    // Logger
    private static Logger log = Logger.getLogger(Sectors.class);

    /**
     * Parses several layer entries for their bounding sector 
     * @param p_Entries are the layers to parse
     * @return a {@link Sector} that is a summation of the 
     *         given layer entries. If the list is empty or the entry type is
     *         not supported, an empty {@link Optional} is returned
     */
    public static <T> Optional<Sector> getBounds(Collection<T> p_Entries) throws IllegalArgumentException {
        // An empty collection yields an empty Optional rather than a union of nothing.
        if (p_Entries.isEmpty()) {
            return Optional.empty();
        }

        // Only the first element decides the branch, so the rest must be the same kind: the
        // unchecked casts below are not verified, and a mismatched later element fails with a
        // ClassCastException inside the helper. A null first element matches no branch and ends in
        // the warning path.
        Object token = p_Entries.iterator().next();

        if (token instanceof IWebMapService) {
            @SuppressWarnings("unchecked")
            Collection<? extends IWebMapService> entries = (Collection<? extends IWebMapService>) p_Entries;
            // Services are expanded into their layers and merged in two stages.
            return getBoundsWMS(entries);
        } else if (token instanceof IWebMapServiceLayer) {
            @SuppressWarnings("unchecked")
            Collection<? extends IWebMapServiceLayer> entries = (Collection<? extends IWebMapServiceLayer>) p_Entries;
            return getBoundsWMSLayer(entries);
        } else if (token instanceof IShapefileLayer) {
            @SuppressWarnings("unchecked")
            Collection<? extends IShapefileLayer> entries = (Collection<? extends IShapefileLayer>) p_Entries;
            return getBoundsSHP(entries);
        }

        // An unsupported element type is logged with an abbreviated listing of the entries and
        // reported as an empty Optional rather than an exception.
        log.warn("Unable to determine bounds for: " + Arrays.toString(Abbreviation.of(p_Entries.toArray())));
        return Optional.empty();
    }

    /**
     * Gets the collective bounds from a set of shapefile layers
     * @param p_Entries are the shapefile layer entries
     * @return the collective bounds represented as a {@link Sector}
     */
    private static Optional<Sector> getBoundsSHP(Collection<? extends IShapefileLayer> p_Entries) {
        Sector bounds = Sector.union(Iterables.transform(p_Entries, IShapefileLayer::getBoundingSector));
        return Optional.of(bounds);
    }
    
    /**
     * Gets the collective bounds from a set of WMS services
     * @param p_Entries are the WMS entries
     * @return the collective bounds represented as a {@link Sector}
     */
    private static Optional<Sector> getBoundsWMS(Collection<? extends IWebMapService> p_Entries) {
        List<Sector> sectorBounds = Lists.newArrayList();
        for (IWebMapService service : p_Entries) {
            // Null services are skipped; each remaining one contributes the union of its own
            // layers' bounding boxes.
            if (service != null) {
                Optional<Sector> boundsWMSLayer = getBoundsWMSLayer(service.getLayers());
                if (boundsWMSLayer.isPresent()) sectorBounds.add(boundsWMSLayer.get());
            }
        }
        return Optional.of(Sector.union(sectorBounds));
    }
    
    /**
     * Gets the collective bounds from a set of WMS layers
     * @param p_Entries are the WMS layer entries
     * @return the collective bounds represented as a {@link Sector}
     */
    private static Optional<Sector> getBoundsWMSLayer(Collection<? extends IWebMapServiceLayer> p_Entries) {
        // Always returns a present Optional covering every layer's geographic bounding box.
        Sector bounds = Sector.union(Iterables.transform(p_Entries, (layer) -> layer.getGeographicBoundingBox()));
        return Optional.of(bounds);
    }
    
    /**
     * Converts an envelope to a {@link Sector}, moving longitudes above 180 degrees
     * into the -180 to 180 range
     * @param p_Envelope is the envelope to convert
     * @return the resulting {@link Sector}
     */
    public static Sector toSector(Envelope p_Envelope) {
    	Envelope env = p_Envelope;
    	// X supplies the longitudes and Y the latitudes, as the argument order of
    	// Sector.fromDegrees below shows.
    	double xmin = env.getMinimum(Dim.X.toIndex());
    	double xmax = env.getMaximum(Dim.X.toIndex());
    	double ymin = env.getMinimum(Dim.Y.toIndex());
    	double ymax = env.getMaximum(Dim.Y.toIndex());

    	// An envelope whose maximum is at or below 180 passes through untouched, including one
    	// already in -180..180.
    	if(xmax > 180){ //then set to appropriate range (in order: -180 to 180)
    		// 0..360 maps straight to the whole globe, because normalizing both ends would turn
    		// 360 into 0 and collapse the range to zero width.
    		if(xmin == 0 && xmax == 360) { //special case 
    			xmin = -180;
    			xmax = 180;
    		} else { //normal case
    			// Each end is normalized on its own, so a range such as 90..270 becomes 90..-90,
    			// with the minimum above the maximum.
    			xmin = LatLonPointImpl.lonNormal(xmin);
    			xmax = LatLonPointImpl.lonNormal(xmax);
    		}

    		// Example: 180..300 normalizes to 180..-60, and this check flips the minimum to -180,
    		// giving -180..-60.
    		if(xmax < 0 && Double.compare(xmin, 180) == 0){
    			xmin = -xmin; //special case: a normalized minimum of 180 with a negative maximum becomes -180
    		}

    		// A range crossing 180 cannot be expressed as one Sector, so it widens to every longitude.
    		if(xmin > xmax){
    			xmin = -180;
    			xmax = 180;
    		}
    	}

    	// Latitudes are never adjusted; the arguments run min latitude, max latitude, min
    	// longitude, max longitude.
    	return Sector.fromDegrees(ymin, ymax, xmin, xmax);
    }

    /**
     * Blocks instantiation of this static-only class.
     */
    private Sectors() {    }

}
