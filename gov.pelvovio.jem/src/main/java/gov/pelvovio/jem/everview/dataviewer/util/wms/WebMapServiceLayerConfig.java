/*
 * Wraps an existing web map service layer and forwards almost every call to it, changing only the
 * legend size it reports. A Builder collects the wrapped layer, which must not be null, and an
 * optional override size, and build creates the wrapper. getLegendSize takes the wrapped layer's
 * size and replaces each dimension whose override is positive, so a zero override keeps the
 * original value. Listener registration, property change events, disposal and validation all go
 * straight to the wrapped layer, and the only fields this class keeps are that layer and the
 * override.
 */
package gov.pelvovio.jem.everview.dataviewer.util.wms;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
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
import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.net.URL;

public class WebMapServiceLayerConfig extends AbstractModel implements IWebMapServiceLayerConfig {

	/**
	 * Collects the settings for a wrapper; both fields stay null until they are set. build can be
	 * called more than once, and every wrapper made that way shares the same layer and the same
	 * override Dimension object.
	 */
	public static class Builder {

		private IWebMapServiceLayer layer;
		private Dimension legendSizeOverride;

		/**
		 * Returns the wrapper typed as the base layer interface, so callers who need
		 * getLegendSizeOverride must cast to IWebMapServiceLayerConfig. If withLayer was never
		 * called, the null check in the constructor throws NullPointerException.
		 */
		public IWebMapServiceLayer build(){
			return new WebMapServiceLayerConfig(this);
		}

		/**
		 * Rejects null at once with a NullPointerException that carries a message, so the failure
		 * shows up at this call rather than later in build.
		 */
		public Builder withLayer(IWebMapServiceLayer p_Layer){
			this.layer = Preconditions.checkNotNull(p_Layer, "argument cannot be null.");
			return this;
		}

		/**
		 * Null is allowed here, and the constructor then uses a 0x0 size that means no override.
		 * The Dimension is stored as given, not copied, so if the caller changes it later, the
		 * wrapper's legend size changes too.
		 */
		public Builder withLegendSizeOverride(Dimension p_OverrideSize){
			this.legendSizeOverride = p_OverrideSize;
			return this;
		}

	}

	/**
	 * The constructor is private, so this builder is the only way to create an instance.
	 */
	public static Builder builder(){
		return new Builder();
	}

	/**
	 * Target of every delegated call; it is never null after construction.
	 */
	private final IWebMapServiceLayer m_WebMapServiceLayer;
	/**
	 * Never null; a width or height of zero or less keeps the wrapped layer's value for that
	 * dimension.
	 */
	private final Dimension m_LegendSizeOverride;

	/**
	 * The repeated null check catches a builder on which withLayer was never called. firstNonNull
	 * picks the builder's size, or a new 0x0 Dimension when none was given, so getLegendSize can
	 * read the override without testing for null.
	 */
	private WebMapServiceLayerConfig(Builder p_Builder){
		this.m_WebMapServiceLayer = Preconditions.checkNotNull(p_Builder.layer);
		this.m_LegendSizeOverride = MoreObjects.firstNonNull(p_Builder.legendSizeOverride, new Dimension(0,0));
	}

	/**
	 * Listeners are registered on the wrapped layer, and the fire methods below also go there, so
	 * events fired through either object reach the same listeners.
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener p_Listener) {
		m_WebMapServiceLayer.addPropertyChangeListener(p_Listener);
	}

	@Override
	public int compareTo(IWebMapServiceLayer p_WebMapServiceLayer) {
		// Ordering comes from the wrapped layer, so a wrapper sorts where its layer would.
		return m_WebMapServiceLayer.compareTo(p_WebMapServiceLayer);
	}

	/**
	 * Disposes the wrapped layer itself, which affects anyone else holding that layer or another
	 * wrapper around it.
	 */
	@Override
	public void dispose() {
		m_WebMapServiceLayer.dispose();
	}

	@Override
	public boolean equals(Object p_Object) {
		// Equality is decided by the wrapped layer's equals, which receives the other object
		// exactly as it was passed in.
		return m_WebMapServiceLayer.equals(p_Object);
	}

	@Override
	public void firePropertyChange(String p_PropertyName) {
		m_WebMapServiceLayer.firePropertyChange(p_PropertyName);
	}

	@Override
	public void firePropertyChange(String p_PropertyName,
								   boolean p_OldValue, boolean p_NewValue) {
		m_WebMapServiceLayer.firePropertyChange(p_PropertyName, p_OldValue, p_NewValue);
	}

