package gov.pelvovio.everview.netcdfsd.subset;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.everview.netcdfsd.Message;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.DataValueRule;
import gov.pelvovio.everview.netcdfsd.constraints.DateRangeConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.IdentifyObjectConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.RectangularConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalConstraint;
import gov.pelvovio.everview.netcdfsd.constraints.SeasonalRule;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObject;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectType;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectValueMethod;
import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObjectXMLModel;
import gov.pelvovio.everview.netcdfsd.util.GeometryUtil;
import gov.pelvovio.jem.spatial.model.NamedGeometry;
import gov.pelvovio.everview.netcdfsd.views.PointListModel;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;
import gov.pelvovio.jem.spatial.model.GeometryModel;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.Nullable;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.geometry.util.XRectangle2D;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.referencing.operation.TransformException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.IndexIterator;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.VariableDS;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;
import ucar.unidata.util.Parameter;

/*
 * Subset Function
 */
public class SubsetFunction {
  /******************************** Constants ******************************/
  private static final boolean DEBUG = true;
  /************************ Private Static Variables ***********************/
  private static final Logger log = Logger.getLogger(SubsetFunction.class);

  /************************ Private Member Variables ***********************/
  /* The original NetCDF file to read from */
  NetcdfFile m_FileIn;
  /* The subset NetCDF file to write to */
  NetcdfWriter m_FileOut;

  String m_InputFilePath;
  String m_OutputFilePath;
  String m_IdentifyObjectsFilePath;
  List<GridDatatype> m_GridList;
  DateRangeConstraint m_DateRangeConstraints;
  RectangularConstraint m_RectangularConstraint;
  IdentifyObjectConstraint m_IdentifyConstraint;
  IdentifyObjectXMLModel m_IdentifyXMLModel;
  private final AtomicReference<@Nullable LocalDate> m_InitEndDate;
  private final AtomicReference<@Nullable LocalDate> m_InitStartDate;
  PointListModel m_ListPoints;

  SeasonalConstraint m_SeasonalConstraint;
  DataValueConstraint m_DataValueConstraint;
  private @Nullable GeometryModel m_SpatialConstraintGeometry;

  /**************************** Static Functions ***************************/
  /**
   * Basically copies over the attributes from a given variable to the new
   * variable, only copies if the attribute doesn't already exist.
   * 
   * @param p_NewVar
   *          - The new variable (modified)
   * @param p_OldVar
   *          - Existing variable (reference)
   */
  protected static List<Attribute> copyVarAttributes(Variable p_NewVar, Variable p_OldVar) {
    // Attribute equality decides duplicates, so an old attribute with the same name but a
    // different value is still added.
    if (p_OldVar != null) {
      List<Attribute> newAttrList = Lists.newArrayList(p_NewVar.getAttributes());
      for (Attribute yAttr : p_OldVar.getAttributes()) {
        if (!newAttrList.contains(yAttr)) {
          p_NewVar.addAttribute(yAttr);
        }
      }
    }
    return Lists.newArrayList(p_NewVar.getAttributes());
  }

  /**
   * Expects a rank-2 array. For element types other than double, float and int, it returns null.
   */
  private static Number[][] get2dNumberArray(Array p_Data) {
    Number[][] arrToRet = null;
    int iLen = p_Data.getShape()[0];
    int jLen = p_Data.getShape()[1];
    Index dataIndex = p_Data.getIndex();
    if (p_Data.getElementType() == (double.class)) {
      arrToRet = new Double[iLen][jLen];
      for (int i = 0; i < iLen; i++) {
        for (int j = 0; j < jLen; j++) {
          dataIndex.set(i, j);
          arrToRet[i][j] = p_Data.getDouble(dataIndex);
        }
      }
      return arrToRet;
    } else if (p_Data.getElementType() == (float.class)) {
      arrToRet = new Float[iLen][jLen];
      for (int i = 0; i < iLen; i++) {
        for (int j = 0; j < jLen; j++) {
          dataIndex.set(i, j);
          arrToRet[i][j] = p_Data.getFloat(dataIndex);
        }
      }
      return arrToRet;
    } else if (p_Data.getElementType() == (int.class)) {
      arrToRet = new Integer[iLen][jLen];
      for (int i = 0; i < iLen; i++) {
        for (int j = 0; j < jLen; j++) {
          dataIndex.set(i, j);
          arrToRet[i][j] = p_Data.getInt(dataIndex);
        }
      }
      return arrToRet;
    } else {
      return arrToRet;
    }
  }

  /**
   * An empty p_Data throws ArrayIndexOutOfBoundsException on the first read.
   */
  protected static int getCoordinateIndex(Number[] p_Data,
      double p_Coordinate,
      CoordinateIndexType p_Type) {
    // Values outside the coordinate range clamp to the matching end for MIN and CLOSEST below the
    // range, or MAX and CLOSEST above it. Example: with data [10, 20, 30] and 5 as MIN, the result
    // is 0; with [30, 20, 10] it is 2.
    double coordFirst = p_Data[0].doubleValue();
    double coordLast = p_Data[p_Data.length - 1].doubleValue();
    if (p_Coordinate < Math.min(coordFirst, coordLast) &&
        (p_Type == CoordinateIndexType.MIN || p_Type == CoordinateIndexType.CLOSEST)) {
      if (Double.compare(coordFirst, coordLast) < 0) {
        return 0;
      } else {
        return p_Data.length - 1;
      }
    }
    if (p_Coordinate > Math.max(coordFirst, coordLast) &&
        (p_Type == CoordinateIndexType.MAX || p_Type == CoordinateIndexType.CLOSEST)) {
      if (Double.compare(coordFirst, coordLast) < 0) {
        return p_Data.length - 1;
      } else {
        return 0;
      }
    }

    Boolean ascending = coordFirst < coordLast;
    int mid;
    int high = p_Data.length - 1;
    int low = 0;
    // The range is narrowed until low and high are adjacent, and then the nearer of the two is
    // returned. On an exact tie the higher index wins, because only a strictly smaller low
    // difference returns low.
    while (low < high) {
      if (high == (low + 1)) {
        double diffLow = Math.abs(p_Coordinate - p_Data[low].doubleValue());
        double diffHigh = Math.abs(p_Coordinate - p_Data[high].doubleValue());
        if (diffLow < diffHigh) {
          return low;
        } else {
          return high;
        }
      }
      // Integer division already truncates, so Math.round has no effect here. mid always lies
      // strictly between low and high while high exceeds low + 1, so the loop always ends.
      mid = Math.round((high + low) / 2);
      if (p_Coordinate == p_Data[mid].doubleValue()) {
        return mid;
      }
      if (p_Coordinate > p_Data[mid].doubleValue()) {
        if (ascending) {
          low = mid;
        } else {
          high = mid;
        }
      } else {
        if (ascending) {
          high = mid;
        } else {
          low = mid;
        }
      }
    }
    // Only reached when the array has a single element, or when MIN or MAX is asked for a value
    // outside the range that the clamps above do not cover.
    return low;
  }

  /**
   * Gets the index of the closest coordinate given a type,
   * 
   * @param p_Data
   *          - value to parse through
   * @param p_Coordinate
   *          - the desired index value to be set
   * @param p_Type
   *          - the invocation type
   * @return -1 - in case nothing is within the coordinate range otherwise
   *         returns the index
   */
  protected static int getCoordIndexLinear(Number[] p_Data,
      double p_Coordinate,
      CoordinateIndexType p_Type) {
    /* Check for weird edge cases first */
    double coordFirst = p_Data[0].doubleValue();
    // Like getCoordinateIndex, this assumes p_Data is monotonic and reads its direction from the
    // two ends, but the in-range search below scans every element.
    double coordLast = p_Data[p_Data.length - 1].doubleValue();
    double minCoord = Math.min(coordFirst, coordLast);
    double maxCoord = Math.max(coordFirst, coordLast);
    /*
     * If the invoke-type is max and the coord is less than the min coord
     * or min and the coord is greater than the max coord
     * or closest but the coord is either greater than max or less than min
     */
    if ((p_Coordinate < minCoord && p_Type == CoordinateIndexType.MAX) ||
        (p_Coordinate > maxCoord && p_Type == CoordinateIndexType.MIN) ||
        ((p_Coordinate < minCoord || p_Coordinate > maxCoord) && p_Type == CoordinateIndexType.CLOSEST)) {
      // Because of this return, the two edge-case branches below can never fire. Every
      // out-of-range case has already returned -1, so the range checks after this line always fall
      // through.
      return -1;
    }
    /*
     * Edge Case 1: If the point is less than the min coord but its type is either
     * min or closest
     */
    if (p_Coordinate < minCoord &&
        (p_Type == CoordinateIndexType.MIN || p_Type == CoordinateIndexType.CLOSEST)) {
      if (Double.compare(coordFirst, coordLast) < 0) {
        return 0;
      } else {
        return p_Data.length - 1;
      }
    }
    /*
     * Edge Case 2: If the point is greater than the max but its type is either max
     * or closest
     */
    if (p_Coordinate > maxCoord &&
        (p_Type == CoordinateIndexType.MAX || p_Type == CoordinateIndexType.CLOSEST)) {
      if (Double.compare(coordFirst, coordLast) < 0) {
        return p_Data.length - 1;
      } else {
        return 0;
      }
    }

    /* Regular execute case */
    int dataLen = p_Data.length;
    /* Set up some defaults */
    double minDiff = Double.MAX_VALUE;
    int closestIndex = -1;
    /* Straight up iteration */
    for (int i = 0; i < dataLen; i++) {
      double currDiff = Math.abs(p_Coordinate - p_Data[i].doubleValue());
      // The comparison is strict, so when two values are equally close the earlier index is kept.
      if (currDiff < minDiff) {
        /* If we are in the any coordinate and the type is closest */
        if (p_Type == CoordinateIndexType.CLOSEST) {
          minDiff = currDiff;
          closestIndex = i;
        } else {
          /* If we are in the min coordinate and the type is a min type */
          if ((p_Type == CoordinateIndexType.MIN) &&
              (p_Data[i].doubleValue() >= p_Coordinate)) {
            minDiff = currDiff;
            closestIndex = i;
            /* If we are in the max coordinate and the type is a max type */
          } else if ((p_Type == CoordinateIndexType.MAX) &&
              (p_Data[i].doubleValue() <= p_Coordinate)) {
            minDiff = currDiff;
            closestIndex = i;
          }
        }
      }
    }
    // Stays -1 only when no element passes the MIN or MAX side test.
    return closestIndex;
  }

