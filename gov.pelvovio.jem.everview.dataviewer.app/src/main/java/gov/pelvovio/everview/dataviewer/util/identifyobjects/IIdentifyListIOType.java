/*
 * Pairs one IdentifyListIO handler with the file-filter extension string and the description shown
 * for it, so the factory can build file-dialog filters and pick a handler from one record.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

/**
 * Simple structure class for handling different IdentifyListIO types
 */
class IIdentifyListIOType {
    // Variables ///////////////////////////////////////////////////////////////
    private final String m_Description;
    private final String m_Extension;
    private final IdentifyListIO m_IO;

    // Constructors ////////////////////////////////////////////////////////////
    IIdentifyListIOType(IdentifyListIO p_IO, String p_Extension, String p_Description) {
        m_Extension = p_Extension;
        m_Description = p_Description;
        m_IO = p_IO;
    }

    // Methods /////////////////////////////////////////////////////////////////
    public String getDescription() { return m_Description; }

    public String getExtension() { return m_Extension; }

    /**
     * The path is ignored here; the stored handler is always returned. Subclasses, such as the
     * factory's "All Supported" entry, override this to choose a handler by path.
     */
    public IdentifyListIO getIO(String p_FilePath) { return m_IO; }
}
