/*
 * Discovers plug-in contributions to the Everview extension point, checks each against API version
 * 1.0 and sends lifecycle signals to the accepted ones. getExtensions builds the list once and
 * caches it. For each contribution, checkAPICompatibility calls the expected methods through
 * reflection: a failure disables the contributing bundle, while an out-of-range version only wraps
 * its menu commands with a warning. Disabling and warning both read the bundle's plugin.xml to
 * find its menu command ids and preference pages. notify walks the cached list and runs each
 * extension in isolation, so one failing extension cannot stop the rest.
 */
package gov.pelvovio.everview.dataviewer.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import gov.pelvovio.everview.dataviewer.api.EverviewGlobalAPI;
import gov.pelvovio.everview.internal.constants.SignalType;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IEverviewExtension;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.io.FileUtil;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Manages Everview extensions **/
public class Extensions
{
  private static Logger log = Logger.getLogger(Extensions.class);

  /**
   * Cached result of the first getExtensions call; null until then and never rebuilt afterwards,
   * even when the list is empty.
   */
  private static ImmutableList<IEverviewExtension> s_Extensions;

  /**
   * Returns true to accept the extension, including one whose version range only earns a warning.
   * Returns false, after trying to disable it, when the identifier, name or version methods are
   * missing, throw, or return unusable values.
   */
  private static boolean checkAPICompatibility(IConfigurationElement p_ConfigElement, final IEverviewExtension p_Extension)
  {
    // Check identifier and name access
    String error;

    try
    {
      // error is set before each check so the message matches the check that fails. The method is
      // looked up by name on the runtime class, so a missing method throws NoSuchMethodException
      // and a null or empty identifier throws from Preconditions; all of these land in the catch
      // below.
      error = "Invalid identifier for extension.";
      Preconditions.checkArgument(!Strings.isNullOrEmpty
          (Preconditions.checkNotNull(Preconditions.checkNotNull(p_Extension).getClass().getMethod("getIdentifier").invoke(p_Extension)).toString()), error);

      error = "Invalid name for extension.";
      Preconditions.checkArgument(!Strings.isNullOrEmpty
          (Preconditions.checkNotNull(Preconditions.checkNotNull(p_Extension).getClass().getMethod("getName").invoke(p_Extension)).toString()), error);
    }
    catch (Exception p_Exception)
    {
      // Ensure the user is made aware of the problem
      try
      {
        // Disabling can itself throw, for example while reading plugin.xml, so it has its own
        // catch and the method still returns false.
        log.error(MoreObjects.toStringHelper("Invalid extension detected.").add("class", p_Extension.getClass().getSimpleName()).toString(), p_Exception);
        disableExtension(p_ConfigElement, p_Extension);
      }
      catch (Exception p_InnerException)
      {
        log.error(MoreObjects.toStringHelper("Unable to disable extension.").add("configElem", p_ConfigElement).add("ext", p_Extension).toString(), p_InnerException);
      }

      return false;
    }

    // Check major, minor, and contact information access
    String contactInfo;

    try
    {
      // Contact information is optional: a missing method, a thrown error or a null result (whose
      // toString throws) all fall back to the placeholder text.
      try
      {
        contactInfo = Preconditions.checkNotNull(p_Extension).getClass()
            .getMethod("getContactInformation").invoke(p_Extension).toString();
      }
      catch (Throwable p_Exception)
      {
        log.warn("No contact information method implemented.", p_Exception);

        contactInfo = "";
      }

      contactInfo = StringUtils.defaultIfEmpty(contactInfo, "contact information not provided.");

      // If any of these four methods is missing, NoSuchMethodException is thrown; a result whose
      // text is not an integer throws NumberFormatException. Both reach the outer catch and
      // disable the extension.
      Method majorAPIMethod = Preconditions.checkNotNull(p_Extension).getClass().getMethod("getMajorAPIVersion");
      Method minorAPIMethod = Preconditions.checkNotNull(p_Extension).getClass().getMethod("getMinorAPIVersion");
      Method majorAPIMinMethod = Preconditions.checkNotNull(p_Extension).getClass().getMethod("getMajorAPIVersionMin");
      Method minorAPIMinMethod = Preconditions.checkNotNull(p_Extension).getClass().getMethod("getMinorAPIVersionMin");
      
      Integer majorAPIVersion = Integer.parseInt(majorAPIMethod.invoke(p_Extension).toString());
      Integer minorAPIVersion = Integer.parseInt(minorAPIMethod.invoke(p_Extension).toString());
      Integer majorAPIMinVersion = Integer.parseInt(majorAPIMinMethod.invoke(p_Extension).toString());
      Integer minorAPIMinVersion = Integer.parseInt(minorAPIMinMethod.invoke(p_Extension).toString());
      Boolean validRange = false;

      try
      {
        // The current API, 1.0 or 100 when scaled, must lie in the closed range [min, max];
        // declaring support for 0.9 through 1.2 gives [9, 102], which contains 100. If min exceeds
        // max, Range.closed throws IllegalArgumentException, which is rethrown with the four
        // numbers and ends in disabling.
        validRange = Range.closed
            (getScaledVersion(majorAPIMinVersion, minorAPIMinVersion),
            getScaledVersion(majorAPIVersion, minorAPIVersion))
            .contains(getScaledVersion(1, 0));
      }
      catch (Exception p_Exception)
      {
        throw new Exception
            (MoreObjects.toStringHelper("Invalid supported API range: ")
                .add("major", majorAPIVersion)
                .add("minor", minorAPIVersion)
                .add("majorMin", majorAPIMinVersion)
                .add("minorMin", minorAPIMinVersion)
                .toString(), p_Exception);
      }

      // A well-formed range that excludes 1.0 still leaves the extension accepted; for example, a
      // minimum of 1.1 gives a range starting at 101. Its commands are wrapped to show the warning
      // first. If that wrapping throws, the outer catch disables the extension instead.
      if (!validRange)
      {
        final String message =
            MoreObjects.toStringHelper("Current API Version ")
            .add("major", 1)
            .add("minor", 0)
            .toString() +

            MoreObjects.toStringHelper(" is outside the range supported by the extension ")
            .add("major", majorAPIVersion)
            .add("minor", minorAPIVersion)
            .add("majorMin", majorAPIMinVersion)
            .add("minorMin", minorAPIMinVersion)
            .toString()
            + ". The extension will still be enabled but may cause instability. "
            + "You may need to contact the developer to request an update: "
            + contactInfo;

        log.warn(message);
        enableExtensionWithWarning(p_ConfigElement, p_Extension, "Warning: " + p_Extension.getName(), message);
      }

      return true;
    }
    catch (Exception p_Exception)
    {
      // Ensure the user is made aware of the problem
      log.warn(MoreObjects.toStringHelper("Extension not supported with this API version.")
          .add("id", p_Extension.getIdentifier())
          .add("name", p_Extension.getName())
          .add("class", p_Extension.getClass())
          .toString(), p_Exception);

      // This catch is reached for reflection, parsing and range failures, and also when
      // enableExtensionWithWarning throws.
      try
      {
        disableExtension(p_ConfigElement, p_Extension);
      }
      catch (Exception p_InnerException)
      {
        log.error(MoreObjects.toStringHelper("Unable to disable extension.").add("configElem",
            p_ConfigElement).add("ext", p_Extension).toString(), p_InnerException);
      }

      // Returning false keeps the unsupported extension out of the list built by getExtensions
      return false;
    }
  }

