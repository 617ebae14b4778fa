/*
 * Keeps one shared registry of identify-list formats (XML, SHP, KML, CSV) and chooses a handler
 * for a file path from its extension. setup builds the registry lazily on the first call to any
 * public method. It then derives the input and output lists from each handler's canOpen and
 * canSave. Finally it puts a synthetic "All Supported" entry at the front, whose getIO matches a
 * path against every registered extension in order. Handlers are single instances built once, so
 * every caller of a given format shares the same handler and its loaded list.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import gov.pelvovio.everview.internal.constants.IdentifyObjectCSVConstants;
import gov.pelvovio.everview.internal.constants.IdentifyObjectXMLConstants;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static; the registry is built once per class loader and never rebuilt.
 */
public class IdentifyListIOFactory {
    // Variables ///////////////////////////////////////////////////////////////
    private static IIdentifyListIOType s_AllSupported;

    private static List<IIdentifyListIOType> s_InputTypes;

    private static List<IIdentifyListIOType> s_OutputTypes;

    /**
     * Being null marks the registry as not yet built.
     */
    private static List<IIdentifyListIOType> s_SupportedTypes;

    // Static methods //////////////////////////////////////////////////////////
    public static IdentifyListIO getIdentifyListReader(String p_FilePath) throws Exception {
        setup();
        // Returns the shared handler of the first format whose extension matches, or null when
        // none matches.
        IdentifyListIO handler = s_AllSupported.getIO(p_FilePath);
        if (handler != null) {
            // A format that matched but cannot read files is reported as null, the same as an
            // unknown extension.
            if (handler.canOpen() == false) {
                handler = null;
            }
        }
        return handler;
    }

    public static IdentifyListIO getIdentifyListWriter(String p_FilePath) throws Exception {
        setup();
        IdentifyListIO handler = s_AllSupported.getIO(p_FilePath);
        // Unknown extensions and formats that cannot write both give null.
        if (handler == null || handler.canSave() == false) {
            handler = null;
        }
        return handler;
    }

    /**
     * Each description is at the same index as its extension from getInputFileTypes, and "All
     * Supported" is at index 0. The two arrays can be passed as matching filter names and
     * extensions.
     */
    public static String[] getInputFileDescriptions() {
        setup();
        String[] types = new String[s_InputTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = s_InputTypes.get(i).getDescription();
        }
        return types;
    }

    public static String[] getInputFileTypes() {
        setup();
        String[] types = new String[s_InputTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = s_InputTypes.get(i).getExtension();
        }
        return types;
    }

    /**
     * Output lists never contain "All Supported", so their indexes start at the first writable
     * real format.
     */
    public static String[] getOutputFileDescriptions() {
        setup();
        String[] types = new String[s_OutputTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = s_OutputTypes.get(i).getDescription();
        }
        return types;
    }

    public static String[] getOutputFileTypes() {
        setup();
        String[] types = new String[s_OutputTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = s_OutputTypes.get(i).getExtension();
        }
        return types;
    }

    /**
     * Synchronized so two threads making the first call cannot both build the lists. Every public
     * method calls this before reading the static fields.
     */
    private static synchronized void setup() {
        if (s_SupportedTypes == null) {
            s_SupportedTypes = new ArrayList<IIdentifyListIOType>();
            s_OutputTypes = new ArrayList<IIdentifyListIOType>();
            s_InputTypes = new ArrayList<IIdentifyListIOType>();
            // Add xml types
            s_SupportedTypes.add(new IIdentifyListIOType(new IdentifyListIOXML(), IdentifyObjectXMLConstants.FILTER_EXTENSIONS, IdentifyObjectXMLConstants.FILTER_NAMES));
            // Add shp type
            s_SupportedTypes.add(new IIdentifyListIOType(new IdentifyListIOSHP(), IConstants.SHAPEFILE_FILTER_EXTENSION, IConstants.SHAPEFILE_FILTER_NAME));
            // Add kml type
            s_SupportedTypes.add(new IIdentifyListIOType(new IdentifyListIOKML(), "*.kml;*.kmz", "Keyhole Markup Language File (*.kml; *.kmz)"));
            // Add csv type
            s_SupportedTypes.add(new IIdentifyListIOType(new IdentifyListIOCSV(), IdentifyObjectCSVConstants.FILTER_EXTENSIONS, IdentifyObjectCSVConstants.FILTER_NAMES));
            // Populate input/output files
            for (IIdentifyListIOType current : s_SupportedTypes) {
                // For the plain entries, getIO ignores its argument, so this just asks each
                // format's own handler.
                if (current.getIO(current.getExtension()).canOpen()) {
                    s_InputTypes.add(current);
                }
                if (current.getIO(current.getExtension()).canSave()) {
                    s_OutputTypes.add(current);
                }
            }
            // Populate all supported, and add it to the front of the supported
            // types. The io for this resolves to the first match in the list of
            // all supported file types.
            s_AllSupported = new IIdentifyListIOType(null, "", "All Supported") {
                // Variables /////////////////////////////////////////////////////////
                protected String m_Extensions;

                // Methods ///////////////////////////////////////////////////////////
                @Override
                public String getExtension() {
                    // Built once and cached by joining every other entry's extension string with
                    // ';'. For example, "*.kml;*.kmz" followed by the CSV filter gives
                    // "...;*.kml;*.kmz;<csv filter>". By the time this runs, this entry sits in
                    // s_SupportedTypes, so it is skipped.
                    if (m_Extensions == null) {
                        m_Extensions = "";
                        for (IIdentifyListIOType item : s_SupportedTypes) {
                            if (item != this) {
                                m_Extensions += item.getExtension() + ";";
                            }
                        }
                        // Remove last ';'
                        m_Extensions = m_Extensions.substring(0, m_Extensions.length() - 1);
                    }
                    return m_Extensions;
                }

                @Override
                public IdentifyListIO getIO(String p_FilePath) {
                    // Only the path is lowercased, so matching depends on the registered
                    // extensions being lowercase.
                    String tmpFile = p_FilePath.toLowerCase();
                    for (IIdentifyListIOType item : s_SupportedTypes) {
                        if (item == this) {
                            continue;
                        }
                        // Get extensions
                        String exts = item.getExtension();
                        // Wildcards are stripped and each ';'-separated pattern is checked as a
                        // suffix. For example, "points.kmz" matches ".kmz" in "*.kml;*.kmz".
                        // Entries are checked in registration order (XML, SHP, KML, CSV), and the
                        // first match wins.
                        for (String ext : exts.replace("*", "").split(";")) {
                            if (tmpFile.endsWith(ext.trim())) {
                                return item.getIO(p_FilePath);
                            }
                        }
                    }
                    // Whoops, nothing
                    return null;
                }
            };
            // Placed first so file dialogs show "All Supported" as the first input filter. It is
            // also added to the supported list, so the loops above must skip it.
            s_InputTypes.add(0, s_AllSupported);
            s_SupportedTypes.add(0, s_AllSupported);
        }
    }
}