  private static double getCoordMax(List<Coordinate> p_Points,
      SubsetData.VariableDim p_Dim) {
    // The seed is Integer.MIN_VALUE rather than -Double.MAX_VALUE, so coordinates below about
    // -2.1e9 are never seen. With an empty list, that seed is returned.
    double valToRet = Integer.MIN_VALUE;
    for (Coordinate pt : p_Points) {
      double valToFind = 0;
      if (p_Dim.equals(SubsetData.VariableDim.X)) {
        valToFind = pt.x;
      } else {
        valToFind = pt.y;
      }
      if (valToFind > valToRet) {
        valToRet = valToFind;
      }
    }
    return valToRet;
  }

  private static double getCoordMin(List<Coordinate> p_Points,
      SubsetData.VariableDim p_Dim) {
    // The seed is Integer.MAX_VALUE, so an empty list returns about 2.1e9 as the minimum.
    double valToRet = Integer.MAX_VALUE;
    for (Coordinate pt : p_Points) {
      double valToFind = 0;
      if (p_Dim.equals(SubsetData.VariableDim.X)) {
        valToFind = pt.x;
      } else {
        valToFind = pt.y;
      }
      if (valToFind < valToRet) {
        valToRet = valToFind;
      }
    }
    return valToRet;
  }

  /**
   * Returns the original time index mapped to its raw time value, for each date inside
   * [p_StartDate, p_EndDate] by calendar day, that also passes the seasonal rules. The map is a
   * HashMap, so callers must sort the keys to get time order.
   */
  protected static synchronized Map<Integer, Number> getFilteredTimeValues(Date p_StartDate,
      Date p_EndDate,
      SeasonalConstraint p_SeasonalConstraints,
      Date[] p_Dates,
      Number[] p_TimeVals)
      throws Exception {
    Map<Integer, Number> timeMap = Maps.newHashMap();

    // p_Dates and p_TimeVals must line up by index; a shorter p_TimeVals throws on put.
    List<Date> gridDates = new ArrayList<>(Arrays.asList(p_Dates));

    for (int t = 0; t < gridDates.size(); t++) {
      Boolean process = false;
      Calendar currentCal = Calendar.getInstance();
      currentCal.setTime(gridDates.get(t));
      Calendar startCal = Calendar.getInstance();
      Calendar endCal = Calendar.getInstance();
      startCal.setTime(p_StartDate);
      endCal.setTime(p_EndDate);
      Boolean checkStart = false;
      Boolean checkEnd = false;

      // If currentDate is after start Date
      if (currentCal.get(Calendar.YEAR) > startCal.get(Calendar.YEAR)) {
        checkStart = true;
      } else if (currentCal.get(Calendar.YEAR) == startCal.get(Calendar.YEAR)) {
        if (currentCal.get(Calendar.MONTH) > startCal.get(Calendar.MONTH)) {
          checkStart = true;
        } else if (currentCal.get(Calendar.MONTH) == startCal.get(Calendar.MONTH)) {
          if (currentCal.get(Calendar.DAY_OF_MONTH) >= startCal.get(Calendar.DAY_OF_MONTH)) {
            checkStart = true;
          }
        }
      }

      // If Current date is before end Date
      if (currentCal.get(Calendar.YEAR) < endCal.get(Calendar.YEAR)) {
        checkEnd = true;
      } else if (currentCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
        if (currentCal.get(Calendar.MONTH) < endCal.get(Calendar.MONTH)) {
          checkEnd = true;
        } else if (currentCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)) {
          if (currentCal.get(Calendar.DAY_OF_MONTH) <= endCal.get(Calendar.DAY_OF_MONTH)) {
            checkEnd = true;
          }
        }
      }

      // With no seasonal rules, every date in the range is kept. Otherwise a date is kept only
      // when at least one rule matches it.
      if (checkStart && checkEnd) {
        if (p_SeasonalConstraints != null && p_SeasonalConstraints.getRuleList().size() != 0) {
          for (SeasonalRule tempRule : p_SeasonalConstraints.getRuleList()) {
            if (tempRule.getType()
                .toString()
                .equals(SeasonalRule.SeasonalRuleType.SINGLE_MONTH.toString())) {
              // startCal and endCal are reused here for the rule dates. This is harmless because
              // they are set again from p_StartDate and p_EndDate on each loop pass.
              startCal.setTime(tempRule.getMonth());
              if (currentCal.get(Calendar.MONTH) == startCal.get(Calendar.MONTH)) {
                process = true;
                break;
              }
            } else if (tempRule.getType()
                .toString()
                .equals(SeasonalRule.SeasonalRuleType.DATE_RANGE.toString())) {
              startCal.setTime(tempRule.getStart());
              endCal.setTime(tempRule.getEnd());

              // A DATE_RANGE rule compares month and day only, ignoring the year. Its start must
              // fall before its end within one calendar year: a range from Nov 15 to Feb 15 never
              // matches, because no month is both at least November and at most February.
              if (((currentCal.get(Calendar.MONTH) == startCal.get(Calendar.MONTH) &&
                  currentCal.get(Calendar.DAY_OF_MONTH) >= startCal.get(Calendar.DAY_OF_MONTH)) ||
                  currentCal.get(Calendar.MONTH) > startCal.get(Calendar.MONTH)) &&
                  ((currentCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH) &&
                      currentCal.get(Calendar.DAY_OF_MONTH) <= endCal.get(Calendar.DAY_OF_MONTH)) ||
                      currentCal.get(Calendar.MONTH) < endCal.get(Calendar.MONTH))) {
                process = true;
                break;
              }
            }
          }
        } else {
          process = true;
        }
      }

