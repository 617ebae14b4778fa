/*
 * Keeps a set of web map services in sync with an XML file and opens a catalog view on request.
 * initialize must run first. It sets the file path, creates an empty file if none exists,
 * validates and parses the file, and adds each stored service to the model by URI. After that, any
 * property change whose source is the model rewrites the whole file in sorted order. An OPEN_WMS
 * event whose source is the SupportingDataEvent class pauses animation and builds a new catalog
 * view and presenter around the shared model.
 */
package gov.pelvovio.everview.dataviewer.managers;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Callables;

import gov.pelvovio.everview.dataviewer.eventproperty.SupportingDataEvent;
import gov.pelvovio.everview.dataviewer.models.classes.WebMapServiceModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWMSCatalogModelInternal;
import gov.pelvovio.everview.dataviewer.models.xml.classes.WebMapServiceXML;
import gov.pelvovio.everview.dataviewer.models.xml.classes.WebMapServicesXML;
import gov.pelvovio.everview.dataviewer.presenters.WMSCatalogPresenter;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.WMSCatalogView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IWMSCatalogView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWMSCatalogModel;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapService;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manages the persisted WMS catalog and launches its view.
 */
public class WMSCatalogManager extends AbstractManager {

	private final IWMSCatalogModel m_Model;
	/**
	 * Empty until initialize sets it, so saves have a real target only after initialization.
	 */
	private String m_XMLFilePath = "";

	/**
	 * Saves out a sorted XML representation of the collection of
	 * IWebMapService.
	 *
	 * @param p_FilePath
	 *            the file path to save out to.
	 * @param p_Entries
	 *            the entries to save out.
	 * @throws Exception
	 *             if the file cannot be saved or interface
	 *         misbehaviors.
	 */
	private static void save(String p_FilePath, Collection<IWebMapService> p_Entries)
			throws Exception {
		// Sort list
		List<IWebMapService> entries;
		{
			// The TreeSet sorts by the services' natural ordering and drops any that compare
			// equal, so the file order does not depend on the model's order.
			Set<IWebMapService> set = Sets.newTreeSet(p_Entries);
			entries = Lists.newArrayList(set);
		}

		// Create the document
		final Document document = checkNotNull(XMLUtil.newDocument(), "Could not save file.");

		// Create all entries
		final Element rootElement = new WebMapServicesXML().of(document,
				entries.toArray(new IWebMapService[0]));
		// The checkNotNull and checkState calls throw NullPointerException or
		// IllegalStateException, which reach the caller through the declared Exception.
		document.appendChild(rootElement);

		// Finally save
		checkState(XMLUtil.saveXMLDocument(p_FilePath, document),
				"An error occurred while saving the XML file!");
	}

	/**
	 * Creates a new WMSCatalogManager instance.
	 *
	 * @param p_Model
	 *            the model to be managed.
	 */
	WMSCatalogManager(IWMSCatalogModelInternal p_Model) {
		// The model goes to the superclass and is also kept here under the public interface type.
		super(p_Model);

		m_Model = p_Model;
	}

	/**
	 * Gets the model.
	 *
	 * @return the model.
	 */
	public IWMSCatalogModel getModel() {
		return m_Model;
	}

	/**
	 * Generates a WMSCatalogView and attaches the model/view/presenter.
	 *
	 * @param p_Event
	 *            the PropertyChangeEvent that caused this to fire.
	 */
	private void handleLaunchView(PropertyChangeEvent p_Event) {
		// Each launch builds a fresh view and presenter around the same model, so several catalog
		// views can share one model; the triggering event itself is not read.
		IWMSCatalogView view = new WMSCatalogView();
		Callable<IWMSCatalogModel> p_ModelCallable = Callables.returning(m_Model);
		Callable<IWMSCatalogView> p_ViewCallable = Callables.returning(view);

		try {
			final WMSCatalogPresenter presenter = new WMSCatalogPresenter(p_ModelCallable, p_ViewCallable);
			log.info("Catalog presenter created: " + presenter);
		} catch (Exception e) {
			String message = "Unable to create catalog view.";
			log.error(message, e);
			// On failure the error is both logged and shown to the user, and no view is kept.
			ViewUtil.showErrorDialog(message);
		}
	}

	/**
	 * Initializes a XML file for persistence.
	 *
	 * @param p_XMLListPath
	 *            the XML file path to save to.
	 * @throws Exception
	 *             if there is an issue initializing.
	 */
	void initialize(final String p_XMLListPath) throws Exception {

		// Rejects null or empty paths before any field is changed.
		checkArgument(!Strings.isNullOrEmpty(p_XMLListPath), "File path cannot be null or empty.");

		m_XMLFilePath = p_XMLListPath;
		final File file = new File(m_XMLFilePath);
		// A missing file is created and immediately filled with an empty sorted list, so the read
		// below finds a document rather than an empty file.
		if (!file.exists() && file.createNewFile()) {
			log.info("Created empty file: " + file.getAbsolutePath());
			save(file.getAbsolutePath(), ImmutableSet.copyOf(new IWebMapService[0]));
		}

		// If creation failed the file still does not exist, loading is skipped and the model stays
		// empty.
		if (file.exists()) {

			final Document document = checkNotNull(
					XMLUtil.getDocument(m_XMLFilePath),
					"Could not open the file: " + m_XMLFilePath);

			// A file whose document type is not WMSEntries stops initialization with an
			// IllegalStateException.
			checkState(XMLUtil.isDocType(document, "WMSEntries"), "Invalid xml file, not of type: WMSEntries");

			final WebMapServicesXML wmsEntriesXML = new WebMapServicesXML();
			final NodeList nodeList = checkNotNull(document.getElementsByTagName(wmsEntriesXML.getRootName()));
			// Only the first matching root element is parsed; with none, wmsEntriesXML is left
			// unpopulated.
			if (nodeList != null && nodeList.getLength() > 0) {
				wmsEntriesXML.of((Element) nodeList.item(0));
			}

			// Each stored entry becomes a WebMapServiceModel built from its URI alone, through
			// Guava's lazy transform view.
			m_Model.addWebMapServices(Lists.transform(wmsEntriesXML.getWMSEntries(),
					entry -> new WebMapServiceModel(entry.getURI())));
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * gov.pelvovio.everview.dataviewer.managers.AbstractManager#propertyChange(java.
	 * beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent p_Event) {
		// A model change rewrites the whole file; on failure the user is told and the method
		// returns.
		Object s = p_Event.getSource();
		if (s.equals(m_Model)) {
			try {
				save(m_XMLFilePath, m_Model.getWebMapServices());
			} catch (Exception e) {
				String message = String
						.format("Unable to save WMS to %s.", m_XMLFilePath);
				log.error(message, e);
				ViewUtil.showErrorDialog(message);
				return;
			}
		} else if (s.equals(SupportingDataEvent.class)) {
			SupportingDataEvent event = null;
			try {
				event = SupportingDataEvent.valueOf(p_Event
						.getPropertyName());
			} catch (IllegalArgumentException e) {
				if (Debug.debug()) {
					log.debug(String.format("%s is not a handled property.",
							p_Event.getPropertyName()));
				}
			}

			if (event != null) {
				switch (event) {
				case OPEN_WMS:
					// Animation is paused before the catalog view opens.
					AnimationManager.pauseIfAnimating();
					handleLaunchView(p_Event);
					break;
				default:
					break;
				}
			}
		}

	}

}