  /**
   * Replaces the command's handler with one that only shows the given error. isEnabled stays true,
   * so the menu item remains clickable and shows why the command is blocked instead of running the
   * original action.
   */
  private static void disableCommand(Command p_Command, final String p_Title, final String p_Message)
  {
    IHandler handler = new AbstractHandler()
    {
      @Override
      public Object execute(ExecutionEvent p_event) throws ExecutionException
      {
        ViewUtil.showErrorDialog(p_Title, p_Message);

        return null;
      }

      @Override
      public boolean isEnabled()
      {
        return true;
      }
    };

    p_Command.setHandler(handler);
  }

  /**
   * Uses the configuration element's namespace to locate the contributing bundle. It then blocks
   * the bundle's menu commands, removes its preference pages and finally stops the bundle. Any
   * exception, for instance from reading plugin.xml, propagates to the caller, which logs it;
   * steps already done stay done.
   */
  private static void disableExtension(IConfigurationElement p_ConfigElement, IEverviewExtension p_Extension) throws Exception
  {
    String namespaceID = p_ConfigElement.getNamespaceIdentifier();
    String pluginXMLPath = FileUtil.getBundleFilePath(namespaceID, "/plugin.xml");

    log.warn("Invalid extension detected: " + namespaceID);

    ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
    String[] commandIDs = getMenuCommandIDs(pluginXMLPath);

    for (String commandID : commandIDs)
    {
      Command command = commandService.getCommand(commandID);

      disableCommand(command, "API Error", 
          MoreObjects.toStringHelper("This extension needs to be updated to use the current API version ")
          .add("major", 1)
          .add("minor", 0)
          .toString());
    }

    // With no menu commands the error would never appear on use, so it is shown at once.
    if (commandIDs.length == 0)
    {
      ViewUtil.showErrorDialog
          (MoreObjects.toStringHelper("The extension " +
              Preconditions.checkNotNull(p_Extension).getClass().getSimpleName()
              + " needs to be updated to use the current API version ")
              .add("major", 1)
              .add("minor", 0)
              .toString());
    }

    String[] preferencePageIDs = getPreferencePageIDs(pluginXMLPath);

    // Each id is the category-qualified path built by getPreferencePageIDs, for example
    // "parent/child".
    for (String preferencePageID : preferencePageIDs)
    {
      PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();

      pm.remove(preferencePageID);
    }

    Bundle bundle = Platform.getBundle(namespaceID);

    // Stopping the bundle comes last, so the command and preference changes above are already in
    // place even if stop throws.
    bundle.stop();
  }