      if (process) {
        timeMap.put(t, p_TimeVals[t]);
      }
    }

    return timeMap;
  }

  /**
   * Pass in a list of identify objects. The function converts the coordinates
   * of each identify object in p_IdentifyObjectList to a geometry, wraps it in a
   * named geometry and builds a new identify object from it.
   * 
   * @param p_IdentifyObjectList
   */

  private static synchronized List<IdentifyObject> getGeometryFromCoords(
      List<IdentifyObject> p_IdentifyObjectList) {

    List<IdentifyObject> newIOList = new ArrayList<>();

    /*
     * Initialize a IdentifyObject List to store modified identify object.
     * 
     * for each identify object in list,
     * get coordinates,
     * calculate the geometry, get type,
     * create named geometry,
     * create a new identify object
     * 
     * add to a list
     * 
     * return new list
     */
    Comparable[][] coords = { { 0, 0 } };
    coords[0][0] = 0d;
    coords[0][1] = 0d;
    Geometry geometry;
    for (Object element : p_IdentifyObjectList) {
      IdentifyObject identifyObject = (IdentifyObject) element;
      // Get the coordinate in array of points format
      coords = identifyObject.getAllCoordinates();
      // This loop builds arrays it never uses.
      for (Comparable[] coord : coords) {
        Double[] lonLatCoords = new Double[2];
        lonLatCoords[1] = (Double) coord[1];
        lonLatCoords[0] = (Double) coord[0];
      }
      IdentifyObjectType type = identifyObject.getType();
      String name = identifyObject.getName();
      IdentifyObjectValueMethod valueMethod = identifyObject.getValueCalculationMethod();
      geometry = null;
      if (coords != null) {
        // While POINTs have one coordinate
        // NOTE: All identify objects have a point associated with them,
        // which is dropped for non-point types.
        if (type != IdentifyObjectType.POINT) {
          // Drops the leading point that every identify object carries, so only the shape's own
          // vertices remain.
          coords = (Comparable[][]) ArrayUtils.remove(coords, 0);
        }

        switch (type) {
        case MULTILINE:
          geometry = GeometryUtil.createMultiLineString(coords);
          break;
        case MULTIPOINT:
          geometry = GeometryUtil.createMultiPoint(coords);
          break;
        case POINT:
          geometry = GeometryUtil.createPoint(coords);
          break;
        case POLYGON:
          // Close the ring by repeating the first coordinate at the end.
          coords = (Comparable[][]) ArrayUtils.add(coords, coords[0]);
          geometry = GeometryUtil.createMultiPolygon(coords);
          break;
        default:
          break;
        }
      }
      NamedGeometry namedGeometry = new NamedGeometry(name, geometry);
      IdentifyObject transformedIdentifyObject = new IdentifyObject(namedGeometry,
          type,
          valueMethod);
      newIOList.add(transformedIdentifyObject);
    }
    return newIOList;
  }

  /**
   * Transforms a coodinate space of the bounding box of the identify object list
   * into the p_GridCRS coordinate space.
   * 
   * @param p_IOList
   *          - the list of identify objects
   * @param p_GridCRS
   *          - The CerpCRS of the source grid
   * @return A referenced envelope which bounds the identify object list and is
   *         in the same coordinate space as the grid.
   * @throws OperationNotFoundException
   * @throws FactoryException
   * @throws TransformException
   */
  protected static ReferencedEnvelope getIdentifyObjectBoundingBox(List<IdentifyObject> p_IOList,
      CerpCRS p_GridCRS)
      throws OperationNotFoundException, FactoryException, TransformException {
    // Every geometry is taken to be in EPSG:4326. The union of all envelopes is transformed corner
    // by corner, so a non-affine target CRS can yield a box that does not cover the whole shape.
    Envelope bounds = null;

    // Calculate the bounding box for the entire list of identify objects.
    // The geometryfor each identify object is presumed to be in WGS84's 4326
    // coordinate space
    ListIterator<IdentifyObject> iter = p_IOList.listIterator();
    while (iter.hasNext()) {
      IdentifyObject idObj = iter.next();
      if (bounds == null) {
        bounds = idObj.getGeometry().getEnvelopeInternal();
      } else {
        bounds.expandToInclude(idObj.getGeometry().getEnvelopeInternal());
      }
    }
    // An empty p_IOList fails here with IllegalStateException.
    Preconditions.checkState(bounds != null);

    // Transform the 4326 coordinate bounds into p_GridCRS's coordinate space
    CerpCRS wgs84 = null;
    try {
      // If this lookup fails, only a log entry is written, and wgs84 stays null when passed to the
      // transformer.
      wgs84 = CerpCRSFactory.getCerpCRS("EPSG:4326");
    } catch (NoSuchAuthorityCodeException e) {
      log.error("Unable to get CerpCRS.", e);
    } catch (FactoryException e) {
      log.error("Unable to get CerpCRS.", e);
    }
    CoordinateReferenceSystem crs_to = p_GridCRS.getGeotoolsCRS();
    // Means no wkt needed
    Optional<String> empty = Optional.empty();
    CerpCRS cerpCRS_to = new CerpCRS(p_GridCRS.getGeotoolsCRS(), empty);
    CoordinateTransformer crsTransformer = new CoordinateTransformer(wgs84, cerpCRS_to);

    // Get the coordinates to transform
    Coordinate minxy_from = new Coordinate(bounds.getMinX(), bounds.getMinY());
    Coordinate maxxy_from = new Coordinate(bounds.getMaxX(), bounds.getMaxY());

    // Transform the coordinates
    Coordinate minxy_to = crsTransformer.transform(minxy_from);
    Coordinate maxxy_to = crsTransformer.transform(maxxy_from);

    // Build the transformed boundingbox
    ReferencedEnvelope newboundingbox = new ReferencedEnvelope(minxy_to.x, maxxy_to.x,
        minxy_to.y, maxxy_to.y,
        crs_to);
    return newboundingbox;
  }

  /**
   * Return a new String of the type of the Identify Object based on the
   * extension
   *
   *
   * @param p_XMLFilePath
   * @return String representing the file extension
   */
  private static String getIOExtension(String p_XMLFilePath) {
    if (p_XMLFilePath.endsWith(".kml") || p_XMLFilePath.endsWith(".kmz")) {
      return "KML";
    } else if (p_XMLFilePath.endsWith(".xml")) {
      return "XML";
    } else {
      return null;
    }
  }

  /**
   * Flattens p_ArrayData in iteration order into a boxed array. For element types other than
   * double, float and int (short or long, for example), it returns null, and callers will then
   * fail on a null array.
   */
  private static Number[] getNumberArray(Array p_ArrayData) {
    Number[] arrToRet = null;
    int index = 0;
    IndexIterator iter = p_ArrayData.getIndexIterator();
    if (p_ArrayData.getElementType() == (double.class)) {
      arrToRet = new Double[(int) p_ArrayData.getSize()];
      while (iter.hasNext()) {
        arrToRet[index++] = iter.getDoubleNext();
      }
      return arrToRet;
    } else if (p_ArrayData.getElementType() == (float.class)) {
      arrToRet = new Float[(int) p_ArrayData.getSize()];
      while (iter.hasNext()) {
        arrToRet[index++] = iter.getFloatNext();
      }
      return arrToRet;
    } else if (p_ArrayData.getElementType() == (int.class)) {
      arrToRet = new Integer[(int) p_ArrayData.getSize()];
      while (iter.hasNext()) {
        arrToRet[index++] = iter.getIntNext();
      }
      return arrToRet;
    } else {
      return arrToRet;
    }
  }

  /**
   * Transforms each identify object geometry from EPSG:4326 into p_GridCRS. Returns null rather
   * than an empty array when nothing was collected, including when every transform failed.
   */
  protected static Object[] getProjectedIdentifyObjectShapes(IdentifyObjectConstraint p_IOConstraint,
      CerpCRS p_GridCRS)
      throws Exception, NoSuchAuthorityCodeException, FactoryException {
    CerpCRS shapeCRS = null;

    // Shape file is in WGS84 4326 CRS
    shapeCRS = CerpCRSFactory.getCerpCRS("EPSG:4326");

    List<Geometry> geomList = new ArrayList<>();
    List<IdentifyObject> IOList = p_IOConstraint.getIdentifyObjectList();
    ListIterator<IdentifyObject> lI = IOList.listIterator();
    while (lI.hasNext()) {
      try {
        IdentifyObject identifyObj = lI.next();
        Object geomObj = identifyObj.getGeometry();
        // Non-Geometry values are skipped silently.
        if (geomObj instanceof Geometry) {
          if (shapeCRS != null) {
            CoordinateTransformer transformer = new CoordinateTransformer(
                shapeCRS,
                p_GridCRS);
            geomList.add(transformer.transform((Geometry) geomObj));
          } else {
            geomList.add((Geometry) geomObj);
          }
        }
      } catch (Exception e) {
        log.error("Error building a list of transformed coordinates for the identify object list",
            e);
        Message
            .setError("Error building a list of transformed coordinates for the identify object list");
      }
    }
    if (geomList.size() > 0) {
      return geomList.toArray();
    } else {
      return null;
    }
  }

  /**
   * If the model has no CRS with WKT, the geometries are passed through untransformed and assumed
   * to be in the grid CRS already. Returns an empty array, never null.
   */
  protected static Object[] getProjectedShapeFeatures(CerpCRS p_GridCRS,
      GeometryModel p_GeometryModel)
      throws Exception, NoSuchAuthorityCodeException, FactoryException {
    CerpCRS shapeCRS;
    shapeCRS = null;
    SingleCRS geometryCRS = p_GeometryModel.getCRS().getGeotoolsCRS();
    if (geometryCRS != null) {
      if (geometryCRS.toWKT() != null) {
        String wkt = geometryCRS.toWKT();
        shapeCRS = CerpCRSFactory.getCerpCRSFromWKT(wkt);
      }
    }
    List<Geometry> finalList = new ArrayList<>();
    List<Geometry> spatialGeometryList = p_GeometryModel.getGeometry().keySet().stream()
        .collect(Collectors.toList());
    if (shapeCRS != null) {
      CoordinateTransformer transformer = new CoordinateTransformer(shapeCRS, p_GridCRS);
      // For each spatialGeometry in spatialGeometryFeatureList,
      // transform it to the new coordinate system
      spatialGeometryList.stream().forEach(g -> {
        try {
          finalList.add(transformer.transform(g));
        } catch (Exception e) {
          log.error("Error building a list of transformed coordinates for the shapes list", e);
          Message
              .setError("Error building a list of transformed coordinates for the shapes list");
        }
      });
    } else {
      spatialGeometryList.stream().forEach(g -> finalList.add(g));
    }
    return finalList.size() > 0 ? finalList.toArray() : new Object[0];
  }

  /**
   * Transform a spatial subset file's coordinate bounds to be of CerpCRS p_GridCRS
   * 
   * @param p_GeometryModel
   *          - the spatial subset file's GeometryModel
   * @param p_GridCRS
   *          - The NetCDF File's Projection System stored as a CerpCRS object
   * @return ReferencedEnvelope bounds of the Spatial Subset File bounds.
   * @throws Exception
   * @throws NoSuchAuthorityCodeException
   * @throws FactoryException
   * @throws TransformException
   */
  protected static ReferencedEnvelope getShapeBounds(GeometryModel p_GeometryModel,
      CerpCRS p_GridCRS)
      throws Exception, NoSuchAuthorityCodeException, FactoryException, TransformException {
    // Every geometry key widens the bounds, so the crop box covers all features in the model. A
    // model with no geometry throws NoSuchElementException.
    Geometry spatialGeometry = p_GeometryModel.getGeometry().keySet().iterator().next();
    Envelope spatialEnvelope = new Envelope(spatialGeometry.getEnvelopeInternal());
    for (Geometry featureGeometry : p_GeometryModel.getGeometry().keySet()) {
      spatialEnvelope.expandToInclude(featureGeometry.getEnvelopeInternal());
    }

    ReferencedEnvelope bounds = new ReferencedEnvelope(
        spatialEnvelope,
        p_GeometryModel.getCRS().getGeotoolsCRS());
    // The CRS is checked only after the envelope has been built, but building an envelope with a
    // null CRS does not use it.
    if (p_GeometryModel.getCRS().getGeotoolsCRS() == null) {
      String message = String
          .format("Spatial constraint file does not have a coordinate reference system");
      log.error(message);
      throw new Exception(message);
    }
    CoordinateReferenceSystem crs_from = bounds.getCoordinateReferenceSystem();
    Optional<String> empty = Optional.empty();
    CerpCRS c_from = new CerpCRS((SingleCRS) crs_from, empty);
    CoordinateReferenceSystem crs_to = p_GridCRS.getGeotoolsCRS();
    CerpCRS cerpCRS_to = new CerpCRS(p_GridCRS.getGeotoolsCRS(), empty);
    CoordinateTransformer crsTransformer = new CoordinateTransformer(c_from, cerpCRS_to);
    Coordinate minxy_from = new Coordinate(bounds.getMinX(), bounds.getMinY());
    Coordinate maxxy_from = new Coordinate(bounds.getMaxX(), bounds.getMaxY());
    Coordinate minxy_to = crsTransformer.transform(minxy_from);
    Coordinate maxxy_to = crsTransformer.transform(maxxy_from);

    ReferencedEnvelope newboundingbox = new ReferencedEnvelope(minxy_to.x, maxxy_to.x,
        minxy_to.y, maxxy_to.y,
        crs_to);
    return newboundingbox;
  }

  /**
   * Copies the data from the original array to a new array representing the
   * subset data in the specific shape
   * 
   * @param p_Data
   *          - the class variable
   * @param p_OriginalData
   *          - the original data in its original shape
   * @param p_ValConstraints
   *          - the constraints that dictate what numbers are valid (values
   *          within the range)
   * @return - the newly created subset array
   * @throws Exception
   */
  protected static Object getSubset(SubsetData p_Data,
      Array p_OriginalData,
      DataValueConstraint p_ValConstraints)
      throws Exception {
    // Copies one time step of p_OriginalData into the write shape. A cell keeps its value only
    // when the spatial mask includes it and valueInRange accepts it; every other cell gets the
    // fill value. Grids that are neither 2D nor 3D return null.
    Object dataToReturn = null;
    int numValsWritten = 0;
    Number fillValue = p_Data.getFillValue();
    if (p_Data.is2D()) {
      Number[][] tempData = (Number[][]) p_Data.getEmptyWriteArray(
          p_OriginalData.getElementType());
      boolean[][] spatialMask = (boolean[][]) p_Data.getSpatialMask();
      int yLen = p_Data.getCoordLen(SubsetData.VariableDim.Y);
      int xLen = p_Data.getCoordLen(SubsetData.VariableDim.X);
      for (int y = 0; y < yLen; y++) {
        for (int x = 0; x < xLen; x++) {
          if (spatialMask[y][x]) { // If point is included
            Index ind = null;
            // With a time dimension, the read array has a leading time axis of length one, so
            // index 0 is pinned and only the spatial axes vary.
            if (p_Data.hasValidCoordDim(SubsetData.VariableDim.T)) {
              ind = p_OriginalData.getIndex().set(0, y, x);
            } else {
              ind = p_OriginalData.getIndex().set(y, x);
            }
            Number tempVal = (Number) p_OriginalData.getObject(ind);
            if (valueInRange(tempVal, p_ValConstraints)) {
              tempData[y][x] = tempVal;
              numValsWritten++;
            } else {
              tempData[y][x] = fillValue;
            }
          } else { // Set the fill value to a point that should not be included
            tempData[y][x] = fillValue;
          }
        }
      }
      dataToReturn = tempData;
    } else if (p_Data.is3D()) {
      Number[][][] tempData = (Number[][][]) p_Data.getEmptyWriteArray(
          p_OriginalData.getElementType());
      boolean[][][] spatialMask = (boolean[][][]) p_Data.getSpatialMask();
      int zLen = p_Data.getCoordLen(SubsetData.VariableDim.Z);
      int yLen = p_Data.getCoordLen(SubsetData.VariableDim.Y);
      int xLen = p_Data.getCoordLen(SubsetData.VariableDim.X);
      for (int z = 0; z < zLen; z++) {
        for (int y = 0; y < yLen; y++) {
          for (int x = 0; x < xLen; x++) {
            if (spatialMask[z][y][x]) {
              Index ind = null;
              if (p_Data.hasValidCoordDim(SubsetData.VariableDim.T)) {
                ind = p_OriginalData.getIndex().set(0, z, y, x);
              } else {
                ind = p_OriginalData.getIndex().set(z, y, x);
              }
              Number tempVal = (Number) p_OriginalData.getObject(ind);
              if (valueInRange(tempVal, p_ValConstraints)) {
                tempData[z][y][x] = tempVal;
                numValsWritten++;
              } else {
                tempData[z][y][x] = fillValue;
              }
            } else {
              tempData[z][y][x] = fillValue;
            }
          }
        }
      }
      dataToReturn = tempData;
    }
    // Only cells that keep real values are counted, and the caller uses this count to decide
    // whether any data was written.
    p_Data.addNumValsWritten(numValsWritten);
    return dataToReturn;
  }

  /**
   * Checks whether the first date comes before the other date
   * 
   * @param p_StartingDate
   * @param p_OtherDate
   * @return
   */
  public static boolean isBefore(LocalDate p_StartingDate, LocalDate p_OtherDate) {
    return p_StartingDate.isBefore(p_OtherDate);
  }

  /**
   * p_Date1 must hold a value; a null reference throws NullPointerException. Compares calendar
   * day, month and year.
   */
  public static boolean isEqual(AtomicReference<@Nullable LocalDate> p_Date1, LocalDate p_Date2) {
    // means equal
    LocalDate initalDate = p_Date1.get();
    if (initalDate.getDayOfMonth() == p_Date2.getDayOfMonth()) {
      if (initalDate.getYear() == p_Date2.getYear()) {
        if (initalDate.getMonthOfYear() == p_Date2.getMonthOfYear()) {
          return true;
        }
      }
    }
    return false;
  }

  /******** Helper functions to reduce duplicated code **********/
  /**
   * Helper function to record preconditions failing
   * 
   * @param p_Text
   *          the message
   * @return formatted object holding the success boolean and message
   */
  private static SubsetResult preconditionFail(String p_Text) {
    return new SubsetResult(false, p_Text);
  }

  private static void closeDataset(GridDataset p_Dataset) {
    try {
      p_Dataset.close();
    } catch (IOException e) {
      log.error("Unable to close the grid dataset.", e);
    }
  }

  /** Simply performs the writing on a per coordinate set basis */
  private static SubsetResult saveCoordSubset(Array p_RawData,
      SubsetData p_Data,
      SubsetData.VariableDim p_Dim,
      double p_Min,
      double p_Max)
      throws Exception {
    // Both indices come from the MIN and MAX searches. MIN gives the last grid value at or below
    // p_Min and MAX the first at or above p_Max, so the saved range covers the crop box. Either
    // being out of range fails the whole subset.
    Number[] data = getNumberArray(p_RawData);
    int minIndex = getCoordIndexLinear(data, p_Min, CoordinateIndexType.MIN);
    int maxIndex = getCoordIndexLinear(data, p_Max, CoordinateIndexType.MAX);

    if (minIndex != -1 && maxIndex != -1) {
      p_Data.saveSubset(p_Dim, data, minIndex, maxIndex);
      return new SubsetResult(true, "Coord Subset saved successfully");
    }
    return preconditionFail("Error reading coordinate, invalid min or max value");
  }

  /**
   * Gets the list of dimension variable indices
   * 
   * @param p_Variable
   *          - the variable (dimension)
   * @param p_Grid
   *          - the grid dataset to set
   * @param p_SubsetData
   */
  protected static synchronized void setDimensionVarIndices(Variable p_Variable,
      GridDatatype p_Grid,
      SubsetData p_SubsetData) {
    // For each dimension find which type it corresponds to
    int index = 0;
    for (Dimension dim : p_Variable.getDimensions()) {
      String dimName = NetcdfUtil.getName(dim);
      if (p_Grid.getXDimension() != null &&
          dimName.equals(NetcdfUtil.getName(p_Grid.getXDimension()))) {
        p_SubsetData.setDimVarIndex(SubsetData.VariableDim.X, index);
      }
      if (p_Grid.getYDimension() != null &&
          dimName.equals(NetcdfUtil.getName(p_Grid.getYDimension()))) {
        p_SubsetData.setDimVarIndex(SubsetData.VariableDim.Y, index);
      }
      if (p_Grid.getZDimension() != null &&
          dimName.equals(NetcdfUtil.getName(p_Grid.getZDimension()))) {
        p_SubsetData.setDimVarIndex(SubsetData.VariableDim.Z, index);
      }
      if (p_Grid.getTimeDimension() != null &&
          dimName.equals(NetcdfUtil.getName(p_Grid.getTimeDimension()))) {
        p_SubsetData.setDimVarIndex(SubsetData.VariableDim.T, index);
      }
      index++;
    }
  }

  /**
   * If the given value is within the data value constraints, then
   * return true
   * 
   * @param p_TempVal
   *          - the value to check
   * @param p_ValConstraints
   *          - the range of valid values
   * @return boolean indicating whether the value was within the range or not
   */
  protected static boolean valueInRange(Number p_TempVal, DataValueConstraint p_ValConstraints) {
    // NaN values are always rejected. With constraints, a value is kept when any rule's inclusive
    // [min, max] holds it, so rules act as a union. A non-null constraint with no rules rejects
    // every value.
    boolean keepValue = false;

    // A valid value to be written should be a non-nan value
    if (!Double.isNaN(p_TempVal.doubleValue()) && !Float.isNaN(p_TempVal.floatValue())) {
      if (p_ValConstraints != null) {
        for (DataValueRule currentRule : p_ValConstraints.getRuleList()) {
          if (((p_TempVal.doubleValue() >= currentRule.getMinValue()) &&
              (p_TempVal.doubleValue() <= currentRule.getMaxValue()))) {
            keepValue = true;
          }
        }
      } else { // they have no value constraints to check against
        keepValue = true;
      }
    } else { // the value at the tempDataPoint is NaN, it is not kept
      return false;
    }
    return keepValue;
  }

  /**
   * Performs the writing of the grid onto the output file. This function
   * performs
   * the writing on a per time step
   * 
   * @param p_Data
   * @param p_ValConstraints
   * @param p_FileIn
   * @param p_FileOut
   * @param p_Monitor
   * @return
   * @throws Exception
   */
  protected static int writeGridSubset(SubsetData p_Data,
      DataValueConstraint p_ValConstraints,
      NetcdfFile p_FileIn,
      NetcdfWriter p_FileOut,
      IProgressMonitor p_Monitor)
      throws Exception {

    p_Monitor.setTaskName("Writing " + p_Data.getGridName() + " data...");
    int numOutputCells = 0;

    int[] sizeRead = p_Data.getReadShape();

    for (int i = 0; i < sizeRead.length; i++) {
      System.out.println("dim " + i + ", " + sizeRead[i]);
    }

    if (p_Data.hasValidCoordDim(SubsetData.VariableDim.T)) { // Has a time
      // dimension
      int indexOut = 0;
      List<Integer> timeList = new ArrayList<>(p_Data.getTimeSubsetIndices());
      // The time subset comes from a HashMap key set, so it is sorted here to keep the output in
      // source time order. Write positions advance through indexOut in this same order.
      Collections.sort(timeList); // Sorted changed to original time order
      for (Number index : timeList) {
        int[] origin = p_Data.getReadOrigin(index.intValue());

        Array origData = NetcdfVarReader.readData(p_FileIn,
            p_Data.getGridVarName(),
            origin,
            sizeRead);
        if (!p_Data.varsAreCanonical()) {
          origData = p_Data.transformToCanonical(origData);
        }
        Object writeData = getSubset(p_Data, origData, p_ValConstraints);
        // Uses getNumOutputVals after getSubset, which has just added this step's count. The total
        // here depends on how SubsetData accumulates that count.
        numOutputCells += p_Data.getNumOutputVals();
        int[] writeShape = p_Data.getWriteOrigin(indexOut++);
        NetcdfVarWriter.writeDataVariable(p_FileOut,
            p_Data.getGridVarName(),
            writeData,
            writeShape,
            false);
        p_Monitor.worked(1);
      }
    } else { // No time dimension
      int[] origin = p_Data.getReadOrigin(0);
      Array origData = NetcdfVarReader.readData(p_FileIn,
          p_Data.getGridVarName(),
          origin,
          sizeRead);
      if (!p_Data.varsAreCanonical()) {
        origData = p_Data.transformToCanonical(origData);
      }
      Object writeData = getSubset(p_Data, origData, p_ValConstraints);
      int[] writeShape = p_Data.getWriteOrigin(0);
      NetcdfVarWriter.writeDataVariable(p_FileOut,
          p_Data.getGridVarName(),
          writeData,
          writeShape,
          false);
      p_Monitor.worked(1);
      // The no-time path assigns the count instead of adding it to the running total.
      numOutputCells = p_Data.getNumOutputVals();
    }
    return numOutputCells;
  }

  /*************************** Constructors **************************/
  /* Sets the input and output file paths */
  public SubsetFunction(String p_InputFile, String p_OutputFile) {
    // Set member vars
    m_InputFilePath = p_InputFile;
    m_OutputFilePath = p_OutputFile;
    m_InitEndDate = new AtomicReference<>();
    m_InitStartDate = new AtomicReference<>();
  }

  /* Sets the input, output and identify objects file paths */
  public SubsetFunction(String p_InputFile, String p_OutputFile, String p_XMLFile) {
    // Set member vars
    m_InputFilePath = p_InputFile;
    m_OutputFilePath = p_OutputFile;
    m_IdentifyObjectsFilePath = p_XMLFile;
    m_InitEndDate = new AtomicReference<>();
    m_InitStartDate = new AtomicReference<>();
  }

  /*************************** Member Methods ************************/
  /**
   * Adds any bounds variables associated with variable attributes to the new
   * file
   * 
   * @param p_Dim
   *          - The dimension to associate with the bounds
   * @param p_Attr
   *          - The attributes to check
   * @param p_DimName
   *          - The name of the variable's dimension
   * @param p_DimMain
   *          - The variable's main dimension
   * @param p_Data
   *          - The subset data that contains the bounds data
   * @param p_NewDims
   *          - the list of new dimensions which will be modified
   * @param p_VarsAdded
   *          - the list of new variables added which will be modified
   * @throws Exception
   */
  private void addBoundsDimsAndVars(SubsetData.VariableDim p_Dim,
      List<Attribute> p_Attr,
      String p_DimName,
      Dimension p_DimMain,
      SubsetData p_Data,
      Map<String, Dimension> p_NewDims,
      List<String> p_VarsAdded)
      throws Exception {

    for (Attribute attr : p_Attr) {
      String attrName = NetcdfUtil.getName(attr);

      // Handles the CF "bounds" attribute: the bounds variable's extra dimension (nv) is created
      // once, and the bounds data is saved so it can be cut to the same index range as its axis.
      if (attrName.equals("bounds")) { // We found the variable attribute
        // associated with this dimension
        Variable boundsVar = m_FileIn.findVariable(attr.getStringValue());
        int dimSubsetIndex = -1;
        int dimNvIndex = -1;
        String boundsVarName = NetcdfUtil.getName(boundsVar);

        for (Dimension dim : boundsVar.getDimensions()) {
          String dimName = NetcdfUtil.getName(dim);

          if (dimName.equals(p_DimName)) {
            dimSubsetIndex = boundsVar.findDimensionIndex(dimName);
          } else {
            dimNvIndex = boundsVar.findDimensionIndex(dimName);

            // The first time an nv dimension is seen, the bounds variable is declared with its
            // original dimensions. The later declaration is then skipped, because its name is
            // already in p_VarsAdded.
            if (!p_NewDims.containsKey(dimName)) {
              m_FileOut.addDimension(dimName, dim.getLength());
              p_NewDims.put(dimName, dim);

              Variable srcVar = m_FileIn.findVariable(boundsVarName);
              Variable nvVar = m_FileOut.addVariable(NetcdfUtil.getName(srcVar),
                  srcVar.getDataType(),
                  srcVar.getDimensionsString());
              copyVarAttributes(nvVar, m_FileIn.findVariable(boundsVarName));
              p_VarsAdded.add(boundsVarName);
            }
          }
        }
        // Reads the whole bounds variable. get2dNumberArray requires it to be rank 2 with double,
        // float or int elements.
        Number[][] boundsData = get2dNumberArray(NetcdfVarReader.readCompleteData(m_FileIn,
            boundsVarName));
        p_Data.saveCoordBounds(p_Dim,
            boundsVarName,
            boundsVar.getShape(),
            dimSubsetIndex,
            boundsData);

        // Save time bounds data, create variable in file
        if (!p_VarsAdded.contains(boundsVarName)) {
          Variable varBounds = m_FileOut
              .addVariable(boundsVarName,
                  boundsVar.getDataType(),
                  Joiner.on(" ").join(NetcdfUtil.getName(p_DimMain),
                      NetcdfUtil.getName(boundsVar.getDimension(dimNvIndex))));
          copyVarAttributes(varBounds, m_FileIn.findVariable(boundsVarName));
          p_VarsAdded.add(boundsVarName);
        }
      }
    }
  }

  /**
   * Close the output NetCDF file
   */
  private SubsetResult closeOutputFile() {
    try {
      /* Flush all the data, write the data, and close the new NetCDF file */
      System.out.println("Flushing data and closing output NetCDF file.");
      if (m_FileOut != null) {
        // Closes only after create() has left define mode. Before that, nothing is closed and
        // success is still reported.
        if (!m_FileOut.isDefineMode()) {
          m_FileOut.close();
        }
      }
    } catch (IOException e) {
      String message = MoreObjects.toStringHelper(this)
          .add("Unable to flush the file", m_FileOut)
          .toString();
      log.error(message, e);
      return preconditionFail(message);
    }
    return new SubsetResult(true, "Output File closed.");
  }

  public Optional<GeometryModel> getSpatialConstraintGeometry() {
    return Optional.ofNullable(this.m_SpatialConstraintGeometry);
  }

  /**
   * Returns true only when both stored initial dates fall on some day from p_StartDateInQuestion
   * to p_EndDateInQuestion inclusive. Both initial dates are checked against every day, so equal
   * initial start and end dates are both found. The first two parameters are unused; the member fields are
   * read instead.
   */
  public boolean isBetween(AtomicReference<@Nullable LocalDate> p_InitStartingDate,
      AtomicReference<@Nullable LocalDate> p_InitEndingDate,
      LocalDate p_StartDateInQuestion,
      LocalDate p_EndDateInQuestion) {
    boolean startDateFound = false;
    boolean endingDateFound = false;
    List<LocalDate> dates = new ArrayList<>();

    // Calculate the days between the two dates the constraint has.
    int days = Days.daysBetween(p_StartDateInQuestion, p_EndDateInQuestion)
        .getDays();

    // Builds every day of the span, so time and memory grow with the range length. An end date
    // before the start makes days negative, and then no dates are built.
    for (int i = 0; i <= days; i++) {
      LocalDate d = p_StartDateInQuestion.withFieldAdded(DurationFieldType.days(), i);
      dates.add(d);
    }
    for (LocalDate currentDay : dates) {
      if (isEqual(m_InitStartDate, currentDay)) {
        startDateFound = true;
      }
      if (isEqual(m_InitEndDate, currentDay)) {
        endingDateFound = true;
      }
    }
    if (startDateFound && endingDateFound) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sets the constraints for the function to work off of
   */
  public void setConstraints(List<GridDatatype> gridList,
      DateRangeConstraint dateRangeConstraints,
      RectangularConstraint rectangularConstraint,
      IdentifyObjectXMLModel identifyObjectModel,
      IdentifyObjectConstraint identifyObjectConstraint,
      PointListModel pointListModel,
      SeasonalConstraint seasonalConstraint,
      DataValueConstraint dataValueConstraint,
      LocalDate initialStartDate,
      LocalDate initialEndDate,
      @Nullable GeometryModel p_SpatialConstraintGeometryModel) {
    m_GridList = gridList;
    m_DateRangeConstraints = dateRangeConstraints;
    m_RectangularConstraint = rectangularConstraint;
    m_IdentifyConstraint = identifyObjectConstraint;
    m_ListPoints = pointListModel;
    m_SeasonalConstraint = seasonalConstraint;
    m_DataValueConstraint = dataValueConstraint;
    m_IdentifyXMLModel = identifyObjectModel;

    // Initialize the start date and end date all set in constraints
    m_InitStartDate.set(initialStartDate);
    m_InitEndDate.set(initialEndDate);

    // Set the geometry of the spatial constraint file
    setSpatialConstraintGeometry(p_SpatialConstraintGeometryModel);
  }

  public void setSpatialConstraintGeometry(@Nullable GeometryModel p_GeometryModel) {
    m_SpatialConstraintGeometry = p_GeometryModel;
  }

  /**
   * Perform the subset and write to file
   *
   * <p>
   * This function must do the following:
   * <ol>
   * <li>Dimensional reduction in the spatial and temporal domains
   * <li>Data value clamping
   * </ol>
   *
   * @return
   */
  public SubsetResult subset(IProgressMonitor p_Monitor, String p_InputFilePath) {
    SubsetResult result = new SubsetResult();
    result.setStatus(false);
    if (!Strings.isNullOrEmpty(m_IdentifyObjectsFilePath)) {
      // The result is discarded.
      getIOExtension(m_IdentifyObjectsFilePath);
    }
    /** OPEN INPUT GRID **/
    GridDataset dataset = null;
    try {
      dataset = GridDataset.open(p_InputFilePath);
    } catch (IOException e) {
      return new SubsetResult(false, "Unable to read file " + p_InputFilePath);
    }
    if (dataset == null) {
      return preconditionFail("dataset");
    }

    if (m_OutputFilePath == null) {
      closeDataset(dataset);
      return preconditionFail("file path");
    }
    /* Check if there is any grids selected */
    if ((m_GridList != null) && (m_GridList.size() > 0)) {
      /*
       * If the user aligned input dates on the model, and the opening
       * file is not the same range as before, return an error.
       */
      synchronized (this) {
        LocalDate startDate = null;
        LocalDate endDate = null;
        // m_DateRangeConstraints must be non-null whenever grids are selected.
        if (m_DateRangeConstraints.getStart() != null) {
          /* Set up the dates here */
          startDate = new LocalDate(m_DateRangeConstraints.getStart());
        }

        if (m_DateRangeConstraints.getEnd() != null) {
          /* Set up ending dates here */
          endDate = new LocalDate(m_DateRangeConstraints.getEnd());
        }

        if ((endDate != null && startDate != null) && isBefore(endDate, startDate)) {
          closeDataset(dataset);
          return preconditionFail("The start date (" + startDate.toString()
              + ") must come before end date (" + endDate.toString() + ").");
        }

        if (Objects.equal(m_InitStartDate.get(), null) &&
            Objects.equal(m_InitEndDate.get(), null)) {
          // This result is not returned, so an atemporal check never stops the subset.
          if (dataset.getNetcdfFile().getDimensions().size() >= 3) {
            preconditionFail("Subset Failed! Inital Start and Ending Dates are null and dataset is isn't atemporal. ");
          }
        } else {
          if (Objects.equal(startDate, null) ||
              Objects.equal(endDate, null)) {
            // Initial start and Ending Dates are set but current start or
            // ending dates are null
            closeDataset(dataset);
            return preconditionFail("Subset Failed! \n The initial input dates and current dates in the file " + p_InputFilePath
                + " didn't match up");
          } else if (isBetween(m_InitStartDate, m_InitEndDate, startDate, endDate)) {
            // Reset the start and ending dates for the newly opened netcdf
            // file.
            m_DateRangeConstraints.setStart(m_InitStartDate.get().toDate());
            m_DateRangeConstraints.setEnd(m_InitEndDate.get().toDate());
          }
        }
      }

      /************ OPEN OUTPUT GRID **************/

      p_Monitor.beginTask("Setting up preconditions for subsetting.", 2);

      // With no rectangle, the crop box covers every finite coordinate, so only shapes or points
      // can narrow it.
      Double xMin = -Double.MAX_VALUE;
      Double xMax = Double.MAX_VALUE;
      Double yMin = -Double.MAX_VALUE;
      Double yMax = Double.MAX_VALUE;

      if (m_RectangularConstraint != null) {
        xMin = m_RectangularConstraint.getMinX();
        xMax = m_RectangularConstraint.getMaxX();
        yMin = m_RectangularConstraint.getMinY();
        yMax = m_RectangularConstraint.getMaxY();
      }

      p_Monitor.worked(1);

      // Open the file for reading
      m_FileIn = null;
      try {
        m_FileIn = dataset.getNetcdfFile();
        if (m_FileIn == null) {
          return preconditionFail("Error opening the original NetCDF file.");
        }
        m_FileOut = null;
        try {
          // Output is written as NetCDF-3, so it carries that format's limits on variable types
          // and size.
          m_FileOut = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, m_OutputFilePath);
        } catch (Exception e) {
          return preconditionFail("Unable to create the subset NetCDF file for writing.");
        }
        p_Monitor.worked(1);

        /* Get info about each grid in the file including coordinate info */
        p_Monitor.beginTask("Gathering grid info and subset data.",
            m_GridList.size() * 6 + 1);

        Map<String, Dimension> newDims = Maps.newHashMap();
        List<String> varsAdded = new ArrayList<>(); // To keep track of the vars
        // created so far

        List<SubsetData> data = new ArrayList<>();

        for (GridDatatype grid : m_GridList) {
          SubsetData subsetData = new SubsetData(grid);

          VariableDS gridVariable = grid.getVariable();

          if (gridVariable != null) {
            String varName = NetcdfUtil.getName(gridVariable);
            setDimensionVarIndices(m_FileIn.findVariable(varName), grid, subsetData);
          }

          /* Check for a time dimension */
          if (grid.getTimeDimension() != null) {
            Dimension dimTime = grid.getTimeDimension();
            boolean bTimeVarFound = false;
            String dimName = NetcdfUtil.getName(dimTime);

            // The time coordinate variable must share its dimension's name; its raw values become
            // the output time values.
            for (Variable var : m_FileIn.getVariables()) {
              if (NetcdfUtil.getName(var).equals(dimName)) {
                bTimeVarFound = true;
                break;
              }
            }
            if (!bTimeVarFound) {
              return preconditionFail(
                  "Cannot find time variable, variable name must be the same as dimension name");
            }
            Array timeRaw = NetcdfVarReader.readCompleteData(m_FileIn, dimName);
            Number[] timeData = getNumberArray(timeRaw);

            /* Read dates from file */
            Variable inputTimeVar = NetcdfVarReader.getTimeVariable(m_FileIn, grid.getName());

            String inputTimeVarName = NetcdfUtil.getName(inputTimeVar);

            Date[] dates = NetcdfVarReader.getDatesLocal(m_FileIn, inputTimeVarName);

            subsetData.setTimeSubset(getFilteredTimeValues(m_DateRangeConstraints.getStart(),
                m_DateRangeConstraints.getEnd(),
                m_SeasonalConstraint,
                dates,
                timeData));

            if (!newDims.containsKey(dimName)) {
              // Create and add the new variable and dimension to the output
              // file.
              if (subsetData
                  .getCoordLen(SubsetData.VariableDim.T) > 0) {
                /** This code executes only when all temporal time steps not eliminated */
                Date[] dateRangeTime = NetcdfVarReader.getDates(m_FileIn, dimName);
                Calendar startTime = Calendar.getInstance();
                startTime.setTime(dateRangeTime[0]);
                String timeUnits = m_FileIn.findVariable(dimName).getUnitsString();
                NetcdfVarCreator.NcTimeStep timeStep = null;
                // The step unit is found by substring, checked in this order; any other unit
                // string, or a null one, defaults to days (null throws first).
                if (timeUnits.contains("hours")) {
                  timeStep = NetcdfVarCreator.NcTimeStep.hours;
                } else if (timeUnits.contains("minutes")) {
                  timeStep = NetcdfVarCreator.NcTimeStep.minutes;
                } else if (timeUnits.contains("seconds")) {
                  timeStep = NetcdfVarCreator.NcTimeStep.seconds;
                } else if (timeUnits.contains("months")) {
                  timeStep = NetcdfVarCreator.NcTimeStep.months;
                } else if (timeUnits.contains("years")) {
                  timeStep = NetcdfVarCreator.NcTimeStep.years;
                } else {
                  timeStep = NetcdfVarCreator.NcTimeStep.days;
                }

                Variable timeVar = NetcdfVarCreator.createTimeVariable(m_FileOut,
                    dimName,
                    startTime.getTime(),
                    subsetData.getTimeSubset().length,
                    timeStep,
                    dimTime.isUnlimited());

                newDims.put(dimName, dimTime);
                // Locked on the writer so that its define-mode changes are not interleaved with
                // another thread using the same writer.
                synchronized (m_FileOut) {
                  /* Copy various attributes and alter bounds */
                  List<Attribute> attrTime = copyVarAttributes(
                      timeVar,
                      m_FileIn.findVariable(dimName));
                  addBoundsDimsAndVars(SubsetData.VariableDim.T,
                      attrTime,
                      dimName,
                      timeVar.getDimension(0),
                      subsetData,
                      newDims,
                      varsAdded);
                }
              } else {
                return new SubsetResult(false,
                    "Subset operation cancelled, all time steps have been eliminated from output. Cannot create file.");
              }
            }
          }
          p_Monitor.worked(1);

          /***
           * Getting extents of shape files and/or bounding box for subsetting
           **/
          // If there is a projection, we need to transform the shape point
          // from their original spatial system to the netcdf file system.
          if (grid.getProjection() != null && gridVariable != null) {
            CerpCRS gridCRS = null;
            try {
              // gridCRS stays null if the lookup fails, and the shape bounds transforms below are
              // then skipped.
              gridCRS = CerpCRSFactory.getCerpCRS(m_FileIn, NetcdfUtil.getName(gridVariable));
            } catch (Exception e) { // Without a CRS, continue with a warning
              Message.setStatus(
                  "WARNING: Could not retrieve original CRS, cannot guarantee correct spatial alignment. Reason: "
                      + e.getMessage());
            }
            ReferencedEnvelope shapeBounds = null;
            ReferencedEnvelope IOShapeBounds = null;
            // Handle identify objects file
            if ((gridCRS != null) && (m_IdentifyConstraint != null) &&
                !Strings.isNullOrEmpty(m_IdentifyObjectsFilePath)) {
              List<IdentifyObject> identifyList = m_IdentifyConstraint
                  .getIdentifyObjectList();
              // Transform and replace the IdentifyObjectList in
              // IdentifiyObjectConstraints
              m_IdentifyConstraint
                  .setIdentifyObjectList(getGeometryFromCoords(identifyList));
              // Re-assign identifyList
              identifyList = m_IdentifyConstraint.getIdentifyObjectList();
              // Gets the bounds in the grid's coordinate space.
              IOShapeBounds = getIdentifyObjectBoundingBox(identifyList, gridCRS);
              // First corner, width, and height of each bounding rectangle are stored in an
              // XRectangle2D object instead of a Rectangle2D object.
              XRectangle2D shapeRect = new XRectangle2D(IOShapeBounds.getMinX(),
                  IOShapeBounds.getMinY(),
                  IOShapeBounds.getWidth(),
                  IOShapeBounds.getHeight());
              Rectangle2D cropRect = new Rectangle2D.Double(xMin,
                  yMin,
                  xMax - xMin,
                  yMax - yMin);
              // If crop and shape rect overlap
              if (shapeRect.intersects(cropRect)) {
                Rectangle2D boundingBox = shapeRect.createIntersection(cropRect);
                xMin = boundingBox.getMinX();
                xMax = boundingBox.getMaxX();
                yMin = boundingBox.getMinY();
                yMax = boundingBox.getMaxY();
              } else {
                // There is no intersection: shape rect and bounds are just outside
                // each other, so the bounds collapse to 0s
                yMin = 0.0d;
                yMax = 0.0d;
                xMin = 0.0d;
                xMax = 0.0d;
              }
            }
            // Handle spatial constraint file for sub-setting
            if (m_SpatialConstraintGeometry != null) {
              shapeBounds = gridCRS == null ? null : getShapeBounds(m_SpatialConstraintGeometry, gridCRS);
              if (shapeBounds != null) {
                // First corner, width, and height of each bounding rectangle are stored in an
                // XRectangle2D object instead of a Rectangle2D object.
                XRectangle2D shapeRect = new XRectangle2D(shapeBounds.getMinX(),
                    shapeBounds.getMinY(),
                    shapeBounds.getWidth(),
                    shapeBounds.getHeight());
                Rectangle2D cropRect = new Rectangle2D.Double(xMin,
                    yMin,
                    xMax - xMin,
                    yMax - yMin);
                // If crop and shape rect overlap
                if (shapeRect.intersects(cropRect)) {
                  Rectangle2D boundingBox = shapeRect.createIntersection(cropRect);
                  xMin = boundingBox.getMinX();
                  xMax = boundingBox.getMaxX();
                  yMin = boundingBox.getMinY();
                  yMax = boundingBox.getMaxY();
                } else {
                  // There is no intersection: shape rect and bounds are just outside
                  // each other, so the bounds collapse to 0s
                  yMin = 0.0d;
                  yMax = 0.0d;
                  xMin = 0.0d;
                  xMax = 0.0d;
                }
              } // End of checking the shape bounds of spatialConstraint

            } else if (m_ListPoints != null) {
              // Transform the points into the grid's CRS
              try {
                // Transforms the points in place. A second grid with the same projection would
                // transform them a second time.
                m_ListPoints.transform(gridCRS);
              } catch (Exception e) {
                return preconditionFail("Problem transforming points to NetCDF CRS, "
                    + e.getMessage());
              }

              // Use the min/max extents of the list of points
              List<Coordinate> points = m_ListPoints.getPoints();
              xMin = getCoordMin(points, SubsetData.VariableDim.X);
              xMax = getCoordMax(points, SubsetData.VariableDim.X);
              yMin = getCoordMin(points, SubsetData.VariableDim.Y);
              yMax = getCoordMax(points, SubsetData.VariableDim.Y);

            }

          } else if ((m_ListPoints != null) || (m_SpatialConstraintGeometry != null)) {
            Message.setStatus(
                "WARNING: A spatial subset constraint has been set and the projection"
                    + "of the NetCDF file could not be retrieved. Results will be unpredictable.");
          }

          /*******
           * Get x/y coordinate mins and maxes and non-spatial coords. ***
           * Reading the actual coordinate variables
           ***********/
          if ((grid.getYDimension() != null) &&
              (grid.getXDimension() != null)) {
            Object[] featureGeometries = null;
            CerpCRS gridCRS = null;
            try {
              // Subset the identify Objects or shpfile based on the original grid.
              gridCRS = CerpCRSFactory.getCerpCRS(m_FileIn, NetcdfUtil.getName(gridVariable));
            } catch (Exception e) {
              Message.setStatus(
                  "WARNING: Could not retrieve original CRS, cannot guarantee correct spatial alignment. Reason: "
                      + e.getMessage());
            }

            // If the user has entered a spatial constraint file
            try {
              if (gridCRS != null) {
                // Spatial constraint: points are a shape file or excel file --> Return an
                // objects[] of points
                if (m_SpatialConstraintGeometry != null) {
                  featureGeometries = getProjectedShapeFeatures(gridCRS, m_SpatialConstraintGeometry);
                } else if (m_IdentifyConstraint != null) {
                  // If the user has entered a line objects file
                  featureGeometries = getProjectedIdentifyObjectShapes(m_IdentifyConstraint,
                      gridCRS);
                }
              }
            } catch (Exception e) {
              // Unable to get shp features
              result = closeOutputFile();
              return preconditionFail("Error extracting shapes for processing. "
                  + (result.getStatus() ? "" : result.getErrorText()));
            }
            p_Monitor.worked(1);

            /* Subset based on the SubsetData object */
            Array xRaw = NetcdfVarReader.readCompleteData(m_FileIn, NetcdfUtil.getName(grid.getXDimension()));
            result = saveCoordSubset(xRaw, subsetData, SubsetData.VariableDim.X, xMin, xMax);
            if (!result.getStatus()) {
              return result;
            }

            Array yRaw = NetcdfVarReader.readCompleteData(m_FileIn, NetcdfUtil.getName(grid.getYDimension()));
            result = saveCoordSubset(yRaw, subsetData, SubsetData.VariableDim.Y, yMin, yMax);
            if (!result.getStatus()) {
              return result;
            }

            /* Handle non-spatial dimension coordinate values */
            if (grid.getZDimension() != null) {
              /* Read all data */
              Array zRaw = NetcdfVarReader.readCompleteData(m_FileIn, NetcdfUtil.getName(grid.getZDimension()));
              /* Create the subset data */
              result = saveCoordSubset(zRaw, subsetData, SubsetData.VariableDim.Z, -Double.MAX_VALUE, Double.MAX_VALUE);
              if (!result.getStatus()) {
                return result;
              }
            }

            /*
             * We create a mask of points that determines whether or not they should be
             * written to the output file.
             */
            if (m_ListPoints != null) { // m_ListPoints is not null, calculate spatial
              // mask with list of points
              result = subsetData.calcSpatialMask(null, m_ListPoints.getPoints());
            } else { // m_ListPoints is null, calculate spatial mask with shapefile
              result = subsetData.calcSpatialMask(featureGeometries, null);
            }
            if (!result.getStatus()) {
              return result;
            }
            p_Monitor.worked(1);
          }

          /* Create if it doesn't already exist in the new file */
          if (grid.getYDimension() != null) {
            if (!newDims.containsKey(NetcdfUtil.getName(grid.getYDimension()))) {
              Dimension dimY = grid.getYDimension();
              /** Create the y variable and dimension in the new file **/
              String dimYName = NetcdfUtil.getName(dimY);
              String yUnits = m_FileIn.findVariable(dimYName).getUnitsString();

              Variable yVar = NetcdfVarCreator.createYVariable(m_FileOut,
                  dimYName,
                  yUnits,
                  subsetData.getCoordLen(SubsetData.VariableDim.Y),
                  subsetData.areGridCoordsProjected());
              newDims.put(dimYName, dimY);
              synchronized (m_FileOut) {
                List<Attribute> attrY = copyVarAttributes(yVar, m_FileIn.findVariable(dimYName));
                addBoundsDimsAndVars(SubsetData.VariableDim.Y,
                    attrY,
                    dimYName,
                    yVar.getDimension(0),
                    subsetData,
                    newDims,
                    varsAdded);
              }
            }
          }

          if (grid.getXDimension() != null) {
            if (!newDims.containsKey(NetcdfUtil.getName(grid.getXDimension()))) {
              Dimension dimX = grid.getXDimension();
              /** Create the x variable and dimension in the new file **/
              String dimXName = NetcdfUtil.getName(dimX);
              String xUnits = m_FileIn.findVariable(dimXName).getUnitsString();

              Variable xVar = NetcdfVarCreator.createXVariable(m_FileOut,
                  dimXName,
                  xUnits,
                  subsetData.getCoordLen(SubsetData.VariableDim.X),
                  subsetData.areGridCoordsProjected());
              newDims.put(dimXName, dimX);
              synchronized (m_FileOut) {
                List<Attribute> attrX = copyVarAttributes(xVar, m_FileIn.findVariable(dimXName));
                addBoundsDimsAndVars(SubsetData.VariableDim.X,
                    attrX,
                    dimXName,
                    xVar.getDimension(0),
                    subsetData,
                    newDims,
                    varsAdded);
              }
            }
          }

          if (grid.getZDimension() != null) {
            if (!newDims.containsKey(NetcdfUtil.getName(grid.getZDimension()))) {
              Dimension dimZ = grid.getZDimension();
              /** Create the z variable and dimension in the new file **/
              String dimZName = NetcdfUtil.getName(dimZ);
              Variable origZVar = m_FileIn.findVariable(dimZName);
              String zUnits = origZVar.getUnitsString();
              NetcdfVarCreator.NcDataType zDataType = NetcdfVarCreator.NcDataType
                  .fromDataType(origZVar.getDataType());
              String zStdName = "";
              String zLongName = "";
              for (Attribute zAttr : origZVar.getAttributes()) {
                String zAttrName = NetcdfUtil.getName(zAttr);
                if (zAttrName.equals("standard_name")) {
                  zStdName = zAttr.getStringValue();
                } else if (zAttrName.equals("long_name")) {
                  zLongName = zAttr.getStringValue();
                }
              }
              Variable zVar = NetcdfVarCreator.createGenericCoordVariable(m_FileOut,
                  dimZName,
                  zStdName,
                  zLongName,
                  zUnits,
                  subsetData.getCoordLen(SubsetData.VariableDim.Z),
                  zDataType);
              newDims.put(dimZName, dimZ);
              synchronized (m_FileOut) {
                List<Attribute> attrZ = copyVarAttributes(zVar, origZVar);
                addBoundsDimsAndVars(SubsetData.VariableDim.Z,
                    attrZ,
                    dimZName,
                    zVar.getDimension(0),
                    subsetData,
                    newDims,
                    varsAdded);
              }
            }
          }

          p_Monitor.worked(1);

          /** Add the projection, if any **/
          if (grid.getProjection() != null) {
            String projName = "";
            List<Parameter> parameters = grid.getProjection().getProjectionParameters();
            for (Parameter par : parameters) {
              // The projection name comes from the CF grid_mapping_name parameter and is also used
              // as the variable name, so the input file must hold a variable with that name to
              // copy attributes from.
              if (par.getName().equals("grid_mapping_name")) {
                projName = par.getStringValue();
              }
            }
            if (projName.length() == 0) {
              result = closeOutputFile();
              return preconditionFail("Cannot find projection variable name "
                  + (result.getStatus() ? "" : result.getErrorText()));
            }
            System.out.println("Adding projection: " + projName);
            if (!varsAdded.contains(projName)) {
              synchronized (m_FileOut) {
                // The projection becomes a scalar int placeholder that carries only copied
                // attributes.
                m_FileOut.addVariable(projName, DataType.INT, "");
                copyVarAttributes(
                    m_FileOut.findVariable(projName),
                    m_FileIn.findVariable(projName));
                varsAdded.add(projName);
              }
            }
          }

          p_Monitor.worked(1);

          /** Create the data variable **/
          if ((gridVariable != null) && !varsAdded.contains(NetcdfUtil.getName(gridVariable))) {
            Variable dataVar = gridVariable;
            System.out.println("Creating data variable: " + dataVar);
            List<Variable> varDimList = new ArrayList<>();
            /* Need to get the dimension variables */
            for (Dimension dimVar : grid.getDimensions()) {
              String dimVarName = NetcdfUtil.getName(dimVar);
              // Every grid dimension must already be declared in the output by the steps above, or
              // a null variable goes into the list.
              varDimList.add(m_FileOut.findVariable(dimVarName));
            }
            /* Copy variable data */
            String name = NetcdfUtil.getName(dataVar);
            if (name == null) {
              return preconditionFail("Variable " + name + " does not have a name attribute, cannot subset.");
            }
            String units = dataVar.getUnitsString();
            if (units == null) {
              units = "";
            }
            Number fillValue = GridInfo.getFillValue(grid); /*
            * We check below if problem with
            * casting
            */
            if (dataVar.getDataType().equals(DataType.DOUBLE)) {
              fillValue = fillValue.doubleValue();
            } else if (dataVar.getDataType().equals(DataType.FLOAT)) {
              fillValue = fillValue.floatValue();
            } else if (dataVar.getDataType().equals(DataType.LONG)) {
              fillValue = fillValue.longValue();
            } else if (dataVar.getDataType().equals(DataType.INT)) {
              fillValue = fillValue.intValue();
            } else if (dataVar.getDataType().equals(DataType.SHORT)) {
              fillValue = fillValue.shortValue();
            } else if (dataVar.getDataType().equals(DataType.BYTE)) {
              fillValue = fillValue.byteValue();
            }
            Variable newVar = NetcdfVarCreator.createDataVariable(m_FileOut,
                NetcdfVarCreator.NcDataType.fromDataType(dataVar.getDataType()),
                name,
                name,
                units,
                varDimList,
                fillValue);
            copyVarAttributes(newVar, m_FileIn.findVariable(name));
            varsAdded.add(name);
          }
          data.add(subsetData);
          p_Monitor.worked(1);
        }

        /* Copy the root attributes, create the output file and write the data */
        p_Monitor.beginTask("Copying dimensions and attributes to new file", 4);
        p_Monitor.worked(1);

        /* Copy root attributes from the original NetCDF file */
        for (Attribute a : m_FileIn.getRootGroup().getAttributes()) {
          if (p_Monitor.isCanceled()) {
            return new SubsetResult(false, "Subset operation cancelled.");
          }
          m_FileOut.addAttribute(a);
        }

        p_Monitor.worked(1);

        /* Write out the header for the output file */
        try {
          if (p_Monitor.isCanceled()) {
            return new SubsetResult(false, "Subset operation cancelled.");
          }
          // Ends define mode. From here on only data writes are allowed, and closeOutputFile will
          // actually close the file.
          m_FileOut.create();
        } catch (IOException e) {
          System.err.println("Failed to create file <" +
              m_OutputFilePath +
              ">: " +
              e.getMessage());
          return preconditionFail("Unable to create output file " + m_OutputFilePath + ".");
        }

        if (p_Monitor.isCanceled()) {
          result = closeOutputFile();
          if (!result.getStatus()) {
            return result;
          }
          return new SubsetResult(false, "Subset operation canceled.");
        }

        p_Monitor.worked(1);

        int totalWork = 0;

        /*
         * Based on the dataset information write all the datasets either by work item
         * or by time-step, as needed
         */
        for (SubsetData dataOut : data) {
          if (dataOut.hasValidCoordDim(SubsetData.VariableDim.T)) {
            totalWork += dataOut.getTimeSubset().length;
          } else {
            totalWork += 1;
          }
        }

        if (p_Monitor.isCanceled()) {
          result = closeOutputFile();
          if (!result.getStatus()) {
            return result;
          }
          return new SubsetResult(false, "Subset operation canceled.");
        }
        p_Monitor.beginTask("Writing grid subset(s) to file", totalWork);
        int numOutputCells = 0;

        for (SubsetData dataOut : data) {
          if (p_Monitor.isCanceled()) {
            result = closeOutputFile();
            if (!result.getStatus()) {
              return result;
            }
            return new SubsetResult(false, "Subset operation canceled.");
          }
          if (dataOut.hasValidCoordDim(SubsetData.VariableDim.T) &&
              newDims.containsKey(dataOut.getVariableDimName(SubsetData.VariableDim.T))) {
            NetcdfVarWriter.writeTimeVariable(m_FileOut,
                dataOut.getVariableDimName(SubsetData.VariableDim.T),
                dataOut.getTimeSubset());
            newDims.remove(dataOut.getVariableDimName(SubsetData.VariableDim.T));
          }

          // Handle non-temporal axes
          if (p_Monitor.isCanceled()) {
            result = closeOutputFile();
            if (!result.getStatus()) {
              return result;
            }
            return new SubsetResult(false, "Subset operation cancelled.");
          }

          for (SubsetData.VariableDim dim : SubsetData.VariableDim.values()) {
            String dimName = dataOut.getVariableDimName(dim);
            if (dataOut.hasValidCoordDim(dim) && newDims.containsKey(dimName)) {
              NetcdfVarWriter.writeCoordVariable(m_FileOut,
                  dimName,
                  dataOut.getCoordData(dim));
              newDims.remove(dimName);
            }
          }

          // Fill in dimension values
          if (p_Monitor.isCanceled()) {
            result = closeOutputFile();
            if (!result.getStatus()) {
              return result;
            }
            return new SubsetResult(false, "Subset operation cancelled.");
          }

          /* Finish preserving dimensions */
          for (Dimension dimToCopy : newDims.values()) {
            String dimName = NetcdfUtil.getName(dimToCopy);
            Array dimData = m_FileIn.readSection(dimName);
            m_FileOut.write(m_FileOut.findVariable(dimName), dimData);
          }

          /* Write bounds data */
          for (SubsetData.VariableDim dim : SubsetData.VariableDim.values()) {
            if (dataOut.coordDimHasBounds(dim)) {
              m_FileOut.write(m_FileOut.findVariable(dataOut.getVariableDimBoundsName(dim)),
                  dataOut.getCoordBoundsData(dim));
            }
          }

          // Iterate through each time step, write the data
          if (dataOut.hasValidVariable()) {
            numOutputCells += writeGridSubset(
                dataOut,
                m_DataValueConstraint,
                m_FileIn,
                m_FileOut,
                p_Monitor);
          }

          System.out.println("Number of cells written is: " + numOutputCells);

          if (p_Monitor.isCanceled()) {
            result = closeOutputFile();
            return new SubsetResult(false,
                "Subset operation cancelled. " + (result.getStatus() ? "" : result.getErrorText()));
          }
        }

        // If the number of cells written is zero
        // we should not have created the output file in the first place.
        // First close the stream, then delete the output file.
        if (numOutputCells == 0) {
          // close the output file stream
          result = closeOutputFile();

          // delete the output file because nothing was written
          File outputFile = new File(m_OutputFilePath);
          // The delete result is only reported; the return value is the same either way.
          if (outputFile.delete()) {
            System.out.println("Able to delete file");
          } else {
            System.out.println("Unable to delete file");
          }
          return new SubsetResult(false,
              "Subset operation cancelled. No data to write. Result would be empty file.");
        }

        /* Close the new NetCDF file */
        /* (Closes and ends writing to file) */
        try {
          if (p_Monitor.isCanceled()) {
            result = closeOutputFile();
            return new SubsetResult(false,
                "Subset operation cancelled. "
                    + (result.getStatus() ? "" : result.getErrorText()));
          }

          result = closeOutputFile();
          if (!result.getStatus()) {
            return result;
          }
          dataset.close();
        } catch (IOException e) {
          String[] temp = m_OutputFilePath.split("[/\\\\]");
          System.err.println("Failed to flush/close file <" +
              dataset.getLocation() +
              ">: " +
              e.getMessage());
          return preconditionFail(MoreObjects.toStringHelper(this)
              .add("Unable to flush the file", temp).toString());
        }
      } catch (Exception e) {
        String message = "Unexpected Error: " + e.getMessage();
        log.error(message, e);
        closeOutputFile();
        return preconditionFail(message);
      } finally {
        // Closing the input overrides whatever result was being returned if the close itself
        // fails.
        if (m_FileIn != null) {
          try {
            m_FileIn.close();
          } catch (IOException ioe) {
            String message = "Trying to close original NetCDF file: "
                + ioe.getMessage();
            log.error(message, ioe);
            return preconditionFail(message);
          }
        }
      }
    } else {
      closeDataset(dataset);
      return preconditionFail("Unable to find any selected grids. ");
    }
    System.out.println("Returning success for subset operation.");
    return new SubsetResult(true, "Success");
  }

  /******************************** Subclasses *****************************/
  public enum CoordinateIndexType {
    CLOSEST, MAX, MIN;
  }
}
