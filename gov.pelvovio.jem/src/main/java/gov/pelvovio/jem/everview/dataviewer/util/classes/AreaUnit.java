/*
 * Defines the supported area units, each parsed once into a ucar.units Unit when the enum is
 * initialised and carrying singular and plural display labels plus a display order.
 * AreaUnitConversion uses the parsed Unit for conversions, and valuesSorted() returns the units
 * ranked by that order.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import ucar.units.NoSuchUnitException;
import ucar.units.PrefixDBException;
import ucar.units.SpecificationException;
import ucar.units.Unit;
import ucar.units.UnitDBException;
import ucar.units.UnitFormat;
import ucar.units.UnitFormatManager;
import ucar.units.UnitParseException;
import ucar.units.UnitSystemException;

/**
 * The <code>AreaUnit</code> enumeration represents different types 
 * of area units.
 * 
 */
public enum AreaUnit {
	
	///////////
	// Enums //
	///////////
    
    ACRES("acre", "acre", "acres", 4), 
    FEET_SQUARED("ft2", "sq. ft.", "sq. ft.", 2), 
    HECTARES("hectare", "hectare", "hectares", 5), 
    KILOMETERS_SQUARED("km2", "km^2", "km^2", 1), 
    METERS_SQUARED("m2", "m^2", "m^2", 0), 
    MILES_SQUARED("mile2", "sq. mile", "sq. miles", 3);
    
    //////////////////////
    // Other attributes //
    //////////////////////
    
    private static UnitFormat UNIT_FORMAT;
    
    //////////////////////
    // Private attributes //
    //////////////////////

    private final String m_Plural;
    private final int m_Priority;
    private final String m_Singular;
    private final Unit m_Unit;
    
    /////////////////////////
    // Private static methods //
    /////////////////////////

    private static Unit getUnit(String p_UnitString) throws NoSuchUnitException, UnitParseException, SpecificationException, UnitDBException, PrefixDBException, UnitSystemException 
    {
        // Lazy set-up is needed because enum constants are constructed before any static
        // initialiser of the enum runs; UNIT_FORMAT has no initialiser, so the value set here by
        // the first constructor call persists for the rest.
        if (UNIT_FORMAT == null) {
            UNIT_FORMAT = UnitFormatManager.instance();
        }
        return UNIT_FORMAT.parse(p_UnitString);
    }
    
    //////////////////////// 
    // Public static methods //
    ////////////////////////
    
    public static SortedSet<AreaUnit> valuesSorted() {
        // The comparator ranks by priority alone, so two units with equal priority would count as
        // duplicates and one would be dropped; with the current priorities the order runs
        // METERS_SQUARED, KILOMETERS_SQUARED, FEET_SQUARED, MILES_SQUARED, ACRES, HECTARES.
        final SortedSet<AreaUnit> values = new TreeSet<AreaUnit>((x, y) -> Integer.compare(x.getOrder(), y.getOrder()));
        values.addAll(Arrays.asList(AreaUnit.values()));
        return values;
    }

    ///////////////////
    // Other methods //
    ///////////////////
    
    private AreaUnit(String p_Unit, String p_Singular, String p_Plural, int p_Priority) {
        try {
            m_Unit = getUnit(Preconditions.checkNotNull(p_Unit, "argument cannot be null."));
        } catch (Exception e) {
            // Any parse failure aborts enum initialisation, which reaches the first user of
            // AreaUnit as an ExceptionInInitializerError.
            throw new RuntimeException(new StringBuilder("Unable to create unit from string: ").append(p_Unit).toString(), e);
        }
        m_Singular = p_Singular;
        m_Plural = p_Plural;
        m_Priority = p_Priority;
    }
    
    ////////////////////
    // Getter methods //
    ////////////////////
    
    public int getOrder() {
        return m_Priority;
    }
    
    public String getPlural() {
        return m_Plural;
    }
    
    public String getSingular() {
        return m_Singular;
    }
    
    public Unit getUnit() {
        return m_Unit;
    }
    
}
