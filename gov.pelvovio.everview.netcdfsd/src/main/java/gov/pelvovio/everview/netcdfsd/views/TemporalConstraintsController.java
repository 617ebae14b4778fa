/*
 * Holds the two combos that pick the lower and upper time bounds for the temporal section. Like
 * the other controllers, it only stores them and returns them.
 */
package gov.pelvovio.everview.netcdfsd.views;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.ui.forms.widgets.Section;

class TemporalConstraintsController extends ViewerController {
    
    private final Combo timeMinComponent;
    private final Combo timeMaxComponent;
    
    public TemporalConstraintsController(Section section,
            Combo theTimeMinComponent,
            Combo theTimeMaxComponent) {
        
        super(section);
        timeMinComponent = theTimeMinComponent;
        timeMaxComponent = theTimeMaxComponent;
    }
    
    public Combo getTimeMaxComponent() {
        return timeMaxComponent;
    }
    
    public Combo getTimeMinComponent() {
        return timeMinComponent;
    }
    
}
