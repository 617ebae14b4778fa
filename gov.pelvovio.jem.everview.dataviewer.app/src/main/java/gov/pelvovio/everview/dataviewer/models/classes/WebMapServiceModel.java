/*
 * Wraps one Web Map Service endpoint, identified only by its trimmed URI string, which drives
 * equality, hashing, ordering and toString. initialize fetches and parses the capabilities
 * document with WorldWind. It then wraps each named layer in a layer model and stores it in a
 * bidirectional map keyed by layer identifier. Most accessors call checkState and throw
 * IllegalStateException until capabilities exist, so initialize must run first; getCapabilities
 * and getImageFormats are the exceptions. A failed retrieval clears the can-initialize flag, which
 * validateModel and isValid then report.
 */
package gov.pelvovio.everview.dataviewer.models.classes;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import gov.nasa.worldwind.ogc.OGCCapabilityInformation;
import gov.nasa.worldwind.ogc.OGCServiceInformation;
import gov.nasa.worldwind.ogc.wms.WMSCapabilities;
import gov.nasa.worldwind.ogc.wms.WMSLayerCapabilities;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.everview.dataviewer.util.wms.WebMapServiceLayerIdentifier;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.internal.util.Logging;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WebMapServiceModel extends AbstractModel implements IWebMapService {

	/**
	 * Starts true and is set false only when initialize hits an exception; nothing sets it back.
	 */
	private boolean m_CanInitialize;
	/**
	 * Null until a retrieval returns a document that parses; isInitialized tests only this field.
	 */
	private WMSCapabilities m_Capabilities;
	/**
	 * Filled by initialize; keys are the identifier each built layer reports, so a repeated
	 * identifier replaces the earlier layer.
	 */
	private final BiMap<String, IWebMapServiceLayer> m_Layers;
	private final String m_URI;

	public WebMapServiceModel(String p_URI) {
		checkArgument(!Strings.isNullOrEmpty(p_URI), "URI cannot be null or empty.");
		// If the URI contains a map= part but doesn't end in &, add an &.
		if (p_URI.trim().contains("map=") && !p_URI.trim().endsWith("&")) {
			// Example: "...?map=x.map" becomes "...?map=x.map&"; a URI already ending in & is kept
			// as is, and one without map= is only trimmed.
			p_URI = p_URI.trim() + "&";
		}
		m_URI = p_URI.trim();
		m_Layers = HashBiMap.create();
		m_CanInitialize = true;
	}

	@Override
	public boolean canInitialize() {
		return m_CanInitialize;
	}

	@Override
	public int compareTo(IWebMapService p_WMS) {
		// Orders services lexicographically by URI string, matching the key used by equals.
		return ComparisonChain.start().compare(getURIString(), p_WMS.getURIString()).result();
	}

	@Override
	public boolean equals(Object p_Obj) {
		if (this == p_Obj)
			return true;
		if (!(p_Obj instanceof IWebMapService))
			return false;
		IWebMapService other = (IWebMapService) p_Obj;
		// Any IWebMapService with the same URI string is equal, whether or not either side is
		// initialized; hashCode uses the same string.
		return Objects.equal(this.getURIString(), other.getURIString());
	}

	/**
	 * Warning! The IWebMapService may be uninitialized.
	 *
	 * @see IWebMapService#getCapabilities()
	 */
	@Override
	public WMSCapabilities getCapabilities() {
		// Intentionally do not enforce that this IWebMapService is
		// initialized.
		// Logic elsewhere should be able to check if it is initialized.
		return m_Capabilities;
	}

	@Override
	public OGCCapabilityInformation getCapabilityInformation() {
		checkState(isInitialized(), "Not initialized.");
		return m_Capabilities.getCapabilityInformation();
	}

	@Override
	public ImmutableSet<String> getImageFormats() {
		Set<String> set = Sets.newLinkedHashSet();
		try {
			// If capabilities are absent or the call fails, the error is logged and an empty set
			// is returned rather than thrown.
			m_Capabilities.getImageFormats().forEach(set::add);
		} catch (Throwable t) {
			log.error(String.format("Unable to get image formats from %s", getURIString()), t);
		}
		// The LinkedHashSet keeps the server's order and drops repeated format strings before the
		// immutable copy.
		return ImmutableSet.copyOf(set);
	}

	public IWebMapServiceLayer getLayer(String p_Identifier) {
		// Necessary to ensure this WMS is initialized.
		checkState(isInitialized(), "Not initialized.");
		checkArgument(!Strings.isNullOrEmpty(p_Identifier), "Invalid layer identifier.");
		// Returns null for an unknown identifier; the key must match the identifier type, title or
		// name, chosen during initialize.
		return m_Layers.get(p_Identifier);
	}

	@Override
	public ImmutableSet<IWebMapServiceLayer> getLayers() {
		// Necessary to ensure this WMS is initialized.
		checkState(isInitialized(), "Not initialized.");
		// A snapshot, so later changes to the map do not show up in the returned set.
		return ImmutableSet.copyOf(m_Layers.values());
	}

	public Iterable<IWebMapServiceLayer> getLayers(final WebMapServiceLayerIdentifier p_Property, final String p_Search) {
		// A lazy view over that snapshot, with the predicate run on each iteration; Objects.equal
		// lets a null search match layers whose value is null.
		return Iterables.filter(getLayers(), new Predicate<IWebMapServiceLayer>() {
			@Override
			public boolean apply(IWebMapServiceLayer p_Layer) {
				return Objects.equal(p_Layer.getValue(p_Property), p_Search);
			}
		});
	}

	@Override
	public String getName() {
		// Necessary to ensure this WMS is initialized.
		checkState(isInitialized(), "Not initialized.");
		OGCServiceInformation serviceInformation = getServiceInformation();
		if (serviceInformation == null) {
			// A missing service section yields the literal name rather than an exception.
			return "Error";
		}
		return serviceInformation.getServiceTitle();
	}

	@Override
	public OGCServiceInformation getServiceInformation() {
		// Necessary to ensure this WMS is initialized.
		checkState(isInitialized(), "Not initialized.");
		return m_Capabilities.getServiceInformation();
	}

	@Override
	public String getURIString() {
		return m_URI;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getURIString());
	}

	@Override
	public IStatus initialize(IProgressMonitor p_Monitor) {

		// Repeat calls return OK without fetching again once capabilities exist.
		if (isInitialized()) {
			return Status.OK_STATUS;
		}

		String uriString = getURIString();

		try {
			{
				final String task = String.format("Retrieving capabilities of %s", uriString);
				Logging.beginTask(p_Monitor, task, IProgressMonitor.UNKNOWN);
			}

			URI uri = new URI(uriString);
			m_Capabilities = WMSCapabilities.retrieve(uri);
			// If retrieve returns null, this check throws, so the catch below records the failure
			// and clears m_CanInitialize.
			checkState(isInitialized(), "Unable to initialize.");
			m_Capabilities.parse(new Object[0]);

			log.info(String.format("Parsed %s", m_Capabilities.getServiceInformation().getOnlineResource().getHref()));

		} catch (Exception e) {
			// Any exception from URI parsing, retrieval, parsing or the log line above lands here.
			m_CanInitialize = false;
			m_Capabilities = null;
			// Connection/Parse error.
			// Nothing to parse, can't do much with this.
			String message = String.format("Unable to retrieve capabilities from %s", uriString);
			log.error(message, e);
			return new Status(IStatus.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e);
		}

		{
			final String task = "Retrieving named layers";
			Logging.beginTask(p_Monitor, task, IProgressMonitor.UNKNOWN);
		}

		List<WMSLayerCapabilities> layerCapabilitiesList = m_Capabilities.getNamedLayers();
		if (layerCapabilitiesList == null || layerCapabilitiesList.isEmpty()) {
			// A service with no named layers still counts as initialized, with an empty layer map.
			return Status.OK_STATUS;
		}

		{
			final String task = "Populating...";
			Logging.beginTask(p_Monitor, task, layerCapabilitiesList.size());
		}

		Set<String> layerNames = Sets.newHashSet();
		Set<String> layerTitles = Sets.newHashSet();

		for (WMSLayerCapabilities layerCapabilities : layerCapabilitiesList) {
			layerNames.add(layerCapabilities.getName());
			layerTitles.add(layerCapabilities.getTitle());
		}

		WebMapServiceLayerIdentifier identifierType = WebMapServiceLayerIdentifier.TITLE;

		// Titles are used unless they are less distinct than names. Example: names a, b, c with
		// titles T, T, U give 2 distinct titles against 3 names, so NAME is used.
		if (layerTitles.size() < layerNames.size()) {
			identifierType = WebMapServiceLayerIdentifier.NAME;
		}

		for (WMSLayerCapabilities layerCapabilities : layerCapabilitiesList) {
			// Create layer wrapper object:
			IWebMapServiceLayer layer = WebMapServiceLayerModel.builder()
				.withService(this).withCapabilities(layerCapabilities).withIdentifier(identifierType).build();
			String layerIdentifier = layer.getIdentifier();
			m_Layers.put(layerIdentifier, layer);
			// worked is guarded because the monitor may be null.
			if (p_Monitor != null) {
				p_Monitor.worked(1);
			}
		}

		// The set with fewer distinct values holds repeats; these warnings only log and do not
		// change the map built above.
		if (layerNames.size() < layerTitles.size()) {
			// It makes no sense to start having duplicate names.
			// I feel like we should not allow this.
			log.warn("Layer names are not unique!");
		} else if (layerNames.size() > layerTitles.size()) {
			log.warn("Layer titles are not unique!");
		}

		return Status.OK_STATUS;
	}

	@Override
	public boolean isInitialized() {
		// Seems to me that this should be the only condition for this.
		if (m_Capabilities != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Never null here; true only when initialization has not failed and capabilities are present.
	 */
	public Boolean isValid() {
		try {
			validateModel();
		} catch (Exception p_Exception) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("uri", getURIString())
			.toString();
	}

	public void validateModel() throws Exception {
		// Checked first, so a failed initialize reports "Cannot initialize." rather than "Not
		// initialized."
		checkState(m_CanInitialize, "Cannot initialize.");
		checkState(isInitialized(), "Not initialized.");
	}
}
