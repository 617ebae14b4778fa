/*
 * Computes the minimum and maximum data values of a NetCDF variable, copies a NetCDF file into a
 * new NetCDF-3 file, and runs small checks on datasets. calculateMinMax schedules an Eclipse Job
 * that opens the dataset and calls getMinMaxSkipFillValue. That method takes the gridded path when
 * x and y coordinate variables exist and the unstructured-grid path otherwise, reading slices per
 * time step, in chunks for large grids, and reducing each slice with
 * MAMathgetMinMaxSkipMissingData. A caller-owned Map<Integer, MinMax> is the shared cache:
 * MIN_MAX_ATTRIBUTE_KEY holds bounds taken from attributes, ATEMPORAL_KEY holds results for data
 * without time, and any other key is a time index. NaN-tolerant min/max helpers and isNumber keep
 * NaN and the seed values from being reported as real bounds.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.primitives.Doubles;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;
import gov.pelvovio.jem.internal.numbers.Numbers;
import gov.pelvovio.jem.internal.util.Logging;
import gov.pelvovio.jem.internal.util.SchedulingRule;
import gov.pelvovio.jem.spatial.model.Variables;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;

import ucar.ma2.Array;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath.MinMax;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.dods.DODSNetcdfFile;
import ucar.nc2.ncml.Aggregation;

/**
 * Holds only static members and keeps no state between calls; all caching goes through the map the
 * caller passes in.
 */
public final class NetCDFUtil {

    private static Logger log = Logger.getLogger(NetCDFUtil.class);

    private static final String MESSAGE_CALCULATING_MIN_MAX_DATA_VALUES = "Calculating min, max data values...";

    private static final String MIN_MAX_JOB_NAME = "Calculating min, max of dataset";

    /**
     * Public so callers can match min/max jobs by family, for example to cancel or join them
     * through the job manager; the same string is also given to SchedulingRule.of for the job's
     * rule.
     */
    public static final String MIN_MAX_JOB_FAMILY = "MinMaxJob";

    private static final String ERROR_UNABLE_TO_CLOSE_DATASET = "Unable to close dataset.";

    /**
     * Edge length of one chunk along x and y in the gridded path. Its square, 4096 * 4096 =
     * 16,777,216, is both the cell count above which a grid is read in chunks and the chunk length
     * along the cell dimension in the unstructured path.
     */
    private static final int CHUNK_SIZE = 4096;

    /**
     * Cache keys in the p_MinMax map. Time index 0 uses the same key as ATEMPORAL_KEY, so in a map
     * filled for time-varying data, entry 0 is the first time step.
     */
    public static final int MIN_MAX_ATTRIBUTE_KEY = -1;
    public static final int ATEMPORAL_KEY = 0;
    private static final String ERROR_INVALID_FILE_PATH = "Invalid file path.";

    /**
     * Validates arguments on the calling thread, then does the work asynchronously. Results land
     * in p_MinMax, which the job changes from its worker thread, so the map is complete only once
     * the job has finished; p_JobChangeListener is the hook for that.
     */
    public static void calculateMinMax(final String p_FilePath,
                                       final String p_DataVariable,
                                       final int p_StartDateIndex,
                                       final int p_EndDateIndex,
                                       final IJobChangeListener p_JobChangeListener,
                                       final Map<Integer, MinMax> p_MinMax) {
        // Fails fast with IllegalArgumentException for a null or empty path, before any job is
        // created.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(p_FilePath), ERROR_INVALID_FILE_PATH);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_DataVariable);
        // Throws if the start index is after the end index
        Range.closed(p_StartDateIndex, p_EndDateIndex);

        Job minMaxJob = new Job(MIN_MAX_JOB_NAME) {
            @Override
            public boolean belongsTo(final Object p_Family) {
                return Objects.equal(p_Family, MIN_MAX_JOB_FAMILY);
            }

            @Override
            protected IStatus run(final IProgressMonitor p_Monitor) {

                // Starts with indeterminate progress. The min/max routine calls beginTask again
                // with a real work count once it knows the grid size.
                Logging.beginTask(p_Monitor, "Preparing to calculate min, max...", IProgressMonitor.UNKNOWN);
                // Try-with-resources closes the dataset on every exit, including the error status
                // and exception paths.
                try (NetcdfDataset dataset = NetcdfDatasets.openDataset(p_FilePath)) {

                    Variable variable = dataset.findVariable(p_DataVariable);
                    // A missing variable is reported as an ERROR status rather than an exception,
                    // so the listener receives it like any other outcome.
                    if (variable == null) {
                        dataset.close();

                        String message = String.format("Variable does not exist: %s", p_DataVariable);
                        log.error(message);
                        return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.util", message);
                    }

                    // The returned bounds are discarded. Callers read the per-step entries the
                    // routine writes into p_MinMax.
                    NetCDFUtil.getMinMaxSkipFillValue(dataset, variable, p_StartDateIndex, p_EndDateIndex, p_MinMax, p_Monitor);

                    // On cancel the routine returns a NaN pair early, and this branch turns that
                    // into CANCEL_STATUS. Steps finished before the cancel stay cached in the map.
                    if (p_Monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    } else {
                        return Status.OK_STATUS;
                    }

                } catch (Exception p_Ex) {
                    // Any exception, whether from opening or from reading, becomes an ERROR status
                    // that carries the cause.
                    String message = String.format(
                            "Could not open NetCDF file '%s' for min, max calculation.",
                            p_FilePath);
                    log.error(message, p_Ex);
                    return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.util", message, p_Ex);
                }
            }
        };

        if (p_JobChangeListener != null) {
            minMaxJob.addJobChangeListener(p_JobChangeListener);
        }

        // A user job with SHORT priority; the rule set just below is applied when the job manager
        // runs it.
        minMaxJob.setUser(true);
        minMaxJob.setPriority(Job.SHORT);
        minMaxJob.setRule(SchedulingRule.of(MIN_MAX_JOB_FAMILY));
        // Returns immediately, and the job runs later on a worker thread.
        minMaxJob.schedule();

        // Notifications and error/success messages should be handled with a job listener.
    }

