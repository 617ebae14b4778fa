/*
 * Bundles the widgets of the spatial constraints section: four text fields for the longitude and
 * latitude bounds, a status label and the subset button. It only stores them at construction and
 * hands them out through getters. Reading, validating and handling events on these widgets is left
 * to the code that uses it.
 */
package gov.pelvovio.everview.netcdfsd.views;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;

class SpatialConstraintsController extends ViewerController {
    
    /**
     * Every field is final and set once in the constructor, and nothing here checks the min and
     * max text fields against each other.
     */
    private final Text lonMinComponent;
    private final Text lonMaxComponent;
    private final Text latMinComponent;
    private final Text latMaxComponent;
    private final Label statusComponent;
    private final Button subsetButton;
    
    public SpatialConstraintsController(Section section,
            Text theLonMinComponent,
            Text theLonMaxComponent,
            Text theLatMinComponent,
            Text theLatMaxComponent,
            Label theStatusComponent,
            Button theSubsetButton) {
        
        super(section);
        lonMinComponent = theLonMinComponent;
        lonMaxComponent = theLonMaxComponent;
        latMinComponent = theLatMinComponent;
        latMaxComponent = theLatMaxComponent;
        statusComponent = theStatusComponent;
        subsetButton = theSubsetButton;
        
    }
    
    public Text getLatMaxComponent() {
        return latMaxComponent;
    }
    
    public Text getLatMinComponent() {
        return latMinComponent;
    }
    
    public Text getLonMaxComponent() {
        return lonMaxComponent;
    }
    
    public Text getLonMinComponent() {
        return lonMinComponent;
    }
    
    public Label getStatusComponent() {
        return statusComponent;
    }
    
    public Button getSubsetButton() {
        return subsetButton;
    }
    
}
