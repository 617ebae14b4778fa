/*
 * Base for the section controllers: it keeps the form section that subclasses lay out or return.
 */
package gov.pelvovio.everview.netcdfsd.views;

import org.eclipse.ui.forms.widgets.Section;

abstract class ViewerController {
    
    protected Section section;
    
    protected ViewerController(Section theSection) {
        section = theSection;
    }
    
    public Section getSection() {
        return section;
    }
    
}
