/*
 * Fixes the strings used to save and restore state files: file-dialog filter lists taken from two
 * FileExtension entries, the relative path of the dataset-history file, and the element and
 * attribute names of the state XML. The lists are ImmutableList, so every caller shares one
 * read-only copy. Saved files are matched by these exact names, so the writer and reader must use
 * the same constants. Changing a value means files already written with the old name no longer
 * match it.
 */
package gov.pelvovio.everview.internal.constants;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.everview.dataviewer.api.util.FileExtension;

public final class StateFileXMLConstants
{
    /*
     * Extension
     */
    public static final ImmutableList<String> EVERVIEW_STATE_FILTER_EXTENSIONS = ImmutableList.of(FileExtension.ESF
            .getFilterExtension());

    /**
     * Holds one entry, like EVERVIEW_STATE_FILTER_EXTENSIONS, and both come from
     * FileExtension.ESF, so the two lists pair up index for index; adding to one list without the
     * other breaks that pairing.
     */
    public static final ImmutableList<String> EVERVIEW_STATE_FILTER_NAMES = ImmutableList.of(FileExtension.ESF.getFilterName());

    public static final ImmutableList<String> GLOBE_STATE_FILTER_EXTENSIONS = ImmutableList.of(FileExtension.GSF.getFilterExtension());
    
    /**
     * Pairs index for index with GLOBE_STATE_FILTER_EXTENSIONS, both from FileExtension.GSF, under
     * the same one-entry rule as the ESF lists.
     */
    public static final ImmutableList<String> GLOBE_STATE_FILTER_NAMES = ImmutableList.of(FileExtension.GSF.getFilterName());

    /*
     * Dataset history XML file
     */
    public static final String XML_HISTORY_FILE = "data/dataset_history.xml";

    /*
     * EverVIEW State 
     */
    public static final String XMLELEMENT_EVERVIEW_STATE = "EverVIEWState";

    public static final String XMLELEMENT_DATASET_HISTORY = "Datasets";

    public static final String XMLATTR_SECTION_SYNCCHANNEL = "channel";

    public static final String XMLATTR_SECTION_DATESYNCCHANNEL = "dateChannel";

    /**
     * startDate, endDate and dateIndex are only attribute names; the format of the values stored
     * under them is set by whatever code writes them, not here.
     */
    public static final String XMLATTR_MODEL_DATERANGE_START = "startDate";

    public static final String XMLATTR_MODEL_DATERANGE_END = "endDate";

    public static final String XMLATTR_MODEL_DATERANGE_INDEX = "dateIndex";
    
    /*
     * GlobeState
     */
    public static final String XMLELEMENT_SECTION = "Section";

    public static final String XMLATTR_SECTION_ID = "id";

        // WorldWindView 
        public static final String XMLELEMENT_SECTION_VIEW = "WorldWindView";
        public static final String XMLELEMENT_SECTION_VIEW_POSITION_CENTER = "CenterPosition";
        public static final String XMLELEMENT_SECTION_VIEW_POSITION_EYE = "EyePosition";  
        /**
         * The lat, lon and elevation names carry no center or eye prefix, so the same three
         * attribute strings can serve both CenterPosition and EyePosition.
         */
        public static final String XMLATTR_SECTION_VIEW_POSITION_LAT = "lat";
        public static final String XMLATTR_SECTION_VIEW_POSITION_LON = "lon";
        public static final String XMLATTR_SECTION_VIEW_POSITION_ELEVATION = "elevation";
        public static final String XMLATTR_SECTION_VIEW_ZOOM = "zoom";
        public static final String XMLATTR_SECTION_VIEW_HEADING = "heading";
        public static final String XMLATTR_SECTION_VIEW_PITCH = "pitch";
        public static final String XMLATTR_SECTION_VIEW_FOV = "fov";

        // GlobeSectionView
        public static final String XMLELEMENT_GLOBESECTION_VIEW = "GlobeSectionView";
            /**
             * Declared as an element name, although WMSXMLConstants uses the same "isVisible"
             * string as an attribute name, so the two must not be swapped.
             */
            public static final String XMLELEMENT_GLOBESECTION_VIEW_VISIBLE = "isVisible";
        
        // GlobeSectionViewState
        public static final String XMLELEMENT_GLOBESECTION_STATE = "GlobeSectionViewState";
            
            // GlobeSectionPerspective
            public static final String XMLELEMENT_GLOBESECTION_PERSPECTIVE = "GlobeSectionPerspective";

    /*
     * NetCDFGlobeState 
     */        
    public static final String XMLELEMENT_MODEL_STATE = "NetCDFGlobeState";

    public static final String XMLATTR_MODEL_STATE_TILING = "tiled";

        // ModelStateFile
        public static final String XMLELEMENT_MODEL_STATE_FILE = "ModelStateFile";

            // AutoGenerateColorRamp
            public static final String XMLELEMENT_MODEL_AUTOGENCOLORRAMP = "AutoGenerateColorRamp";

            // FilePath
            public static final String XMLELEMENT_MODEL_FILEPATH = "FilePath";

            /**
             * relPath and absPath are distinct attribute names, so a FilePath element can store
             * both forms of the path side by side.
             */
            public static final String XMLATTR_MODEL_FILEPATH_RELATIVE = "relPath";

            public static final String XMLATTR_MODEL_FILEPATH_ABSOLUTE = "absPath";

            public static final String XMLATTR_MODEL_FILEPATH_ALIAS = "alias";

            // DateRange
            public static final String XMLELEMENT_MODEL_DATERANGE = "DateRange";

        // AvailableVariables
        public static final String XMLELEMENT_MODEL_VARIABLES = "AvailableVariables";

        // SelectedVariable
        public static final String XMLELEMENT_MODEL_VARIABLE = "SelectedVariable";

            public static final String XMLATTR_MODEL_VARIABLE_DISPLAY_STRING = "text";

            /**
             * Same "alias" string as XMLATTR_MODEL_FILEPATH_ALIAS; only the enclosing element
             * tells the two apart.
             */
            public static final String XMLATTR_MODEL_VARIABLE_ALIAS = "alias";
    
    /*
     * Enforces Static
     */
    private StateFileXMLConstants()
    {
        // NOOP
    }
}
