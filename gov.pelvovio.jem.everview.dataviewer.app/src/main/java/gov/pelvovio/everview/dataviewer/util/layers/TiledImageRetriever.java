/*
 * Runs a tile's byte production as a World Wind Retriever, with a supplied function standing in
 * for a network read. call() moves the state through started, connecting and reading, then to
 * successful or error, and fires a property change at each step. It then hands itself to the
 * optional post-processor, whose result replaces the buffer. The setters only store timing and
 * stale-limit values, while timeouts and expiration stay fixed at zero.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import com.google.common.base.Preconditions;

import gov.nasa.worldwind.WWObjectImpl;
import gov.nasa.worldwind.layers.TextureTile;
import gov.nasa.worldwind.retrieve.RetrievalPostProcessor;
import gov.nasa.worldwind.retrieve.Retriever;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * A retriever that obtains a tile's bytes from a supplied function instead of
 * from a URL.
 */
class TiledImageRetriever extends WWObjectImpl implements Retriever
{
    private final TextureTile m_Tile;
    private final RetrievalPostProcessor m_PostProcessor;
    private ByteBuffer m_ByteBuffer;
    /**
     * Both lengths stay 0 until a read finishes without interruption, and then both equal the
     * buffer's capacity.
     */
    private volatile int m_ContentLength = 0;
    private final AtomicInteger m_ContentLengthRead = new AtomicInteger(0);
    private long m_SubmitTime;
    private long m_BeginTime;
    private long m_EndTime;
    /**
     * Stays -1 until setStaleRequestLimit is called; nothing in this class reads it.
     */
    private int m_StaleRequestLimit = -1;
    private volatile String m_State = "gov.nasa.worldwind.RetrieverStatusNotStarted";
    private final Function<TextureTile, ByteBuffer> m_TileToByteBuffer;

    TiledImageRetriever(Function<TextureTile, ByteBuffer> p_TileToByteBuffer,
            TextureTile p_Tile, RetrievalPostProcessor p_PostProcessor)
    {
        this.m_TileToByteBuffer = Preconditions.checkNotNull(p_TileToByteBuffer,
                "Tile to ByteBuffer function cannot be null.");
        this.m_Tile = Preconditions.checkNotNull(p_Tile, "Tile cannot be null.");
        this.m_PostProcessor = p_PostProcessor;
    }

    @Override
    public Retriever call() throws Exception
    {
        // When interrupted before starting, the method returns with the state still NotStarted and
        // the post-processor never runs.
        if (isInterrupted())
        {
            return this; // -- Get out of here.
        }

        setState("gov.nasa.worldwind.RetrieverStatusStarted");

        if (!isInterrupted())
        {
            setState("gov.nasa.worldwind.RetrieverStatusConnecting");
        }

        if (!isInterrupted())
        {
            setState("gov.nasa.worldwind.RetrieverStatusReading");
            // -- Read texture with the specified function
            m_ByteBuffer = m_TileToByteBuffer.apply(m_Tile);
        }

        // The interrupt flag is checked again after the read, so an interrupt during apply()
        // leaves the state as error even though bytes may be present.
        if (!isInterrupted())
        {
            setState("gov.nasa.worldwind.RetrieverStatusSuccessful");
            // Capacity is used rather than remaining(), so a buffer of 1024 bytes reports 1024
            // whatever its position.
            m_ContentLength = m_ByteBuffer.capacity();
            m_ContentLengthRead.set(m_ContentLength);
        }
        else
        {
            setState("gov.nasa.worldwind.RetrieverStatusError");
        }

        // Runs after both the success and the error path, so the post-processor must check
        // getState() itself.
        if (m_PostProcessor != null)
        {
            m_ByteBuffer = m_PostProcessor.run(this);
        }

        return this;
    }

    @Override
    public long getBeginTime()
    {
        return m_BeginTime;
    }

    @Override
    public ByteBuffer getBuffer()
    {
        return m_ByteBuffer;
    }

    @Override
    public int getConnectTimeout()
    {
        return 0;
    }

    @Override
    public int getContentLength()
    {
        return m_ContentLength;
    }

    @Override
    public int getContentLengthRead()
    {
        return m_ContentLengthRead.get();
    }

    @Override
    public String getContentType()
    {
        // Fixed whatever bytes the function produced.
        return "image/dds";
    }

    @Override
    public long getEndTime()
    {
        return this.m_EndTime;
    }

    @Override
    public long getExpirationTime()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return this.m_Tile.getLabel();
    }

    @Override
    public int getReadTimeout()
    {
        return 0;
    }

    @Override
    public int getStaleRequestLimit()
    {
        return this.m_StaleRequestLimit;
    }

    @Override
    public String getState()
    {
        return this.m_State;
    }

    @Override
    public long getSubmitTime()
    {
        return m_SubmitTime;
    }

    @Override
    public void setBeginTime(long p_BeginTime)
    {
        m_BeginTime = p_BeginTime;
    }

    @Override
    public void setConnectTimeout(int p_ConnectTimeout)
    {
        // -- Not implemented
    }

    @Override
    public void setEndTime(long p_EndTime)
    {
        m_EndTime = p_EndTime;
    }

    @Override
    public void setReadTimeout(int p_ReadTimeout)
    {
        // -- Not implemented
    }

    @Override
    public void setStaleRequestLimit(int p_StaleRequestLimit)
    {
        this.m_StaleRequestLimit = p_StaleRequestLimit;
    }

    private void setState(String p_State)
    {
        // Capturing the old value before assignment lets listeners receive both the previous and
        // new state keys.
        final String oldState = this.m_State;
        this.m_State = p_State;
        firePropertyChange("gov.nasa.worldwind.avkey.RetrieverState", oldState, this.m_State);
    }

    @Override
    public void setSubmitTime(long p_SubmitTime)
    {
        m_SubmitTime = p_SubmitTime;
    }

    private static boolean isInterrupted()
    {
        // The instance isInterrupted() call leaves the thread's interrupt flag set, so later
        // checks in call() still see it.
        return Thread.currentThread().isInterrupted();
    }
}
