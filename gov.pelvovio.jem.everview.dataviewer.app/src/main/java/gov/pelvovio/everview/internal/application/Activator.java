/*
 * Sets up the plug-in when its bundle creates this class. The constructor reads the product
 * version into Application and gathers the product version, plugin version and logging mode in one
 * ToStringHelper. It then configures log4j and logs that summary and the Java specification
 * version. Failures while reading versions are stored in the summary rather than logged, because
 * log4j is only configured afterwards.
 */
package gov.pelvovio.everview.internal.application;

import com.google.common.base.MoreObjects;
import com.google.common.base.StandardSystemProperty;

import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Eclipse automatically instantiates the Activator class when the bundle in
 * which it is contained gets started.  This class reads the product version
 * and sets up logging.
 *
 *
 */
public class Activator extends AbstractUIPlugin {

	/** This class serves as the Identifier for our plugin id. */
	public static final String PLUGIN_ID = "gov.pelvovio.jem.everview.dataviewer.app";

	/**
	 * Constructor does most of things when this class is about to get created
	 * by Eclipse.
	 *
	 * It is here that we read the product version, set up the logging
	 * information and log the detected Java version.
	 */
	public Activator() {

		/*
		 * Check the distribution/everview.product file for the version
		 * information.
		 */
		MoreObjects.ToStringHelper appInfo = MoreObjects.toStringHelper(
			Platform.getProduct().getName());
		
		try {
			
			// Parsing everview.product with eclipse platform
			String productFile =
					FileUtil.getBundleFilePath(PLUGIN_ID, "/everview.product");
					Document doc = XMLUtil.getDocument(productFile);
					NodeList nodeList = doc.getElementsByTagName("product");
					// Takes the version attribute of the first product element; item(0) is null
					// when no such element exists, which throws and lands in the catch below with
					// the version left unset.
					Node versionNode = nodeList.item(0).getAttributes().getNamedItem("version");
					Application.setVersion(versionNode.getNodeValue());
			// Records the version followed by a space and an empty suffix, since defaultIfEmpty of
			// two empty strings yields an empty string.
			appInfo.add("productVersion", String.format("%s %s",
				Application.getVersion(),
				StringUtils.defaultIfEmpty("", "")));
		} catch(Exception p_Exception) {
			
			// The exception itself becomes the summary value, so startup goes on and the cause
			// appears in the log line written later.
			appInfo.add("productVersion", p_Exception);
		}
		
		// Make sure the version is not null.
		Application.setVersion(MoreObjects.firstNonNull(
			Application.getVersion(), ""));
		
		try {
			
			// Records the version of the bundle that defines the product; any failure is kept in
			// the summary the same way.
			appInfo.add("pluginVersion", Platform.getProduct().getDefiningBundle().getVersion());
		} catch(Exception p_Exception) {

			appInfo.add("pluginVersion", p_Exception);
		}

		/*
		 * Configure logging here.
		 *
		 * By default, the logging configuration is handled by log4j.properties
		 * found in the src/ directory of this plugin bundle.
		 *
		 * If this file is found inside the plugin bundle the logging
		 * configuration will be done using PropertyConfigurator, otherwise
		 * logging will be done using BasicConfigurator.
		 */
		Bundle bundle = Platform.getBundle(PLUGIN_ID);

		// Looks up the properties file inside this plug-in's bundle; a null URL means it was not
		// packaged, so the basic console setup is used instead.
		URL url = FileLocator.find(bundle, new Path("/src/log4j.properties"), null);
		if(url != null) {
			PropertyConfigurator.configure(url);
			appInfo.add("logging", "custom");
		} else {
			BasicConfigurator.configure();
			appInfo.add("logging", "basic");
		}

		// The summary is logged only now, because log4j had no configuration before the block
		// above.
		Logger log = Logger.getRootLogger();
		log.info(appInfo.toString());

		/*
		 * Log the Java specification version in use.
		 */
		double version = Double.MAX_VALUE;

		try {

			// Parses the specification version, for example "1.8" to 1.8 or "11" to 11.0; an
			// unparsable value leaves Double.MAX_VALUE, which is then logged as is.
			version = Double.parseDouble(StandardSystemProperty.JAVA_SPECIFICATION_VERSION.value());
		} catch (NumberFormatException p_Exception) {

			log.warn("Unable to get java version.", p_Exception);
		}

		log.info(String.format("Java version detected: %s", version));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(BundleContext p_Context) throws Exception {

		super.start(p_Context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(BundleContext p_Context) throws Exception {

		super.stop(p_Context);
	}
}
