/*
 * Opens and saves identify lists as KML or KMZ. open schedules an Eclipse job that reads either
 * every KML inside a KMZ or one KML file, retrying with a namespace fix if the first parse fails.
 * It walks each document's folders for placemarks and converts each placemark to a native-CRS
 * identify object that averages values over its geometry. save writes a Document with the id
 * "IdentifyObjectList", and checkType looks for that same id, so files written here pass the
 * check.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import de.micromata.opengis.kml.v_2_2_0.Document;
import de.micromata.opengis.kml.v_2_2_0.Feature;
import de.micromata.opengis.kml.v_2_2_0.Folder;
import de.micromata.opengis.kml.v_2_2_0.Geometry;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.KmlFactory;
import de.micromata.opengis.kml.v_2_2_0.Placemark;

import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.everview.dataviewer.util.kml.KmlUtil;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethod;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.opengis.referencing.operation.TransformException;

/**
 * Implementation of IdentifyListIO to open and save KML identify list files
 */
class IdentifyListIOKML extends IdentifyListIO {
    // Methods /////////////////////////////////////////////////////////////////
    private static IdentifyObject getIdentifyObjectFromPlacemark(Placemark p_Placemark, CRSTransformer p_CRSTransformer) throws TransformException {
        // Get name
        String name = p_Placemark.getName();
        // Get geometry
        Geometry geometry = p_Placemark.getGeometry();
        // KML geometry is converted to JTS in lat/lon first, then reprojected into the
        // transformer's native CRS for storage.
        org.locationtech.jts.geom.Geometry geom = KmlUtil.toGeometryJTS(geometry);
        org.locationtech.jts.geom.Geometry geomCal = p_CRSTransformer.latLonToNative(geom);
        // Values are averaged over the geometry
        ValueAggregationMethod valueMethod = ValueAggregationMethod.AVERAGE;
        // Create object
        IdentifyObject identifyObject = new IdentifyObject(
                p_CRSTransformer.getNativeCerpCRS(),
                new NamedGeometry(name, geomCal),
                Lists.newArrayList(WorldWindGeometry.toLatLonsWithCentroid(geom)))
                        .setValueAggregationMethod(valueMethod);
        // Set label provider
        identifyObject.setLabelProvider(IdentifyObjectLabelProviderFactory.factory(IdentifyObjectLabelProviderType.STANDARD, null));
        // Finish
        return identifyObject;
    }

    private static Kml getKml(File p_KmlFile) throws Exception {
        // Try baseline
        Kml kml = Kml.unmarshal(p_KmlFile);
        // A null result from unmarshal means the file did not parse as KML. A single retry is made
        // after rewriting the namespace.
        if (kml == null) {
            String message = "Could not unmarshal original file. Trying namespace fix.";
            // The user is told about the retry through an INFO message event.
            MessageEvent.INFO.fire(message);
            // Apply NS fix
            String kmlNamespace = "http://www.opengis.net/kml/2.2";
            File fixed = KmlUtil.fixKMLNamespace(p_KmlFile, kmlNamespace);
            // Return fixed
            return Kml.unmarshal(fixed);
        }
        // Return original
        return kml;
    }

    /**
     * Matches any name ending in "kmz", case-insensitively; the dot is not required.
     */
    private static Boolean isKmz(File p_File) {
        return p_File.getName().toLowerCase().endsWith("kmz");
    }

    @Override
    public Boolean canOpen() { return true; }

    @Override
    public Boolean canSave() { return true; }

    @Override
    public Boolean checkType(String p_FilePath, CRSTransformer p_CRSTransformer) throws Exception {
        // A best-effort check: a missing or unparsable file gives false rather than an exception,
        // with parse failures only logged.
        File kmlFile = new File(p_FilePath);
        // Best effort file check
        Boolean check = false;
        if (kmlFile.exists()) {
            Kml kml = null;
            // Check for KMZ
            try {
                if (isKmz(kmlFile)) {
                    kml = Kml.unmarshalFromKmz(kmlFile)[0];
                } else {
                    kml = Kml.unmarshal(kmlFile);
                }
            } catch (Exception e) {
                log.warn(MoreObjects.toStringHelper("Unable unmarshal KML")
                        .add("file", kmlFile.getAbsolutePath())
                        .toString(), e);
            }
            // Created?
            if (kml != null) {
                Feature feature = kml.getFeature();
                String featureID = feature.getId();
                String kmlElementIdObjList = "IdentifyObjectList";
                // True only when the root feature is a Folder or Document whose id equals
                // "IdentifyObjectList", which is the id save writes.
                if (feature instanceof Folder || feature instanceof Document) {
                    check = Objects.equal(featureID, kmlElementIdObjList);
                }
            }
        }
        return check;
    }