  /**
   * The current handler is read before setHandler runs; reading it afterwards would return the
   * wrapper itself, and execute would call itself endlessly. The wrapper shows the warning on
   * every invocation and then runs the original handler with the same event.
   */
  private static void enableCommandWithWarning(Command p_Command, final String p_Title, final String p_Message)
  {
    final IHandler commandHandler = p_Command.getHandler();

    IHandler handler = new AbstractHandler()
    {
      @Override
      public Object execute(ExecutionEvent p_event) throws ExecutionException
      {
        ViewUtil.showErrorDialog(p_Title, p_Message);

        return commandHandler == null ? null : commandHandler.execute(p_event);
      }

      @Override
      public boolean isEnabled()
      {
        return true;
      }
    };

    p_Command.setHandler(handler);
  }

  /**
   * Unlike disableExtension, this keeps the preference pages and leaves the bundle running; it
   * only adds the warning to each menu command, or shows it once when the plugin declares none.
   */
  private static void enableExtensionWithWarning
  (IConfigurationElement p_ConfigElement, IEverviewExtension p_Extension, final String p_Title, final String p_Message) throws Exception
  {
    String namespaceID = p_ConfigElement.getNamespaceIdentifier();
    String pluginXMLPath = FileUtil.getBundleFilePath(namespaceID, "/plugin.xml");

    log.warn("The extension " + Preconditions.checkNotNull(p_Extension)
        .getClass().getSimpleName() + " does not support the current API version and may cause instability. " + p_Message);

    ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
    String[] commandIDs = getMenuCommandIDs(pluginXMLPath);

    for (String commandID : ImmutableSet.copyOf(commandIDs))
    {
      Command command = commandService.getCommand(commandID);

      enableCommandWithWarning(command, p_Title, p_Message);
    }

    if (commandIDs.length == 0)
    {
      ViewUtil.showErrorDialog(p_Title, p_Message);
    }
  }

  /**
   * Synchronized so concurrent first calls scan the registry only once. Each configuration
   * element's class attribute is instantiated. Objects that are not IEverviewExtension are skipped
   * without a log, and creation failures are logged and skipped. Only extensions passing
   * checkAPICompatibility are kept, in registry order.
   */
  synchronized public static ImmutableList<IEverviewExtension> getExtensions()
  {
    if (s_Extensions != null) { return s_Extensions; }

    String extensionID = "gov.pelvovio.everview.dataviewer.api.extension";
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IConfigurationElement[] configElems = registry.getConfigurationElementsFor(extensionID);
    ImmutableList.Builder<IEverviewExtension> builder = ImmutableList.builder();

    for (IConfigurationElement configElem : configElems)
    {
      try
      {
        Object o = configElem.createExecutableExtension("class");

        if (o instanceof IEverviewExtension)
        {
          IEverviewExtension extension = (IEverviewExtension)o;

          if (checkAPICompatibility(configElem, extension))
          {
            builder.add(extension);
          }
        }
      }
      catch (Exception p_Exception)
      {
        log.error(MoreObjects.toStringHelper("Unable to create an executable extension from configuration element.").add("elem", configElem).toString(), p_Exception);
      }
    }

    // Cached even when empty, so later calls never rescan the registry or retry failed extensions.
    s_Extensions = builder.build();

    if (Debug.debug())
    {
      log.debug(s_Extensions.size() + " extension(s) found for " + extensionID);
    }

    return s_Extensions;
  }

  /**
   * Collects the commandId attributes of command elements nested in menuContribution elements of
   * the plugin.xml at the given path. Empty ids are dropped and duplicates are kept; a document
   * that is not of type plugin yields an empty array.
   */
  private static String[] getMenuCommandIDs(String p_PluginXMLFilePath) throws Exception
  {
    List<String> ids = new ArrayList<String>();
    Document doc = XMLUtil.getDocument(p_PluginXMLFilePath, false);

    if (XMLUtil.isDocType(doc, "plugin"))
    {
      NodeList menuContributionNodes = XMLUtil.getElementsByTagName(doc, new String[] {"menuContribution"});

      for (int contributionIndex = 0; contributionIndex < menuContributionNodes.getLength(); contributionIndex++)
      {
        Element menuContributionNode = (Element)menuContributionNodes.item(contributionIndex);
        NodeList commandNodes = XMLUtil.getElementsByTagName(menuContributionNode, new String[] {"command"});

        for (int commandIndex = 0; commandIndex < commandNodes.getLength(); commandIndex++)
        {
          Element commandNode = (Element)commandNodes.item(commandIndex); 
          String id = commandNode.getAttribute("commandId");

          if (StringUtils.isNotEmpty(id))
          {
            ids.add(id);
          }
        }
      }
    }

    return ids.toArray(new String[0]);
  }

