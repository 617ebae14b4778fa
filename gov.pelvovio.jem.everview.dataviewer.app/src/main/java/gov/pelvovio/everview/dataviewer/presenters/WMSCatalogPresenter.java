/*
 * Presents a catalog of web map services as a tree and lets the user add, expand, inspect, load
 * and remove them. The constructor takes a sorted snapshot of the model's services, wraps each one
 * in TreeData and opens the view on the UI thread. propertyChange is the single entry point for
 * events. It matches the event's property name to a model or view enum constant and calls the
 * matching handler. Services that are not yet initialized are initialized by a background Job in
 * the WMS_LAYER_DISCOVERY family. When that job finishes, the service's layers go into the tree or
 * into a two-column property table. Loading sends the selected service to the World Wind models of
 * the globe sections the user chooses.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.ogc.OGCAddress;
import gov.nasa.worldwind.ogc.OGCBoundingBox;
import gov.nasa.worldwind.ogc.OGCCapabilityInformation;
import gov.nasa.worldwind.ogc.OGCContactInformation;
import gov.nasa.worldwind.ogc.OGCDCType;
import gov.nasa.worldwind.ogc.OGCRequestDescription;
import gov.nasa.worldwind.ogc.OGCServiceInformation;
import gov.nasa.worldwind.ogc.wms.WMSAuthorityURL;
import gov.nasa.worldwind.ogc.wms.WMSLayerAttribution;
import gov.nasa.worldwind.ogc.wms.WMSLayerDimension;
import gov.nasa.worldwind.ogc.wms.WMSLayerExtent;
import gov.nasa.worldwind.ogc.wms.WMSLayerIdentifier;
import gov.nasa.worldwind.ogc.wms.WMSLayerInfoURL;
import gov.nasa.worldwind.ogc.wms.WMSLayerStyle;
import gov.nasa.worldwind.ogc.wms.WMSLogoURL;
import gov.nasa.worldwind.ogc.wms.WMSServiceInformation;
import gov.pelvovio.everview.dataviewer.eventproperty.WMSCatalogModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.WMSCatalogViewEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.classes.WebMapServiceModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.util.TreeData;
import gov.pelvovio.everview.dataviewer.views.classes.TableDisplayDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.ITableDisplayDialog;
import gov.pelvovio.everview.dataviewer.views.interfaces.IWMSCatalogView;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWMSCatalogModel;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.classes.AbstractPresenter;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.classes.tables.ImmutableTwoColumnTableViewerData;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.progress.UIJob;

/**
 * Controls the view of the WMS catalog that lists web map services and discovers their layers.
 */
