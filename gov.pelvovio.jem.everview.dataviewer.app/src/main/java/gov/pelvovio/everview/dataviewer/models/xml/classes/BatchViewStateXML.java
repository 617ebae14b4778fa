/*
 * Builds the view-state part of a batch entry from the workbench, reusing WorkbenchManagerXML's
 * fields and element output but filling them for one section only. BatchEntryXML calls of with
 * properties holding "SectionID" and ACTIVE_SECTION_ID_KEY. The result always marks the
 * perspective MULTI_GLOBE and lists only the base globe view, visible only when the section is the
 * active one.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.views.classes.GlobeView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.GlobePerspectiveType;
import gov.pelvovio.jem.internal.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class BatchViewStateXML extends WorkbenchManagerXML {
    /**
     * Property key for the active section id that callers must supply; BatchEntryXML passes 0.
     */
    final static String ACTIVE_SECTION_ID_KEY = "ActiveSectionID";

    public BatchViewStateXML() {
        super();
    }

    @Override
    public Element of(Document document, WorkbenchManager item,
                      Properties properties) {
        checkArgumentOf(document, item);
        // Both ids are unboxed to int, and a null properties object fails the checkNotNull with
        // the given message.
        int sectionID = Preconditions.checkNotNull(properties,
                                         "Properties not allowed to be null.")
                            .<Integer>getRequiredCast("SectionID");
        int activeSectionID = Preconditions.checkNotNull(properties,
                                               "Properties not allowed to be null.")
                                  .<Integer>getRequiredCast(
            ACTIVE_SECTION_ID_KEY);
        // Batch entries are always written as a multi-globe perspective.
        Boolean isMultiGlobePerspective = true;
        // Because the flag is true, the || short-circuits and the section comparison never runs,
        // so the perspective is always MULTI_GLOBE.
        m_GlobePerspectiveType = isMultiGlobePerspective
                || !Objects.equal(item.getActiveSectionID(), sectionID)
                                 ? GlobePerspectiveType.MULTI_GLOBE
                                 : GlobePerspectiveType.SINGLE_GLOBE;
        ImmutableList.Builder<String>       viewPartNamesBuilder    = ImmutableList.builder();
        ImmutableMap.Builder<String,
                             Boolean>       viewPartsVisibleBuilder = ImmutableMap
                                                                      .builder();
        viewPartNamesBuilder.add(GlobeView.getBaseViewID());
        // Visibility is true only when the ids match: section 2 with active id 0 gives false,
        // section 0 gives true.
        viewPartsVisibleBuilder.put(GlobeView.getBaseViewID(), sectionID ==
                                    activeSectionID);
        m_ViewPartNames    = viewPartNamesBuilder.build();
        m_ViewPartsVisible = viewPartsVisibleBuilder.build();
        // Builds the element from the inherited fields just set.
        return element(document);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchViewStateXML of(Element element, Properties properties) {
        // Reading a batch view state back from XML always throws.
        throw new UnsupportedOperationException("Not implemented.");
    }
}