  /**
   * Collects the ids of page elements under extensions whose point is
   * org.eclipse.ui.preferencePages, prefixing the category when present: category "a.b" and id "c"
   * give "a.b/c". Pages without an id are skipped.
   */
  private static String[] getPreferencePageIDs(String p_PluginXMLFilePath) throws Exception
  {
    List<String> ids = new ArrayList<String>();
    Document doc = XMLUtil.getDocument(p_PluginXMLFilePath, false);

    if (XMLUtil.isDocType(doc, "plugin"))
    {
      NodeList extensionNodes = XMLUtil.getElementsByTagName(doc, new String[] {"extension"});

      for (int extensionIndex = 0; extensionIndex < extensionNodes.getLength(); extensionIndex++)
      {
        Element extensionNode = (Element)extensionNodes.item(extensionIndex);

        if (extensionNode.getAttribute("point").equals("org.eclipse.ui.preferencePages"))
        {
          NodeList pageNodes = XMLUtil.getElementsByTagName(extensionNode, new String[] {"page"});

          for (int pageIndex = 0; pageIndex < pageNodes.getLength(); pageIndex++)
          {
            Element pageNode = (Element)pageNodes.item(pageIndex);
            String cat = pageNode.getAttribute("category");
            String id = pageNode.getAttribute("id");

            if (StringUtils.isNotEmpty(id))
            {
              if (StringUtils.isNotEmpty(cat))
              {
                ids.add(cat + "/" + id);
              }
              else
              {
                ids.add(id);
              }
            }
          }
        }
      }
    }

    return ids.toArray(new String[0]);
  }

  /**
   * Computes major*100+minor so versions compare as integers: 1.0 gives 100 and 2.5 gives 205.
   */
  private static int getScaledVersion(Integer p_Major, Integer p_Minor)
  {
    // Combine major and minor versions into a single comparable number
    Integer majorScale = 100;

    return (p_Major * majorScale) + p_Minor;
  }

  /** Pre-load initialization and set API for extensions **/
  public static void init()
  {
    // Forcing the scan early means compatibility checks, warnings and disabling happen before any
    // signal is sent.
    getExtensions();
  }

  /**
   * Iterate through all detected extensions and trigger the specified signal.
   */
  public static void notify(final SignalType p_SignalType)
  {
    // getExtensions is synchronized, but the list it returns is immutable, so the loop needs no
    // lock.
    for (final IEverviewExtension ext : getExtensions())
    {
      // Each extension runs in its own SafeRunner call, so a failure in one still lets the others
      // receive the signal. The inner catch logs Exceptions itself, so handleException only sees
      // throwables that are not Exceptions.
      ISafeRunnable runnable = new ISafeRunnable()
      {
        @Override
        public void handleException(Throwable p_Throwable)
        {
          log.error(String.format("An exception occurred for the extension: %s", ext), p_Throwable);
        }

        @Override
        public void run() throws Exception
        {
          try
          {
            // Dispatch the provided signal to the extension
            switch (p_SignalType)
            {
              case API_READY:
              {
                if (Debug.debug())
                {
                  log.debug("Giving API handle to " + ext.getIdentifier());
                }

                // API_READY gives every extension its own EverviewGlobalAPI instance, built for
                // that extension.
                ext.setAPI(new EverviewGlobalAPI(ext));

                break;
              }
              case POST_STARTUP:
              {
                if (Debug.debug())
                {
                  log.debug("Signaling postStartup to " + ext.getIdentifier());
                }

                ext.postStartup();

                break;
              }
              case PRE_SHUTDOWN:
              {
                if (Debug.debug())
                {
                  log.debug("Signaling preShutdown to " + ext.getIdentifier());
                }

                ext.preShutdown();

                break;
              }
              case PRE_STARTUP:
              {
                if (Debug.debug())
                {
                  log.debug("Signaling preStartup to " + ext.getIdentifier());
                }

                ext.preStartup();

                break;
              }
              // Other signal types are ignored.
              default: { break; }
            }

          }
          catch (Exception p_Exception)
          {
            log.error(String.format("An exception occurred for the extension: %s", ext),
                p_Exception);
          }
        }
      };

      SafeRunner.run(runnable);
    }
  }
}
