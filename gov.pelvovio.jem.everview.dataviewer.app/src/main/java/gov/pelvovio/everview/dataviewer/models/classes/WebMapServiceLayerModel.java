/*
 * Wraps one layer's parsed WMS capabilities as an IWebMapServiceLayer and forms one node in a tree
 * of such layers. Instances are made only through the nested Builder, which requires a service,
 * the capabilities and an identifier type (NAME or TITLE), and optionally a parent. Most getters
 * pass straight through to the wrapped capabilities, with null sets turned into empty immutable
 * sets and null strings into "". Child layers are built on demand by getLayer and getLayers, which
 * share one cache keyed by each child's identifier. The legend methods all start from
 * getStyleDefault, the alphabetically first style.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.ogc.OGCBoundingBox;
import gov.nasa.worldwind.ogc.wms.WMSAuthorityURL;
import gov.nasa.worldwind.ogc.wms.WMSLayerAttribution;
import gov.nasa.worldwind.ogc.wms.WMSLayerCapabilities;
import gov.nasa.worldwind.ogc.wms.WMSLayerDimension;
import gov.nasa.worldwind.ogc.wms.WMSLayerExtent;
import gov.nasa.worldwind.ogc.wms.WMSLayerIdentifier;
import gov.nasa.worldwind.ogc.wms.WMSLayerInfoURL;
import gov.nasa.worldwind.ogc.wms.WMSLayerStyle;
import gov.nasa.worldwind.ogc.wms.WMSLogoURL;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.everview.dataviewer.util.wms.WebMapServiceLayerIdentifier;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.internal.model.interfaces.IBuilder;

import java.awt.Dimension;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model wrapping the capabilities of a single WMS layer.
 */
class WebMapServiceLayerModel extends AbstractModel implements IWebMapServiceLayer
{
    /**
     * Entry point for creating layers; the constructor is private, so every instance passes
     * through Builder.build.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Source of nearly every value this model reports; its hash code also drives hashCode and
     * equals.
     */
    private final WMSLayerCapabilities m_Capabilities;
    /**
     * Chooses whether getIdentifier, compareTo and the child cache use the layer name or the layer
     * title; children inherit it.
     */
    private final WebMapServiceLayerIdentifier m_IdentifierType;
    /**
     * Lazily filled cache of child layers keyed by identifier; getLayer adds one entry at a time
     * and getLayers may add many, so both see the same child objects.
     */
    private final Map<String, IWebMapServiceLayer> m_Layers;

    private final IWebMapService m_WebMapService;
    /**
     * Null for layers built from outside this class, because withParent is private and only child
     * construction sets it.
     */
    private final IWebMapServiceLayer m_WebMapServiceLayerParent;

    /**
     * Service, capabilities and identifier type must be set or a NullPointerException with the
     * given message is thrown; the parent is optional.
     */
    private WebMapServiceLayerModel(final Builder p_Builder)
    {
        m_WebMapService = Preconditions.checkNotNull(p_Builder.m_bService, "Web Map Service cannot be null.");
        m_Capabilities = Preconditions.checkNotNull(p_Builder.m_bCapabilities, "Capabilities cannot be null.");
        m_WebMapServiceLayerParent = p_Builder.m_bParentLayer;
        m_IdentifierType = Preconditions.checkNotNull(p_Builder.m_bIdentifier, "Identifier type required.");
        m_Layers = Maps.newHashMap();
    }

    /**
     * Orders layers by the string from getIdentifier, so the same layers sort by name or by title
     * depending on the identifier type.
     */
    @Override
    public int compareTo(final IWebMapServiceLayer p_WMS)
    {
        return ComparisonChain.start().compare(this.getIdentifier(), p_WMS.getIdentifier()).result();
    }

    /**
     * Any IWebMapServiceLayer is accepted, and equality rests on the wrapped capabilities, which
     * also drive the hash.
     */
    @Override
    public boolean equals(final Object p_Obj)
    {
        if (this == p_Obj)
        {
            return true;
        }

        if (! (p_Obj instanceof IWebMapServiceLayer))
        {
            return false;
        }

        final IWebMapServiceLayer other = (IWebMapServiceLayer) p_Obj;

        return Objects.equal(m_Capabilities, other.getCapabilities());
    }


