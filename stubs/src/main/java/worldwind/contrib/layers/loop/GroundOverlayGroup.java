/*
 * Stand-in for the WorldWind contrib class worldwind.contrib.layers.loop.GroundOverlayGroup: only
 * the members this project calls. The frames of an animation loop (one list of WorldWind layers
 * per time step) with a bounding sector and a legend layer; exactly one frame is shown at a time.
 * Switching frames can fade the new frame in over a number of timed steps.
 */
package worldwind.contrib.layers.loop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.AbstractLayer;
import gov.nasa.worldwind.layers.Layer;

public class GroundOverlayGroup {

    private static final Logger log = Logger.getLogger(GroundOverlayGroup.class);

    private static final Timer s_FadeTimer = new Timer("GroundOverlayGroup fade", true);

    private final String m_Name;

    private final int m_FrameCount;

    private final List<List<AbstractLayer>> m_Frames = new ArrayList<>();

    private Sector m_BoundingSector;

    private Layer m_Legend;

    private int m_CurrentFrame;

    private boolean m_Visible = true;

    private Fade m_Fade;

    /**
     * @param p_Name group name, e.g. the data file's name
     * @param p_FrameCount number of frames (time steps) the group will hold
     */
    public GroundOverlayGroup(final String p_Name, final int p_FrameCount) {
        Preconditions.checkArgument(p_FrameCount >= 0, "Negative frame count %s", p_FrameCount);
        m_Name = p_Name;
        m_FrameCount = p_FrameCount;
    }

    public String getName() {
        return m_Name;
    }

    /** True while the current frame is shown. */
    public synchronized boolean isEnabled() {
        return m_Visible;
    }

    public synchronized Sector getBoundingSector() {
        return m_BoundingSector;
    }

    public synchronized void setBoundingSector(final Sector p_Sector) {
        m_BoundingSector = p_Sector;
    }

    public synchronized Layer getLegend() {
        return m_Legend;
    }

    public synchronized void setLegend(final Layer p_Legend) {
        m_Legend = p_Legend;
    }

    /**
     * Sets one layer per frame, in frame order. The first frame becomes the current one and is
     * shown; the layers of the other frames are disabled.
     */
    public synchronized void setOverlays(final List<? extends AbstractLayer> p_Layers) {
        Preconditions.checkNotNull(p_Layers, "layers");
        Preconditions.checkArgument(p_Layers.size() == m_FrameCount, "Expected %s frames, got %s", m_FrameCount,
                p_Layers.size());
        finishFade();
        m_Frames.clear();
        for (final AbstractLayer layer : p_Layers) {
            m_Frames.add(Collections.singletonList(Preconditions.checkNotNull(layer, "layer")));
        }
        m_CurrentFrame = 0;
        for (int i = 0; i < m_Frames.size(); i++) {
            setFrameEnabled(i, i == m_CurrentFrame && m_Visible);
        }
    }