    /**
     * Returns OK as soon as any variable passes Variables.hasValidCRS. Only after every variable
     * fails does it return WARNING. An exception while checking one variable is logged at info
     * level, and that variable counts as unsupported.
     */
    public static IStatus checkForSupportedCRSes(final NetcdfDataset p_NC,
                                                 final IProgressMonitor p_Monitor) {
        Preconditions.checkNotNull(p_NC, "argument cannot be null.");
        Preconditions.checkNotNull(p_Monitor, "argument cannot be null.");

        // The list size is used only as the total work; the loop below fetches the variables
        // again.
        List<Variable> variables = p_NC.getVariables();

        Logging.beginTask(p_Monitor, "Checking variables for supported projections...", variables.size());
        for (Variable v : p_NC.getVariables()) {
            try {
                String name = NetcdfUtil.getName(v);
                Logging.subTask(p_Monitor, "Checking " + name);
                if (Variables.hasValidCRS(p_NC, name)) {
                    return Status.OK_STATUS;
                }
            } catch (Exception e) {
                log.info(e.getMessage());
            }
            p_Monitor.worked(1);
        }
        return new Status(IStatus.WARNING, "gov.pelvovio.jem.everview.dataviewer.util", "No supported projections found.");
    }

    /**
     * Null-safe close that catches every Throwable, Errors included, and only logs it. This lets
     * it run in cleanup code without replacing an exception already in flight.
     */
    public static void close(final NetcdfWriter p_NetCDFFile) {
        if (p_NetCDFFile != null) {
            try {
                p_NetCDFFile.close();
            } catch (Throwable t) {
                log.warn(ERROR_UNABLE_TO_CLOSE_DATASET, t);
            }
        }
    }

    /**
     * Writes a NetCDF-3 copy of p_Source to p_Destination: metadata first, then data variable by
     * variable. Variables with several dimensions are read one innermost row at a time, so memory
     * is bounded by one row. A cancel returns CANCEL_STATUS and leaves a partly written file.
     */
    public static IStatus copyNetcdfFile(final NetcdfFile p_Source,
                                         final File p_Destination,
                                         IProgressMonitor p_Monitor) throws IOException,
            InvalidRangeException {

        // An existing destination is deleted first. If the delete fails, that is only logged, and
        // creating the new file must cope with the file still being there.
        if (p_Destination.exists()) {
            boolean delete = p_Destination.delete();
            if (!delete) {
                log.warn("Unable to delete file: " + p_Destination.getAbsolutePath());
            }
        }
        // calculate amount of work
        int work = 0;
        // One work unit per row read below: the product of all dimensions except the last. For
        // example, shape [10, 20, 30] gives 200 units, a vector of length 50 gives 50, and a
        // scalar gives 1. This matches the worked() calls in the copy loop.
        for (Variable variable : p_Source.getVariables()) {
            int[] shape = variable.getShape();
            if (variable.getDimensions().size() > 1) {
                int subwork = 1;
                for (int i = 0; i < shape.length - 1; i++) {
                    subwork *= shape[i];
                }
                work += subwork;
            } else if (variable.getDimensions().size() == 1) {
                work += shape[0];
            } else {
                work += 1;
            }
        }

        Logging.beginTask(p_Monitor, String.format("Copying %s to %s", new File(p_Source.getLocation()).getName(), p_Destination.getName()), work);
        try (NetcdfWriter writer = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, p_Destination.getAbsolutePath())) {
            Logging.subTask(p_Monitor, "Copying metadata");
            // Dimensions, variables and attributes, including the history entry, are defined
            // before writer.create() allocates the file. Data is written only after that.
            NetcdfUtil.copyNetcdfMetadata(p_Source, writer);
            NetcdfVarWriter.modifyHistoryGlobalAttr(writer, String.format("Copied %s", new Date()));

            Logging.subTask(p_Monitor, "Allocating file");
            writer.create();

            if (p_Monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            for (Variable variable : p_Source.getVariables()) {
                Logging.subTask(p_Monitor, String.format("Copying data: %s", variable.getNameAndDimensions()));

                // The target is found by the source variable's name, so the metadata copy must
                // have kept the names.
                Variable destVariable = writer.findVariable(NetcdfUtil.getName(variable));
                int[] shape = variable.getShape();
                // origin starts at all zeros. size is 1 along every dimension except the last and
                // full length along the last, so each read returns exactly one row.
                int[] origin = shape.clone();
                int[] size = shape.clone();
                for (int i = 0; i < shape.length; i++) {
                    origin[i] = 0;
                }
                for (int i = 0; i < shape.length - 1; i++) {
                    size[i] = 1;
                }

                // Visits every row by moving origin like an odometer over all dimensions except
                // the last.
                if (variable.getDimensions().size() > 1) { //keep reading row by row
                    boolean finish = false;
                    while (!finish) {
                        writer.write(destVariable, origin, variable.read(origin, size));

                        if (p_Monitor.isCanceled()) {
                            return Status.CANCEL_STATUS;
                        }

                        p_Monitor.worked(1);
                        // Increments the rightmost non-row index and carries into earlier ones.
                        // For shape [2, 3, 30] the origins are (0,0), (0,1), (0,2), (1,0), (1,1),
                        // (1,2). At (1,2) index 1 resets to 0, index 0 is already at its last
                        // value, and finish is set, giving 6 rows.
                        for (int i = shape.length - 2; i >= 0; i--) {
                            if (origin[i] != shape[i] - 1) {
                                origin[i]++;
                                break;
                            } else if (i == 0) {
                                finish = true;
                                break;
                            } else {
                                origin[i] = 0;
                            }
                        }
                    }
                } else if (variable.getDimensions().size() == 1) { //variable is a vector
                    // A vector is copied in one read, and progress advances by its length to match
                    // the work estimate.
                    writer.write(destVariable, variable.read());
                    if (p_Monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }
                    p_Monitor.worked(shape[0]);
                } else { //variable is scalar
                    writer.write(destVariable, variable.read());
                    if (p_Monitor.isCanceled()) {
                        return Status.CANCEL_STATUS;
                    }
                    p_Monitor.worked(1);
                }
            }
            // Closing here finishes the file before OK is returned. The try-with-resources block
            // covers the cancel returns and exceptions.
            writer.close();
        }

        return Status.OK_STATUS;
    }