	@Override
	public void firePropertyChange(String p_PropertyName,
								   int p_OldValue, int p_NewValue) {
		m_WebMapServiceLayer.firePropertyChange(p_PropertyName, p_OldValue, p_NewValue);
	}

	@Override
	public void firePropertyChange(String p_PropertyName, Object p_NewValue) {
		m_WebMapServiceLayer.firePropertyChange(p_PropertyName, p_NewValue);
	}

	@Override
	public void firePropertyChange(String p_PropertyName, Object p_OldValue,
			Object p_NewValue) {
		m_WebMapServiceLayer.firePropertyChange(p_PropertyName, p_OldValue, p_NewValue);
	}

	/**
	 * From here on, the capability getters return the wrapped layer's values unchanged.
	 */
	@Override
	public ImmutableSet<WMSLayerAttribution> getAttributions() {
		return m_WebMapServiceLayer.getAttributions();
	}

	@Override
	public ImmutableSet<WMSAuthorityURL> getAuthorityURLs() {
		return m_WebMapServiceLayer.getAuthorityURLs();
	}

	@Override
	public ImmutableSet<OGCBoundingBox> getBoundingBoxes() {
		return m_WebMapServiceLayer.getBoundingBoxes();
	}

	@Override
	public WMSLayerCapabilities getCapabilities() {
		return m_WebMapServiceLayer.getCapabilities();
	}

	@Override
	public Boolean getCascaded() {
		return m_WebMapServiceLayer.getCascaded();
	}

	@Override
	public ImmutableSet<String> getCRS() {
		return m_WebMapServiceLayer.getCRS();
	}

	@Override
	public ImmutableSet<WMSLayerInfoURL> getDataURLs() {
		return m_WebMapServiceLayer.getDataURLs();
	}

	@Override
	public ImmutableSet<WMSLayerDimension> getDimensions() {
		return m_WebMapServiceLayer.getDimensions();
	}

	@Override
	public ImmutableSet<WMSLayerExtent> getExtents() {
		return m_WebMapServiceLayer.getExtents();
	}

	@Override
	public Double getExtremeElevationMax() {
		return m_WebMapServiceLayer.getExtremeElevationMax();
	}

	@Override
	public Double getExtremeElevationMin() {
		return m_WebMapServiceLayer.getExtremeElevationMin();
	}

	@Override
	public ImmutableSet<WMSLayerInfoURL> getFeatureListURLs() {
		return m_WebMapServiceLayer.getFeatureListURLs();
	}

	@Override
	public Integer getFixedHeight() {
		return m_WebMapServiceLayer.getFixedHeight();
	}

	@Override
	public Integer getFixedWidth() {
		return m_WebMapServiceLayer.getFixedWidth();
	}

	@Override
	public Sector getGeographicBoundingBox() {
		return m_WebMapServiceLayer.getGeographicBoundingBox();
	}

	@Override
	public String getIdentifier() {
		return m_WebMapServiceLayer.getIdentifier();
	}

	@Override
	public ImmutableSet<WMSLayerIdentifier> getIdentifiers() {
		return m_WebMapServiceLayer.getIdentifiers();
	}

	@Override
	public WebMapServiceLayerIdentifier getIdentifierType() {
		return m_WebMapServiceLayer.getIdentifierType();
	}

	@Override
	public ImmutableSet<String> getKeywords() {
		return m_WebMapServiceLayer.getKeywords();
	}

	@Override
	public IWebMapServiceLayer getLayer(String p_Identifier) {
		// Layers found below are returned as the wrapped layer gives them, not wrapped in this
		// class, so this legend override does not apply to them.
		return m_WebMapServiceLayer.getLayer(p_Identifier);
	}

	@Override
	public String getLayerAbstract() {
		return m_WebMapServiceLayer.getLayerAbstract();
	}

	@Override
	public ImmutableSet<IWebMapServiceLayer> getLayers() {
		return m_WebMapServiceLayer.getLayers();
	}

	@Override
	public WMSLogoURL getLegendInfo() {
		return m_WebMapServiceLayer.getLegendInfo();
	}

