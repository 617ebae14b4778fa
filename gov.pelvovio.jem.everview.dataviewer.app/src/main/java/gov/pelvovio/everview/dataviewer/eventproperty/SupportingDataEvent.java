package gov.pelvovio.everview.dataviewer.eventproperty;

import com.google.common.base.Preconditions;

/**
 * Kinds of supporting data that can be opened, each paired with a display label.
 */
public enum SupportingDataEvent
{
    OPEN_SHP("&Shapefile"),
    OPEN_WMS("&WMS");



    /**
     * The label text keeps its ampersand, which SWT treats as a mnemonic marker when the text is
     * used as a widget label.
     */
    private final String m_Description;


    private SupportingDataEvent(String p_Description)
    {
        // Rejects a null description when the enum class loads.
        m_Description = Preconditions.checkNotNull(p_Description);
    }


    public String getDescription()
    {
        return m_Description;
    }
}