    /**
     * Returns bounds from "min" and "max" attributes and caches them under MIN_MAX_ATTRIBUTE_KEY;
     * a cached entry is returned without opening anything. Returning empty tells the caller to
     * scan the data instead, and in that case nothing is cached.
     */
    private static Optional<MinMax> findMinMaxAttributes(final NetcdfFile p_NetCDFFile, Variable p_Variable, final Map<Integer, MinMax> p_MinMax) throws IOException {

        if (!p_MinMax.containsKey(MIN_MAX_ATTRIBUTE_KEY)) {
            //check if aggregation file
            try (NetcdfDataset dataset = NetcdfDatasets.openDataset(p_NetCDFFile.getLocation())) {

                Optional<Aggregation> aggregationOpt = NetcdfVarReader.getAggregation(dataset);
                if (aggregationOpt.isPresent()) {
                    final Aggregation aggregation = aggregationOpt.get();

                    final List<Aggregation.Dataset> datasets = aggregation.getDatasets();
                    // Seeded with the extreme values so that the first member's attributes replace
                    // them.
                    double minimum = Double.MAX_VALUE;
                    double maximum = -Double.MAX_VALUE;
                    for (final Aggregation.Dataset aggDataset : datasets) {
                        // Each member file is opened on its own and closed after its two
                        // attributes are read.
                        try (NetcdfFile ncFile = aggDataset.acquireFile(null)) {
                            String varName = NetcdfUtil.getName(p_Variable);

                            // If a member lacks the variable, the failure is caught below and
                            // rethrown as an IOException that names the member's location.
                            final Attribute minAttribute = ncFile.findVariable(varName).findAttribute("min");
                            final Attribute maxAttribute = ncFile.findVariable(varName).findAttribute("max");

                            //old NetCDF file dones't have this attributes
                            if (minAttribute == null || maxAttribute == null) {
                                // One member without the attributes makes the whole aggregation
                                // fall back to a data scan. Bounds gathered from earlier members
                                // are dropped.
                                return Optional.empty();
                            }

                            Number minV = minAttribute.getNumericValue();
                            Number maxV = maxAttribute.getNumericValue();
                            if (minV == null || maxV == null) {
                                return Optional.empty();
                            }
                            log.info(MoreObjects.toStringHelper("Min/Max attribute found ")
                                    .add("file", new File(aggDataset.getLocation()).getName())
                                    .add("min", minV)
                                    .add("max", maxV)
                                    .toString());
                            // Bounds are combined across members. For example, members with (0, 5)
                            // and (-2, 3) give (-2, 5).
                            minimum = Math.min(minimum, minAttribute.getNumericValue().doubleValue());
                            maximum = Math.max(maximum, maxAttribute.getNumericValue().doubleValue());
                        } catch (Throwable t) {
                            // Any failure in a member, Errors included, is wrapped in an
                            // IOException with the member's location, so the caller learns which
                            // file broke.
                            throw new IOException(MoreObjects.toStringHelper(aggDataset)
                                    .add("location", aggDataset.getLocation())
                                    .toString(), t);
                        }
                    }
                    final MinMax minMax = new MinMax(minimum, maximum);
                    p_MinMax.put(MIN_MAX_ATTRIBUTE_KEY, minMax);
                    return Optional.of(minMax);
                } else {
                    // A non-aggregated file reads the attributes straight from the variable it was
                    // given.
                    final Attribute minAttribute = p_Variable.findAttribute("min");
                    final Attribute maxAttribute = p_Variable.findAttribute("max");

                    //old NetCDF file dones't have this attributes
                    if (minAttribute == null || maxAttribute == null) {
                        return Optional.empty();
                    }

                    Number min = minAttribute.getNumericValue();
                    Number max = maxAttribute.getNumericValue();
                    if (min == null || max == null) {
                        return Optional.empty();
                    }
                    log.info(MoreObjects.toStringHelper("Min/Max attribute found ")
                            .add("min", min)
                            .add("max", max)
                            .toString());
                    final MinMax minMax = new MinMax(min.doubleValue(), max.doubleValue());
                    p_MinMax.put(MIN_MAX_ATTRIBUTE_KEY, minMax);
                    return Optional.of(p_MinMax.get(MIN_MAX_ATTRIBUTE_KEY));
                }
            }
        } else {
            return Optional.of(p_MinMax.get(MIN_MAX_ATTRIBUTE_KEY));
        }


    }

