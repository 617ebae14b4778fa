/*
 * Writes a series of frames into one animated GIF using the first ImageIO writer registered for
 * the "gif" suffix. A Builder collects the frame delay, the looping flag and the output stream.
 * The private constructor checks these, binds the writer to the stream and starts the write
 * sequence. The first frame written decides the per-frame metadata, and every later frame reuses
 * it. Callers write frames with writeFrame or writeFrames and then must call close, which ends the
 * sequence, closes the stream and disposes the writer.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.internal.model.interfaces.IBuilder;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

/**
 * Creates 8-bit Gif animation.
 * 
 */
public final class GifAnimationWriter implements Closeable, AutoCloseable {

    public static class Builder implements IBuilder<GifAnimationWriter> {

        /**
         * Delay between frames in hundredths of a second. The range is only checked at build time,
         * so any int is accepted here.
         */
        private int m_DelayCentiseconds = 0;
        private boolean m_IsLooping = true;
        /**
         * Stays null until a withOutputTo method is called, and build fails with a
         * NullPointerException if it is still null.
         */
        private ImageOutputStream m_OutputStream;

        private Builder() {}

        @Override
        public GifAnimationWriter build() throws Exception {
            return new GifAnimationWriter(this);
        }

        public Builder withDelay(int p_Centiseconds) {
            m_DelayCentiseconds = p_Centiseconds;
            return this;
        }

        public Builder withLooping(boolean p_IsLooping) {
            m_IsLooping = p_IsLooping;
            return this;
        }

        /**
         * Opens the file as soon as this is called, so the stream exists before build runs.
         */
        public Builder withOutputTo(File p_File) throws FileNotFoundException, IOException {
            m_OutputStream = new FileImageOutputStream(p_File);
            return this;
        }

