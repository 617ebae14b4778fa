package gov.pelvovio.everview.netcdfsd.subset;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.apache.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.dt.GridDatatype;

public class GridInfo {

  /** Log4J Logger */
  private static final Logger log = Logger.getLogger(GridInfo.class);


  /**
   * Returns null when the value equals the type's extreme, which this code treats as a no-data
   * marker, or when the type is not handled or the arithmetic throws.
   */
  private static Number addToNumber(DataType p_DataType, Number p_OriginalNumber,
      Integer p_Offset) {

    try {

      // Don't need to do the math.
      if (p_Offset == 0) {
        // An offset of zero returns the input unchanged, without any check against the type's
        // extremes.
        return p_OriginalNumber;
      }

      // Do the math based on number type.
      if (p_DataType == DataType.INT) {

        Integer integerNumber = p_OriginalNumber.intValue();

        // NaN test
        if (integerNumber == Integer.MAX_VALUE || integerNumber == Integer.MIN_VALUE) {
          return null;
        }

        return integerNumber + p_Offset;

      } else if (p_DataType == DataType.LONG) {

        Long longNumber = p_OriginalNumber.longValue();

        // NaN test
        if (Objects.equal(longNumber, Long.MAX_VALUE)
            || Objects.equal(longNumber, Long.MIN_VALUE)) {
          return null;
        }

        return longNumber + p_Offset;

      } else if (p_DataType == DataType.FLOAT) {

        Float floatNumber = p_OriginalNumber.floatValue();

        // NaN test
        if (floatNumber.equals(Float.MAX_VALUE) || floatNumber.equals(-Float.MAX_VALUE)) {
          return null;
        }

        return floatNumber + p_Offset;

      } else if (p_DataType == DataType.DOUBLE) {

        Double doubleNumber = p_OriginalNumber.doubleValue();

        // NaN test
        if (doubleNumber.equals(Double.MAX_VALUE) || doubleNumber.equals(-Double.MAX_VALUE)) {
          return null;
        }

        return doubleNumber + p_Offset;

      } else if (p_DataType == DataType.SHORT) {

        Short shortNumber = p_OriginalNumber.shortValue();

        // NaN test
        if (shortNumber.equals(Short.MAX_VALUE) || shortNumber.equals(Short.MIN_VALUE)) {
          return null;
        }

        // Short and byte sums are promoted to int, so the result is an Integer, not a Short or
        // Byte.
        return shortNumber + p_Offset;

      } else if (p_DataType == DataType.BYTE) {

        Byte byteNumber = p_OriginalNumber.byteValue();

        // NaN test
        if (byteNumber.equals(Byte.MAX_VALUE) || byteNumber.equals(Byte.MIN_VALUE)) {
          return null;
        }

        return byteNumber + p_Offset;
      }

    } catch (Exception e) {
      log.error(MoreObjects
          .toStringHelper("Unable to add integer offset to number object.")
          .add("dataType", p_DataType)
          .add("number", p_OriginalNumber)
          .add("offset", p_Offset)
          .toString(), e);
    }

    return null;

  }

  /**
   * Floating types have a real NaN; integer types use their MAX_VALUE as the marker instead. Other
   * types give null.
   */
  private static Number findNaNForDataType(DataType p_DataType) {

    try {

      if (p_DataType == DataType.INT) {

        return Integer.MAX_VALUE;

      } else if (p_DataType == DataType.FLOAT) {

        return Float.NaN;

      } else if (p_DataType == DataType.DOUBLE) {

        return Double.NaN;

      } else if (p_DataType == DataType.SHORT) {

        return Short.MAX_VALUE;

      } else if (p_DataType == DataType.BYTE) {

        return Byte.MAX_VALUE;

      } else if (p_DataType == DataType.LONG) {

        return Long.MAX_VALUE;

      }

    } catch (Exception e) {
      log.error(MoreObjects
          .toStringHelper("Unable to find NaN value for type.")
          .add("dataType", p_DataType)
          .toString(), e);
    }

    return null;

  }

  public static Number getAttributeValue(GridDatatype p_Grid, String p_AttributeName) {

    try {

      Attribute fillValueAttribute = p_Grid.findAttributeIgnoreCase(p_AttributeName);

      if (fillValueAttribute == null) {
        return null;
      }

      Number fillValueNumber = fillValueAttribute.getNumericValue();

      if (fillValueNumber == null) {
        return null;
      }

      return fillValueNumber;

    } catch (Exception e) {

      log.error(MoreObjects
          .toStringHelper("Unable to get attribute value for grid.")
          .add("gridType", p_Grid)
          .add("attribute", p_AttributeName)
          .toString(), e);

    }

    return null;

  }

  /**
   * @param p_Grid the GridDataType to identify the FillValue for
   * @return the FillValue for the GridDataType, as a Number object
   */
  static Number getFillValue(GridDatatype p_Grid) {

    // Lookup order is _FillValue, missing_value, valid_range minimum - 1, valid_min - 1, valid_max
    // + 1, then the type's marker value. The first non-null result wins.
    try {

      if (p_Grid == null) {
        return null;
      }

      // If the grid has no missing data, return the NaN value for its data
      // type.
      if (p_Grid.hasMissingData() == false) {
        // A grid reporting no missing data still gets a marker value, so callers always have
        // something to compare against.
        return findNaNForDataType(p_Grid.getDataType());
      }

      // Missing data must exist, if it doesn't then default will be used
      // (calculated from valid min/max).

      Number fillValue = null;

      // Check _FillValue
      fillValue = getAttributeValue(p_Grid, "_FillValue");

      if (fillValue != null) {
        return fillValue;
      }

      // Check missing_value
      fillValue = getAttributeValue(p_Grid, "missing_value");

      if (fillValue != null) {
        return fillValue;
      }

      // Default
      // Check for valid_range, missing value will be 1 less than the first
      // item in the array
      Attribute validRangeAttribute = p_Grid.findAttributeIgnoreCase("valid_range");

      // Only a two-element valid_range is used; any other length falls through to valid_min.
      if (validRangeAttribute != null && validRangeAttribute.isArray()
          && validRangeAttribute.getLength() == 2) {

        Number validRangeMinNumber = validRangeAttribute.getNumericValue(0);

        if (validRangeMinNumber != null) {

          Number value = addToNumber(p_Grid.getDataType(), validRangeMinNumber, -1);

          if (value != null) {
            return value;
          }

        }

      }

      // Default
      // Check for valid_min, missing value will be 1 less than valid_min
      fillValue = getAttributeValue(p_Grid, "valid_min");

      if (fillValue != null) {

        Number value = addToNumber(p_Grid.getDataType(), fillValue, -1);

        if (value != null) {
          return value;
        }

      }


      // Default
      // Check for valid_max, missing value will be 1 more than valid_max
      fillValue = getAttributeValue(p_Grid, "valid_max");

      if (fillValue != null) {

        Number value = addToNumber(p_Grid.getDataType(), fillValue, 1);

        if (value != null) {
          return value;
        }

      }

      // If we had missing data but somehow that value wasn't found
      // then return a NaN value.
      return findNaNForDataType(p_Grid.getDataType());

    } catch (Exception e) {
      log.error(
          MoreObjects
              .toStringHelper("Unable to get fill value for grid.")
              .add("grid", p_Grid)
              .toString(), e);
    }

    return null;

  }

}