    // This method is called in a different thread
    public static MinMax getMinMaxSkipFillValue(final NetcdfFile p_NetCDFFile,
                                                final Variable p_Variable,
                                                final int p_StartDateIndex,
                                                final int p_EndDateIndex,
                                                final Map<Integer, MinMax> p_MinMax,
                                                final IProgressMonitor p_Monitor) throws Exception {

        // Returns bounds over time steps p_StartDateIndex..p_EndDateIndex of a gridded variable.
        // Each step's result is written into p_MinMax, so a later call with an overlapping range
        // skips the steps already computed.
        Preconditions.checkNotNull(p_NetCDFFile, "argument cannot be null.");
        Preconditions.checkNotNull(p_Variable, "argument cannot be null.");
        // Throws if the start index is after the end index
        Range.closed(p_StartDateIndex, p_EndDateIndex);

        Double min = Double.MAX_VALUE;
        Double max = -Double.MAX_VALUE;

        String varName = NetcdfUtil.getName(p_Variable);

        // If either coordinate variable is missing, the data is handed to the unstructured-grid
        // routine.
        Variable xVariable = NetcdfVarReader.getXVariable(p_NetCDFFile, varName);
        Variable yVariable = NetcdfVarReader.getYVariable(p_NetCDFFile, varName);

        if (xVariable == null || yVariable == null) {
            //data is Unstructured Grid
            return getMinMaxSkipFillValueUG(p_NetCDFFile, p_Variable, p_StartDateIndex, p_EndDateIndex, p_MinMax, p_Monitor);
        }

        Variable timeVariable = NetcdfVarReader.getTimeVariable(p_NetCDFFile, varName);

        // -1 marks data without a time variable. The long size is narrowed to int.
        int timeSize = (int) (timeVariable != null ? timeVariable.getSize() : -1);
        // if we don't render all the dates in .nc file, we should calculate the minMax, we can't rely on min max attribute of the file
        if (timeSize > 0 && (p_StartDateIndex != 0 || p_EndDateIndex != timeSize - 1)) {
            // For example, with timeSize 10, range 0..9 tries the attributes, but range 2..9 scans
            // the data. Dropping the attribute entry makes a later full-range call read the
            // attributes again instead of reusing them.
            p_MinMax.remove(MIN_MAX_ATTRIBUTE_KEY);
        } else {
            // When the attributes are found, the result is returned without starting any progress
            // task.
            Optional<MinMax> minMax = findMinMaxAttributes(p_NetCDFFile, p_Variable, p_MinMax);
            if (minMax.isPresent()) {
                return minMax.get();
            }
        }

        if (timeSize <= 0) { //if len(shape)==2
            // Data without time is scanned once by the whole-variable overload, and the result is
            // reused through ATEMPORAL_KEY.
            if (!p_MinMax.containsKey(NetCDFUtil.ATEMPORAL_KEY)) {
                MinMax minMax = getMinMaxSkipFillValue(p_NetCDFFile, p_Variable, p_Monitor);
                p_MinMax.put(NetCDFUtil.ATEMPORAL_KEY, minMax);
            }
            return p_MinMax.get(NetCDFUtil.ATEMPORAL_KEY);
        }

        int timeDimensionIndex = -1;
        int yDimensionIndex = -1;
        int xDimensionIndex = -1;
        int xChunkSize = CHUNK_SIZE;
        int yChunkSize = CHUNK_SIZE;
        int numXChunks = 1;
        int numYChunks = 1;

        int numDays = p_EndDateIndex - p_StartDateIndex + 1;
        int totalWork = numDays;
        // Chunk reading might be needed if we are dealing with > a certain size grid
        boolean shouldReadInChunks = xVariable.getSize() * yVariable.getSize() > CHUNK_SIZE * CHUNK_SIZE;
        if (shouldReadInChunks) {
            numXChunks = (int) Math.ceil(xVariable.getSize() / ((double) CHUNK_SIZE));
            numYChunks = (int) Math.ceil(yVariable.getSize() / ((double) CHUNK_SIZE));
            totalWork = totalWork * numYChunks * numXChunks;
        }
        // The monitor is optional here, so every progress call below is guarded by a null check.
        if (p_Monitor != null) {
            Logging.beginTask(p_Monitor, MESSAGE_CALCULATING_MIN_MAX_DATA_VALUES, totalWork);
            log.info(String.format("File: %s; Variable: %s; StartDateIndex: %s; EndDateIndex: %s",
                    p_NetCDFFile.getLocation(), varName, p_StartDateIndex, p_EndDateIndex));
        }

        // A NaN pair is the cancellation result that callers see.
        if (p_Monitor != null && p_Monitor.isCanceled()) {
            return new MinMax(Double.NaN, Double.NaN);
        }

        // origin starts at zero and size at the full shape. Each step then narrows the time
        // dimension to a single index.
        int[] origin = p_Variable.getShape();
        int[] size = p_Variable.getShape();
        setZeroes(origin);

        // Read once; values equal to it are skipped in every slice.
        Number fillValue = NetcdfVarReader.getFillValue(p_Variable);

        int dimIndex = 0;
        // Maps dimension positions by matching coordinate-variable names. A dimension that matches
        // none of them, such as a level, is read at full length.
        for (Dimension dim : p_Variable.getDimensions()) {
            String dimName = NetcdfUtil.getName(dim);
            // Find time dimension index
            if (timeVariable != null && NetcdfUtil.getName(timeVariable).equals(dimName)) {
                timeDimensionIndex = dimIndex;
            } else if (NetcdfUtil.getName(xVariable).equals(dimName)) {
                xDimensionIndex = dimIndex;
            } else if (NetcdfUtil.getName(yVariable).equals(dimName)) {
                yDimensionIndex = dimIndex;
            }
            dimIndex++;
        }

        for (int i = p_StartDateIndex; i <= p_EndDateIndex; i++) {
            if (p_Monitor != null && p_Monitor.isCanceled()) {
                return new MinMax(Double.NaN, Double.NaN);
            }
            // A cached step still advances progress by its full share of work, so the monitor
            // reaches its total.
            if (p_MinMax.containsKey(i)) {
                // We are in a time-series otherwise we would not enter the loop
                if (p_Monitor != null) {
                    if (!shouldReadInChunks) {
                        p_Monitor.worked(1);
                    } else {
                        p_Monitor.worked(numYChunks * numXChunks);
                    }
                }
                continue;
            }
            try {
                // Selects a single time index; the other dimensions keep their full range.
                origin[timeDimensionIndex] = i;
                size[timeDimensionIndex] = 1;

                // This is the normal operation scenario
                if (!shouldReadInChunks) {
                    Array arrayData = NetcdfVarReader.readData(p_NetCDFFile, varName, origin, size);
                    // Values flagged as fill by Numbers.isFillValue, and values equal to the
                    // variable's fill value, are both ignored.
                    MinMax minMax = MAMathgetMinMaxSkipMissingData(arrayData, fillValue.doubleValue());
                    if (p_Monitor != null) {
                        p_Monitor.worked(1);
                    }
                    // Stored per step so that later calls over other ranges can reuse it.
                    p_MinMax.put(timeSize > 0 ? i : ATEMPORAL_KEY, minMax);
                } else {
                    // Large grid scenario where we need to read it in chunks

                    // Tweak fields referencing the correct dimension indexes for x and y
                    int xDim = xDimensionIndex;
                    int yDim = yDimensionIndex;

                    // Chunk shape: 1 along time, CHUNK_SIZE along x and y, and full length along
                    // any other dimension.
                    int[] chunkSize = p_Variable.getShape();
                    for (int c = 0; c < chunkSize.length; c++) {
                        if (timeDimensionIndex == c) {
                            chunkSize[c] = 1;
                        } else if (xDim == c) {
                            chunkSize[c] = CHUNK_SIZE;
                        } else if (yDim == c) {
                            chunkSize[c] = CHUNK_SIZE;
                        }
                    }
                    origin[yDim] = 0;
                    // Seeded with the extreme values. If every value in the step is fill, they
                    // survive and are later rejected by isNumber.
                    MinMax minMax = new MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);
                    // The origin advances by each chunk's actual size, and the last chunk is
                    // clipped. For a 5000-long axis: origin 0 reads 4096, then origin 4096 reads
                    // 904.
                    for (int y = 0; y <= size[yDim]; y += CHUNK_SIZE) {
                        chunkSize[yDim] = Math.min(CHUNK_SIZE, size[yDim] - y);
                        // Reset for each y band, because origin is one shared array that the inner
                        // loop advances along x.
                        origin[xDim] = 0;
                        for (int x = 0; x <= size[xDim]; x += CHUNK_SIZE) {
                            chunkSize[xDim] = Math.min(CHUNK_SIZE, size[xDim] - x);
                            Array arrayData = NetcdfVarReader.readData(p_NetCDFFile, varName, origin, chunkSize);
                            final MinMax tmpMinMax = MAMathgetMinMaxSkipMissingData(arrayData, fillValue.doubleValue());
                            origin[xDim] += chunkSize[xDim];

                            // Handle cancel
                            if (p_Monitor != null && p_Monitor.isCanceled()) {
                                return new MinMax(Double.NaN, Double.NaN);
                            }
                            // Intrum worked on progress monitor
                            if (p_Monitor != null) {
                                p_Monitor.worked(1);
                            }
                            // Uses the NaN-tolerant helpers, so a chunk with a NaN bound does not
                            // erase the bound gathered so far.
                            minMax.min = min(minMax.min, tmpMinMax.min);
                            minMax.max = max(minMax.max, tmpMinMax.max);
                        }
                        origin[yDim] += chunkSize[yDim];
                    }
                    p_MinMax.put(timeSize > 0 ? i : ATEMPORAL_KEY, minMax);
                }
            } catch (Exception p_Ex) {
                // Wrapping adds the failing time index to the cause.
                throw new Exception("Date index: " + i, p_Ex);
            }
        }

