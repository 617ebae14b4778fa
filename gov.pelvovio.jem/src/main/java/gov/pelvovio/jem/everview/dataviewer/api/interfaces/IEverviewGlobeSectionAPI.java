package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

import gov.nasa.worldwind.Model;
import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.render.DrawContext;
import gov.nasa.worldwind.render.GlobeAnnotation;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.pelvovio.jem.everview.dataviewer.api.util.BaseLayer;
import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorItem;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FocusType;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.everview.dataviewer.util.classes.Indicator;
import gov.pelvovio.jem.everview.dataviewer.util.classes.SyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.GeometryType;

import java.awt.image.RenderedImage;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.eclipse.ui.IViewPart;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * The handle to one globe section: its featured data, color ramp, identify objects, indicators,
 * views, layers, web map services and synchronization channels. A handle fails with
 * IllegalStateException once it is disposed.
 */
public interface IEverviewGlobeSectionAPI extends IEverviewDataModel {

	boolean addIdentifyObject(IdentifyObject p_IdentifyObject) throws Exception;

	/** Draws a geometry on the globe with optional attributes and annotations. */
	Indicator addIndicator(Geometry p_Geometry, Optional<ShapeAttributes> p_ShapeAttributes,
			Collection<GlobeAnnotation> p_GlobeAnnotations);

	Indicator addIndicator(Indicator p_Indicator) throws Exception;

	/** Opens the view with the given ID in this section. */
	boolean addView(String p_ViewID);

	boolean addWebMapServices(Collection<IWebMapService> p_Entry);

	void centerOn(Sector p_Sector);

	List<IWebMapService> createWebMapServices(String... p_URIs);

	/** Releases the handle; it cannot be used afterwards. */
	void dispose();

	/** The color item of the ramp the value falls in, if any. */
	Optional<ColorItem> getColorItemForValue(Number p_Value);

	List<ColorItem> getColorItems();

	int getCurrentDateIndex();

	/** A data access handle to the loaded data. */
	IEverviewDataAccess getDataAccess();

	/** The data access interface that handles of the given type implement. */
	Class<? extends IEverviewDataAccess> getDataAccessClassFor(DataAccessType p_DataAccessType);

	/** The image of the data drawn at the date. */
	RenderedImage getDataImage(int p_DateIndex);

	String getDataVariableAlias();

	DateSyncChannel getDateSyncChannel();

	String getDefaultIdentifyObjectName();

	DrawContext getDrawContext();

	/** The loader extensions use to load featured data into this section. */
	IFeaturedDataLoadAPI getFeaturedDataLoader();

	FeaturedDataMode getFeaturedDataMode();

	FocusType getIdentifyFocusType();

	List<IdentifyObject> getIdentifyList();

	IdentifyMode getIdentifyMode();

	List<GeometryType> getIdentifyObjectTypesSupported();

	List<Indicator> getIndicators();

	Layer getLayer(BaseLayer p_Layer);

	LayerList getLayerList();

	/** The legend image of the color ramp. */
	RenderedImage getLegendImage();

	int getSectionID();

	boolean getSupportingLayerEnabled(BaseLayer p_Layer);

	SyncChannel getSyncChannel();

	/** The handle to the section's user interface. */
	IEverviewGlobeSectionUIAPI getUIAPI();

	List<IViewPart> getViews();

	List<IViewPart> getViews(boolean p_IsVisible);

	IWebMapService getWebMapService(String p_URI);

	Collection<IWebMapServiceLayer> getWebMapServiceLayersVisible();

	Collection<IWebMapService> getWebMapServices();

	Model getWorldWindModel();

	/** Whether featured data are loaded and valid. */
	boolean hasValidData();

	/** Whether the loaded data are ready to be shown. */
	boolean isReady();

	boolean isTilingEnabled();

	/** False once the handle is disposed. */
	Boolean isValid();

	void removeAllIdentifyObjects();

	void removeAllIndicators();

	void removeIdentifyLayers();

	void removeIdentifyObject(int p_IdentifyIndex);

	void removeIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects);

	void removeIndicator(Indicator p_Indicator);

	/** Closes the view with the given ID in this section. */
	boolean removeView(String p_ViewID);

	boolean removeWebMapServices(Collection<IWebMapService> p_Entries);

	void renameIdentifyObject(int p_Index, String p_NewName);

	/** Unloads the featured data. */
	void reset();

	void setCenterLocation(Coordinate p_Coordinates);

	void setCenterOnIdentifyObject(int p_Index);

	void setCenterOnIdentifyObjects(Collection<IdentifyObject> p_IdentifyObjects);

	void setCurrentDateIndex(int p_Index);

	void setDataMode(FeaturedDataMode p_Mode);

	void setDateSyncChannel(DateSyncChannel p_Channel);

	void setDefaultIdentifyObjectName(String p_Name);

	void setErrorMessage(String p_Message);

	void setIdentifyFocusType(FocusType p_Type);

	void setIdentifyMode(IdentifyMode p_Mode);

	void setIdentifyObjectTypesSupported(List<GeometryType> p_Types);

	void setSupportingLayerEnabled(BaseLayer p_Layer, boolean p_IsEnabled);

	void setSyncChannel(SyncChannel p_Channel);

	void setTilingEnabled(boolean p_IsTilingEnabled);

	void setWebMapServiceLayersVisible(boolean p_Visible, Collection<IWebMapServiceLayer> p_Layers);

	/**
	 * Opens the data load dialog filled from the properties, keyed by DataLoadProperty.
	 */
	void showDataLoadDialog(Properties p_Properties) throws Exception;

	void zoomTo(Sector p_Sector);
}
