/*
 * Turns a data model's grid values into colored overlay images and tiled layers for display.
 * Callers first get a layout from getLayerImageConfig. It gives one pixel per cell for modest
 * structured grids, or a fixed 512 by 512 table that maps pixels to cells for large or
 * unstructured grids. That layout then goes to getLayerImage with a reprojection choice. Every
 * image path ends in plotArray, which maps each value through the model's ColorRamp into an ARGB
 * image and shares a static per-ramp cache of colors for integral values.
 * createTiledGroundOverlayLayer is a separate entry that picks the tiled overlay class for the
 * grid kind and coordinate system.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import gov.nasa.worldwind.geom.Sector;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Sectors;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.collect.Streams;
import gov.pelvovio.jem.internal.numbers.Numbers;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessGeometry;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.Dim;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.StructuredGrids;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.geotools.coverage.CoverageFactoryFinder;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.coverage.processing.CannotReprojectException;
import org.geotools.coverage.processing.Operations;
import org.geotools.coverage.util.FeatureUtilities;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.operation.transform.ProjectiveTransform;
import org.geotools.util.factory.GeoTools;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.opengis.metadata.spatial.PixelOrientation;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;

/**
 * Holds only static members: every method works from the IDataModel passed in, and the only shared
 * state is the color cache and the coverage factory.
 */
public class OverlayFactory {

    /**
     * Used only by the resampling path, to wrap a rendered native image as a coverage over the
     * model's native envelope.
     */
    private final static GridCoverageFactory GRID_COVERAGE_FACTORY =
            new GridCoverageFactory();

    /**
     * Receives the failures that the image paths catch and turn into a null image.
     */
    private final static Logger log =
            Logger.getLogger(OverlayFactory.class);

    // Cache of ColorRamp colors for fast color access.
    private static Cache<ColorRamp, Cache<Number, Integer>> s_RGBCache =
            CacheBuilder.newBuilder()
                    .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                    .maximumSize(8)
                    .weakKeys()
                    .build();

    /**
     * Renders the whole time slice at one pixel per cell. plotArray reads the array as
     * two-dimensional, so the array returned for a date must hold just the x and y axes, in the
     * same relative order as the grid's dimensions.
     */
    private static RenderedImage createCellMapImage(
            final IDataModel dataModel,
            final int date) throws IOException {
        Number fillValue = dataModel.getDataAccess().getFillValueNumber();
        Array dataArray = dataModel.getDataAccess().getDataArray(date);
        // Example: with X dimension index 2 and Y dimension index 1, xIsFirst is false, so x is
        // read from array position 1 and y from position 0.
        boolean xIsFirst = dataModel.getStructuredGridDataAccess()
                .getXDimensionIndex() < dataModel.getStructuredGridDataAccess()
                        .getYDimensionIndex();
        int xReducedPos = xIsFirst ? 0 : 1;
        int yReducedPos = xIsFirst ? 1 : 0;
        return plotArray(dataModel.getColorRamp(),
                dataArray,
                xReducedPos,
                yReducedPos,
                fillValue);
    }