        if (timeSize > 0) {
            // Reduces over the whole requested range from the map, including steps computed by
            // earlier calls. For example, steps with (1, 4) and (0, 3) give (0, 4).
            for (int i = p_StartDateIndex; i <= p_EndDateIndex; i++) {
                min = min(min, p_MinMax.get(i).min);
                max = max(max, p_MinMax.get(i).max);
            }
        } else {
            min = p_MinMax.get(ATEMPORAL_KEY).min;
            max = p_MinMax.get(ATEMPORAL_KEY).max;
        }

        // The leftover seed values mean no real value was seen. For example, if every value in the
        // range is fill, min stays MAX_VALUE and a NaN pair is returned.
        if (isNumber(min) && isNumber(max)) {
            return new MinMax(min, max);
        }
        return new MinMax(Double.NaN, Double.NaN);
    }

    /**
     * Reads the whole data variable and calculates the min and max values.
     * Attention: Those values are not stored yet!
     *
     * @param p_NetCDFFile The NetCDF file to read the data from.
     * @param p_Variable   The data variable that contains data values.
     * @return MinMax
     * @throws Exception Thrown if an exception occurred while reading data.
     */
    public static MinMax getMinMaxSkipFillValue(final NetcdfFile p_NetCDFFile,
                                                final Variable p_Variable,
                                                final IProgressMonitor p_Monitor) throws Exception {
        // Scans the variable across all of its dimensions, chunking only along x and y, and
        // collects one MinMax per chunk for a final reduction. It neither reads nor writes any
        // cache; the gridded method above stores its result under ATEMPORAL_KEY.
        Preconditions.checkNotNull(p_NetCDFFile, "argument cannot be null.");
        Preconditions.checkNotNull(p_Variable, "argument cannot be null.");

        List<MinMax> minMaxes = Lists.newArrayList();

        Double min = Double.MAX_VALUE;
        Double max = -Double.MAX_VALUE;

        String varName = NetcdfUtil.getName(p_Variable);

        Variable xVariable = NetcdfVarReader.getXVariable(p_NetCDFFile, varName);
        Variable yVariable = NetcdfVarReader.getYVariable(p_NetCDFFile, varName);
        int yDimensionIndex = -1;
        int xDimensionIndex = -1;
        int xChunkSize = CHUNK_SIZE;
        int yChunkSize = CHUNK_SIZE;
        int numXChunks = 1;
        int numYChunks = 1;

        int totalWork = 1;
        // Chunk reading might be needed if we are dealing with > a certain size grid
        boolean shouldReadInChunks = xVariable.getSize() * yVariable.getSize() > CHUNK_SIZE * CHUNK_SIZE;
        if (shouldReadInChunks) {
            numXChunks = (int) Math.ceil(xVariable.getSize() / ((double) CHUNK_SIZE));
            numYChunks = (int) Math.ceil(yVariable.getSize() / ((double) CHUNK_SIZE));
            totalWork = totalWork * numYChunks * numXChunks;
        }

        if (p_Monitor != null) {
            // A single unchunked read has no steps worth showing, so progress is indeterminate.
            if (totalWork == 1) {
                totalWork = IProgressMonitor.UNKNOWN;
            }
            Logging.beginTask(p_Monitor, MESSAGE_CALCULATING_MIN_MAX_DATA_VALUES, totalWork);
        }

        if (p_Monitor != null && p_Monitor.isCanceled()) {
            return new MinMax(Double.NaN, Double.NaN);
        }

        int[] origin = p_Variable.getShape();
        int[] size = p_Variable.getShape();
        setZeroes(origin);

        Number fillValue = NetcdfVarReader.getFillValue(p_Variable);

        int dimIndex = 0;
        // Only x and y positions are tracked, so each chunk spans the full length of every other
        // dimension.
        for (Dimension dim : p_Variable.getDimensions()) {
            String dimName = NetcdfUtil.getName(dim);
            if (NetcdfUtil.getName(xVariable).equals(dimName)) {
                xDimensionIndex = dimIndex;
            } else if (NetcdfUtil.getName(yVariable).equals(dimName)) {
                yDimensionIndex = dimIndex;
            }
            dimIndex++;
        }

        if (p_Monitor != null && p_Monitor.isCanceled()) {
            return new MinMax(Double.NaN, Double.NaN);
        }

        try {
            // This is the normal operation scenario
            if (!shouldReadInChunks) {
                Array arrayData = NetcdfVarReader.readData(p_NetCDFFile, varName, origin, size);
                MinMax minMax = MAMathgetMinMaxSkipMissingData(arrayData, fillValue.doubleValue());
                minMaxes.add(minMax);
            } else {
                // Large grid scenario where we need to read it in chunks
                // Tweak fields referencing the correct dimension indexes for x and y
                int xDim = xDimensionIndex;
                int yDim = yDimensionIndex;

                // Chunk shape is CHUNK_SIZE along x and y and full length elsewhere. Clipping and
                // origin stepping work as in the gridded method.
                int[] chunkSize = p_Variable.getShape();
                for (int c = 0; c < chunkSize.length; c++) {
                    if (xDim == c) {
                        chunkSize[c] = CHUNK_SIZE;
                    } else if (yDim == c) {
                        chunkSize[c] = CHUNK_SIZE;
                    }
                }
                origin[yDim] = 0;
                for (int y = 0; y <= size[yDim]; y += CHUNK_SIZE) {
                    chunkSize[yDim] = Math.min(CHUNK_SIZE, size[yDim] - y);
                    origin[xDim] = 0;
                    for (int x = 0; x <= size[xDim]; x += CHUNK_SIZE) {
                        chunkSize[xDim] = Math.min(CHUNK_SIZE, size[xDim] - x);
                        Array arrayData = NetcdfVarReader.readData(p_NetCDFFile, varName, origin, chunkSize);
                        final MinMax minMax = MAMathgetMinMaxSkipMissingData(arrayData, fillValue.doubleValue());
                        origin[xDim] += chunkSize[xDim];

                        // Handle cancel
                        if (p_Monitor != null && p_Monitor.isCanceled()) {
                            return new MinMax(Double.NaN, Double.NaN);
                        }
                        // Intrum worked on progress monitor
                        if (p_Monitor != null) {
                            p_Monitor.worked(1);
                        }
                        minMaxes.add(minMax);
                    }
                    origin[yDim] += chunkSize[yDim];
                }
            }
        } catch (Exception p_Ex) {
            // The wrapped message names the file and the variable so that the failing read can be
            // traced.
            throw new Exception(MoreObjects.toStringHelper("Couldn't calculate min, max. ")
                    .add("file", p_NetCDFFile.getLocation())
                    .add("variable", varName)
                    .toString(), p_Ex);
        }

        if (p_Monitor != null) {
            // Accounts for the final reduction step.
            p_Monitor.worked(1);
        }
        // Uses NaN-tolerant reduction; an empty or all-fill result leaves the seeds in place for
        // isNumber to reject.
        for (MinMax minMax : minMaxes) {
            min = min(min, minMax.min);
            max = max(max, minMax.max);
        }


        if (isNumber(min) && isNumber(max)) {
            return new MinMax(min, max);
        }
        return new MinMax(Double.NaN, Double.NaN);
    }

    private static MinMax getMinMaxSkipFillValueUG(final NetcdfFile p_NetCDFFile,
                                                   final Variable p_Variable,
                                                   int p_StartDateIndex,
                                                   int p_EndDateIndex,
                                                   final Map<Integer, MinMax> p_MinMax,
                                                   final IProgressMonitor p_Monitor) throws Exception {

        // Handles variables without x and y coordinate variables. With more than one dimension,
        // the first is time and the last is cells; any dimensions in between are read at full
        // length. Caching and attribute use follow the gridded method.
        Preconditions.checkNotNull(p_NetCDFFile, "argument cannot be null.");
        Preconditions.checkNotNull(p_Variable, "argument cannot be null.");
        // Throws if the start index is after the end index
        Range.closed(p_StartDateIndex, p_EndDateIndex);

        Double min = Double.MAX_VALUE;
        Double max = -Double.MAX_VALUE;
        List<Dimension> dims = p_Variable.getDimensions();
        // For example, shape [24, 100000] gives time dimension 0 with 24 steps and cell dimension
        // 1. Shape [100000] gives timeSize -1.
        int timeDim = dims.size() > 1 ? 0 : -1;
        int timeSize = dims.size() > 1 ? dims.get(0).getLength() : -1;
        if (timeSize <= 0) {
            // For data without time, the requested indices are replaced by 0, so the loop runs
            // exactly once and stores under ATEMPORAL_KEY.
            p_EndDateIndex = ATEMPORAL_KEY;
            p_StartDateIndex = ATEMPORAL_KEY;
        }

        int cellsDim = dims.size() - 1;
        int cellsSize = dims.get(cellsDim).getLength();

        // if we don't render all the dates in .nc file, we should calculate the minMax, we can't rely on min max attribute of the file
        if (timeSize > 0 && (p_StartDateIndex != 0 || p_EndDateIndex != timeSize - 1)) {
            p_MinMax.remove(MIN_MAX_ATTRIBUTE_KEY);
        } else {
            Optional<MinMax> minMax = findMinMaxAttributes(p_NetCDFFile, p_Variable, p_MinMax);
            if (minMax.isPresent()) {
                return minMax.get();
            }
        }

        // An earlier result for data without time is reused without reading again.
        if (timeSize <= 0 && p_MinMax.containsKey(ATEMPORAL_KEY)) {
            return p_MinMax.get(ATEMPORAL_KEY);
        }

        // Cells per chunk: 4096 * 4096 = 16,777,216. For example, 40,000,000 cells give
        // ceil(40,000,000 / 16,777,216) = 3 chunks, of 16,777,216, 16,777,216 and 6,445,568 cells.
        int cellChunkSize = CHUNK_SIZE * CHUNK_SIZE;
        int numChunks = 1;

        int numDays = timeSize > 0 ? p_EndDateIndex - p_StartDateIndex + 1 : 1;
        int totalWork = numDays;
        // Chunk reading might be needed if we are dealing with > a certain number of cells
        boolean shouldReadInChunks = cellsSize > cellChunkSize;
        if (shouldReadInChunks) {
            numChunks = (int) Math.ceil(cellsSize / ((double) cellChunkSize));
            totalWork = totalWork * numChunks;
        }
        if (p_Monitor != null) {
            Logging.beginTask(p_Monitor, MESSAGE_CALCULATING_MIN_MAX_DATA_VALUES, totalWork);
        }

        if (p_Monitor != null && p_Monitor.isCanceled()) {
            return new MinMax(Double.NaN, Double.NaN);
        }

        int[] origin = p_Variable.getShape();
        int[] size = p_Variable.getShape();
        setZeroes(origin);

        Number fillValue = NetcdfVarReader.getFillValue(p_Variable);

        for (int i = p_StartDateIndex; i <= p_EndDateIndex; i++) {
            if (p_Monitor != null && p_Monitor.isCanceled()) {
                return new MinMax(Double.NaN, Double.NaN);
            }
            // A cached step still advances progress by its share of work.
            if (p_MinMax.containsKey(i)) {
                // We are in a time-series otherwise we would not enter the loop
                if (p_Monitor != null) {
                    if (!shouldReadInChunks) {
                        p_Monitor.worked(1);
                    } else {
                        p_Monitor.worked(numChunks);
                    }
                }
                continue;
            }
            try {
                // Only time-varying data narrows the first dimension to one step.
                if (timeSize > 0) {
                    origin[timeDim] = i;
                    size[timeDim] = 1;
                }

                // This is the normal operation scenario
                if (!shouldReadInChunks) {
                    Array arrayData = NetcdfVarReader.readData(p_NetCDFFile, NetcdfUtil.getName(p_Variable), origin, size);
                    MinMax minMax = MAMathgetMinMaxSkipMissingData(arrayData, fillValue.doubleValue());
                    if (p_Monitor != null) {
                        p_Monitor.worked(1);
                    }
                    p_MinMax.put(timeSize > 0 ? i : ATEMPORAL_KEY, minMax);
                } else {
                    // Large grid scenario where we need to read it in chunks

                    int[] chunkSize = p_Variable.getShape();
                    // Chunk shape is 1 along time (when present), the chunk length along cells,
                    // and full length elsewhere.
                    if (timeSize > 0) {
                        chunkSize[timeDim] = 1;
                        chunkSize[cellsDim] = cellChunkSize;
                    } else {
                        chunkSize[cellsDim] = cellChunkSize;
                    }

                    origin[cellsDim] = 0;
                    MinMax minMax = new MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);
                    // The origin steps by the size actually read, and Math.min clips the last
                    // chunk to the cells that remain.
                    for (int j = 0; j <= cellsSize; j = j + cellChunkSize) {
                        chunkSize[cellsDim] = Math.min(cellChunkSize, size[cellsDim] - j);
                        Array arrayData = NetcdfVarReader.readData(p_NetCDFFile, NetcdfUtil.getName(p_Variable), origin, chunkSize);
                        final MinMax tmpMinMax = MAMathgetMinMaxSkipMissingData(arrayData, fillValue.doubleValue());
                        origin[cellsDim] += chunkSize[cellsDim];

                        // Handle cancel
                        if (p_Monitor != null && p_Monitor.isCanceled()) {
                            return new MinMax(Double.NaN, Double.NaN);
                        }
                        // Intrum worked on progress monitor
                        if (p_Monitor != null) {
                            p_Monitor.worked(1);
                        }
                        minMax.min = min(minMax.min, tmpMinMax.min);
                        minMax.max = max(minMax.max, tmpMinMax.max);
                    }

                    p_MinMax.put(timeSize > 0 ? i : ATEMPORAL_KEY, minMax);
                }
            } catch (Exception p_Ex) {
                // The wrapped message names the range and the failing index, to locate the read
                // that broke.
                throw new Exception(MoreObjects.toStringHelper("Couldn't calculate min, max. ")
                        .add("file", p_NetCDFFile.getLocation())
                        .add("variable", NetcdfUtil.getName(p_Variable))
                        .add("startIndex", p_StartDateIndex)
                        .add("endIndex", p_EndDateIndex)
                        .add("currentIndex", i)
                        .toString(), p_Ex);
            }
        }

        if (timeSize > 0) {
            // Reduces over the whole requested range from the map, including steps cached by
            // earlier calls.
            for (int i = p_StartDateIndex; i <= p_EndDateIndex; i++) {
                min = min(min, p_MinMax.get(i).min);
                max = max(max, p_MinMax.get(i).max);
            }
        } else {
            min = p_MinMax.get(ATEMPORAL_KEY).min;
            max = p_MinMax.get(ATEMPORAL_KEY).max;
        }

        // Leftover seed values mean no real value was seen, so a NaN pair is returned.
        if (isNumber(min) && isNumber(max)) {
            return new MinMax(min, max);
        }
        return new MinMax(Double.NaN, Double.NaN);
    }

    /**
     * Formats the variable's name followed by each dimension's name and length, for example "temp
     * {time=24, lat=180}".
     */
    public static String getVariableToString(final Variable p_Variable) {
        return getVariableToStringTransformer().apply(p_Variable);
    }

    /**
     * Returns a new stateless Guava Function on each call, suitable for transforming lists of
     * variables.
     */
    public static Function<Variable, String> getVariableToStringTransformer() {
        return new Function<Variable, String>() {

            @Override
            public String apply(final Variable p_Var) {
                // The variable name plus a space is used as the helper's class name, so the
                // dimensions print inside the braces after it.
                MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(new StringBuilder(String.valueOf(NetcdfUtil.getName(p_Var))).append(" ").toString());
                for (Dimension dim : p_Var.getDimensionsAll()) {
                    helper.add(NetcdfUtil.getName(dim), dim.getLength());
                }

                return helper.toString();
            }
        };
    }

    private static boolean isNumber(final double p_Value) {
        // Rejects NaN and the two seed values used by the reductions. A real value of exactly plus
        // or minus Double.MAX_VALUE is therefore also treated as no value.
        if (Double.isNaN(p_Value) || Objects.equal(-Double.MAX_VALUE, p_Value) || Objects.equal(Double.MAX_VALUE, p_Value)) {
            return false;
        }
        return true;
    }

    /**
     * An existing local file is never remote. For any other path, an OPeNDAP open is attempted,
     * and only a successful open returns true; an IOException returns false.
     */
    public static boolean isRemoteDataset(final String p_Path) {
        File file = new File(p_Path);
        if (file.exists()) {
            return false;
        }
        try (NetcdfFile ncFile = new DODSNetcdfFile(p_Path)) {

        } catch (IOException ioe) {
            return false;
        }
        return true;
    }

    /**
     * Visits every element. Elements flagged by Numbers.isFillValue are skipped, as are elements
     * equal to p_MissingValue under Doubles.compare, so a NaN missing value matches NaN elements.
     * If every element is skipped, the seeds (MAX_VALUE, -MAX_VALUE) are returned. NaN elements
     * never change min or max, because every comparison with NaN is false.
     */
    public static MinMax MAMathgetMinMaxSkipMissingData(final Array p_Array, final double p_MissingValue) {
        IndexIterator iter = p_Array.getIndexIterator();
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        while (iter.hasNext()) {
            Number valN = Number.class.cast(iter.getObjectNext());
            if (Numbers.isFillValue(valN)) {
                continue;
            }
            double val = valN.doubleValue();
            // Doubles.compare is used instead of ==: it treats NaN as equal to NaN and
            // distinguishes 0.0 from -0.0.
            if (Objects.equal(0, Doubles.compare(p_MissingValue, val))) {
                continue;
            }
            if (val > max) {
                max = val;
            }
            if (val < min) {
                min = val;
            }
        }
        return new MinMax(min, max);
    }

    private static double max(double p_A, double p_B) {
        // Do some special handling for NaNs, always default to the number and not return the NaN
        if (Double.isNaN(p_A)) {
            return p_B;
        } else if (Double.isNaN(p_B)) {
            return p_A;
        }
        return Math.max(p_A, p_B);
    }

    private static double min(double p_A, double p_B) {
        // Do some special handling for NaNs, always default to the number and not return the NaN
        if (Double.isNaN(p_A)) {
            return p_B;
        } else if (Double.isNaN(p_B)) {
            return p_A;
        }
        return Math.min(p_A, p_B);
    }

    /**
     * Combines many bounds with the NaN-tolerant helpers. An empty iterable, or one holding only
     * seeds or NaNs, returns a NaN pair.
     */
    public static MinMax minMax(Iterable<MinMax> p_MinMaxes) {
        Double min = Double.MAX_VALUE;
        Double max = -Double.MAX_VALUE;
        for (MinMax minMax : p_MinMaxes) {
            min = min(min, minMax.min);
            max = max(max, minMax.max);
        }
        if (isNumber(min) && isNumber(max)) {
            return new MinMax(min, max);
        }
        return new MinMax(Double.NaN, Double.NaN);
    }

    /**
     * Turns a copy of a shape into an all-zero origin, in place.
     */
    private static void setZeroes(int[] p_Array) {
        for (int i = 0; i < p_Array.length; i++) {
            p_Array[i] = 0;
        }
    }

}
