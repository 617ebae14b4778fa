/*
 * Groups the widgets of the shapefile constraints section (the file chooser controller, the
 * attribute combo, the shape list and the composite that holds the selector) on top of the section
 * kept by the base class. Other code reaches the widgets through the getters, and
 * setSelectorVisible shows or hides the selector composite.
 */
package gov.pelvovio.everview.netcdfsd.views;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

class ShapefileConstraintsController extends ViewerController {
    
    private final FileSelectionController shapefileController;
    private final Composite selectorParent;
    private final Combo attributeSelector;
    private final ListViewerController shapeSelector;
    
    public ShapefileConstraintsController(Section section,
            FileSelectionController theShapefileController,
            Composite theSelectorParent,
            Combo theAttributeSelector,
            ListViewerController theShapeSelector) {
        super(section);
        shapefileController = theShapefileController;
        selectorParent = theSelectorParent;
        attributeSelector = theAttributeSelector;
        shapeSelector = theShapeSelector;
    }
    
    public Combo getAttributeSelector() {
        return attributeSelector;
    }
    
    public FileSelectionController getShapefileController() {
        return shapefileController;
    }
    
    public ListViewerController getShapeSelector() {
        return shapeSelector;
    }
    
    /**
     * Lays out the section again after the selector appears or disappears.
     */
    public void setSelectorVisible(boolean visible) {
        selectorParent.setVisible(visible);
        // Passing true for both arguments flushes cached sizes and lays out every descendant
        // again, not just the direct children, so the section resizes to fit the change.
        section.layout(true, true);
    }
    
}