    /**
     * Like the other set getters below, copies the capability set into an immutable set and
     * returns an empty set when the capabilities hold none.
     */
    @Override
    public ImmutableSet<WMSLayerAttribution> getAttributions()
    {
        final Set<WMSLayerAttribution> set = m_Capabilities.getAttributions();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    @Override
    public ImmutableSet<WMSAuthorityURL> getAuthorityURLs()
    {
        final Set<WMSAuthorityURL> set = m_Capabilities.getAuthorityURLs();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    @Override
    public ImmutableSet<OGCBoundingBox> getBoundingBoxes()
    {
        final Set<OGCBoundingBox> set = m_Capabilities.getBoundingBoxes();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    public WMSLayerCapabilities getCapabilities()
    {
        return m_Capabilities;
    }


    /**
     * Throws NullPointerException rather than returning null when the capabilities carry no
     * cascaded value.
     */
    public Boolean getCascaded()
    {
        return Preconditions.checkNotNull(m_Capabilities.getCascaded(), "Returned value is null.");
    }


    @Override
    public ImmutableSet<String> getCRS()
    {
        final Set<String> set = m_Capabilities.getCRS();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    @Override
    public ImmutableSet<WMSLayerInfoURL> getDataURLs()
    {
        final Set<WMSLayerInfoURL> set = m_Capabilities.getDataURLs();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    @Override
    public ImmutableSet<WMSLayerDimension> getDimensions()
    {
        final Set<WMSLayerDimension> set = m_Capabilities.getDimensions();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    @Override
    public ImmutableSet<WMSLayerExtent> getExtents()
    {
        final Set<WMSLayerExtent> set = m_Capabilities.getExtents();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    @Override
    public Double getExtremeElevationMax()
    {
        return m_Capabilities.getExtremeElevationMax();
    }


    @Override
    public Double getExtremeElevationMin()
    {
        return m_Capabilities.getExtremeElevationMin();
    }


    @Override
    public ImmutableSet<WMSLayerInfoURL> getFeatureListURLs()
    {
        final Set<WMSLayerInfoURL> set = m_Capabilities.getFeatureListURLs();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    @Override
    public Integer getFixedHeight()
    {
        return m_Capabilities.getFixedHeight();
    }


    @Override
    public Integer getFixedWidth()
    {
        return m_Capabilities.getFixedWidth();
    }


    @Override
    public Sector getGeographicBoundingBox()
    {
        return m_Capabilities.getGeographicBoundingBox();
    }


    /**
     * Returns getName() or getTitle() depending on the identifier type, so it is "" when that
     * field is absent.
     */
    @Override
    public String getIdentifier()
    {
        return getValue(m_IdentifierType);
    }


    @Override
    public ImmutableSet<WMSLayerIdentifier> getIdentifiers()
    {
        final Set<WMSLayerIdentifier> set = m_Capabilities.getIdentifiers();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }

    @Override
    public WebMapServiceLayerIdentifier getIdentifierType()
    {
        return m_IdentifierType;
    }


    @Override
    public ImmutableSet<String> getKeywords()
    {
        final Set<String> set = m_Capabilities.getKeywords();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    /**
     * Returns the cached child for the identifier, building and caching it on first request; a
     * null or empty identifier throws IllegalArgumentException.
     */
    public IWebMapServiceLayer getLayer(String p_Identifier)
    {
        Preconditions.checkArgument(! Strings.isNullOrEmpty(p_Identifier), "Invalid layer identifier.");

        if (! m_Layers.containsKey(p_Identifier))
        {
            WMSLayerCapabilities layerCapabilities = null;

            // NAME uses the capabilities' own lookup by name; TITLE scans the direct child layers
            // and takes the first whose title matches exactly.
            switch (m_IdentifierType)
            {
                case NAME:
                    layerCapabilities = Preconditions.checkNotNull(m_Capabilities.getLayerByName(p_Identifier), "Unable to retrieve layer: %s", p_Identifier);
                    break;

                case TITLE:
                    for (final WMSLayerCapabilities layer : m_Capabilities.getLayers())
                    {
                        if (layer.getTitle().equals(p_Identifier))
                        {
                            layerCapabilities = layer;
                            break;
                        }
                    }
                    break;
            }

            // Reached with null when the TITLE scan finds no match, so an unknown title ends in a
            // NullPointerException here.
            Preconditions.checkNotNull(layerCapabilities, "Layer capabilities were not properly set.");

            // The child shares this layer's service and identifier type and records this layer as
            // its parent.
            final IWebMapServiceLayer layer = builder()
                                                    .withService(this.getWebMapService())
                                                    .withCapabilities(layerCapabilities)
                                                    .withParent(this)
                                                    .withIdentifier(m_IdentifierType)
                                                    .build();

            m_Layers.put(p_Identifier, layer);
        }

        return m_Layers.get(p_Identifier);
    }


    @Override
    public String getLayerAbstract()
    {
        // An absent abstract is reported as "", matching getName and getTitle.
        return MoreObjects.firstNonNull(m_Capabilities.getLayerAbstract(), "");
    }


    /**
     * Builds children for all named sub-layers and returns the cached child of each; an empty or
     * missing list gives an empty set without touching the cache.
     */
    public ImmutableSet<IWebMapServiceLayer> getLayers()
    {
        final List<WMSLayerCapabilities> layerCapabilitiesList = m_Capabilities.getNamedLayers();

        if ((layerCapabilitiesList == null) || layerCapabilitiesList.isEmpty())
        {
            return ImmutableSet.of();
        }

        final ImmutableSet.Builder<IWebMapServiceLayer> result = ImmutableSet.builder();

        for (final WMSLayerCapabilities layerCapabilities : layerCapabilitiesList)
        {
            final IWebMapServiceLayer layer = builder()
                                                    .withService(this.getWebMapService())
                                                    .withCapabilities(layerCapabilities)
                                                    .withParent(this)
                                                    .withIdentifier(m_IdentifierType)
                                                    .build();

            final String identifier = layer.getIdentifier();

            // Keeps any child already cached under the same identifier, so objects handed out
            // earlier stay the ones returned; duplicate identifiers keep only the first.
            if (! m_Layers.containsKey(identifier))
            {
                m_Layers.put(identifier, layer);
            }

            result.add(m_Layers.get(identifier));
        }

        return result.build();
    }

    /**
     * Takes the first legend URL of the default style, or null when there is no style or the style
     * lists no legend URLs.
     */
    @Override
    public WMSLogoURL getLegendInfo()
    {
        final WMSLayerStyle defaultStyle = this.getStyleDefault();

        if (defaultStyle != null)
        {
            final Set<WMSLogoURL> logoURLs = defaultStyle.getLegendURLs();

            if (! logoURLs.isEmpty())
            {
                return logoURLs.iterator().next();
            }
        }

        return null;
    }


    /**
     * Reports 0 by 0 when there is no default style or it has no legend URL; otherwise the
     * legend's own width and height.
     */
    @Override
    public Dimension getLegendSize()
    {
        final Dimension dim = new Dimension(0,0);

        if (! this.hasLegend())
        {
            return dim;
        }

        // The default style may have no legend URL
        final WMSLogoURL legendInfo = this.getLegendInfo();

        if (legendInfo == null)
        {
            return dim;
        }

        int h = legendInfo.getHeight();
        int w = legendInfo.getWidth();

        dim.setSize(w, h);

        return dim;
    }


    /**
     * Returns null when there are no styles, and logs and returns null on any failure, including a
     * malformed href or a missing legend entry.
     */
    @Override
    public URL getLegendURL()
    {
        if (! this.hasLegend())
        {
            return null;
        }

        try
        {
            final String href = this.getLegendInfo().getOnlineResource().getHref();

            final URL rawURL = new URL(href);

            final String protocol = rawURL.getProtocol();
            final String authority = rawURL.getAuthority();
            final String path = rawURL.getPath();
            // Each query name and value is decoded and quoted on its own, so escaped separators stay escaped.
            final String query = rawURL.getQuery() == null ? null : encodeQuery(rawURL.getQuery());
            final String fragment = null;

            final URI cleanURI = new URI(protocol, authority, path, null, fragment);
            final URL cleanURL = new URL(query == null ? cleanURI.toString() : cleanURI.toString() + "?" + query);

            return cleanURL;
        }
        catch (Exception e)
        {
            log.error("Couldn't create URL for legend.", e);
            return null;
        }

    }

    private static String encodeQuery(final String p_Query) throws Exception
    {
        final StringBuilder builder = new StringBuilder();
        final String[] pairs = p_Query.split("&", -1);

        for (int i = 0; i < pairs.length; i++)
        {
            final String[] parts = pairs[i].split("=", -1);

            for (int j = 0; j < parts.length; j++)
            {
                builder.append(j > 0 ? "=" : (i > 0 ? "&" : ""));

                final String decoded = URLDecoder.decode(parts[j], "UTF-8");

                if (! decoded.isEmpty())
                {
                    final String quoted = new URI(null, null, null, decoded, null).getRawQuery();
                    builder.append(quoted.replace("&", "%26").replace("=", "%3D").replace("+", "%2B"));
                }
            }
        }

        return builder.toString();
    }

    @Override
    public Double getMaxScaleDenominator()
    {
        return m_Capabilities.getMaxScaleDenominator();
    }


    @Override
    public Double getMaxScaleHint()
    {
        return m_Capabilities.getMaxScaleHint();
    }


    public ImmutableSet<WMSLayerInfoURL> getMetadataURLs()
    {
        final Set<WMSLayerInfoURL> set = m_Capabilities.getMetadataURLs();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    @Override
    public Double getMinScaleDenominator()
    {
        return m_Capabilities.getMinScaleDenominator();
    }


    @Override
    public Double getMinScaleHint()
    {
        return m_Capabilities.getMinScaleHint();
    }


    /**
     * An absent name is reported as "", which getValue and getIdentifier then use.
     */
    @Override
    public String getName()
    {
        return MoreObjects.firstNonNull(m_Capabilities.getName(), "");
    }


    @Override
    public ImmutableSet<String> getSRS()
    {
        final Set<String> set = m_Capabilities.getSRS();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    public WMSLayerStyle getStyleByName(final String p_Name)
    {
        return m_Capabilities.getStyleByName(p_Name);
    }


    /**
     * Picks the style whose name sorts first, e.g. "boxfill" before "default"; the tree set also
     * merges styles that share a name.
     */
    public WMSLayerStyle getStyleDefault()
    {
        final Set<WMSLayerStyle> styles = Sets.newTreeSet(new Comparator<WMSLayerStyle>()
        {
            @Override
            public int compare(final WMSLayerStyle p_First, final WMSLayerStyle p_Second)
            {
                return ComparisonChain.start().compare(p_First.getName(), p_Second.getName()).result();
            }
        });

        styles.addAll(this.getStyles());

        if (! styles.isEmpty())
        {
            return styles.iterator().next();
        }

        // Reached only when the layer lists no styles at all.
        return null;
    }


    @Override
    public ImmutableSet<WMSLayerStyle> getStyles()
    {
        final Set<WMSLayerStyle> set = m_Capabilities.getStyles();

        if (set == null)
        {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(set);
    }


    @Override
    public String getTitle()
    {
        return MoreObjects.firstNonNull(m_Capabilities.getTitle(), "");
    }


    /**
     * Only NAME and TITLE are handled; any other constant falls out of the switch to the
     * exception, and a null type fails in the switch itself.
     */
    @Override
    public String getValue(final WebMapServiceLayerIdentifier p_Type)
    {
        switch (p_Type)
        {
            case NAME  : return this.getName();
            case TITLE : return this.getTitle();
        }

        throw new IllegalArgumentException(new StringBuilder("Type not recognized: ").append(p_Type).toString());
    }

    @Override
    public IWebMapService getWebMapService()
    {
        return m_WebMapService;
    }

    public IWebMapServiceLayer getWebMapServiceLayerParent()
    {
        return m_WebMapServiceLayerParent;
    }


    /**
     * Depends only on the capabilities, so two models wrapping the same capabilities with
     * different identifier types or parents hash alike.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_Capabilities);
    }


    /**
     * True whenever the layer lists at least one style, whether or not that style has a legend
     * URL.
     */
    @Override
    public boolean hasLegend()
    {
        if (this.getStyleDefault() != null)
        {
            return true;
        }

        return false;
    }


    /**
     * Like the other Boolean flags here, throws NullPointerException instead of returning null
     * when the capabilities leave the flag unset.
     */
    public Boolean isLeaf()
    {
        return Preconditions.checkNotNull(m_Capabilities.isLeaf(), "Returned value is null.");
    }


    public Boolean isNoSubsets()
    {
        return Preconditions.checkNotNull(m_Capabilities.isNoSubsets(), "Returned value is null.");
    }


    public Boolean isOpaque()
    {
        return Preconditions.checkNotNull(m_Capabilities.isOpaque(), "Returned value is null.");
    }


    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                    .add("title", this.getTitle())
                    .add("name", this.getName())
                    .toString();
    }


    public void validateModel() throws Exception {}

    /**
     * Collects the constructor inputs; any missing required field is only caught when build runs
     * the constructor.
     */
    public static class Builder implements IBuilder<IWebMapServiceLayer>
    {
        private WMSLayerCapabilities m_bCapabilities;
        private WebMapServiceLayerIdentifier m_bIdentifier;
        private IWebMapServiceLayer m_bParentLayer;
        private IWebMapService m_bService;


        @Override
        public IWebMapServiceLayer build()
        {
            return new WebMapServiceLayerModel(this);
        }


        public Builder withCapabilities(final WMSLayerCapabilities p_Capabilities)
        {
            // Fails at once on null, so a null capabilities object is reported where it is
            // supplied rather than at build time.
            m_bCapabilities = Preconditions.checkNotNull(p_Capabilities, "Capabilities cannot be null.");
            return this;
        }

        public Builder withIdentifier(final WebMapServiceLayerIdentifier p_IdentifierType)
        {
            m_bIdentifier = Preconditions.checkNotNull(p_IdentifierType);
            return this;
        }


        /**
         * Private, so only WebMapServiceLayerModel can set a parent; a null argument is accepted
         * and simply means no parent.
         */
        private Builder withParent(final IWebMapServiceLayer p_Parent)
        {
            m_bParentLayer = p_Parent;
            return this;
        }


        public Builder withService(final IWebMapService p_WebMapService)
        {
            m_bService = Preconditions.checkNotNull(p_WebMapService, "Web Map Service cannot be null.");
            return this;
        }
    }
}
