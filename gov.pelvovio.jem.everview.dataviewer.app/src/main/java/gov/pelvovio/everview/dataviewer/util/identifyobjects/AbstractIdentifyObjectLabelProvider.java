/*
 * Builds the display text for identify objects in a label provider. getText shows an object's name
 * and value once its value is present, or "Loading..." before that. Every other element falls back
 * to the parent provider's text. Both paths go through Abbreviation under the same preference, so
 * abbreviation applies to all text this provider returns.
 */
package gov.pelvovio.everview.dataviewer.util.identifyobjects;

import com.google.common.base.Strings;

import gov.pelvovio.everview.dataviewer.util.Abbreviation;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AbstractLabelProvider;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IIdentifyObjectLabelProvider;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.internal.numbers.DecimalFormats;

import java.text.DecimalFormat;

/**
 * Base label provider for identify objects
 */
public abstract class AbstractIdentifyObjectLabelProvider extends AbstractLabelProvider implements IIdentifyObjectLabelProvider {
    // Variables ///////////////////////////////////////////////////////////////
    protected DecimalFormat numberFormatter = DecimalFormats.createDecimalFormat(2);    

    // Constructors ////////////////////////////////////////////////////////////
    AbstractIdentifyObjectLabelProvider(Object[] p_Data) { }

    // Methods /////////////////////////////////////////////////////////////////
    public Object[] getData() { return new Object[0]; }

    @Override
    public String getText(Object p_Element) {
        if (p_Element instanceof IdentifyObject) {
            IdentifyObject iobj = (IdentifyObject) p_Element;
            String nameValue = "Loading...";
            // A null or empty value means the object's value has not arrived yet, so the
            // placeholder is kept. Once any value is set, the combined name/value text is shown.
            if (Strings.isNullOrEmpty(iobj.getValue()) == false) {
                nameValue = iobj.getNameValue();
            }
            return Abbreviation.of(nameValue, Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES);
        }
        // Elements that are not identify objects still get the abbreviation treatment, so all text
        // from this provider follows one preference.
        return Abbreviation.of(super.getText(p_Element), Pref.ABBREVIATE_IDENTIFY_OBJECT_NAMES);
    }
}
