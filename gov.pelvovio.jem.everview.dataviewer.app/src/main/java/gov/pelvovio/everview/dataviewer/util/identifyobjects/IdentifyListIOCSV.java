/*
 * Reads identify points from a comma-separated text file; it is read-only. open schedules an
 * Eclipse job that reads the file line by line. fromLine turns each line into a point in the
 * transformer's native CRS, with a standard label provider attached. The list is published to
 * m_IdentifyObjectList only when every line parses. The first bad line, an empty file or a missing
 * file ends the job with an ERROR status.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.geom.LatLon;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObjectLabelProviderType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.WorldWindGeometry;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Implementation of IdentifyListIO for a comma separated text file
 */
class IdentifyListIOCSV extends IdentifyListIO {
    // Methods /////////////////////////////////////////////////////////////////
    private static IdentifyObject fromLine(String p_Line, CRSTransformer p_CRSTransformer) throws Exception {
        // Tokenize on the comma
        String[] tokens = p_Line.split(",");
        String name = Pref.IDENTIFY_OBJECT_DEFAULT_NAME.getString();
        // Exactly two fields (lat, lon) or three fields (name, lat, lon) are accepted. A blank
        // line or a line with extra commas fails here, and that failure aborts the whole file.
        if (!(tokens.length == 2 || tokens.length == 3)) {
            throw new Exception("Line does not contain 3 fields (name, lat, lon)."
                    + "\n\nLine contents: " + p_Line);
        }
        // Process it
        int offset = 0;
        // With three fields, the name comes first and lat/lon shift right by one. For example,
        // "Well A, 26.5, -80.9" gives name "Well A", lat 26.5 and lon -80.9. "26.5,-80.9" keeps
        // the preference's default name.
        if (tokens.length == 3) {
            offset = 1;
            name = tokens[0].trim();
        }
        // Values are read as latitude then longitude in degrees. A non-numeric field, such as a
        // header row, throws NumberFormatException here.
        double lat = Double.parseDouble(tokens[offset + 0].trim());
        double lon = Double.parseDouble(tokens[offset + 1].trim());
        LatLon point = LatLon.fromDegrees(lat, lon);
        CerpCRS projection = p_CRSTransformer.getNativeCerpCRS();
        // The point is stored in the transformer's native coordinates, while the original lat/lon
        // is kept separately below.
        Coordinate coordinate = WorldWindGeometry.latLonToNative(p_CRSTransformer, point);
        Geometry geometry = Geometries.GEOMETRY_FACTORY.createPoint(coordinate);
        NamedGeometry namedGeometry = new NamedGeometry(name, geometry);
        // Do this so we know what the input point was
        List<LatLon> originalInput = Lists.newArrayList(point);
        IdentifyObject ret = new IdentifyObject(projection, namedGeometry, originalInput);
        // Set the default label provider
        ret.setLabelProvider(IdentifyObjectLabelProviderFactory.factory(IdentifyObjectLabelProviderType.STANDARD, null));
        // Finish
        return ret;
    }

    @Override
    public Boolean canOpen() { return true; }

    @Override
    public Boolean canSave() { return false; }

    @Override
    public Boolean checkType(String p_FilePath, CRSTransformer p_CoordTransformer) throws Exception {
        // CSV has no type check, so any call to checkType fails.
        throw new Exception("Not supported.");
    }

    @Override
    public void open(String p_FilePath, CRSTransformer p_CoordTransformer, IJobChangeListener p_JobListener) {
        // Cleared before scheduling so callers never read the previous file's list while this load
        // is running or after it fails.
        m_IdentifyObjectList = null;
        Job identifyOpen = new Job(IdentifyListIO.OPEN_JOBNAME) {
            @Override
            public boolean belongsTo(Object p_Family) {
                // Tagging the job with this family lets other code find, wait for or cancel all
                // identify-file loads together.
                return Objects.equal(p_Family, JobFamily.IDENTIFY_OBJECT_OPEN_FILE);
            }

            @Override
            protected IStatus run(IProgressMonitor p_Monitor) {
                Logging.beginTask(p_Monitor, String.format("%s: %s...", IdentifyListIO.OPEN_JOBNAME, new File(p_FilePath).getName()), -1);
                try {
                    // File does not exist?
                    if (new File(p_FilePath).exists()) {
                        BufferedReader in = new BufferedReader(new FileReader(p_FilePath));
                        List<IdentifyObject> idObjects = new ArrayList<IdentifyObject>();
                        try {
                            // Got first line?
                            String line = "";
                            // Line numbers count from 1 and are used only in error messages.
                            int currentLine = 1;
                            line = in.readLine();
                            if (line != null) {
                                // Process
                                do {
                                    try {
                                        IdentifyObject idObj = IdentifyListIOCSV.fromLine(line, p_CoordTransformer);
                                        idObjects.add(idObj);
                                    } catch (Exception e) {
                                        IdentifyListIOCSV.this.log.error("Error on line {num=" + currentLine + ", line=" + line + "}", e);
                                        // The first bad line stops the whole load. No partial list
                                        // is published, and the message reports the 1-based line
                                        // number.
                                        throw new Exception("Error on line " + currentLine + ". " + e.getMessage());
                                    }
                                    // Next line
                                    currentLine++;
                                } while ((line = in.readLine()) != null);
                                // Save
                                IdentifyListIOCSV.this.m_IdentifyObjectList = idObjects;
                            } else {
                                // A file with no lines at all is treated as an error rather than
                                // as an empty list.
                                throw new Exception("The file " + p_FilePath + " contains no data.");
                            }
                        } finally {
                            // The reader is closed whether parsing succeeds or throws.
                            in.close();
                        }
                    } else {
                        throw new Exception("Specified file does not exist: " + p_FilePath);
                    }
                } catch (Exception e) {
                    // Failures are returned as an ERROR status, not thrown, so the job listener
                    // learns of them through the job result.
                    return new Status(Status.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", "Unable to retrieve identify objects from file.", e);
                }
                return Status.OK_STATUS;
            }
        };
        // Marks the job as user-initiated, so it is shown to the user.
        identifyOpen.setUser(true);
        // The caller's listener is the only signal that loading is finished. getIdentifyObjects is
        // meaningful only after it fires with an OK result.
        identifyOpen.addJobChangeListener(p_JobListener);
        identifyOpen.setPriority(Job.LONG);
        identifyOpen.schedule();
    }

    @Override
    public void save(String p_FilePath, List<IdentifyObject> p_IdentifyObjects) throws Exception {
        throw new Exception("Not supported.");
    }
}
