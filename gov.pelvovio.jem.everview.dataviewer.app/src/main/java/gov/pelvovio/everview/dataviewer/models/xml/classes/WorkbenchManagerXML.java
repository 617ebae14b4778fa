/*
 * Captures one globe section's workbench layout and writes it as XML under
 * "GlobeSectionViewState": whether it is shown as a single or multi globe, and each of its views
 * with a visibility flag. On the write path, of(Document, manager, properties) reads the section
 * ID from the properties, asks the WorkbenchManager for the perspective and views, stores them,
 * and then has element() serialize them. The read path parses the same elements back into the same
 * three fields. The name list keeps view order, and the map gives visibility per name; the code
 * always fills both from the same IDs.
 */
package gov.pelvovio.everview.dataviewer.models.xml.classes;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.jem.everview.dataviewer.util.classes.GlobePerspectiveType;
import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.List;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WorkbenchManagerXML extends XMLData<WorkbenchManager,WorkbenchManagerXML>
{
    /**
     * Properties key whose value must be an Integer section ID when writing from a
     * WorkbenchManager.
     */
    public static final String SECTION_ID_KEY = "SectionID";

    protected GlobePerspectiveType m_GlobePerspectiveType;
    protected ImmutableList<String> m_ViewPartNames = ImmutableList.of();
    protected ImmutableMap<String, Boolean> m_ViewPartsVisible = ImmutableMap.of();

    public Element element(Document p_Document)
    {
        Element rootElm = createRoot(p_Document);

        // Perspective
        final Element perspectiveElement = p_Document.createElement("GlobeSectionPerspective");
        // Written as the enum constant name so that GlobePerspectiveType.valueOf can read it back.
        perspectiveElement.setTextContent(String.valueOf(m_GlobePerspectiveType));
        rootElm.appendChild(perspectiveElement);

        // Views
        for (final String viewID : m_ViewPartNames) {
            // Visibility is looked up per name. A name missing from the map would write the text
            // "null", which reads back as false.
            final Boolean visible = m_ViewPartsVisible.get(viewID);
            final Element viewPartElement = p_Document.createElement("GlobeSectionView");
            viewPartElement.setTextContent(viewID);
            viewPartElement.setAttribute("isVisible", String.valueOf(visible));
            rootElm.appendChild(viewPartElement);
        }

        return rootElm;
    }

    @Override
    public boolean equals(Object p_Obj)
    {
        if (this == p_Obj) return true;
        else if (!(p_Obj instanceof WorkbenchManagerXML)) return false;

        WorkbenchManagerXML other = (WorkbenchManagerXML) p_Obj;
        if (!Objects.equal(m_GlobePerspectiveType, other.m_GlobePerspectiveType)
                || !Objects.equal(m_ViewPartNames, other.m_ViewPartNames)
                || !Objects.equal(m_ViewPartsVisible, other.m_ViewPartsVisible)) return false;
        return true;
    }

    public GlobePerspectiveType getGlobePerspectiveType() { return m_GlobePerspectiveType; }

    public String getRootName() { return "GlobeSectionViewState"; }

    public ImmutableList<String> getViewPartNames() { return m_ViewPartNames; }

    public ImmutableMap<String, Boolean> getViewPartsVisible() { return m_ViewPartsVisible; }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_GlobePerspectiveType, m_ViewPartNames, m_ViewPartsVisible);
    }

    @Override
    public Element of(Document p_Document, WorkbenchManager p_Item, Properties p_Properties)
    {
        // Test for correct parameters
        checkArgumentOf(p_Document, p_Item);

        // Get section ID
        Integer sectionID =
            (Integer) Preconditions.checkNotNull(p_Properties,
                    "Properties not allowed to be null.").getRequiredCast(SECTION_ID_KEY);

        // Get the active page of the workbench window for this opened view
        IWorkbenchPage page = p_Item.getWorkbenchWindow().getActivePage();

        // Is this the active GlobeSection in the active multiPerspective?
        Boolean isMultiGlobePerspective = p_Item.isMultiPerspective(
                page.getPerspective().getId());
        // SINGLE_GLOBE only when the active perspective is not a multi perspective and this
        // section is the active one. For example, active section 2 with sectionID 2 in a non-multi
        // perspective gives SINGLE_GLOBE. Any other case, including sectionID 3, gives
        // MULTI_GLOBE.
        m_GlobePerspectiveType =
                !isMultiGlobePerspective.booleanValue() &&
                Objects.equal(Integer.valueOf(p_Item.getActiveSectionID()), sectionID)
                    ? GlobePerspectiveType.SINGLE_GLOBE : GlobePerspectiveType.MULTI_GLOBE;

        // Get all view part IDs and their status of visibility
        List<IViewPart> knownViews = p_Item.getViews(sectionID);
        ImmutableList.Builder<String> viewPartNamesBuilder = ImmutableList.builder();
        ImmutableMap.Builder<String, Boolean> viewPartsVisibleBuilder = ImmutableMap.builder();
        for (IViewPart p : knownViews) {
            String viewID = p.getViewSite().getId();
            // Removes every occurrence of the section ID's digits from the view ID, so the stored
            // name does not depend on the section. For example, "layers2" with section 2 becomes
            // "layers". Two views that reduce to the same name make the map build() throw.
            String baseViewID = viewID.replace(String.valueOf(sectionID), "");
            Boolean visible = Boolean.valueOf(p.getViewSite().getPage().isPartVisible(p));

            viewPartNamesBuilder.add(baseViewID);
            viewPartsVisibleBuilder.put(baseViewID, visible);
        }
        // Both fields are assigned only after the loop finishes, so a failure part way leaves the
        // previous values intact.
        m_ViewPartNames = viewPartNamesBuilder.build();
        m_ViewPartsVisible = viewPartsVisibleBuilder.build();

        return element(p_Document);
    }

    @Override
    public WorkbenchManagerXML of(Element p_Element, Properties p_Properties)
    {
        // Test for correct parameters
        checkArgumentOf(p_Element);

        // Perspective
        NodeList perspectiveNL = Preconditions.checkNotNull(
                p_Element.getElementsByTagName("GlobeSectionPerspective"));
        // Throws IllegalStateException unless exactly one perspective element exists anywhere
        // under p_Element.
        Preconditions.checkState(perspectiveNL.getLength()==1,
                "One and only one perspective element required.");
        // Text that is not an exact enum constant name throws IllegalArgumentException.
        m_GlobePerspectiveType = GlobePerspectiveType.valueOf(
                ((Element)perspectiveNL.item(0)).getTextContent());

        // Views
        ImmutableList.Builder<String> viewPartNamesBuilder = ImmutableList.builder();
        ImmutableMap.Builder<String,Boolean> viewPartsVisibleBuilder = ImmutableMap.builder();
        NodeList viewsNL = Preconditions.checkNotNull(
                p_Element.getElementsByTagName("GlobeSectionView"));
        for (int i = 0; i < viewsNL.getLength(); ++i) {
            Element viewElement = (Element) viewsNL.item(i);

            String viewID = viewElement.getTextContent();
            // Boolean.valueOf gives true only for "true" (any case). A missing attribute comes
            // back as an empty string and reads as false.
            Boolean visible = Boolean.valueOf(viewElement.getAttribute("isVisible"));

            viewPartNamesBuilder.add(viewID);
            // A repeated view ID makes build() below throw, because the map allows each key only
            // once.
            viewPartsVisibleBuilder.put(viewID, visible);
        }

        m_ViewPartNames = viewPartNamesBuilder.build();
        m_ViewPartsVisible = viewPartsVisibleBuilder.build();

        return this;
    }

    @Override
    public String toString()
    {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("globePerspectiveType", m_GlobePerspectiveType);

        // Each view adds its own "viewID" entry, followed by "visible" only when the map has that
        // name.
        if (m_ViewPartNames != null) {
            for (String name : m_ViewPartNames) {
                helper.add("viewID", name);
                if (m_ViewPartsVisible != null && m_ViewPartsVisible.containsKey(name)) {
                    helper.add("visible", m_ViewPartsVisible.get(name));
                }
            }
        }

        return helper.toString();
    }

    @Override
    public void validateModel() throws Exception
    {
        super.validateModel();
        // Runs after the base checks, so the perspective must have been set by one of the of()
        // methods.
        Preconditions.checkNotNull(m_GlobePerspectiveType, "Globe perspective type is null.");
    }
}