public class WMSCatalogPresenter
		extends AbstractPresenter<IWMSCatalogModel, IWMSCatalogView> {
	
	/** An image shown next to each globe section in the destination selection dialog */
	private static final Image GLOBE_IMAGE = Images.IDENTIFY.createImage();
	
	/**
	 * Separator for multi-valued properties (keywords, CRS, SRS, formats, DCP types) joined into
	 * one table cell; image formats use their own separator.
	 */
	private static final String JOIN_STRING = "; ";
	
	/**
	 * Pixel width of the "Property" column in the info table; showInformation fixes the value
	 * column at 675, so the two add up to the 800-pixel initial dialog width.
	 */
	private static final int PROPERTY_NAME_COLUMN_WIDTH = 125;
	
	/**
	 * Wraps a service as a tree node whose label and expandability follow three states:
	 * initialized, initializable but not yet initialized, and unable to initialize. The node's
	 * data is the service itself, which the handlers read back with instanceof checks. Each call
	 * returns a new anonymous object.
	 */
	private static TreeData createTreeData(final IWebMapService p_Entry) {
		return new TreeData() {
			@Override
			public Object getData() {
				return p_Entry;
			}
			
			@Override
			public Image getImage() {
				return null;
			}
			
			@Override
			public String getName() {
				if (p_Entry.isInitialized()) { return String.format("(%s) %s",
						p_Entry.getName(), p_Entry.getURIString()); }
				
				// Until discovery fills in the name, an initializable service shows only its URI.
				if (p_Entry.canInitialize()) { return p_Entry.getURIString(); }
				
				// A service that is neither initialized nor initializable is labeled "(Invalid) "
				// followed by its URI.
				return String.format("(%s) %s", "Invalid", p_Entry.getURIString());
			}
			
			@Override
			public Boolean hasChildren() {
				// Once initialized, a service is expandable only if it actually has layers.
				if (p_Entry.isInitialized()) { return !p_Entry.getLayers().isEmpty(); }
				
				// Reports children before discovery so the tree shows an expander; expanding it
				// reaches handleViewExpandEntry, which starts discovery.
				if (p_Entry.canInitialize()) { return true; }
				
				return false;
			}
			
			@Override
			public Boolean isValidSelection() {
				return true;
			}
		};
	}
	
	/**
	 * Wraps a layer as a leaf node whose label starts with the layer identifier and adds whichever
	 * of name or title the identifier was not taken from.
	 */
	private static TreeData createTreeData(final IWebMapServiceLayer p_Entry) {
		return new TreeData() {
			@Override
			public Object getData() {
				return p_Entry;
			}
			
			@Override
			public Image getImage() {
				return null;
			}
			
			@Override
			public String getName() {
				// When name and title are equal (including both null, per Objects.equal),
				// appending the other would only repeat it, so the identifier alone is shown.
				if (Objects.equal(p_Entry.getName(), p_Entry.getTitle())) { return p_Entry
						.getIdentifier(); }
				
				// The identifier type tells which field the identifier came from. With NAME the
				// title is appended, e.g. "roads (title=Road Network)"; with TITLE the name is
				// appended.
				switch (p_Entry.getIdentifierType()) {
					case NAME:
						return String.format("%s (title=%s)", p_Entry.getIdentifier(), p_Entry
								.getTitle());
					case TITLE:
						return String.format("%s (name=%s)", p_Entry.getIdentifier(), p_Entry
								.getName());
					default:
						return p_Entry.getIdentifier();
				}
			}
			
			@Override
			public Boolean hasChildren() {
				// Layers are leaves; the tree never expands below them.
				return false;
			}
			
			@Override
			public Boolean isValidSelection() {
				return true;
			}
		};
	}
	
	/**
	 * Runs the service's initialize in a background Job so the network work stays off the UI
	 * thread. The listener's done callback fires whatever the outcome, so callers that care must
	 * check the result status themselves.
	 */
	private static void discoverChildren(final IWebMapService p_Parent,
			final IJobChangeListener p_JobListener) {
		String jobName = "Finding Layers";
		Job job = new Job(jobName) {
			
			@Override
			public boolean belongsTo(final Object p_Family) {
				// Tagging the job with the WMS_LAYER_DISCOVERY family lets other code find, wait
				// for or cancel all discovery jobs through the job manager.
				return Objects.equal(p_Family, JobFamily.WMS_LAYER_DISCOVERY);
			}
			
			@Override
			protected IStatus run(final IProgressMonitor p_Monitor) {
				IWebMapService parent = p_Parent;
				// The IStatus returned by initialize becomes the job result, which done handlers
				// read through IJobChangeEvent.getResult.
				return parent.initialize(p_Monitor);
			}
		};
		// Marks the job as user-initiated, so the platform may show progress UI for it.
		job.setUser(true);
		// The listener is attached before schedule, so even a job that finishes at once cannot
		// miss its done notification.
		job.addJobChangeListener(p_JobListener);
		job.schedule();
	}
	
	/**
	 * Builds the property rows for one layer, in a fixed order, with each row a single-entry map
	 * from label to value. Optional text fields are skipped when null or empty, and empty sets add
	 * no rows. Multi-valued fields put the label on the first row and an empty label on each
	 * continuation row, so the table reads as one grouped property.
	 */
	private static Iterable<ImmutableMap<String, String>> getLayerProperties(
			final IWebMapServiceLayer p_Layer) {
		ImmutableList.Builder<ImmutableMap<String, String>> tableData = ImmutableList.builder();
				
		String identifier = p_Layer.getIdentifier();
		// This row is always added, so every layer contributes at least one row.
		tableData.add(ImmutableMap.of("Identifer", identifier));
		
		String name = p_Layer.getName();
		if (!Strings.isNullOrEmpty(name)) {
			tableData.add(ImmutableMap.of("Name", name));
		}
		
		String title = p_Layer.getTitle();
		if (!Strings.isNullOrEmpty(title)) {
			tableData.add(ImmutableMap.of("Title", title));
		}
		
		String layerAbstract = p_Layer.getLayerAbstract();
		if (!Strings.isNullOrEmpty(layerAbstract)) {
			tableData.add(ImmutableMap.of("Abstract", layerAbstract));
		}
		
		ImmutableSet<String> keywords = p_Layer.getKeywords();
		if (!keywords.isEmpty()) {
			// The whole set goes into one cell; keywords {a, b} become "a; b".
			tableData.add(ImmutableMap.of("Keywords", Joiner.on(JOIN_STRING).join(keywords)));
		}
		
		ImmutableSet<String> crs = p_Layer.getCRS();
		if (!crs.isEmpty()) {
			String crsString = Joiner.on(JOIN_STRING).join(crs);
			tableData.add(ImmutableMap.of("CRS", crsString));
		}
		
		ImmutableSet<String> srs = p_Layer.getSRS();
		if (!srs.isEmpty()) {
			String srsString = Joiner.on(JOIN_STRING).join(srs);
			tableData.add(ImmutableMap.of("SRS", srsString));
		}
		
		Sector geographicBoundingBox = p_Layer.getGeographicBoundingBox();
		if (geographicBoundingBox != null) {
			tableData.add(ImmutableMap.of("Geo Bounding Box", String.valueOf(geographicBoundingBox)));
		}
		
		ImmutableSet<OGCBoundingBox> boundingBoxes = p_Layer.getBoundingBoxes();
		if (!boundingBoxes.isEmpty()) {
			// Only the first box carries the "Bounding Boxes" label; three boxes give rows labeled
			// "Bounding Boxes", "" and "".
			Iterator<OGCBoundingBox> iterator = boundingBoxes.iterator();
			tableData.add(ImmutableMap.of("Bounding Boxes", String.valueOf(iterator.next())));
			
			while (iterator.hasNext()) {
				tableData.add(ImmutableMap.of("", String.valueOf(iterator.next())));
			}
		}
		
		ImmutableSet<WMSLayerExtent> extents = p_Layer.getExtents();
		if (!extents.isEmpty()) {
			Iterator<WMSLayerExtent> iterator = extents.iterator();
			tableData.add(ImmutableMap.of("Extents", String.valueOf(iterator.next().getExtent())));
			
			while (iterator.hasNext()) {
				tableData.add(ImmutableMap.of("", String.valueOf(iterator.next().getExtent())));
			}
		}
		
		ImmutableSet<WMSLayerDimension> dimensions = p_Layer.getDimensions();
		if (!dimensions.isEmpty()) {
			Iterator<WMSLayerDimension> iterator = dimensions.iterator();
			
			// Dimensions start with a header row that has an empty value, then add one unlabeled
			// row per dimension formatted as "dimension; units; symbol".
			tableData.add(ImmutableMap.of("Dimensions", ""));
			while (iterator.hasNext()) {
				WMSLayerDimension dimension = iterator.next();
				
				tableData.add(ImmutableMap.of("", String.format("%s; %s; %s", dimension
						.getDimension(), dimension.getUnits(), dimension.getUnitSymbol())));
			}
		}
		
		ImmutableSet<WMSLayerAttribution> attributions = p_Layer.getAttributions();
		if (!attributions.isEmpty()) {
			Iterator<WMSLayerAttribution> iterator = attributions.iterator();
			
			// Each attribution adds a Title row and a URL row under the header; the URL comes from
			// getOnlineResource().getHref().
			tableData.add(ImmutableMap.of("Attributions", ""));
			while (iterator.hasNext()) {
				WMSLayerAttribution attribution = iterator.next();
				tableData.add(ImmutableMap.of("Title", Strings.nullToEmpty(attribution.getTitle())));
				tableData.add(ImmutableMap.of("URL", attribution.getOnlineResource() == null ? ""
						: Strings.nullToEmpty(attribution.getOnlineResource().getHref())));
			}
		}
		
		ImmutableSet<WMSAuthorityURL> authorityURLs = p_Layer.getAuthorityURLs();
		if (!authorityURLs.isEmpty()) {
			Iterator<WMSAuthorityURL> iterator = authorityURLs.iterator();
			
			tableData.add(ImmutableMap.of("Authority URLs", String.valueOf(iterator.next())));			
			while (iterator.hasNext()) {
				tableData.add(ImmutableMap.of("", String.valueOf(iterator.next())));
			}
		}
		
		ImmutableSet<WMSLayerInfoURL> dataURLs = p_Layer.getDataURLs();
		if (!dataURLs.isEmpty()) {
			Iterator<WMSLayerInfoURL> iterator = dataURLs.iterator();
			
			tableData.add(ImmutableMap.of("Data URLs", String.valueOf(iterator.next())));			
			while (iterator.hasNext()) {
				tableData.add(ImmutableMap.of("", String.valueOf(iterator.next())));
			}
		}
		
		ImmutableSet<WMSLayerInfoURL> featureListURLs = p_Layer.getFeatureListURLs();
		if (!featureListURLs.isEmpty()) {
			Iterator<WMSLayerInfoURL> iterator = featureListURLs.iterator();
			
			tableData.add(ImmutableMap.of("Feature URLs", String.valueOf(iterator.next())));			
			while (iterator.hasNext()) {
				tableData.add(ImmutableMap.of("", String.valueOf(iterator.next())));
			}
		}
		
		ImmutableSet<WMSLayerIdentifier> identifiers = p_Layer.getIdentifiers();
		if (!identifiers.isEmpty()) {
			Iterator<WMSLayerIdentifier> iterator = identifiers.iterator();
			
			tableData.add(ImmutableMap.of("Identifiers", String.valueOf(iterator.next())));			
			while (iterator.hasNext()) {
				tableData.add(ImmutableMap.of("", String.valueOf(iterator.next())));
			}
		}
		
		// Only the legend format is taken from the legend info; size and URL come from
		// getLegendSize and getLegendURL below.
		WMSLogoURL legendInfo = p_Layer.getLegendInfo();
		if (legendInfo != null) {
			String format = legendInfo.getFormat();
			if (!Strings.isNullOrEmpty(format)) {
				tableData.add(ImmutableMap.of("Legend Format", format));
			}
		}
		
		Dimension legendSize = p_Layer.getLegendSize();
		if (legendSize != null) {
			// The casts to int make Dimension's double getters print as "20x15" instead of
			// "20.0x15.0".
			tableData.add(ImmutableMap.of("Legend Size", String.format("%sx%s", (int) legendSize
					.getWidth(), (int) legendSize.getHeight())));
		}
		
		URL legendURL = p_Layer.getLegendURL();
		if (legendURL != null) {
			tableData.add(ImmutableMap.of("Legend URL", String.valueOf(legendURL)));
		}
		
		ImmutableSet<WMSLayerStyle> styles = p_Layer.getStyles();
		if (!styles.isEmpty()) {
			Iterator<WMSLayerStyle> iterator = styles.iterator();
			
			// Each style gets a "Style" row, and its details follow on rows prefixed "->" so they
			// read as belonging to that style.
			while (iterator.hasNext()) {
				WMSLayerStyle style = iterator.next();
				String styleName = style.getName();
				String styleTitle = style.getTitle();
				
				// String.valueOf turns a missing name or title into the text "null" instead of
				// skipping the row.
				tableData.add(ImmutableMap.of("Style", String.format("Name: %s; Title: %s", String
						.valueOf(styleName), String.valueOf(styleTitle))));
				
				WMSLayerInfoURL styleSheetURL = style.getStyleSheetURL();
				if (styleSheetURL != null) {
					String href = styleSheetURL.getOnlineResource().getHref();
					tableData.add(ImmutableMap.of("-> Sheet URL", href));
				}
				
				WMSLayerInfoURL styleURL = style.getStyleURL();
				if (styleURL != null) {
					String href = styleURL.getOnlineResource().getHref();
					tableData.add(ImmutableMap.of("-> URL", href));
				}
				
				String styleAbstract = style.getStyleAbstract();
				if (!Strings.isNullOrEmpty(styleAbstract)) {
					tableData.add(ImmutableMap.of("-> Abstract", styleAbstract));
				}
				
				Set<WMSLogoURL> legendURLs = style.getLegendURLs();
				// Each style legend adds three rows: its format under "-> Legend", then its size
				// as "WxH" and its href on unlabeled rows.
				for (WMSLogoURL logoURL : legendURLs) {
					Integer styleLegendWidth = logoURL.getWidth();
					Integer styleLegendHeight = logoURL.getHeight();
					String styleLegendHref = logoURL.getOnlineResource().getHref();
					String styleLegendFormat = logoURL.getFormat();
					
					tableData.add(ImmutableMap.of("-> Legend", styleLegendFormat));
					tableData.add(ImmutableMap.of("", String.format("%sx%s", styleLegendWidth, styleLegendHeight)));
					tableData.add(ImmutableMap.of("", styleLegendHref));
				}
			}
		}
		
		Double extremeElevationMin = p_Layer.getExtremeElevationMin();
		Double extremeElevationMax = p_Layer.getExtremeElevationMax();
		// A range is shown only when both ends are present; a single bound adds no row.
		if (extremeElevationMin != null && extremeElevationMax != null) {
			tableData.add(ImmutableMap.of("Extreme Elevations", String.format(
					"Min: %s, Max: %s", extremeElevationMin, extremeElevationMax)));
		}
		
		Double maxScaleDenominator = p_Layer.getMaxScaleDenominator();
		Double minScaleDenominator = p_Layer.getMinScaleDenominator();
		if (minScaleDenominator != null && maxScaleDenominator != null) {
			tableData.add(ImmutableMap.of("Scale Denominators", String.format(
					"Min: %s, Max: %s", minScaleDenominator, maxScaleDenominator)));
		}
		
		Double maxScaleHint = p_Layer.getMaxScaleHint();
		Double minScaleHint = p_Layer.getMinScaleHint();
		if (minScaleHint != null && maxScaleHint != null) {
			tableData.add(ImmutableMap.of("Scale Hints", String.format("Min: %s, Max: %s",
					minScaleHint, maxScaleHint)));
		}
		
		Integer fixedHeight = p_Layer.getFixedHeight();
		Integer fixedWidth = p_Layer.getFixedWidth();
		// Height is read first, but the row shows width by height, e.g. "256x128".
		if (fixedHeight != null && fixedWidth != null) {
			tableData.add(ImmutableMap.of("Fixed WxH", String.format("%sx%s", fixedWidth,
					fixedHeight)));
		}
		
		// Returns an immutable list that showInformation appends, in order, to the full table.
		return tableData.build();
	}
	
	/**
	 * Builds the service section of the property table, using the same single-entry-map rows as
	 * getLayerProperties. The URI row is always present. The service rows and capability rows
	 * appear only when their information objects are non-null.
	 */
	private static Iterable<ImmutableMap<String, String>> getServiceProperties(
			final IWebMapService p_Service) {
		ImmutableList.Builder<ImmutableMap<String, String>> tableData = ImmutableList.builder();
				
		tableData.add(ImmutableMap.of("URI", p_Service.getURIString()));
		
		OGCServiceInformation serviceInformation = p_Service.getServiceInformation();
		
		if (serviceInformation != null) {
			String serviceName = serviceInformation.getServiceName();
			if (!Strings.isNullOrEmpty(serviceName)) {
				tableData.add(ImmutableMap.of("Service Name", serviceName));
			}
			
			String serviceTitle = serviceInformation.getServiceTitle();
			if (!Strings.isNullOrEmpty(serviceTitle)) {
				tableData.add(ImmutableMap.of("Service Title", serviceTitle));
			}
			
			String serviceAbstract = serviceInformation.getServiceAbstract();
			if (!Strings.isNullOrEmpty(serviceAbstract)) {
				tableData.add(ImmutableMap.of("Service Abstract", serviceAbstract));
			}
			
			Set<String> keywords = serviceInformation.getKeywords();
			if (!keywords.isEmpty()) {
				tableData.add(ImmutableMap.of("Keywords", Joiner.on(JOIN_STRING)
						.join(keywords)));
			}
			
			// Maximum size is available only from WMS-specific service information; the row is
			// added without checking the width and height values.
			if (serviceInformation instanceof WMSServiceInformation) {
				WMSServiceInformation wmsServiceInformation = WMSServiceInformation.class
						.cast(serviceInformation);
				tableData.add(ImmutableMap.of("Max WxH", String.format("%sx%s", wmsServiceInformation
						.getMaxWidth(), wmsServiceInformation.getMaxHeight())));
			}
			
			String accessConstraints = serviceInformation.getAccessConstraints();
			if (!Strings.isNullOrEmpty(accessConstraints)) {
				tableData.add(ImmutableMap.of("Access Constraints", accessConstraints));
			}
			
			String fees = serviceInformation.getFees();
			if (!Strings.isNullOrEmpty(fees)) {
				tableData.add(ImmutableMap.of("Fees", fees));
			}
			
			OGCContactInformation contactInformation = serviceInformation.getContactInformation();
			if (contactInformation != null) {
				// The "Contact" header is added whenever contact information exists, even if none
				// of the fields below turn out to be non-empty.
				tableData.add(ImmutableMap.of("Contact", ""));
				
				String personPrimary = contactInformation.getPersonPrimary();
				if (!Strings.isNullOrEmpty(personPrimary)) {
					tableData.add(ImmutableMap.of("-> Name", personPrimary));
				}
				
				String position = contactInformation.getPosition();
				if (!Strings.isNullOrEmpty(position)) {
					tableData.add(ImmutableMap.of("-> Position", position));
				}
				
				String organization = contactInformation.getOrganization();
				if (!Strings.isNullOrEmpty(organization)) {
					tableData.add(ImmutableMap.of("-> Organization", organization));
				}
				
				OGCAddress contactAddress = contactInformation.getContactAddress();
				if (contactAddress != null) {
					String addressType = contactAddress.getAddressType();
					String address = contactAddress.getAddress();
					String city = contactAddress.getCity();
					String stateOrProvince = contactAddress.getStateOrProvince();
					String postCode = contactAddress.getPostCode();
					String country = contactAddress.getCountry();
					
					if (!Strings.isNullOrEmpty(addressType)) {
						tableData.add(ImmutableMap.of("-> Address Type", addressType));
					}
					if (!Strings.isNullOrEmpty(address)) {
						tableData.add(ImmutableMap.of("-> Address", address));
					}
					if (!Strings.isNullOrEmpty(city)) {
						tableData.add(ImmutableMap.of("-> City", city));
					}
					if (!Strings.isNullOrEmpty(stateOrProvince)) {
						tableData.add(ImmutableMap.of("-> State", stateOrProvince));
					}
					if (!Strings.isNullOrEmpty(postCode)) {
						tableData.add(ImmutableMap.of("-> Postal Code", postCode));
					}
					if (!Strings.isNullOrEmpty(country)) {
						tableData.add(ImmutableMap.of("-> Country", country));
					}
				}
				
				String electronicMailAddress = contactInformation.getElectronicMailAddress();
				if (!Strings.isNullOrEmpty(electronicMailAddress)) {
					tableData.add(ImmutableMap.of("-> Email", electronicMailAddress));
				}
				
				String voiceTelephone = contactInformation.getVoiceTelephone();
				if (!Strings.isNullOrEmpty(voiceTelephone)) {
					tableData.add(ImmutableMap.of("-> Phone", voiceTelephone));
				}
				
				String facsimileTelephone = contactInformation.getFacsimileTelephone();
				if (!Strings.isNullOrEmpty(facsimileTelephone)) {
					tableData.add(ImmutableMap.of("-> Fax", facsimileTelephone));
				}				
			}
		}
		
		OGCCapabilityInformation capabilityInformation = p_Service.getCapabilityInformation();
		if (capabilityInformation != null) {
			Set<OGCRequestDescription> requestDescriptions = capabilityInformation
					.getRequestDescriptions();
			
			if (!requestDescriptions.isEmpty()) {
				tableData.add(ImmutableMap.of("Request Descriptions", ""));
				
				// Each request adds two rows: "-> RequestName" with its joined formats, then an
				// unlabeled row with its joined DCP types.
				for (Iterator<OGCRequestDescription> iterator = requestDescriptions.iterator(); iterator
						.hasNext();) {
					OGCRequestDescription ogcRequestDescription = iterator.next();
					
					String requestName = ogcRequestDescription.getRequestName();
					
					Set<String> formats = ogcRequestDescription.getFormats();
					Set<OGCDCType> dcpTypes = ogcRequestDescription.getDCPTypes();
					
					String formatsString = Joiner.on(JOIN_STRING).join(formats);
					// Each DCP type is turned into a string with String.valueOf before joining.
					String dcpTypesString = Joiner.on(JOIN_STRING).join(Iterables.transform(
							dcpTypes, dcpType -> String.valueOf(dcpType)));
					
					tableData.add(ImmutableMap.of(String.format("-> %s", requestName),
							"Formats: " + formatsString));
					tableData.add(ImmutableMap.of("", "DCPTypes: " + dcpTypesString));					
				}
			}
			
		}
		
		ImmutableSet<String> imageFormats = p_Service.getImageFormats();
		if (!imageFormats.isEmpty()) {
			// Image formats are joined with a semicolon and two spaces, unlike the other joined
			// fields, which use JOIN_STRING.
			String imageFormatsString = Joiner.on(";  ").join(imageFormats);
			tableData.add(ImmutableMap.of("Image Formats", imageFormatsString));
		}
		
		return tableData.build();
	}
	
	/**
	 * The superclass builds the model and view from the callables, which is why m_Model and m_View
	 * can be used right after super. The service list is read on the calling thread. View calls
	 * are deferred to a UIJob because SWT widgets may only be touched on the UI thread.
	 */
	public WMSCatalogPresenter(final Callable<IWMSCatalogModel> p_ModelCallable,
			final Callable<IWMSCatalogView> p_ViewCallable) throws Exception {
		super(p_ModelCallable, p_ViewCallable);
		
		List<TreeData> entries = Lists.newArrayList();
		// Copying into a TreeSet sorts the services by natural ordering and drops any that compare
		// equal; without a comparator, the elements must be Comparable or TreeSet throws
		// ClassCastException.
		for (IWebMapService entry : Sets.newTreeSet(m_Model.getWebMapServices())) {
			entries.add(createTreeData(entry));
		}
		
		UIJob uiJob = new UIJob("Opening Dialog") {
			@Override
			public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
				try {
					// Entries are set before open, so the tree is already filled when the dialog
					// first appears.
					m_View.setInitialEntries(ImmutableList.copyOf(entries));
					m_View.setTitle("WMS Catalog");
					m_View.open();
				}
				catch (Exception e) {
					String message = "Unable to set initial entries for catalog";
					log.error(message, e);
					
					// A failure is logged and returned as the job's error status; the presenter
					// itself keeps running.
					return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
				}
				
				return Status.OK_STATUS;
			}
		};
		uiJob.setUser(true);
		uiJob.schedule();
	}
	
	/**
	 * Rebuilds the whole sorted entry list from the model, rather than adding only the new
	 * services, and replaces the view's entries on the UI thread.
	 */
	private void handleModelEntriesAdded() {
		List<TreeData> entries = Lists.newArrayList();
		for (IWebMapService entry : Sets.newTreeSet(m_Model.getWebMapServices())) {
			entries.add(createTreeData(entry));
		}
		
		UIJob uiJob = new UIJob("Opening Dialog") {
			@Override
			public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
				try {
					m_View.setEntries(ImmutableList.copyOf(entries));
				}
				catch (Exception e) {
					String message = "Unable to set " + " entries for catalog";
					log.error(message, e);
					
					return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
				}
				
				return Status.OK_STATUS;
			}
		};
		uiJob.setUser(true);
		uiJob.schedule();
	}
	
	/**
	 * The cast requires the event's new value to be an IWebMapService array. Each removed service
	 * is wrapped in a fresh TreeData and passed to the view. Unlike the other handlers, this calls
	 * the view directly on the current thread.
	 */
	private void handleModelEntriesRemoved(final PropertyChangeEvent p_Event) {
		IWebMapService[] entries = (IWebMapService[]) p_Event.getNewValue();
		for (IWebMapService entry : entries) {
			m_View.remove(createTreeData(entry));
		}
	}
	
	/**
	 * Asks for a service URI and checks it as the user types. The service is added to the model
	 * unless an equal one is already there. The view is not touched here; new entries reach it
	 * through handleModelEntriesAdded.
	 */
	private void handleViewAddEntry() {
		InputDialog inputDialog = new InputDialog(m_View.getShell(), "Add WMS", "URI:", "",
				new IInputValidator() {
					
					@Override
					public String isValid(final String p_NewText) {
						// Empty text counts as valid (null means no error), so no error shows
						// before the user types; an empty value is then ignored after OK.
						if (Strings.isNullOrEmpty(p_NewText)) { return null; }
						
						try {
							// Checks the trimmed text by turning it into a URL and calling
							// openConnection. Any Throwable, such as a malformed URI or unknown
							// protocol, is logged and returned as the error message, which keeps
							// OK disabled.
							URL url = URI.create(p_NewText.trim()).toURL();
							url.openConnection();
						}
						catch (Throwable t) {
							String message = "Invalid URI or server not available.";
							log.warn(message, t);
							
							return message;
						}
						
						return null;
					}
					
				});
		
		if (inputDialog.open() == Window.OK) {
			String value = inputDialog.getValue().trim();
			
			if (Strings.isNullOrEmpty(value)) { return; }
			
			IWebMapService webMapServiceModel = new WebMapServiceModel(value);
			// Duplicates are found through WebMapServiceModel equality with the services already
			// in the model.
			if (m_Model.getWebMapServices().contains(webMapServiceModel)) {
				m_View.showInfoDialog("That service has already been added.");
			} else {
				m_Model.addWebMapServices(Arrays
						.asList(new IWebMapService[] { webMapServiceModel }));
			}
		}
	}
	
	/**
	 * Expand events carry the current selection as the event's new value, and only service nodes
	 * are handled because layers have no children. An initialized service fills its children at
	 * once. An initializable one runs discovery first and fills its children when the job ends. A
	 * service that cannot initialize is left as it is.
	 */
	private void handleViewExpandEntry(final PropertyChangeEvent p_Event) {
		IStructuredSelection structuredSelection = (IStructuredSelection) p_Event.getNewValue();
		
		Object element = structuredSelection.getFirstElement();
		if (element instanceof IWebMapService) {
			final IWebMapService entry = IWebMapService.class.cast(element);
			
			if (entry.isInitialized()) {
				updateChildren(entry);
			} else if (entry.canInitialize()) {
				
				discoverChildren(entry, new JobChangeAdapter() {
					@Override
					public void done(final IJobChangeEvent event) {
						// Runs on the job's thread whether or not discovery succeeded;
						// updateChildren checks isInitialized again, so a failed discovery gives
						// an empty child list.
						updateChildren(entry);
					}
				});
			}
		}
	}
	
	/**
	 * Shows properties for the first selected node. A service shows its own properties and all its
	 * layers; a layer shows its service's properties and just that layer. The catalog view is
	 * hidden while this runs.
	 */
	private void handleViewInfoEntry() {
		final TreeData[] selection = m_View.getSelection();
		
		if (selection.length == 0) {
			showErrorDialog("Please select an entry.");
			return;
		}
		
		Object element = selection[0].getData();
		
		// Anything that is not a service is cast to a layer, because createTreeData wraps only
		// those two kinds.
		final IWebMapService service = element instanceof IWebMapService ? IWebMapService.class
				.cast(element) : IWebMapServiceLayer.class.cast(element).getWebMapService();
		final IWebMapServiceLayer layer = element instanceof IWebMapService ? null
				: IWebMapServiceLayer.class.cast(element);
				
		// Hiding is synchronous, so the view is already hidden before properties are gathered or
		// discovery starts.
		m_View.runInSyncUIThread(new RunnableChecked() {
			public void runChecked() throws Exception {
				m_View.setVisible(false);
			}
		});
		
		// An initialized service is shown at once; otherwise discovery runs, and the view
		// reappears in the job's done callback.
		if (service.isInitialized()) {
			showInformation(service, layer);
			m_View.runInSyncUIThread(new RunnableChecked() {
				public void runChecked() throws Exception {
					m_View.setVisible(true);
				}
			});
			
		} else if (service.canInitialize()) {
			discoverChildren(service, new JobChangeAdapter() {
				@Override
				public void done(final IJobChangeEvent p_Event) {
					m_View.runInSyncUIThread(new RunnableChecked() {
						public void runChecked() throws Exception {
							m_View.setVisible(true);
						}
					});
					
					// On failure the view is made visible again, but no table opens.
					if (p_Event.getResult().isOK()) {
						showInformation(service, layer);
					}
				}
			});
		} else {
			m_View.runInSyncUIThread(new RunnableChecked() {
				public void runChecked() throws Exception {
					m_View.setVisible(true);
				}
			});
		}
	}
	
	/**
	 * Sends the selected service, or the service that owns a selected layer, to the World Wind
	 * models of the globe sections the user picks. Nothing happens when no section is in use or
	 * when the dialog is cancelled.
	 */
	private void handleViewLoadEntry() {
		TreeData[] selection = m_View.getSelection();
		if (selection.length == 0) {
			m_View.showErrorDialog("Please select an entry first.");
			return;
		}
		
		Object data = selection[0].getData();
		
		WorkbenchManager workbenchManager = WorkbenchManager.getInstance();
		// Copied into a mutable list because it is later cleared and refilled with the chosen
		// sections.
		List<Integer> globeSectionsInUse = Lists.newArrayList(workbenchManager.getSectionIDsInUse());
		List<IWorldWindModel> wwModels = Lists.newArrayList();
		
		/* No globes are in use */
		if (globeSectionsInUse.isEmpty()) {
			return;
		}
		
		/* 4. Create Dialog for choosing section */
		ListSelectionDialog dialog = new ListSelectionDialog(m_View.getShell(), globeSectionsInUse
				.toArray(), ArrayContentProvider.getInstance(), new LabelProvider() {
					@Override
					public Image getImage(final Object p_Element) {
						return GLOBE_IMAGE;
					}
					
					@Override
					public String getText(final Object p_Element) {
						// Section IDs are shown one-based, so ID 0 is labeled "Globe #1".
						if (p_Element instanceof Integer) { return String.format("Globe #%s",
								Integer.class.cast(p_Element) + 1); }
						
						return "";
					}
					
				}, "Select destination globe sections");
		
		dialog.setTitle("Select Destination Globe Sections");
		// All sections start checked, so accepting right away targets every globe.
		dialog.setInitialElementSelections(globeSectionsInUse);
		
		/*
		 * 5. Find out what has been selected
		 */
		int status = globeSectionsInUse.size() == 1 ? Dialog.OK : dialog.open();
		Object[] result = globeSectionsInUse.size() == 1 ? globeSectionsInUse.toArray()
				: dialog.getResult();
				
		/* 6. Clean up selection */
		if (status != Dialog.OK || result == null)
			return;
		// The list is reused for the chosen IDs; with sections {0, 1, 2} in use and only 2 picked,
		// it ends as [2].
		globeSectionsInUse.clear();
		for (Object sectionID : result)
			globeSectionsInUse.add(Integer.class.cast(sectionID));
			
		/* 7. Collect the world wind models of the selected sections */
		for (Integer sectionID : globeSectionsInUse) {
			// Only models that implement IWorldWindModel can take web map services; other models
			// in the section are skipped.
			for (IModel model : workbenchManager.getModels(sectionID)) {
				if (model instanceof IWorldWindModel) {
					wwModels.add((IWorldWindModel) model);
				}
			}
		}
		
		/* 8. Determine if we are sending a service or layer */
		IWebMapService webMapService = null;
		if (data instanceof IWebMapService) {
			webMapService = (IWebMapService) data;
		} else if (data instanceof IWebMapServiceLayer) {
			webMapService = ((IWebMapServiceLayer) data).getWebMapService();
		}
		
		/* 9. Send data to models */
		if (webMapService == null)
			return;
		
		// The whole service is sent even when a layer was selected, and every collected model
		// receives it.
		for (IWorldWindModel wwModel : wwModels) {
			wwModel.addWebMapServices(Arrays.asList(new IWebMapService[] { webMapService }));
		}
	}
	
	/**
	 * Asks for confirmation naming only the first selected entry, then removes each selected
	 * entry's service from the model; a selected layer removes its whole service. The view is not
	 * touched here; its removal is handled by handleModelEntriesRemoved on the model's
	 * ENTRIES_REMOVED event.
	 */
	private void handleViewRemoveEntry() {
		TreeData[] selection = m_View.getSelection();
		
		if (selection.length == 0) {
			m_View.showErrorDialog("Please select an entry first.");
		} else {
			if (m_View.openQuestion("Remove...", String.format(
					"Are you sure you want to remove the following: '%s'?", selection[0].getName()))) {
						
				for (TreeData treeData : selection) {
					Object data = treeData.getData();
					if (data instanceof IWebMapService) {
						m_Model
								.removeWebMapServices(Arrays
										.asList(new IWebMapService[] { IWebMapService.class.cast(data) }));
					} else if (data instanceof IWebMapServiceLayer) {
						m_Model
								.removeWebMapServices(Arrays
										.asList(new IWebMapService[] { IWebMapServiceLayer.class
												.cast(data).getWebMapService() }));
					}
				}
			}
		}
	}
	
	/**
	 * Handles both model and view events, and the event's source decides which enum the property
	 * name is parsed into. A name that matches no constant makes valueOf throw
	 * IllegalArgumentException, which is caught and logged only in debug mode, so unknown events
	 * are ignored.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent p_Event) {
		Object s = p_Event.getSource();
		
		// The model is matched by equality and the view by type; an event from any other source is
		// ignored.
		if (s.equals(m_Model)) {
			WMSCatalogModelEvent event = null;
			
			try {
				event = WMSCatalogModelEvent.valueOf(p_Event.getPropertyName());
			} catch (IllegalArgumentException e) {
				if (Debug.debug()) {
					Preconditions.checkNotNull(e);
					
					log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
				}
			}
			
			if (event != null) {
				switch (event) {
					case ENTRIES_ADDED:
						handleModelEntriesAdded();
						break;
					case ENTRIES_REMOVED:
						handleModelEntriesRemoved(p_Event);
						break;
					default:
						break;
				}
			}
			
		} else if (s instanceof IWMSCatalogView) {
			WMSCatalogViewEvent event = null;
			
			try {
				event = WMSCatalogViewEvent.valueOf(p_Event.getPropertyName());
			} catch (IllegalArgumentException e) {
				if (Debug.debug()) {
					Preconditions.checkNotNull(e);
					
					log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
				}
			}
			
			if (event != null) {
				switch (event) {
					case ADD_CLICKED:
						handleViewAddEntry();
						break;
					case EXPAND_CLICKED:
						handleViewExpandEntry(p_Event);
						break;
					case INFO_CLICKED:
						handleViewInfoEntry();
						break;
					case LOAD_CLICKED:
						handleViewLoadEntry();
						break;
					case OK_CLICKED:
						// The shell is closed before the presenter is disposed, while the
						// presenter can still reach its view.
						m_View.getShell().close();
						dispose();
						break;
					case REMOVE_CLICKED:
						handleViewRemoveEntry();
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Builds the full property table for a service and, optionally, one layer, then opens the
	 * table dialog asynchronously on the UI thread. The rows are built on the calling thread,
	 * which is the job thread when called from a discovery callback.
	 */
	private void showInformation(final IWebMapService p_Service,
			final IWebMapServiceLayer p_Layer) {
		final ITableDisplayDialog<ImmutableMap<String, String>> tableDialog = new TableDisplayDialog<ImmutableMap<String, String>>();
				
		ImmutableTwoColumnTableViewerData o = new ImmutableTwoColumnTableViewerData("Property",
				"Value") {
			@Override
			protected int getFirstColumnWidth() {
				return PROPERTY_NAME_COLUMN_WIDTH;
			}
			
			@Override
			protected int getSecondColumnWidth() {
				return 675;
			}
		};
		
		ImmutableList.Builder<ImmutableMap<String, String>> tableData = ImmutableList.builder();
				
		tableData.addAll(getServiceProperties(p_Service));
		
		if (p_Layer == null) {
			// With no layer given, every layer of the service is listed, each under a numbered
			// header row "Layer #1", "Layer #2" and so on.
			int count = 1;
			for (IWebMapServiceLayer layer : p_Service.getLayers()) {
				tableData.add(ImmutableMap.of(String.format("Layer #%s", count++), ""));
				tableData.addAll(getLayerProperties(layer));
			}
		} else {
			tableData.add(ImmutableMap.of("Layer", ""));
			tableData.addAll(getLayerProperties(p_Layer));
		}
		
		tableDialog.setTitle(String.format("Properties for %s", p_Service.getURIString()));
		tableDialog.setEntries(o, tableData.build());
		// The initial width of 800 matches the two column widths, 125 + 675.
		tableDialog.setInitialSize(new Point(800, 600));
		
		m_View.runInAsyncUIThread(new RunnableChecked() {
			public void runChecked() throws Exception {
				tableDialog.open();
			}
		});
	}
	
	/**
	 * Replaces a service's tree children with its layers, sorted through a TreeSet. The parent
	 * passed to the view is a fresh TreeData wrapping the same service. A service that is not
	 * initialized gets an empty child list, which clears any children already shown.
	 */
	private void updateChildren(final IWebMapService p_Entry) {
		final TreeData parent = createTreeData(p_Entry);
		final List<TreeData> children = Lists.newArrayList();
		if (p_Entry.isInitialized()) {
			// As with services in the constructor, sorting without a comparator requires the
			// layers to be Comparable.
			for (IWebMapServiceLayer child : Sets.newTreeSet(p_Entry.getLayers())) {
				children.add(createTreeData(child));
			}
		}
		
		// setChildren is deferred to a UIJob because this method can run on a discovery job's
		// thread; an error is only logged, and the job still returns OK.
		new UIJob("") {
			@Override
			public IStatus runInUIThread(final IProgressMonitor p_Monitor) {
				try {
					m_View.setChildren(parent, ImmutableList.copyOf(children));
				}
				catch (Exception e) {
					log.error("Unable to update tree data.", e);
				}
				
				return Status.OK_STATUS;
			}
		}.schedule();
	}
}