    /**
     *Retrieves an IdentifyObjectList from file on a separate thread. The
     *result is available from getIdentifyObjects() once the job completes.
     */
    @Override
    public void open(String p_FilePath, CRSTransformer p_CRSTransformer, IJobChangeListener p_JobListener) {
        // Cleared so callers see null until this job stores a complete list.
        m_IdentifyObjectList = null;
        Job identifyOpen = new Job(IdentifyListIO.OPEN_JOBNAME) {
            @Override
            public boolean belongsTo(Object p_Family) {
                return Objects.equal(p_Family, JobFamily.IDENTIFY_OBJECT_OPEN_FILE);
            }

            @Override
            protected IStatus run(IProgressMonitor p_Monitor) {
                Logging.beginTask(p_Monitor, String.format("%s: %s...", IdentifyListIO.OPEN_JOBNAME, new File(p_FilePath).getName()), -1);
                try {
                    // Setup output
                    List<IdentifyObject> idObjects = new ArrayList<IdentifyObject>();
                    File kmlFile = new File(p_FilePath);
                    // Got a file?
                    if (kmlFile.exists()) {
                        // Create read stream
                        Kml[] kmls = new Kml[0];
                        // For a KMZ, every KML entry inside the archive is loaded.
                        if (isKmz(kmlFile)) {
                            try {
                                kmls = Kml.unmarshalFromKmz(kmlFile);
                            } catch (Exception e) {
                                throw new IOException("Unable to unmarshal kmz {path=" + kmlFile.getAbsolutePath() + "}", e);
                            }
                        }
                        // Didn't find kmz kml
                        if (kmls.length == 0) {
                            // Load the KML
                            try {
                                Kml kml = IdentifyListIOKML.getKml(kmlFile);
                                if (kml != null) {
                                    kmls = new Kml[] { kml };
                                } else {
                                    throw new IOException("Could not open KML file. Please be sure the kml node in the document has the correct xmlns attribute (such as http://www.opengis.net/kml/2.2).");
                                }
                            } catch (Exception e) {
                                throw new IOException("Unable to retrieve KML information {path=" + kmlFile.getAbsolutePath() + "}", e);
                            }
                        }
                        // Process kmls
                        for (Kml kml : kmls) {
                            // Placemarks from all KMLs are appended to one list in archive order.
                            // A transform failure on any placemark aborts the whole load.
                            processKml(kml, idObjects, p_CRSTransformer);
                        }
                        // If all went well, fill the id list
                        m_IdentifyObjectList = idObjects;
                    } else {
                        throw new Exception("Specified file does not exist: " + p_FilePath);
                    }
                } catch (Exception e) {
                    // Errors are logged and returned as an ERROR status for the job listener;
                    // nothing is thrown to the caller of open.
                    IdentifyListIOKML.this.log.error("Unable to retrieve identify objects from file.", e);
                    return new Status(Status.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", "Unable to retrieve identify objects from file.", e);
                }
                return Status.OK_STATUS;
            }
        };
        identifyOpen.setUser(true);
        identifyOpen.addJobChangeListener(p_JobListener);
        identifyOpen.setPriority(Job.LONG);
        identifyOpen.schedule();
    }

    /**
     * Walks Folders and Documents depth-first and collects placemarks in document order. A
     * placemark already collected is skipped, and any other feature type is ignored.
     */
    private void processFeature(List<Placemark> p_Placemarks, Feature p_Feature) {
        // Process feature
        if (p_Feature instanceof Placemark) {
            if (!p_Placemarks.contains(p_Feature)) {
                p_Placemarks.add((Placemark) p_Feature);
            }
        } else if (p_Feature instanceof Folder) {
            // Cast feature
            Folder current = (Folder) p_Feature;
            // Process subfeatures
            for (Feature feat : current.getFeature()) {
                processFeature(p_Placemarks, feat);
            }
        } else if (p_Feature instanceof Document) {
            // Cast feature
            Document current = (Document) p_Feature;
            // Process subfeatures
            for (Feature feat : current.getFeature()) {
                processFeature(p_Placemarks, feat);
            }
        }
    }

    private void processKml(Kml p_Kml, List<IdentifyObject> p_IdObjects, CRSTransformer p_CRSTransformer) throws TransformException {
        // Load the placemark list
        List<Placemark> placemarks = new ArrayList<Placemark>();
        Feature feature = p_Kml.getFeature();
        // The root feature starts the walk. Only placemarks reachable through Folders and
        // Documents become identify objects.
        processFeature(placemarks, feature);
        // Process
        for (Placemark placemark : placemarks) {
            p_IdObjects.add(getIdentifyObjectFromPlacemark(placemark, p_CRSTransformer));
        }
    }

    /**
     * Each object's geometry is taken from its own native CRS back to lat/lon before writing. The
     * Document id matches what checkType looks for.
     */
    @Override
    public void save(String p_FilePath, List<IdentifyObject> p_List) throws Exception {
        String name = new File(p_FilePath).getName();
        // Create a new KML object
        Kml kml = KmlFactory.createKml();
        Document document = kml.createAndSetDocument()
                .withId("IdentifyObjectList")
                .withName(name)
                .withOpen(true)
                .withDescription("EverVIEW Identify Objects");
        // Add placemarks
        for (IdentifyObject idObject : p_List) {
            // Add placemark
            Placemark placemark = document.createAndAddPlacemark().withName(idObject.getName());
            // Get shape
            org.locationtech.jts.geom.Geometry geom = idObject.getGeometry();
            // Get crs
            CRSTransformer crs = idObject.getCRSTransformer();
            // Transform shape to lat lon
            geom = crs.nativeToLatLon(geom);
            // Set geometry
            placemark.setGeometry(KmlUtil.toGeometryKML(geom));
        }
        // Save file
        File kmlFile = new File(p_FilePath);
        // A KMZ path is written as an archive holding only this KML; any other path is written as
        // plain KML.
        if (isKmz(kmlFile)) {
            kml.marshalAsKmz(p_FilePath, new Kml[] {});
        } else {
            kml.marshal(kmlFile);
        }
    }
}
