/*
 * Draws a DataAccess grid as a World Wind tiled image layer. retrieveTexture hands each tile to a
 * TiledImageRetriever whose function calls generateTexture, reads the returned bytes with ImageIO,
 * and stores the resulting texture data in the tile cache. generateTexture returns stored file
 * bytes when the data file store already has the tile. Otherwise it has the subclass draw a new
 * image, writes that image as a PNG into the store, and returns those PNG bytes. The X/Y
 * coordinate arrays sit in a static map shared by all instances; they are loaded at construction
 * and removed on dispose, and generateTexture returns null once they are gone.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import gov.nasa.worldwind.Configuration;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.BasicTiledImageLayer;
import gov.nasa.worldwind.layers.TextureTile;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.retrieve.Retriever;
import gov.nasa.worldwind.util.TileKey;
import gov.pelvovio.everview.dataviewer.util.Sectors;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.util.IDisposable;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.Dim;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.geotools.util.WeakHashSet;
import org.opengis.referencing.operation.TransformException;
import org.perf4j.StopWatch;

import worldwind.contrib.layers.IPreloadableLayer;

/**
 * Wrap a DataAccess object in a TiledImageLayer.
 */
public abstract class TiledOverlay extends BasicTiledImageLayer implements IPreloadableLayer,
    IDisposable
{
    protected final ColorRamp m_ColorRamp;
    protected final DataAccess m_DataAccess;
    /**
     * Used here only in log messages.
     */
    protected final Integer m_DateIndex;
    /**
     * True only when the CRS is lat/long and the native envelope's max X exceeds 180; it is set
     * here for subclasses.
     */
    protected final Boolean m_AdjustLon;
    /**
     * Key into s_Coordinates; layers that produce the same key share one coordinate entry.
     */
    protected final String m_CoordinatesKey;
    private static final Logger log = Logger.getLogger(TiledOverlay.class.getName());
    private final String m_Name;
    /**
     * Holds level-zero tiles that have not yet been passed to assembleTiles; each tile leaves the
     * set on its first pass.
     */
    private final WeakHashSet<TextureTile> m_LevelZeroTilesNotRendered;
    private final Function<TextureTile, ByteBuffer> m_TextureCreator;
    /**
     * Running total of createImageForTile time in milliseconds; it is logged only when dispose
     * fails.
     */
    private long m_ImageGenerateTimeMS;
    /**
     * Shared across every instance and thread, hence the concurrent map.
     */
    private static final Map<String, ModelCoordinates> s_Coordinates =
        Maps.newConcurrentMap();
    /**
     * Number of live layers using each key in s_Coordinates.
     */
    private static final Map<String, Integer> s_CoordinateUsers = Maps.newConcurrentMap();
    private boolean m_CoordinatesReleased;

    // ::::::::::::::::: GETTERS ::::::::::::::::::::::::::::

    protected static double[] getXCoordinates(String p_Key) {
        // Throws NullPointerException when no entry exists for the key, for example after dispose
        // has removed it.
        return s_Coordinates.get(p_Key).xCoords;
    }

    protected static double[] getYCoordinates(String p_Key) {
        return s_Coordinates.get(p_Key).yCoords;
    }

    /**
     * Create a level set for a tiled layer. These simply describe the range of
     * geographic sizes of the tiles (particularly as a function of their level
     * location in the pyramid).
     * 
     * @param p_CacheName
     *            unique name for tile
     * @param p_TileDimension
     *            dimension of the tile
     * @param p_BoundingSector
     *            region to tile
     * @param p_NumLevels
     *            number of resolution levels
     * @param p_LevelZeroDelta
     *            size in degrees of the level zero tiles
     * @return LevelSetExt object representing the level set.
     */
    private static LevelSetExt makeLevels(String p_CacheName, Dimension p_TileDimension,
            Sector p_BoundingSector, int p_NumLevels, double p_LevelZeroDelta)
    {
        // The LevelSetExt is built only from these parameters; for example, a level-zero delta of
        // 36 gives tiles of 36° by 36° at level 0.
        AVList params = new AVListImpl();
        params.setValue("gov.nasa.worldwind.avkey.DataCacheNameKey", p_CacheName);
        params.setValue("gov.nasa.worldwind.avkey.ServiceURLKey", "*");
        params.setValue("gov.nasa.worldwind.avkey.DatasetNameKey", "*");
        params.setValue("gov.nasa.worldwind.avkey.FormatSuffixKey", FileExtension.PNG.getDotExtension());
        params.setValue("gov.nasa.worldwind.avkey.TileWidthKey", p_TileDimension.width);
        params.setValue("gov.nasa.worldwind.avkey.TileHeightKey", p_TileDimension.height);
        params.setValue("gov.nasa.worldwind.avkey.NumLevels", p_NumLevels);
        // Zero empty levels means level 0 already holds drawn tiles.
        params.setValue("gov.nasa.worldwind.avkey.NumEmptyLevels", 0);
        params.setValue("gov.nasa.worldwind.avkey.LevelZeroTileDelta", new LatLon(Angle.fromDegrees(p_LevelZeroDelta),
                Angle.fromDegrees(p_LevelZeroDelta)));
        params.setValue("gov.nasa.worldwind.avKey.Sector", p_BoundingSector);
        params.setValue("gov.nasa.worldwind.avkey.MaxAbsentTileAttempts",
                Pref.MAX_ABSENT_TILE_ATTEMPTS.getInteger());
        params.setValue("gov.nasa.worldwind.avkey.MinAbsentTileCheckInterval",
                Pref.MIN_ABSENT_TILE_CHECK_INTERVAL.getInteger());

        return new LevelSetExt(params);
    }

    private static ByteBuffer toByteBuffer(BufferedImage p_Image) {
        // getRGB returns packed ARGB ints in row-major order, with scanline stride equal to the
        // width.
        int[] pixels = new int[p_Image.getWidth() * p_Image.getHeight()];
        p_Image.getRGB(0, 0, p_Image.getWidth(), p_Image.getHeight(), pixels, 0, p_Image.getWidth());
        ByteBuffer buffer = ByteBuffer.allocate(p_Image.getWidth() * p_Image.getHeight() * 4);

        for (int y = 0; y < p_Image.getHeight(); y++) {
            for (int x = 0; x < p_Image.getWidth(); x++) {
                int pixel = pixels[(y * p_Image.getWidth()) + x];
                // Reorders each pixel to R, G, B, A bytes, so 0x80FF0000 becomes FF 00 00 80; the
                // buffer therefore needs width×height×4 bytes.
                buffer.put((byte) ((pixel >> 16) & 0xFF));
                buffer.put((byte) ((pixel >> 8) & 0xFF));
                buffer.put((byte) (pixel & 0xFF));
                buffer.put((byte) ((pixel >> 24) & 0xFF));
            }
        }

        // flip() sets the limit to the bytes written and the position to 0, so readers start at
        // the first pixel.
        buffer.flip();

        return buffer;
    }

    @SuppressWarnings("resource")
    private static ByteBuffer toByteBuffer(File p_File) throws IOException {
        // The file length is cast to int, so the buffer size is whatever that cast yields.
        ByteBuffer buffer = ByteBuffer.allocate((int) p_File.length());

        try (final InputStream inputStream = Files.newInputStream(p_File.toPath())) {
            final ReadableByteChannel channel = Channels.newChannel(inputStream);
            int numBytesRead = 0;

            // Reads until the buffer is full or the channel reports end of stream (-1); a read of
            // 0 bytes just loops again.
            while ((numBytesRead >= 0) && (numBytesRead < buffer.limit())) {
                final int count = channel.read(buffer);

                if (count > 0) {
                    numBytesRead += count;
                }

                if (count < 0) {
                    break;
                }
            }

            if (buffer != null) {
                buffer.flip();
            }
        }

        return buffer;
    }

    TiledOverlay(String p_Name, String p_CacheName, Dimension p_TileDimension,
            DataAccess p_DataAccess, ColorRamp p_ColorRamp, Integer p_DateIndex, int p_NumLevels,
            double p_LevelZeroDelta, double p_DetailHint) {
        // makeLevels is static so it can build the level set inside the super() call, before any
        // field exists.
        super(makeLevels(p_CacheName, p_TileDimension,
                Sectors.toSector(p_DataAccess.getBoundingEnvelopeLatLon()), p_NumLevels,
                p_LevelZeroDelta));

        this.setName(p_Name);
        this.setUseTransparentTextures(true);
        this.setDetailHint(p_DetailHint);
        this.setUseMipMaps(true);
        m_Name = p_Name;
        m_DataAccess = p_DataAccess;
        m_ColorRamp = p_ColorRamp;
        m_DateIndex = p_DateIndex;
        m_ImageGenerateTimeMS = 0;
        m_AdjustLon = m_DataAccess.getCRS().isLatLong()
                && (m_DataAccess.getBoundingEnvelopeNative().getMaxX() > 180);
        // The name is matched literally; for example, name "Depth" and
        // cache "Depth_a" give the key "_a".
        m_CoordinatesKey = p_CacheName.replaceFirst(Pattern.quote(m_Name), "");
        // Must run after m_CoordinatesKey is set, because it looks up that key.
        initCoordinates();

        this.m_LevelZeroTilesNotRendered = new WeakHashSet<>(TextureTile.class);
        // Every top-level tile starts as not rendered, so assembleTiles adds each one once without
        // a visibility test.
        for (TextureTile topLevelTile: getTopLevels()) {
            this.m_LevelZeroTilesNotRendered.add(topLevelTile);
        }

        m_TextureCreator = new Function<TextureTile, ByteBuffer>() {
            public ByteBuffer apply(TextureTile p_Tile) {
                TextureData textureData = null;
                // Starts empty, so an IOException thrown by generateTexture still yields a
                // zero-length buffer for the retriever.
                ByteBuffer byteBuffer = ByteBuffer.allocate(0);
                BufferedImage img;

                try {
                    byteBuffer = generateTexture(p_Tile);
                    if (byteBuffer == null) {
                        return ByteBuffer.allocate(0);
                    }

                    InputStream stream = new BufferedInputStream(
                            new ByteArrayInputStream(byteBuffer.array()));
                    try {
                        img = ImageIO.read(stream);
                        textureData = AWTTextureIO.newTextureData(
                                Configuration.getMaxCompatibleGLProfile(), img, isUseMipMaps());
                    } catch (IOException e) {
                        log.error("Unable to allocate texture data.", e);
                    } finally {
                        IOUtils.closeQuietly(stream);
                    }

                    // The tile gets texture data and a cache entry only when decoding succeeded;
                    // otherwise it is left untouched.
                    if (textureData != null) {
                        p_Tile.setTextureData(textureData);
                        addTileToCache(p_Tile);
                    }
                } catch (IOException e) {
                    log.error("Unable to create image tile.", e);
                }

                // This buffer becomes the retriever's buffer and is what the post-processor
                // receives.
                return byteBuffer;
            }
        };
    }

    protected void assembleTiles(DrawContext p_DrawContext) {
        // Starts each frame's tile list from empty before adding tiles again.
        this.currentTiles.clear();

        for (TextureTile tile: this.getTopLevels()) {
            // A pending level-zero tile is added directly on its first pass and removed from the
            // set; from the next frame it goes through the visibility and descendant path.
            if (this.m_LevelZeroTilesNotRendered.contains(tile)) {
                this.m_LevelZeroTilesNotRendered.remove(tile);
                this.addTile(p_DrawContext, tile);
            } else if (this.isTileVisible(p_DrawContext, tile)) {
                // Reset before each visible top-level tile so descent starts without a resource
                // tile carried over from the previous one.
                this.currentResourceTile = null;
                addTileOrDescendants(p_DrawContext, tile);
            }
        }
    }

    /**
     * Subclasses draw the tile; the flag tells them whether the tile is level zero.
     */
    protected abstract BufferedImage createImageForTile(TextureTile p_Tile,
            Boolean p_IsTopLevelTile) throws TransformException;

    @Override
    public void dispose() {
        try {
            // Removes the shared coordinates for this key once no other live layer uses the same
            // key.
            if (!m_CoordinatesReleased
                    && (s_CoordinateUsers.computeIfPresent(m_CoordinatesKey,
                            (k, n) -> (n > 1) ? n - 1 : null) == null)
                    && s_Coordinates.containsKey(m_CoordinatesKey)) {
                log.info("Disposing tiled image layer.");
                s_Coordinates.remove(m_CoordinatesKey);
            }
            m_CoordinatesReleased = true;

            super.dispose();
        } catch (Exception e) {
            log.debug("Total image generation time: " + m_ImageGenerateTimeMS + "ms");
            log.error(MoreObjects.toStringHelper("Unable to properly dispose of resources. ")
                    .add("dataAccess", m_DataAccess).add("key", m_CoordinatesKey)
                    .add("dateIndex", m_DateIndex).toString(), e);
        }
    }

    public ByteBuffer generateTexture(TextureTile p_Tile) throws IOException {
        // Compared against the current top-level list, so only level-zero tiles get true.
        boolean isTopLevelTile = getTopLevels().contains(p_Tile);

        // First see if the tile is in the file system cache.
        URL outURL = WorldWind.getDataFileStore().findFile(p_Tile.getPath(), false);

        // A stored file is returned as its raw file bytes; if reading fails, the code logs a
        // warning and falls through to generate the tile again.
        if (outURL != null) {
            try {
                return toByteBuffer(new File(outURL.toURI()));
            } catch (Exception e) {
                log.warn(MoreObjects.toStringHelper("Couldn't read file contents. ")
                        .add("path", p_Tile.getPath()).toString(), e);
            }
        }

        // Otherwise, generate the tile from scratch.
        TileKey tileKey = p_Tile.getTileKey();
        // For example, level 2, row 5, column 3 gives the prefix "2_5_3_".
        String prefix =
                String.format("%s_%s_%s_", tileKey.getLevelNumber(), tileKey.getRow(),
                        tileKey.getColumn());
        String suffix = FileExtension.PNG.getDotExtension();
        // Tries the default temp directory first; the branch below runs only if that returns no
        // existing file.
        File outFile = File.createTempFile(prefix, suffix);

        if ((outFile == null) || !outFile.exists()) {
            // Create tmp dir structure if needed
            File temp =
                    new File(WorldWind.getDataFileStore().getWriteLocation(), p_Tile.getPathBase()
                            + "_tmp/");
            // Reuses an existing directory under the store's write location or creates it, and
            // falls back to FileUtil's temp file if creation fails.
            boolean mkdirs = temp.isDirectory() || temp.mkdirs();

            if (mkdirs) {
                outFile = File.createTempFile(prefix, suffix, temp);
            } else {
                outFile = FileUtil.createTempFile(prefix, suffix);
            }
        }

        if ((outFile != null) && outFile.exists()) {
            try {
                try {
                    // Once dispose has removed the key, checkState throws; that exception is
                    // caught here so the method returns null.
                    Preconditions.checkState(s_Coordinates.containsKey(m_CoordinatesKey),
                            "Coordinates do not contain key %s", m_CoordinatesKey);
                } catch (IllegalStateException e) {
                    // The coordinates are gone once the layer has been
                    // disposed; return quietly in that case.
                    outFile.delete();
                    return null;
                }

                BufferedImage image = null;

                // Locks on this layer's key string, so concurrent retrievals through this layer
                // draw one image at a time.
                synchronized (m_CoordinatesKey) {
                    image = internalCreateImageForTile(p_Tile, isTopLevelTile);
                }

                try {
                    // The PNG is written to the temp file and then moved to the tile's store path,
                    // so the next request finds it through findFile.
                    ImageIO.write(image, FileExtension.PNG.getExtension(), outFile);
                    File tileFile = WorldWind.getDataFileStore().newFile(p_Tile.getPath());
                    com.google.common.io.Files.move(outFile, tileFile);

                    // Returns the PNG bytes written to disk.
                    return toByteBuffer(tileFile);
                } catch (IOException e) {
                    log.warn(MoreObjects.toStringHelper("Unable to write image to file. ")
                            .add("file", (Object) MoreObjects.firstNonNull(outFile, new File("Error"))
                                    .getAbsolutePath()).add("dataAccess", m_DataAccess)
                            .add("key", m_CoordinatesKey).add("dateIndex", m_DateIndex)
                            .add("tile", p_Tile).toString(), e);
                }
            } catch (java.lang.NullPointerException e) {
                // Ignored quietly; an empty buffer is returned below.
            } catch (Exception e) {
                log.warn(MoreObjects.toStringHelper("Unable to generate texture for tile. ")
                        .add("file", (Object) MoreObjects.firstNonNull(outFile, new File("Error"))
                                .getAbsolutePath()).add("dataAccess", m_DataAccess)
                        .add("key", m_CoordinatesKey).add("dateIndex", m_DateIndex)
                        .add("tile", p_Tile).toString(), e);
            }

            // Reached after any write or generation failure, and also after a
            // NullPointerException, giving the caller an empty buffer.
            outFile.delete();
            return ByteBuffer.allocate(0);
        } else {
            String message =
                    MoreObjects.toStringHelper("Couldn't create image tile. ")
                            .add("store",
                                    WorldWind.getDataFileStore().getWriteLocation().getAbsolutePath())
                            .add("tilePath", p_Tile.getPath()).toString();
            log.warn(message);
            // Null is returned only when no temp file could be created anywhere.
            return null;
        }
    }

    private void incrementImageGenerateTime(long p_DeltaMS) {
        // This is a plain read-modify-write with no lock.
        m_ImageGenerateTimeMS += p_DeltaMS;
    }

    private synchronized void initCoordinates() {
        // Only the first layer to use a key loads the arrays; later layers with that key reuse
        // them.
        if (!s_Coordinates.containsKey(m_CoordinatesKey)) {
            double[] xCoords = (double[]) m_DataAccess.getCoordinatesAs1DJavaArray(double.class, Dim.X);
            double[] yCoords = (double[]) m_DataAccess.getCoordinatesAs1DJavaArray(double.class, Dim.Y);
            s_Coordinates.put(m_CoordinatesKey, new ModelCoordinates(xCoords, yCoords));
        }
        s_CoordinateUsers.merge(m_CoordinatesKey, 1, Integer::sum);
    }

    /**
     * Create an image for a tile.
     */
    private BufferedImage internalCreateImageForTile(TextureTile p_Tile, Boolean p_IsTopLevelTile)
            throws TransformException {
        // Only the subclass drawing is timed; file writing and byte conversion are not included.
        StopWatch stopWatch = new StopWatch();
        BufferedImage image = createImageForTile(p_Tile, p_IsTopLevelTile);
        stopWatch.stop();
        incrementImageGenerateTime(stopWatch.getElapsedTime());

        return image;
    }

    private boolean loadTopLevelTextures() {
        // Returns false when there are no level-zero tiles, which preloadTextures passes on
        // unchanged.
        if (getTopLevels().isEmpty()) {
            return false;
        }

        //
        // Force loading of all the level zero tile textures.
        //
        for (TextureTile t: getTopLevels()) {
            // Loads each level-zero tile in turn.
            forceTextureLoad(t);
        }

        return true;
    }

    // ::::::::::::::::: INHERITANCE ::::::::::::::::::::::::::::

    @Override
    public Boolean preloadTextures() {
        return loadTopLevelTextures();
    }

    protected void retrieveTexture(TextureTile p_Tile,
            BasicTiledImageLayer.DownloadPostProcessor p_PostProcessor) {
        // Runs through the local retrieval service at the tile's priority, so no network
        // connection is opened.
        Retriever retriever = new TiledImageRetriever(m_TextureCreator, p_Tile, p_PostProcessor);
        WorldWind.getLocalRetrievalService().runRetriever(retriever, p_Tile.getPriority());
    }

    @Override
    public String toString() {
        // Returns the display name given at construction.
        return m_Name;
    }

    private static class ModelCoordinates {
        double[] xCoords;
        double[] yCoords;

        private ModelCoordinates(double[] p_XCoords, double[] p_YCoords) {
            // Clones the arrays so later changes to what DataAccess returned do not reach the
            // shared map; the getters hand out these clones directly.
            xCoords = p_XCoords.clone();
            yCoords = p_YCoords.clone();
        }
    }
}
