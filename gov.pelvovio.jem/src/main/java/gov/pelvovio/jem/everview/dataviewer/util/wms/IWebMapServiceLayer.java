/*
 * Describes one layer of a web map service as a model that can be ordered against other layers. It
 * exposes the fields of the layer's WMS capabilities as read-only values: immutable sets for
 * repeated elements, and boxed Double, Integer or Boolean types, which can hold null, for single
 * values. Each layer can reach its containing service and its parent layer, and can list or look
 * up layers below it, so layers sit in a nested hierarchy under a service.
 */
package gov.pelvovio.jem.everview.dataviewer.util.wms;

import com.google.common.collect.ImmutableSet;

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
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.awt.Dimension;
import java.net.URL;

public interface IWebMapServiceLayer extends IModel, Comparable<IWebMapServiceLayer> {

	ImmutableSet<WMSLayerAttribution> getAttributions();
    ImmutableSet<WMSAuthorityURL> getAuthorityURLs();
    ImmutableSet<OGCBoundingBox> getBoundingBoxes();
	WMSLayerCapabilities getCapabilities();
	Boolean getCascaded();
	ImmutableSet<String> getCRS();
    ImmutableSet<WMSLayerInfoURL> getDataURLs();
	ImmutableSet<WMSLayerDimension> getDimensions();
    ImmutableSet<WMSLayerExtent> getExtents();
    Double getExtremeElevationMax();
    Double getExtremeElevationMin();
	ImmutableSet<WMSLayerInfoURL> getFeatureListURLs();
    Integer getFixedHeight();
    Integer getFixedWidth();
    Sector getGeographicBoundingBox();
    String getIdentifier();
    ImmutableSet<WMSLayerIdentifier> getIdentifiers();
    /**
     * Tells which kind of identifier, NAME or TITLE, this layer goes by; getValue takes the same
     * enum to read either one.
     */
    WebMapServiceLayerIdentifier getIdentifierType();
    ImmutableSet<String> getKeywords();
    IWebMapServiceLayer getLayer(String p_Identifier);
    String getLayerAbstract();
    ImmutableSet<IWebMapServiceLayer> getLayers();
    WMSLogoURL getLegendInfo();
    /**
     * Returns a mutable java.awt.Dimension, and WebMapServiceLayerConfig resizes the object it
     * gets from here in place, so callers should not assume they hold a private copy.
     */
    Dimension getLegendSize();
    URL getLegendURL();
    Double getMaxScaleDenominator();
    Double getMaxScaleHint();
    ImmutableSet<WMSLayerInfoURL> getMetadataURLs();
    Double getMinScaleDenominator();
    Double getMinScaleHint();
    String getName();
    ImmutableSet<String> getSRS();
    WMSLayerStyle getStyleByName(String p_Name);
    WMSLayerStyle getStyleDefault();
    ImmutableSet<WMSLayerStyle> getStyles();
    String getTitle();
    String getValue(WebMapServiceLayerIdentifier p_Type);

    // Getter for containing web map service
    IWebMapService getWebMapService();
    // Getter for web map service layer parent
    IWebMapServiceLayer getWebMapServiceLayerParent();

    boolean hasLegend();

    /**
     * These three return Boolean rather than boolean, unlike hasLegend, so unboxing the result
     * directly throws NullPointerException if null comes back.
     */
    Boolean isLeaf();
    Boolean isNoSubsets();
    Boolean isOpaque();

}
