/*
 * Converts amounts between AreaUnit constants by handing each call to the ucar.units Unit of the
 * input unit, with the output unit's Unit as the target; overloads cover single values, arrays and
 * caller-supplied output arrays in double and float, plus AreaUnitValue wrappers.
 */
package gov.pelvovio.jem.everview.dataviewer.util.classes;

import ucar.units.ConversionException;

/**
 * The <code>AreaUnitConversion</code> class provides methods for 
 * conversion between different area units.
 * 
 */
public class AreaUnitConversion {
	
	//////////////////////// 
	// Public static methods //
	////////////////////////
    
	public static AreaUnitValue convertTo(AreaUnitValue p_InputUnitValue, AreaUnit p_OutputUnit) throws ConversionException {
	    // The wrapped value must be non-null; for example 2 hectares converted to METERS_SQUARED
	    // yields an AreaUnitValue of 20000.0.
	    final double convertedValue = convertTo(p_InputUnitValue.getValue().doubleValue(), p_InputUnitValue.getType(), p_OutputUnit);
	    return new AreaUnitValue(p_OutputUnit, convertedValue);
	}
	
    public static double convertTo(double p_Amount, AreaUnit p_InputUnit, AreaUnit p_OutputUnit) throws ConversionException {
        return p_InputUnit.getUnit().convertTo(p_Amount, p_OutputUnit.getUnit());
        
    }
    
    public static double[] convertTo(double[] p_Amounts, AreaUnit p_InputUnit, AreaUnit p_OutputUnit) throws ConversionException {
        return p_InputUnit.getUnit().convertTo(p_Amounts, p_OutputUnit.getUnit());
        
    }
    
    /**
     * Results are written into p_Output, letting a caller reuse one buffer across calls instead of
     * getting a new array each time.
     */
    public static double[] convertTo(double[] p_Input, AreaUnit p_InputUnit, AreaUnit p_OutputUnit, double[] p_Output) throws ConversionException {
        return p_InputUnit.getUnit().convertTo(p_Input, p_OutputUnit.getUnit(), p_Output);
        
    }
    
    public static float convertTo(float p_Amount, AreaUnit p_InputUnit, AreaUnit p_OutputUnit) throws ConversionException {
        return p_InputUnit.getUnit().convertTo(p_Amount, p_OutputUnit.getUnit());
        
    }
    
    public static float[] convertTo(float[] p_Amounts, AreaUnit p_InputUnit, AreaUnit p_OutputUnit) throws ConversionException {
        return p_InputUnit.getUnit().convertTo(p_Amounts, p_OutputUnit.getUnit());
        
    }
    
    /**
     * Float variant of the buffer-reusing overload; values keep float precision throughout.
     */
    public static float[] convertTo(float[] p_Input, AreaUnit p_InputUnit, AreaUnit p_OutputUnit, float[] p_Output) throws ConversionException {
        return p_InputUnit.getUnit().convertTo(p_Input, p_OutputUnit.getUnit(), p_Output);
        
    }
}