    /** The layers of each frame, in frame order. */
    public synchronized List<List<AbstractLayer>> getOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(m_Frames));
    }

    /** Shows or hides the current frame. */
    public synchronized void setCurrentLayerVisibility(final boolean p_Visible) {
        finishFade();
        m_Visible = p_Visible;
        if (!m_Frames.isEmpty()) {
            setFrameEnabled(m_CurrentFrame, p_Visible);
        }
    }

    /**
     * Makes the frame of the index the current one and hides the previous one.
     *
     * @param p_Index frame index
     * @param p_OverrideVisibility true to show the new frame even if the group is hidden; false to
     *        keep the group's visibility
     * @param p_MillisecondStep time between two fade steps in milliseconds; 0 switches at once
     * @param p_MaxSteps number of steps in which the new frame fades in over the old one before the
     *        old one is hidden; 0 switches at once
     */
    public synchronized void setFrame(final int p_Index, final boolean p_OverrideVisibility,
            final int p_MillisecondStep, final int p_MaxSteps) {
        Preconditions.checkElementIndex(p_Index, m_Frames.size(), "frame index");
        finishFade();
        if (p_OverrideVisibility) {
            m_Visible = true;
        }
        final int previous = m_CurrentFrame;
        m_CurrentFrame = p_Index;
        if (previous == p_Index) {
            setFrameEnabled(p_Index, m_Visible);
            return;
        }
        if (!m_Visible || p_MillisecondStep <= 0 || p_MaxSteps <= 0) {
            setFrameEnabled(previous, false);
            setFrameEnabled(p_Index, m_Visible);
            return;
        }
        m_Fade = new Fade(m_Frames.get(previous), m_Frames.get(p_Index), p_MaxSteps);
        s_FadeTimer.scheduleAtFixedRate(m_Fade, 0, p_MillisecondStep);
    }

    /** Disposes the frames' layers and the legend. */
    public synchronized void dispose() {
        finishFade();
        for (final List<AbstractLayer> frame : m_Frames) {
            for (final AbstractLayer layer : frame) {
                layer.dispose();
            }
        }
        m_Frames.clear();
        if (m_Legend != null) {
            m_Legend.dispose();
            m_Legend = null;
        }
    }

    private void setFrameEnabled(final int p_Index, final boolean p_Enabled) {
        for (final AbstractLayer layer : m_Frames.get(p_Index)) {
            layer.setEnabled(p_Enabled);
        }
    }

    private void finishFade() {
        if (m_Fade != null) {
            m_Fade.cancel();
            m_Fade.finish();
            m_Fade = null;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", m_Name).add("frames", m_FrameCount)
                .add("current", m_CurrentFrame).add("sector", m_BoundingSector).toString();
    }

    /** Raises the new frame's opacity step by step to its own, then hides the old frame. */
    private final class Fade extends TimerTask {

        private final List<AbstractLayer> m_OldLayers;

        private final List<AbstractLayer> m_NewLayers;

        private final double[] m_TargetOpacity;

        private final int m_Steps;

        private int m_Step;

        private boolean m_Finished;

        Fade(final List<AbstractLayer> p_OldLayers, final List<AbstractLayer> p_NewLayers, final int p_Steps) {
            m_OldLayers = p_OldLayers;
            m_NewLayers = p_NewLayers;
            m_Steps = p_Steps;
            m_TargetOpacity = new double[p_NewLayers.size()];
            for (int i = 0; i < m_NewLayers.size(); i++) {
                final AbstractLayer layer = m_NewLayers.get(i);
                m_TargetOpacity[i] = layer.getOpacity();
                layer.setOpacity(0);
                layer.setEnabled(true);
            }
        }

        @Override
        public void run() {
            synchronized (GroundOverlayGroup.this) {
                if (m_Finished) {
                    return;
                }
                m_Step++;
                if (m_Step >= m_Steps) {
                    cancel();
                    finish();
                    if (m_Fade == this) {
                        m_Fade = null;
                    }
                    return;
                }
                for (int i = 0; i < m_NewLayers.size(); i++) {
                    final AbstractLayer layer = m_NewLayers.get(i);
                    layer.setOpacity(m_TargetOpacity[i] * m_Step / m_Steps);
                    layer.firePropertyChange(AVKey.LAYER, null, layer);
                }
            }
        }

        void finish() {
            if (m_Finished) {
                return;
            }
            m_Finished = true;
            for (int i = 0; i < m_NewLayers.size(); i++) {
                m_NewLayers.get(i).setOpacity(m_TargetOpacity[i]);
                m_NewLayers.get(i).firePropertyChange(AVKey.LAYER, null, m_NewLayers.get(i));
            }
            for (final AbstractLayer layer : m_OldLayers) {
                layer.setEnabled(false);
            }
            log.trace("Frame fade finished for " + m_Name);
        }
    }
}
