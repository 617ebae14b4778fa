/*
 * Keeps a World Wind model's layer list ordered around one contiguous block of data layers and
 * shows that block to callers as a single composite layer. The block is tracked as a half-open
 * index range. Every add inserts into the model at the range's upper end, and internalAdd then
 * updates the range or the supporting and shapefile lists. Each remove calls internalRemove before
 * taking the layer out of the model, because the supporting case reads the layer's current index.
 * move reorders the model while keeping the range in step. Editing the model's layer list outside
 * these methods leaves the range stale.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.primitives.Ints;

import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.layers.AbstractLayer;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.render.DrawContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WorldWindLayerManager {
    private static Logger                log = Logger.getLogger(WorldWindLayerManager.class);

    private final Layer                  m_CompositeDataLayer;
    /**
     * Holds the [lower, upper) model indices of the data layers. When lower equals upper there are
     * no data layers, and the empty range still marks where the block will form.
     */
    private Range<Integer>               m_DataLayerRange;
    private final Model                  m_Model;
    private final Runnable               m_ModelRefreshRunnable;
    /**
     * Holds the shapefile layers. They are placed in the model but never returned by getLayers.
     */
    private List<Layer>                  m_OrderedRenderableLayers;
    private List<Layer>                  m_SupportingLayers;

    public WorldWindLayerManager(Model p_Model, Runnable p_ModelRefreshRunnable, int p_InitialIndex) {
        m_Model = p_Model;
        m_ModelRefreshRunnable = p_ModelRefreshRunnable;
        m_DataLayerRange = Range.closedOpen(p_InitialIndex, p_InitialIndex);
        m_SupportingLayers = Lists.newArrayList();
        m_OrderedRenderableLayers = Lists.newArrayList();

        // Stands in for the whole data block. It draws nothing itself, and setting its opacity
        // pushes the same value to every model layer inside the current range.
        m_CompositeDataLayer = new AbstractLayer() {
            @Override
            protected void doRender(DrawContext p_DC) {
            }

            @Override
            public String getName() {
                return "NetCDF Data Layer";
            }

            @Override
            public double getOpacity() {
                return super.getOpacity();
            }

            @Override
            public void setOpacity(double p_Opacity) {
                super.setOpacity(p_Opacity);

                for (int i = m_DataLayerRange.lowerEndpoint(); i < m_DataLayerRange.upperEndpoint(); i++) {
                    Layer layer = (Layer) m_Model.getLayers().get(i);

                    layer.setOpacity(p_Opacity);
                }
            }

            @Override
            public String toString() {
                return getName();
            }
        };

        // Sets the shared static logger to ALL each time a manager is built, which lets the debug
        // dump in getLayers print.
        log.setLevel(Level.ALL);
    }

    public void addDataLayer(Layer p_Layer) {
        // Inserting at upper makes the new layer the top of the data block, and internalAdd then
        // grows upper by one to take it in.
        m_Model.getLayers().add(m_DataLayerRange.upperEndpoint(), p_Layer);

        internalAdd(LayerType.DATA, p_Layer);
    }

    public void addShapefileLayer(Layer p_Layer) {
        // The range is not changed. While the range is empty, a later data layer is inserted at
        // this same index and pushes the shapefile up above the block.
        m_Model.getLayers().add(m_DataLayerRange.upperEndpoint(), p_Layer);

        internalAdd(LayerType.UNKNOWN, p_Layer);
    }

    public void addSupportingLayer(Layer p_Layer) {
        // With an empty range at 3, the layer lands at 3 and the range shifts to [4,4), so the
        // block forms above it. With range [4,5), the layer lands at 5, above the block, and the
        // range stays.
        m_Model.getLayers().add(m_DataLayerRange.upperEndpoint(), p_Layer);

        internalAdd(LayerType.SUPPORTING, p_Layer);
    }

    public ImmutableList<Layer> getLayers() {
        List<Layer> layers = Lists.newArrayList(m_SupportingLayers);

        if (hasDataLayer()) {
            layers.add(m_CompositeDataLayer);
        }

        /* Sort the list to respect the order of the model. */
        Collections.sort(layers, new Comparator<Layer>() {
            @Override
            public int compare(Layer p_O1, Layer p_O2) {
                // The composite sorts as if it sat at the bottom of the data block, and every
                // other layer sorts by its model index.
                int i1 = p_O1.equals(m_CompositeDataLayer) ? m_DataLayerRange.lowerEndpoint() : m_Model.getLayers().indexOf(p_O1);
                int i2 = p_O2.equals(m_CompositeDataLayer) ? m_DataLayerRange.lowerEndpoint() : m_Model.getLayers().indexOf(p_O2);

                return Ints.compare(i1, i2);
            }
        });

        for (int i = m_Model.getLayers().size() - 1; i >= 0; i--) {
            log.debug(String.format("%2d\t%s", i, m_Model.getLayers().get(i).getName()));
        }

        return ImmutableList.copyOf(layers);
    }

    private boolean hasDataLayer() {
        if (m_DataLayerRange.lowerEndpoint().intValue() != m_DataLayerRange.upperEndpoint().intValue()) {
            return true;
        } else {
            return false;
        }
    }

    private void internalAdd(LayerType p_Type, Layer p_Layer) {
        switch (p_Type) {
            case DATA: {
                m_DataLayerRange = Range.closedOpen(m_DataLayerRange.lowerEndpoint(), m_DataLayerRange.upperEndpoint() + 1);

                break;
            }
            case SUPPORTING: {
                m_SupportingLayers.add(p_Layer);

                // The layer was inserted at upper, so this test holds when the range was empty.
                if (m_Model.getLayers().indexOf(p_Layer) <= m_DataLayerRange.lowerEndpoint()) {
                    m_DataLayerRange = Range.closedOpen(m_DataLayerRange.lowerEndpoint() + 1, m_DataLayerRange.upperEndpoint() + 1);
                }

                break;
            }
            case UNKNOWN: {
                m_OrderedRenderableLayers.add(p_Layer);
            }
        }
    }

    private void internalRemove(LayerType p_Type, Layer p_Layer) {
        switch (p_Type) {
            case DATA: {
                // Only the count changes. Upper drops by one whichever data layer goes, because
                // the remaining data layers close up once the caller removes it.
                m_DataLayerRange = Range.closedOpen(m_DataLayerRange.lowerEndpoint(), m_DataLayerRange.upperEndpoint() - 1);

                break;
            }
            case SUPPORTING: {
                m_SupportingLayers.remove(p_Layer);

                // Runs before the model removal, so indexOf still finds the layer. A layer below
                // the block moves the whole range down one.
                if (m_Model.getLayers().indexOf(p_Layer) < m_DataLayerRange.lowerEndpoint()) {
                    m_DataLayerRange = Range.closedOpen(m_DataLayerRange.lowerEndpoint() - 1, m_DataLayerRange.upperEndpoint() - 1);
                }

                break;
            }
            case UNKNOWN: {
                m_OrderedRenderableLayers.remove(p_Layer);
            }
        }
    }

    public void move(Layer p_Layer, int p_Amount) {
        Layer layerToMove = p_Layer;

        /* The composite data layer moves all data layers as one block. */
        if (layerToMove.equals(m_CompositeDataLayer)) {
            // The block is cut out and reinserted at lower plus p_Amount, counted in the list
            // after the cut. For example, range [4,6) with p_Amount 1 reinserts at 5 and 6, giving
            // [5,7).
            int sourceIndex = m_DataLayerRange.lowerEndpoint();
            int destinationIndexStart = m_DataLayerRange.lowerEndpoint() + p_Amount;

            List<Layer> dataLayers = Lists.newArrayList(m_Model.getLayers().subList(m_DataLayerRange.lowerEndpoint(), m_DataLayerRange.upperEndpoint()));

            for (int i = m_DataLayerRange.lowerEndpoint(); i < m_DataLayerRange.upperEndpoint(); i++) {
                m_Model.getLayers().remove(sourceIndex);
            }

            int destinationIndexEnd = destinationIndexStart;
            int destinationIndex = destinationIndexStart;

            for (Layer dataLayer : dataLayers) {
                m_Model.getLayers().add(destinationIndex++, dataLayer);

                destinationIndexEnd++;
            }

            m_DataLayerRange = Range.closedOpen(destinationIndexStart, destinationIndexEnd);

            return;
        }

        int sourceIndex = m_Model.getLayers().indexOf(p_Layer);
        // The layer is inserted before its old copy is removed, so moving up needs one extra slot.
        // For example, source 2 with p_Amount 1 inserts at 4, and removing index 2 leaves the
        // layer at 3.
        int destinationIndex = sourceIndex + p_Amount + (p_Amount > 0 ? 1 : 0);

        /* Only perform additional checks if a data layer is present. */
        if (hasDataLayer()) {
            /*
             * Is source ABOVE data layer range and desired destination WITHIN data layer range?
             */
            if ((sourceIndex >= m_DataLayerRange.upperEndpoint()) && destinationIndex < m_DataLayerRange.upperEndpoint()) {
                // Jumps over the whole block. With range [4,7), source 7 and p_Amount -1, the
                // destination 6 becomes 4 and the range shifts to [5,8).
                destinationIndex -= m_DataLayerRange.upperEndpoint() - m_DataLayerRange.lowerEndpoint() - 1;

                m_DataLayerRange = Range.closedOpen(m_DataLayerRange.lowerEndpoint() + 1, m_DataLayerRange.upperEndpoint() + 1);
            } else if ((sourceIndex < m_DataLayerRange.lowerEndpoint()) && destinationIndex >= m_DataLayerRange.lowerEndpoint()) {
                /*
                 * Is source BELOW data layer range and desired destination WITHIN data layer range?
                 */
                destinationIndex += m_DataLayerRange.upperEndpoint() - m_DataLayerRange.lowerEndpoint() - 1;

                m_DataLayerRange = Range.closedOpen(m_DataLayerRange.lowerEndpoint() - 1, m_DataLayerRange.upperEndpoint() - 1);
            }
        }

        int removeIndex = sourceIndex;

        if ((destinationIndex - sourceIndex) < 0) {
            // Inserting below the source pushes the old copy up one index, so the removal index
            // must follow it.
            removeIndex += 1;
        } else if (sourceIndex > destinationIndex) {
            removeIndex -= 1;
        }

        m_Model.getLayers().add(destinationIndex, layerToMove);
        m_Model.getLayers().remove(removeIndex);
    }

    public void refresh() {
        // Nothing in this class calls refresh, so callers run it after changing layers.
        if (m_ModelRefreshRunnable != null) {
            m_ModelRefreshRunnable.run();
        }
    }

    public void removeDataLayer(Layer p_Layer) {
        // Membership is checked against the model itself rather than a list of data layers. The
        // layer is then disabled, which the other remove methods do not do.
        if (m_Model.getLayers().contains(p_Layer)) {
            internalRemove(LayerType.DATA, p_Layer);

            m_Model.getLayers().remove(p_Layer);

            p_Layer.setEnabled(false);
        }
    }

    public void removeShapefileLayer(Layer p_Layer) {
        // Only the shapefile list is consulted, and the data range is left as it is.
        if (m_OrderedRenderableLayers.contains(p_Layer)) {
            internalRemove(LayerType.UNKNOWN, p_Layer);

            m_Model.getLayers().remove(p_Layer);
        }
    }

    public void removeSupportingLayer(Layer p_Layer) {
        if (m_SupportingLayers.contains(p_Layer)) {
            internalRemove(LayerType.SUPPORTING, p_Layer);

            m_Model.getLayers().remove(p_Layer);
        }
    }
}