	@Override
	public Dimension getLegendSize() {

		// Starts from the wrapped layer's legend size; if that layer returns null, reading its
		// height throws NullPointerException.
		Dimension dim = m_WebMapServiceLayer.getLegendSize();
		int h = (int) dim.getHeight();
		int w = (int) dim.getWidth();

		// Height and width are replaced separately. Example: a wrapped size of 200x40 with an
		// override of 0x60 gives 200x60, and an override of 0x0 leaves 200x40. The int casts lose
		// nothing, because Dimension stores whole numbers.
		if(m_LegendSizeOverride.getHeight() > 0.0){
			h = (int) m_LegendSizeOverride.getHeight();
		}
		if(m_LegendSizeOverride.getWidth() > 0.0){
			w = (int) m_LegendSizeOverride.getWidth();
		}

		// Writes onto the object that the wrapped layer returned instead of a new Dimension; if
		// that layer hands out a stored instance, the override is written into it.
		dim.setSize(w,h);

		return dim;
	}

	@Override
	public Dimension getLegendSizeOverride() {
		// Returns the stored Dimension itself, including the 0x0 default, so a caller who changes
		// it changes later results from getLegendSize.
		return this.m_LegendSizeOverride;
	}

	@Override
	public URL getLegendURL() {
		return m_WebMapServiceLayer.getLegendURL();
	}

	@Override
	public Double getMaxScaleDenominator() {
		return m_WebMapServiceLayer.getMaxScaleDenominator();
	}

	@Override
	public Double getMaxScaleHint() {
		return m_WebMapServiceLayer.getMaxScaleHint();
	}

	@Override
	public ImmutableSet<WMSLayerInfoURL> getMetadataURLs() {
		return m_WebMapServiceLayer.getMetadataURLs();
	}

	@Override
	public Double getMinScaleDenominator() {
		return m_WebMapServiceLayer.getMinScaleDenominator();
	}

	@Override
	public Double getMinScaleHint() {
		return m_WebMapServiceLayer.getMinScaleHint();
	}

	@Override
	public String getModelName() {
		return m_WebMapServiceLayer.getModelName();
	}

	@Override
	public String getName() {
		return m_WebMapServiceLayer.getName();
	}

	@Override
	public PropertyChangeListener[] getPropertyChangeListeners() {
		return m_WebMapServiceLayer.getPropertyChangeListeners();
	}

	@Override
	public ImmutableSet<String> getSRS() {
		return m_WebMapServiceLayer.getSRS();
	}

	@Override
	public WMSLayerStyle getStyleByName(String p_Name) {
		return m_WebMapServiceLayer.getStyleByName(p_Name);
	}

	@Override
	public WMSLayerStyle getStyleDefault() {
		return m_WebMapServiceLayer.getStyleDefault();
	}

	@Override
	public ImmutableSet<WMSLayerStyle> getStyles() {
		return m_WebMapServiceLayer.getStyles();
	}

	@Override
	public String getTitle() {
		return m_WebMapServiceLayer.getTitle();
	}

	@Override
	public String getValue(WebMapServiceLayerIdentifier p_Type) {
		return m_WebMapServiceLayer.getValue(p_Type);
	}

	@Override
	public IWebMapService getWebMapService() {
		return m_WebMapServiceLayer.getWebMapService();
	}

	@Override
	public IWebMapServiceLayer getWebMapServiceLayerParent() {
		return m_WebMapServiceLayer.getWebMapServiceLayerParent();
	}

	@Override
	public int hashCode() {
		// Hashes only the capabilities object taken from the wrapped layer, and does not call the
		// wrapped layer's own hashCode; Guava's Objects.hashCode accepts a null capabilities
		// object.
		return Objects.hashCode(getCapabilities());
	}

	@Override
	public boolean hasLegend() {
		return m_WebMapServiceLayer.hasLegend();
	}

	@Override
	public boolean hasListeners() {
		return m_WebMapServiceLayer.hasListeners();
	}

	@Override
	public Boolean isLeaf() {
		return m_WebMapServiceLayer.isLeaf();
	}

	@Override
	public Boolean isNoSubsets() {
		return m_WebMapServiceLayer.isNoSubsets();
	}

	@Override
	public Boolean isOpaque() {
		return m_WebMapServiceLayer.isOpaque();
	}

	@Override
	public Boolean isValid() {
		// Validity is the wrapped layer's; the legend override is never checked.
		return m_WebMapServiceLayer.isValid();
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener p_Listener) {
		m_WebMapServiceLayer.removePropertyChangeListener(p_Listener);
	}

	@Override
	public void validateModel() throws Exception {
		m_WebMapServiceLayer.validateModel();
	}

}
