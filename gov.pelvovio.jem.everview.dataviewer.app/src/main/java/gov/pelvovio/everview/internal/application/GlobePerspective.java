/*
 * Lays out one section's globe, table and chart views with the editor area hidden. Subclasses fix
 * a section number through the constructor, and createInitialLayout appends it to each view's base
 * ID, so each perspective arranges only its own section's view instances. The globe goes in the
 * folder named middle, placed against the editor area, and the table and chart share the folder
 * named right beside it.
 */
package gov.pelvovio.everview.internal.application;

import gov.pelvovio.everview.dataviewer.views.classes.ChartView;
import gov.pelvovio.everview.dataviewer.views.classes.GlobeView;
import gov.pelvovio.everview.dataviewer.views.classes.TableView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

/**
 * Globe perspective
 */
public abstract class GlobePerspective implements IPerspectiveFactory {
    
    
    
    
    
    /**
     * Get the name of the perspective, associated with a section ID
     * @param p_SectionID 
     * @return The name of the global perspective
     */
    public static String getName(int p_SectionID) {
        // Adds one because sections count from zero while the subclasses count from one: section 0
        // gives this class's fully qualified name followed by 1, which is the name of
        // GlobePerspective1.
        return GlobePerspective.class.getName() + (p_SectionID+1);
    }

    
    
    
    
    private final int m_SecondaryID;
    
    
    
    
    
    /**
     * Globe perspective
     * 
     * @param p_SecondaryId
     *            The secondary Id number of the newly created perspective
     */
    protected GlobePerspective(int p_SecondaryId) {
        m_SecondaryID = p_SecondaryId;
    }

    
    
    
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.
     * IPageLayout)
     */
    @Override
    public void createInitialLayout(IPageLayout p_Layout) {
        
        // Hide editor area
        p_Layout.setEditorAreaVisible(false);
        p_Layout.setFixed(false);

        // Create middle section layout
        IPlaceholderFolderLayout left = p_Layout.createPlaceholderFolder("middle", //$NON-NLS-1$
                IPageLayout.RIGHT, 0.35f, p_Layout.getEditorArea());
        IPlaceholderFolderLayout right = p_Layout
                .createPlaceholderFolder("right", IPageLayout.RIGHT, //$NON-NLS-1$
                        0.5f, "middle"); //$NON-NLS-1$

        // Globe placeholder
        String globeId = GlobeView.getBaseViewID() + getSecondaryID();
        // For secondary ID 2, the placeholder is GlobeView's base ID followed by 2, and likewise
        // for the table and chart below.
        left.addPlaceholder(globeId);
        // The globe view cannot be closed, while the table and chart can; all three can be moved.
        p_Layout.getViewLayout(globeId).setCloseable(false);
        p_Layout.getViewLayout(globeId).setMoveable(true);

        // Table placeholder
        String tableId = TableView.getBaseViewID() + getSecondaryID();
        right.addPlaceholder(tableId);
        p_Layout.getViewLayout(tableId).setCloseable(true);
        p_Layout.getViewLayout(tableId).setMoveable(true);

        // Chart placeholder
        String chartId = ChartView.getBaseViewID() + getSecondaryID();
        right.addPlaceholder(chartId);
        p_Layout.getViewLayout(chartId).setCloseable(true);
        p_Layout.getViewLayout(chartId).setMoveable(true);

    }

    /**
     * Get the secondary ID number associated with this perspective
     *
     * @return The secondary ID number
     */
    public int getSecondaryID() {
        return m_SecondaryID;
    }
}