    private static RenderedImage createSampledImage(
            final IDataModel dataModel,
            final int date,
            final SampledOverlayConfig overlayConfig) throws IOException {
        // Builds a width by height array where each pixel holds the value of the cell the
        // SampledOverlayConfig maps it to, or the fill value when no cell applies, then colors it.
        // Every mapped pixel costs one single-cell read, so a 512 by 512 layout means up to
        // 262,144 reads per date.
        Preconditions.checkNotNull(overlayConfig,
                "Overlay configuration is invalid.");
        int width = overlayConfig.getWidth();
        int height = overlayConfig.getHeight();

        Number fillValue = dataModel.getDataAccess().getFillValueNumber();

        // The element type is chosen from the fill value's class so that fill and data values can
        // share one array; a null fill value fails here on getClass.
        DataType dataType = NetcdfVarCreator.NcDataType.fromClassType(fillValue.getClass())
                .getDataType();
        // The shape is {width, height} with x first, which is why plotArray is later told that x
        // sits at position 0 and y at position 1.
        Array plotData = Array.factory(dataType, new int[] { width, height });

        Index index = plotData.getIndex();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // An empty index array means the layout has no cell for this pixel, so the pixel
                // keeps the fill value.
                Integer[] cellIndex = overlayConfig.get(x, y);

                Number value = fillValue;
                index.set(x, y);
                if (cellIndex.length > 0) {
                    switch (dataModel.getDataAccessType()) {
                        case STRUCTURED_GRID:
                            // Structured layouts hold the column and row in the Dim.X and Dim.Y
                            // slots; the value is read with a 1 by 1 window at that position.
                            Array cellData = dataModel.getDataAccess()
                                    .getDataArray(date,
                                            DimSpec.xy(
                                                    cellIndex[Dim.X.toIndex()]
                                                            .intValue(),
                                                    cellIndex[Dim.Y.toIndex()]
                                                            .intValue()),
                                            DimSpec.xy(1, 1));
                            value = (Number) cellData.getObject(0);
                            break;
                        case UNSTRUCTURED_GRID:
                            // Unstructured layouts hold a single cell index. Negative values mark
                            // pixels that no cell polygon covered, and those pixels keep the fill
                            // value.
                            if (cellIndex[0].intValue() >= 0) {
                                cellData = dataModel.getDataAccess()
                                        .getDataArray(date,
                                                DimSpec.cell(
                                                        cellIndex[0]
                                                        .intValue()),
                                                DimSpec.cell(1));
                                value = (Number) cellData.getObject(0);
                            }
                            break;
                        default:
                            throw new IllegalArgumentException(
                                    "Unknown data access type.");
                    }
                }
                plotData.setObject(index, value);
            }
        }

        return plotArray(dataModel.getColorRamp(),
                plotData,
                0,
                1,
                fillValue);
    }

    /**
     * Create a new layer image configuration based on the specified data model.
     */
    private static SampledOverlayConfig createSampledOverlayConfig(
            IDataModel dataModel) {

        // Both branches yield a fixed 512 by 512 layout regardless of grid size, so a sampled
        // image is always that size.
        final int width = 512;
        final int height = 512;
        SampledOverlayConfig config = new SampledOverlayConfig(width, height);

        int x, y;
        switch (dataModel.getDataAccessType()) {
        case STRUCTURED_GRID:

            double xSize = dataModel.getDataAccess().getXCoordinates().size();
            double ySize = dataModel.getDataAccess().getYCoordinates().size();

            // The steps put the first and last pixels on the first and last grid indices. Example:
            // 1024 columns over 512 pixels gives deltaX = 1023 / 511 ≈ 2.002. Pixel 0 then maps to
            // column 0, pixel 1 to round(2.002) = 2, and pixel 511 to round(1023.0) = 1023.
            double deltaX = (xSize - 1) / (width - 1);
            double deltaY = (ySize - 1) / (height - 1);

            double currY = 0;
            double currX = 0;
            for (y = 0; y < height; y++) {
                currX = 0;
                for (x = 0; x < width; x++) {
                    int currXInt = (int) Math.round(currX);
                    int currYInt = (int) Math.round(currY);
                    config.set(x, y, new Integer[] { currXInt, currYInt });
                    currX += deltaX;
                }
                currY += deltaY;
            }

            break;
        case UNSTRUCTURED_GRID:

            // This branch rasterizes the cell polygons themselves. Each cell is painted in a color
            // that encodes its index, and the pixels are then read back as the layout.
            final GridCoverageFactory gridCoverageFactory =
                    CoverageFactoryFinder.getGridCoverageFactory(
                            GeoTools.getDefaultHints());

            // This grayscale image carries no data. It only gives the coverage a 512 by 512 grid
            // over the native bounding envelope, from which the grid-to-world transform is taken.
            final BufferedImage gray = new BufferedImage(
                    width,
                    height,
                    BufferedImage.TYPE_BYTE_GRAY);
            Envelope2D bounds =
                    dataModel.getDataAccess().getBoundingEnvelopeNative();
            final GridCoverage2D gridCoverage2D =
                    gridCoverageFactory.create(
                            dataModel.getDataVariableName(),
                            gray,
                            bounds,
                            null,
                            null,
                            null);

            // The transform uses the upper-left pixel corner as reference, and its inverse maps
            // native coordinates to pixel coordinates of the 512 by 512 grid. A non-invertible
            // transform, such as one from an envelope with zero width or height, is rethrown
            // unchecked.
            final AffineTransform gridToWorldTransform =
                    new AffineTransform(
                            (AffineTransform) gridCoverage2D.getGridGeometry()
                                    .getGridToCRS2D(
                                            PixelOrientation.UPPER_LEFT));

            MathTransform worldToGridTransform = null;
            try {
                worldToGridTransform =
                        ProjectiveTransform.create(
                                gridToWorldTransform.createInverse());
            } catch (NoninvertibleTransformException e) {
                String message = "Unable to create world to grid transformation.";
                throw new RuntimeException(message, e);
            }

            // A new TYPE_INT_ARGB image starts with every pixel at 0, which is how uncovered
            // pixels are told apart from painted ones below.
            final BufferedImage image =
                    new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D graphics = image.createGraphics();

            // Paint each cell with a color encoding its cell index + 1.
            Stream<DataAccessGeometry> geometries =
                    dataModel.getUnstructuredGridDataAccess()
                            .newGeometryQuery()
                            .execute();
            // Cells are painted in stream order, so where polygons overlap, the cell drawn last
            // owns the pixel.
            for (DataAccessGeometry daGeometry : Streams.toIterable(
                    geometries)) {
                // java.awt.Color(int) keeps only the low 24 bits and makes the color opaque, so
                // cell k becomes pixel 0xFF000000 | (k + 1). The +1 keeps cell 0 from decoding to
                // the zero that the read-back treats as no cell.
                final Color color =
                        new Color(daGeometry.getCellIndex().cell() + 1);
                graphics.setColor(color);
                final Geometry geometry = daGeometry.getGeometry();
                // Multi-part geometries are split into polygons, and every part is filled in the
                // same cell color.
                List<Polygon> polygons = Geometries.getPolygons(geometry);
                for (Polygon polygon : polygons) {
                    try {
                        java.awt.Polygon awtPolygon =
                                FeatureUtilities.convertPolygon(
                                        polygon,
                                        worldToGridTransform);
                        graphics.fillPolygon(awtPolygon);
                    } catch (TransformException e) {
                        String message = "Unable to transform feature polygon for plotting.";
                        // The geometry stream is closed before rethrowing, so it is released when
                        // painting stops partway.
                        geometries.close();
                        throw new RuntimeException(message, e);
                    }
                }
            }
            geometries.close();
            graphics.dispose();

            // Package as plot data.

            final DataBufferInt dataBufferInt =
                    (DataBufferInt) image.getRaster().getDataBuffer();
            // The backing int array is read directly. For TYPE_INT_ARGB, each entry is one
            // 0xAARRGGBB pixel, row by row from the top, matching the y-outer, x-inner loop below.
            final int[] imgData = dataBufferInt.getData();
            int imgDataIndex = 0;
            for (y = 0; y < height; y++) {
                for (x = 0; x < width; x++) {
                    // Flipping the alpha bits recovers k + 1 from painted pixels. Example: cell 5
                    // was painted as 0xFF000006, which gives 6 and then index 5. An unpainted
                    // pixel 0 becomes 0xFF000000, a negative int, so its stored index is negative
                    // and createSampledImage uses the fill value for it.
                    int cellIndex = imgData[imgDataIndex++] ^ 0xff000000;
                    config.set(x, y, new Integer[] {
                            cellIndex == 0 ? -1 : cellIndex - 1
                    });
                }
            }

            break;
        default:
            throw new IllegalArgumentException("Unknown data access type.");
        }

        return config;
    }

    /**
     * Create a tiled ground overlay layer.
     *
     * @param name
     *            the layer name
     * @param cacheFolder
     *            the name of the folder to store the cached layer data
     * @param dataModel
     *            the data model
     * @param dateIndex
     *            the date index
     * @param numLevels
     *            the number of levels
     * @param levelZeroDelta
     *            the level zero tile delta
     */
    public static TiledOverlay createTiledGroundOverlayLayer(String name,
            String cacheFolder,
            IDataModel dataModel,
            Integer dateIndex,
            Integer numLevels,
            Double levelZeroDelta) {

        // Each branch builds a tiled overlay with 128 by 128 pixel tiles and passes the caller's
        // date, level count and level-zero delta through unchanged. Only the class differs, by
        // grid kind and, for structured grids, by whether the native CRS is lat/long.
        switch (dataModel.getDataAccessType()) {
        case STRUCTURED_GRID:

            if (dataModel.getDataAccess().getCRS().isLatLong()) {

                return new StructuredGridGeographicTiledOverlay(name,
                        cacheFolder,
                        new Dimension(128, 128),
                        dataModel.getStructuredGridDataAccess(),
                        dataModel.getColorRamp(),
                        dateIndex,
                        numLevels,
                        levelZeroDelta,
                        0.0);

            } else {

                return new StructuredGridProjectedTiledOverlay(name,
                        cacheFolder,
                        new Dimension(128, 128),
                        dataModel.getStructuredGridDataAccess(),
                        dataModel.getColorRamp(),
                        dateIndex,
                        numLevels,
                        levelZeroDelta,
                        0.0);

            }

        case UNSTRUCTURED_GRID:

            return new UnstructuredGridTiledOverlay(name,
                    cacheFolder,
                    new Dimension(128, 128),
                    dataModel.getUnstructuredGridDataAccess(),
                    dataModel.getColorRamp(),
                    dateIndex,
                    numLevels,
                    levelZeroDelta,
                    0.0);

        default:
            throw new IllegalArgumentException("Unknown data access type.");
        }
    }

    /**
     * Get a plot image for the given data source, date, and configuration.
     *
     * @param dataModel
     *            the data model
     * @param date
     *            the date index
     * @param overlayConfig
     *            the configuration
     * @return the image if successfully created or null if an error occurs
     */
    private static synchronized RenderedImage getLayerImage(
            final IDataModel dataModel,
            final int date,
            final OverlayConfig overlayConfig) {

        // Renders in the data's native layout with no reprojection. The method is static
        // synchronized, so only one such render runs at a time across threads. Structured grids
        // accept CELLMAP or SAMPLED configs; unstructured grids accept only SAMPLED. A SAMPLED
        // type whose object is not a SampledOverlayConfig fails the cast with ClassCastException.
        // Only IOException is caught and turned into a logged null; the IllegalArgumentExceptions
        // reach the caller.
        RenderedImage image = null;

        DataAccessType dataAccessType = dataModel.getDataAccessType();
        OverlayType overlayType = overlayConfig.getType();

        try {

            if (Objects.equal(dataAccessType, DataAccessType.STRUCTURED_GRID)) {

                if (Objects.equal(overlayType, OverlayType.CELLMAP)) {

                    image = createCellMapImage(dataModel, date);

                } else if (Objects.equal(overlayType, OverlayType.SAMPLED)) {

                    image = createSampledImage(dataModel,
                            date,
                            SampledOverlayConfig.class.cast(overlayConfig));

                } else {
                    throw new IllegalArgumentException(
                            "Unknown overlay config type: " + overlayType);
                }

            } else if (Objects.equal(dataAccessType,
                    DataAccessType.UNSTRUCTURED_GRID)) {

                if (Objects.equal(overlayType, OverlayType.CELLMAP)) {

                    String message = "Unable to create overlay for %s using %s.";
                    throw new IllegalArgumentException(
                            String.format(message,
                                    dataAccessType,
                                    overlayType));

                } else if (Objects.equal(overlayType, OverlayType.SAMPLED)) {

                    image = createSampledImage(dataModel,
                            date,
                            SampledOverlayConfig.class.cast(overlayConfig));

                } else {

                    throw new IllegalArgumentException(
                            "Unknown overlay config type: " + overlayType);

                }

            } else {
                throw new IllegalArgumentException(
                        "Unknown data access type: " + dataAccessType);
            }

        } catch (IOException e) {

            // toStringHelper uses the given text as its class-name prefix, so the logged message
            // is that sentence followed by the model, date and config in braces.
            String message =
                    MoreObjects.toStringHelper("Unable to plot image overlay. ")
                            .add("model", dataModel)
                            .add("dateIndex", date)
                            .add("config", overlayConfig)
                            .toString();
            log.error(message, e);

            return null;
        }

        return image;
    }

    /**
     * Get a plot image for the given data source, date, and configuration.
     *
     * @param dataModel
     *            the data model
     * @param date
     *            the date index
     * @param overlayConfig
     *            the configuration
     * @param reprojectionType
     *            the way in which reprojection is dealt with (NONE is normal of
     *            data layers)
     */
    public static RenderedImage getLayerImage(
            final IDataModel dataModel,
            final int date,
            final OverlayConfig overlayConfig,
            final ImageReprojectionType reprojectionType)
            throws CannotReprojectException, TransformException {
        // NONE renders natively. COORDINATE_TRANFORMATION samples an even lat/lon grid and looks
        // up native cells. GRID_COVERAGE_RESAMPLE renders natively and lets GeoTools warp the
        // result. A null result means a read or plot failure was logged along the way.
        switch (reprojectionType) {
        case COORDINATE_TRANFORMATION:
            return getLayerImageCoordinateTransformation(dataModel,
                    date,
                    overlayConfig);
        case GRID_COVERAGE_RESAMPLE:
            return getLayerImageGridCoverageResample(dataModel,
                    date,
                    overlayConfig);
        case NONE:
            return getLayerImage(dataModel, date, overlayConfig);
        default:
            throw new IllegalArgumentException(
                    "Unhandled reprojection type: " + reprojectionType);
        }
    }

    /**
     * Create a new layer image configuration based on the specified data model.
     */
    public static OverlayConfig getLayerImageConfig(IDataModel dataModel) {

        // Structured grids below 16,777,216 cells (1024 * 1024 * 16) get one pixel per cell; at or
        // above that they use the fixed 512 by 512 sampled layout. Example: 4000 by 4000 is
        // 16,000,000 cells and gets a 4000 by 4000 pixel layout, while 4096 by 4096 reaches the
        // limit exactly and is sampled. Unstructured grids always get the sampled layout, built by
        // rasterizing polygons.
        OverlayConfig config = null;

        switch (dataModel.getDataAccessType()) {
        case STRUCTURED_GRID:

            int xSize = dataModel.getDataAccess().getXCoordinates().size();
            int ySize = dataModel.getDataAccess().getYCoordinates().size();

            if (xSize * ySize >= 1024 * 1024 * 16) {

                config = createSampledOverlayConfig(dataModel);

            } else {

                config = new PixelPerCellOverlayConfig(xSize, ySize);

            }

            break;

        case UNSTRUCTURED_GRID:

            config = createSampledOverlayConfig(dataModel);

            break;

        default:
            throw new IllegalArgumentException("Unknown data access type.");
        }

        return config;
    }

    /**
     * Get a plot image for the given structured grid data source, date, and
     * configuration by transforming lat/lon sample coordinates into the native
     * coordinate system.
     *
     * @param dataModel
     *            the data model
     * @param date
     *            the date index
     * @param overlayConfig
     *            the configuration
     */
    private static RenderedImage getLayerImageCoordinateTransformation(
            final IDataModel dataModel,
            final Integer date,
            final OverlayConfig overlayConfig) throws TransformException {

        // Produces an image on an even lat/lon grid over the data's lat/lon bounds. Each pixel's
        // lon/lat is converted to native coordinates when the CRS is projected, the native index
        // on each axis is looked up, and that cell's value is read. Only width and height come
        // from the config, so any OverlayConfig type works here.
        Preconditions.checkNotNull(overlayConfig,
                "Overlay configuration is invalid.");
        int width = overlayConfig.getWidth();
        int height = overlayConfig.getHeight();

        // Get reference to necessary objects.

        final DataAccess dataAccess = dataModel.getDataAccess();
        // Cell values are read at the date index passed in; this value is used for every
        // read below and in the failure message.
        final Integer dateIndex = date;
        final ColorRamp colorRamp = dataModel.getColorRamp();

        // Determine lat/lon bounding info.

        final Sector sector =
                Sectors.toSector(dataAccess.getBoundingEnvelopeLatLon());
        // Dividing by width - 1 puts the first and last columns exactly on the sector's west and
        // east edges. Example: a sector from -81 to -80 degrees over 512 columns gives 1/511 ≈
        // 0.00196 degrees per step.
        double deltaLon =
                (sector.getMaxLongitude().degrees
                        - sector.getMinLongitude().degrees)
                        / (width - 1);
        double deltaLat =
                (sector.getMaxLatitude().degrees
                        - sector.getMinLatitude().degrees)
                        / (height - 1);

        // Get the area data source array.

        final Number fillValue = dataAccess.getFillValueNumber();

        final DataType dataType = NetcdfVarCreator.NcDataType.fromClassType(fillValue.getClass())
                .getDataType();
        final Array plotData =
                Array.factory(dataType, new int[] { width, height });

        final Index index = plotData.getIndex();

        // Calculate cell index plot data.

        final double[] yCoords =
                (double[]) dataAccess.getCoordinatesAs1DJavaArray(double.class,
                        Dim.Y);
        final double[] xCoords =
                (double[]) dataAccess.getCoordinatesAs1DJavaArray(double.class,
                        Dim.X);

        // Lookups search the full coordinate arrays; the upper bounds equal the array lengths.
        int xMinIndex = 0;
        int xMaxIndex = xCoords.length;
        int yMinIndex = 0;
        int yMaxIndex = yCoords.length;

        // Create coordinate transformer.

        final CRSTransformer ll2n;
        // A lat/long native CRS needs no transform and leaves ll2n null. The sample loop and the
        // later JTS.xform call both test for that null.
        if (dataAccess.getCRS().isLatLong()) {
            ll2n = null;
        } else {
            ll2n = dataAccess.getCRSTransformer();
        }

        // Check for longitude range adjustment needs.

        final boolean adjustLon =
                dataAccess.getCRS().isLatLong()
                        && dataAccess.getBoundingEnvelopeNative()
                                .getMaxX() > 180;

        // Calculate coordinate plot data.

        int xFormPosition = 0;
        // Sample points are stored as interleaved lon, lat pairs (x then y), width * height of
        // them in row order, so the whole grid can be transformed in place with one JTS.xform
        // call. Rows start at the sector's north edge and step south, so image row 0 is the
        // northern edge.
        double[] xform = new double[height * width * 2];

        double currLat = sector.getMaxLatitude().degrees;
        for (int y = 0; y < height; y++) {
            double currLon = sector.getMinLongitude().degrees;
            for (int x = 0; x < width; x++) {
                if (ll2n != null) {
                    xform[xFormPosition++] = currLon;
                    xform[xFormPosition++] = currLat;
                } else if (adjustLon) {
                    // Lat/long grids stored with 0 to 360 longitudes, detected by a native max x
                    // above 180, get sample longitudes wrapped into that range. Example: -80
                    // becomes (-80 + 360) % 360 = 280, and 10 stays 10.
                    xform[xFormPosition++] = (currLon + 360) % 360;
                    xform[xFormPosition++] = currLat;
                } else {
                    xform[xFormPosition++] = currLon;
                    xform[xFormPosition++] = currLat;
                }
                currLon += deltaLon;
            }
            currLat -= deltaLat;
        }

        if (ll2n != null) {
            // Converts every pair in place from lat/lon to the native CRS. Afterwards the array
            // holds native x, y in the same slots as before.
            JTS.xform(ll2n.getLatLonToNative()
                    .getTransform(),
                    xform,
                    xform);
        }

        xFormPosition = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final Integer[] indices = { -1, -1 };
                final double cX = xform[xFormPosition];
                final double cY = xform[xFormPosition + 1];
                final Double[] coords = { cX, cY };
                xFormPosition += 2;
                // Each axis is looked up on its own against its 1-D coordinate array. A negative
                // index on either axis means the point falls outside the grid, and the pixel keeps
                // the fill value.
                indices[Dim.X.toIndex()] =
                        StructuredGrids.getCoordinateIndex(
                                xCoords,
                                coords[Dim.X.toIndex()],
                                xMinIndex,
                                xMaxIndex);
                indices[Dim.Y.toIndex()] =
                        StructuredGrids.getCoordinateIndex(
                                yCoords,
                                coords[Dim.Y.toIndex()],
                                yMinIndex,
                                yMaxIndex);

                Number value = fillValue;
                index.set(x, y);
                if (indices[Dim.X.toIndex()].intValue() >= 0
                        && indices[Dim.Y.toIndex()].intValue() >= 0) {
                    // Check for y-coordinate ascending.
                    int xIndex = indices[Dim.X.toIndex()];
                    int yIndex = indices[Dim.Y.toIndex()];
                    // When y coordinates ascend, the found row index is mirrored before reading.
                    // Example: with 100 rows, found index 10 reads row 89.
                    if (dataAccess.hasYCoordsAscending()) {
                        yIndex = dataAccess.getYCoordinates()
                                .size()
                                - indices[Dim.Y.toIndex()] - 1;
                    }
                    // There is one 1 by 1 read per covered pixel, so the cost grows with width *
                    // height rather than with grid size.
                    final Array cellData =
                            dataAccess.getDataArray(dateIndex,
                                    DimSpec.xy(xIndex, yIndex),
                                    DimSpec.xy(1, 1));
                    value = (Number) cellData.getObject(0);
                }

                plotData.setObject(index, value);
            }
        }

        BufferedImage image = null;

        try {

            // On a plot failure only a log entry is written, and the method returns null; the
            // sampled values are discarded.
            image = plotArray(colorRamp, plotData, 0, 1, fillValue);

        } catch (IOException e) {

            String message =
                    MoreObjects.toStringHelper("Unable to plot image for structured grid array. ")
                            .add("dataAccess", dataAccess)
                            .add("dateIndex", dateIndex)
                            .add("fillValue", fillValue)
                            .add("width", width)
                            .add("height", height)
                            .toString();
            log.error(message, e);
        }

        return image;
    }

    /**
     * Get a plot image for the given data source, date, and configuration. This
     * method uses Geotools resampling for reprojection.
     *
     * @param dataModel
     *            the data model
     * @param date
     *            the date index
     * @param overlayConfig
     *            the configuration
     */
    private static RenderedImage getLayerImageGridCoverageResample(
            final IDataModel dataModel,
            final Integer date,
            final OverlayConfig overlayConfig) throws CannotReprojectException {

        // Renders the native image first; a null there, meaning the read or plot failed, is passed
        // straight back. The date is unboxed, so a null date throws NullPointerException.
        RenderedImage nativeImage =
                getLayerImage(dataModel, date.intValue(), overlayConfig);
        if (nativeImage == null) {
            return null;
        }

        Envelope2D envelope =
                dataModel.getDataAccess().getBoundingEnvelopeNative();
        // The native image is spread evenly over the native bounding envelope, so the resampled
        // result is placed correctly only if the image covers exactly those bounds.
        GridCoverage2D nativeGridCoverage =
                GRID_COVERAGE_FACTORY.create(dataModel.getDataVariableName(),
                        nativeImage,
                        envelope);

        RenderedImage renderedImage = null;

        // GeoTools resamples the coverage into the lat/lon CRS taken from the model's CRS
        // transformer; failures surface as CannotReprojectException.
        GridCoverage2D latlonGridCoverage =
                (GridCoverage2D) Operations.DEFAULT
                        .resample(nativeGridCoverage,
                                dataModel.getDataAccess()
                                        .getCRSTransformer()
                                        .getLatLonCerpCRS()
                                        .getGeotoolsCRS());
        renderedImage = latlonGridCoverage.getRenderedImage();

        return renderedImage;
    }

    /**
     * Colors a two-dimensional array into an ARGB image w pixels wide and h high, where w and h
     * are the array's extents at xIndexPosition and yIndexPosition. Pixels are filled row by row
     * from the top, so array row 0 along y becomes the image's top row. Values with no matching
     * ColorItem become 0, a fully transparent pixel.
     */
    static BufferedImage
            plotArray(final ColorRamp colorRamp, // TODO Clean up yIndexPosition
                                                 // > xIndexPosition argument
                    final Array data,
                    final int xIndexPosition,
                    final int yIndexPosition,
                    final Number fillValue)
                    throws IOException {

        final Cache<Number, Integer> rgbCache;
        try {

            // Gets or builds one value-to-ARGB cache per ColorRamp. The outer cache uses weak
            // keys, so ramps are matched by identity and at most 8 are kept at once. Each inner
            // cache holds up to 4096 values.
            rgbCache = s_RGBCache.get(colorRamp, new Callable<Cache<Number, Integer>>() {

                @Override
                public Cache<Number, Integer> call() throws Exception {
                    return CacheBuilder.newBuilder()
                            .concurrencyLevel(1)
                            .maximumSize(1024 * 4)
                            .build();
                }

            });

        } catch (ExecutionException e) {

            throw new IOException("Unable to get color ramp cache.", e);
        }

        // Example: a shape of {300, 200} with xIndexPosition 1 and yIndexPosition 0 gives an image
        // 200 wide and 300 high.
        final int w = data.getShape()[xIndexPosition];
        final int h = data.getShape()[yIndexPosition];
        final Index index = data.getIndex();

        final BufferedImage image = new BufferedImage(w,
                h,
                BufferedImage.TYPE_INT_ARGB);
        final DataBufferInt dataBufferInt =
                (DataBufferInt) image.getRaster().getDataBuffer();
        final int[] imgData = dataBufferInt.getData();

        Boolean isFloating = null;

        int i = 0;
        for (int y = 0; y < h; y++) {

            for (int x = 0; x < w; x++) {

                // When y comes before x in the array, the index is set as (y, x), otherwise as (x,
                // y), so one loop serves both layouts.
                int v0 = yIndexPosition < xIndexPosition ? y : x;
                int v1 = yIndexPosition < xIndexPosition ? x : y;

                final Number value =
                        (Number) data.getObject(index.set(v0, v1));

                // The numeric kind is decided once, from the first value, and applied to the whole
                // array, since all elements share the array's type.
                if (isFloating == null) {
                    isFloating = Numbers.isFloatingPoint(value);
                }

                int rgb = 0;

                // Floating-point values go to the ramp for every pixel and are never cached; only
                // integral values, which repeat exactly, use the per-ramp cache.
                if (isFloating) {

                    final Optional<ColorItem> colorItemForValue =
                            colorRamp.getColorItemForValue(value, fillValue);
                    if (colorItemForValue.isPresent()) {
                        rgb = colorItemForValue.get()
                                .getColor()
                                .getRGB();
                    }

                } else {

                    try {

                        // A cache miss computes the color from the ramp and stores it, including
                        // the 0 for values with no color item, so repeated unmatched values also
                        // skip the ramp lookup.
                        rgb = rgbCache.get(value, new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                final Optional<ColorItem> colorItemForValue =
                                        colorRamp.getColorItemForValue(value,
                                        fillValue);
                                if (colorItemForValue.isPresent()) {
                                    return colorItemForValue.get()
                                            .getColor()
                                            .getRGB();
                                }
                                return 0;
                            }
                        });

                    } catch (ExecutionException e) {
                        // A failed lookup is logged, and the pixel stays 0 (transparent) instead
                        // of stopping the image.
                        String message = "Unable to get color for value.";
                        log.error(message, e);
                    }

                }

                // getRGB returns 0xAARRGGBB, which is the TYPE_INT_ARGB storage format, so writing
                // into the backing int array sets the pixel directly; i advances in the same
                // row-major order.
                imgData[i] = rgb;

                i++;
            }
        }

        return image;
    }
}