        public Builder withOutputTo(ImageOutputStream p_Stream) {
            m_OutputStream = p_Stream;
            return this;
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 65535 is the largest value that the GIF format's 16-bit delay field can hold.
     */
    private static final Range<Integer> DELAY_RANGE = Range.closed(0, 65535);
    private final int m_DelayCentiseconds;
    private final ImageWriter m_GifWriter;
    /**
     * Filled lazily from the first frame's image type; null means no frame has been written yet.
     */
    private IIOMetadata m_ImageMetaData;
    private final ImageWriteParam m_ImageWriteParam;
    private final boolean m_IsLooping;
    private final ImageOutputStream m_OutputStream;

    /**
     * Returns the first direct child whose name matches without regard to case. If there is none,
     * it appends a new empty child with that name and returns it, so callers can set attributes
     * without checking that the node exists.
     */
    private static IIOMetadataNode getNode(IIOMetadataNode p_RootNode, String p_NodeName) {
        IIOMetadataNode node;
        node = null;
        for (int i = 0; i < p_RootNode.getLength(); i++) {
            Node item = p_RootNode.item(i);
            if (item.getNodeName().compareToIgnoreCase(p_NodeName) == 0) {
                node = (IIOMetadataNode) item;
                break;
            }
        }
        if (node == null) {
            node = new IIOMetadataNode(p_NodeName);
            p_RootNode.appendChild(node);
        }
        return node;
    }

    private GifAnimationWriter(Builder p_Builder) {
        m_IsLooping = p_Builder.m_IsLooping;
        m_OutputStream = Preconditions.checkNotNull(p_Builder.m_OutputStream, "Output stream not specified.");
        m_DelayCentiseconds = p_Builder.m_DelayCentiseconds;
        Preconditions.checkArgument(DELAY_RANGE.contains(m_DelayCentiseconds), "Delay must be [%s, %s]",
                DELAY_RANGE.lowerEndpoint(), DELAY_RANGE.upperEndpoint());
        // Takes the first writer found. Which writer comes first depends on ImageIO's plugin
        // registry.
        List<ImageWriter> writers = Lists.newArrayList(ImageIO.getImageWritersBySuffix("gif"));
        Preconditions.checkState(!writers.isEmpty(), "No writers found for the GIF format");
        m_GifWriter = writers.get(0);
        m_GifWriter.setOutput(m_OutputStream);
        m_ImageWriteParam = m_GifWriter.getDefaultWriteParam();
        try {
            // Passing null gives no stream metadata. The IOException is wrapped in an unchecked
            // exception because the constructor declares no checked exceptions.
            m_GifWriter.prepareWriteSequence(null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // The nested finally blocks still close the stream and dispose the writer when
        // endWriteSequence or close throws.
        try {
            m_GifWriter.endWriteSequence();
        } finally {
            try {
                m_OutputStream.close();
            } finally {
                m_GifWriter.dispose();
            }
        }
    }

    private void initMetadata(RenderedImage p_Image) throws IIOInvalidTreeException {
        final ImageTypeSpecifier typeSpecifier;
        if (p_Image instanceof BufferedImage) {
            typeSpecifier =
                    ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.class.cast(p_Image).getType());
        } else {
            typeSpecifier = new ImageTypeSpecifier(p_Image);
        }
        // Built from the first frame's type only. Later frames of a different type still get this
        // metadata.
        m_ImageMetaData = m_GifWriter.getDefaultImageMetadata(typeSpecifier, m_ImageWriteParam);
        String metaFormatName = m_ImageMetaData.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) m_ImageMetaData.getAsTree(metaFormatName);

        IIOMetadataNode graphicsControlExtensionNode = getNode(root, "GraphicControlExtension");

        // Each frame's area is restored to its previous content before the next frame, and palette
        // index 0 is treated as transparent.
        graphicsControlExtensionNode.setAttribute("disposalMethod", "restoreToPrevious");
        graphicsControlExtensionNode.setAttribute("userInputFlag", "FALSE");
        graphicsControlExtensionNode.setAttribute("transparentColorFlag", "TRUE");
        graphicsControlExtensionNode.setAttribute("delayTime", String.valueOf(m_DelayCentiseconds));
        graphicsControlExtensionNode.setAttribute("transparentColorIndex", "0");

        IIOMetadataNode commentsNode = getNode(root, "CommentExtensions");
        String user = MoreObjects.firstNonNull(System.getProperty("user.name"), "Unknown User");
        commentsNode.setAttribute("CommentExtension", String.format("Author %s; Created by %s on %s", user,
                getClass().getCanonicalName(), new Date()));

        IIOMetadataNode appExtensionsNode = getNode(root, "ApplicationExtensions");
        IIOMetadataNode child = new IIOMetadataNode("ApplicationExtension");
        child.setAttribute("applicationID", "NETSCAPE");
        child.setAttribute("authenticationCode", "2.0");
        // NETSCAPE2.0 loop block: sub-block id 1 followed by a 16-bit little-endian repeat count,
        // where 0 means repeat forever. Looping gives {1, 0, 0}; not looping gives {1, 1, 0}.
        int loop = m_IsLooping ? 0 : 1;
        child.setUserObject(new byte[] { 1, (byte) (loop & 0xff), (byte) ((loop >> 8) & 0xff) });
        appExtensionsNode.appendChild(child);
        // getAsTree returns a tree that was edited separately, so without setFromTree the changes
        // above would never reach the writer.
        m_ImageMetaData.setFromTree(metaFormatName, root);
    }

    public void writeFrame(RenderedImage p_Image) throws IOException {
        // The first frame sets up the metadata, so its image type governs the whole animation.
        if (m_ImageMetaData == null) {
            initMetadata(p_Image);
        }
        m_GifWriter.writeToSequence(new IIOImage(p_Image, null, m_ImageMetaData), m_ImageWriteParam);
    }

    public void writeFrames(Collection<File> p_Images) throws IOException {
        for (File imageFile : p_Images) {
            BufferedImage image = ImageIO.read(imageFile);
            // ImageIO.read returns null when no reader can decode the file. Frames written before
            // the failure stay in the sequence.
            if (image == null) {
                throw new IOException("Cannot decode image file: " + imageFile);
            }
            writeFrame(image);
        }
    }

}
