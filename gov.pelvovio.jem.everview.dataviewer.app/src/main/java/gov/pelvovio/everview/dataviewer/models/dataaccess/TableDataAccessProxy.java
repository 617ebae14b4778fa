/*
 * Presents a structured or unstructured grid data access as a table of columns and rows for the
 * date selected by the date index model. For structured grids, table indices are the native x/y
 * indices, with Y flipped when the Y coordinates ascend. For unstructured grids, the table is a
 * regular lattice of X and Y coordinates laid over the native bounding envelope. Each lattice
 * point is mapped to the mesh cell that holds it, and that lookup is cached in a static map keyed
 * by data access. init must run once before anything else, because every method switches on the
 * type and data access it stores.
 */
package gov.pelvovio.everview.dataviewer.models.dataaccess;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Doubles;

import gov.pelvovio.everview.dataviewer.models.classes.AbstractEverVIEWModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDateIndexModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject;
import gov.pelvovio.jem.spatial.model.CoordinateIndexPair;
import gov.pelvovio.jem.spatial.model.DataAccess;
import gov.pelvovio.jem.spatial.model.DataAccessType;
import gov.pelvovio.jem.spatial.model.DimSpec;
import gov.pelvovio.jem.spatial.model.StructuredGridDataAccess;
import gov.pelvovio.jem.spatial.model.UnstructuredGridDataAccess;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.geotools.geometry.Envelope2D;
import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;

class TableDataAccessProxy
extends AbstractEverVIEWModel
implements ITableDataAccessProxy
{
	/**
	 * One cache per unstructured data access, created in init. Calling init again for the same
	 * data access replaces the entry and drops its cached lookups for every proxy that shares it.
	 */
	private static final Map<DataAccess, UGTableData> UG_DATA = Maps.newConcurrentMap();
	private DataAccess m_DataAccess;
	private DataAccessType m_DataAccessType;
	private IDateIndexModel m_DateIndexModel;
	/**
	 * Set only at the end of init, so an init that throws on an unknown type leaves the proxy
	 * uninitialised.
	 */
	private Boolean m_Init = false;
	/**
	 * Null until getXCoordinates or getYCoordinates first runs, then reused for the life of the
	 * proxy.
	 */
	private ImmutableList<Number> m_XCoordinates;
	private ImmutableList<Number> m_YCoordinates;
	
	public TableDataAccessProxy()
	{
		// do nothing.
	}

	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#getClosestCoordinatesAndNativeIndices(org.locationtech.jts.geom.Coordinate)
	 */
	@Override
	public CoordinateIndexPair getClosestCoordinatesAndNativeIndices(Coordinate p_Coordinate)
	{
		CoordinateIndexPair ccai = m_DataAccess.getClosestCoordsAndIndices(p_Coordinate);
		return ccai;
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#getDataValueArray(int, int)
	 */
	@Override
	public Array getDataValueArray(int p_ColumnIndex, int p_RowIndex)
	{	
		switch (m_DataAccessType)
		{
			case STRUCTURED_GRID:
			{
				StructuredGridDataAccess gridData = (StructuredGridDataAccess) m_DataAccess;
				
				// The current date index is a position in the data access's own date index list,
				// not a date value; the read is a 1x1 block at the given column and row.
				return gridData.getDataArray(m_DataAccess.getDateIndexList().get(m_DateIndexModel.getCurrentDateIndex()), DimSpec.xy(p_ColumnIndex, p_RowIndex), DimSpec.xy(1, 1));
			}
			
			case UNSTRUCTURED_GRID:
			{
				// The lattice fields are read directly here, so getXCoordinates and
				// getYCoordinates must already have filled them; getDataValuesArray does this
				// before it loops.
				Point2D.Double pt = new Point2D.Double(
				   m_XCoordinates.get(p_ColumnIndex).doubleValue(),
				   m_YCoordinates.get(p_RowIndex).doubleValue());
				// Misses are cached too, as cell -1, so a point outside the mesh is searched only
				// once.
				if (!UG_DATA.get(m_DataAccess).hasCellIndexForCoords(pt))
				{
					DimSpec cellIndex = ((UnstructuredGridDataAccess) m_DataAccess).getGridIndex(
					   new Coordinate(pt.x, pt.y)).orElse(DimSpec.cell(-1));
					UG_DATA.get(m_DataAccess).addCellIndexForCoords(pt, cellIndex);
				}
				
				Integer cellIndex = UG_DATA.get(m_DataAccess).getCellIndexForCoords(pt);
				// A negative cell means the lattice point lies outside every mesh cell; null tells
				// the caller to use the fill value.
				if (cellIndex >= 0)
				{
					UnstructuredGridDataAccess gridData = (UnstructuredGridDataAccess) m_DataAccess;
					
					return gridData.getDataArray(m_DataAccess.getDateIndexList().get(m_DateIndexModel.getCurrentDateIndex()), DimSpec.cell(cellIndex), DimSpec.cell(1));	
				}
				else
				{
					return null;
				}
			}
			
			default:
			{
				throw new IllegalStateException("Unknown data access type.");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#getDataValuesArray(gov.pelvovio.jem.spatial.model.DimSpec, gov.pelvovio.jem.spatial.model.DimSpec)
	 */
	@Override
	public Array getDataValuesArray(DimSpec p_Origin, DimSpec p_Size)
	{
		// Calling the getters rather than the fields also fills the lazy lattice that
		// getDataValueArray reads.
		int maxXSize = getXCoordinates().size();
		int maxYSize = getYCoordinates().size();
		
		DimSpec origin = p_Origin;
		DimSpec size = p_Size;
		
		// Force the origin and size to be in the bounds of the model level size.
		if (maxXSize < origin.x() + size.x())
		{
			// Only the size is clamped, never the origin. Example: 100 columns, origin 90, size 20
			// gives size 10.
			size = DimSpec.xy(maxXSize - origin.x(), size.y());
		}
		if (maxYSize < origin.y() + size.y())
		{
			size = DimSpec.xy(size.x(), maxYSize - origin.y());
		}
		
		if (Debug.debug())
		{
			log.debug(new StringBuilder()
				.append("Max Size: (").append(maxXSize).append(",").append(maxYSize).append(")")
				.append(" Origin: (").append(p_Origin.x()).append(",").append(p_Origin.y()).append(")")
				.append(" Size: (").append(p_Size.x()).append(",").append(p_Size.y()).append(")")
				.toString());
		}
		
		switch (m_DataAccessType)
		{
			case STRUCTURED_GRID:
			{
				StructuredGridDataAccess gridData = (StructuredGridDataAccess) m_DataAccess;
				// Passes the caller's origin and size as given; the clamped size is used only in
				// the unstructured branch.
				Array a = gridData.getDataArray(m_DataAccess.getDateIndexList().get(m_DateIndexModel.getCurrentDateIndex()), p_Origin, p_Size);
				return a;
			}
			
			case UNSTRUCTURED_GRID:
			{
				Number fv = m_DataAccess.getFillValueNumber();
				// The boxed class of the fill value picks the NetCDF data type, so fill and cell
				// values share one element type.
				DataType dataType = NetcdfVarCreator.NcDataType.fromClassType(fv.getClass()).getDataType();
				// Shaped [columns][rows] and indexed as (col, row), matching isXY returning true
				// for unstructured grids.
				Array a = Array.factory(dataType, new int[]{size.x(), size.y()});
				Index index = a.getIndex();
				
				for (int col = 0; col < size.x(); ++col)
				{
					for (int row = 0; row < size.y(); ++row)
					{
						// Each element is a separate single-cell read, so the first pass over a
						// region also fills the point-to-cell cache.
						Array v = getDataValueArray(origin.x() + col, origin.y() + row);
						if (v != null)
						{
							a.setObject(index.set(col, row), v.getObject(0));
						}
						else
						{
							a.setObject(index.set(col, row), fv);
						}
					}
				}
				return a;
			}
			
			default:
			{
				throw new IllegalStateException("Unknown data access type.");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#getTableIndices(gov.pelvovio.jem.spatial.model.CoordinateIndexPair)
	 */
	@Override
	public DimSpec getTableIndices(CoordinateIndexPair p_CCAI)
	{
		switch(m_DataAccessType)
		{
			// Go from native indices for structured grid dataset to flipped indices for table coordinates.
			case STRUCTURED_GRID:
			{
				DimSpec indices = p_CCAI.getIndex();
				if (m_DataAccess.hasYCoordsAscending())
				{
					// Reverses the row so table row 0 holds the highest Y. Example: 10 Y values
					// with native y 2 give row 7.
					return DimSpec.xy(indices.x(), m_DataAccess.getYCoordinates().size() - indices.y() - 1);
				}
				else
				{
					return indices;
				}
			}
			
			case UNSTRUCTURED_GRID:
			{
				// When only a cell index is known, its centroid is stored on the pair and used as
				// the point to place in the lattice.
				if (p_CCAI.getCoordinate() == null)
				{
					try
					{
						p_CCAI.setCoordinate(((UnstructuredGridDataAccess) m_DataAccess).getCentroid(p_CCAI.getIndex()));
					}
					catch(IllegalArgumentException e)
					{
						log.error(String.format("Unable to get centroid for cell ID: %s", p_CCAI.getIndex().cell()), e);
						// (-1, -1) marks a cell whose centroid could not be found.
						return DimSpec.xy(-1, -1);
					}
				}
				
				// Both lists are sorted, X ascending and Y descending, hence the reversed
				// comparator for Y. A miss returns -(insertionPoint) - 1, which is decoded just
				// below.
				int colIndex = Collections.binarySearch(getXCoordinates(), p_CCAI.getCoordinate().x, new Comparator<Number>()
				{
					@Override
					public int compare(Number p_o1, Number p_o2)
					{
						return Doubles.compare(p_o1.doubleValue(), p_o2.doubleValue());
					}
				});
				int rowIndex = Collections.binarySearch(getYCoordinates(), p_CCAI.getCoordinate().y, Collections.reverseOrder(new Comparator<Number>()
				{
					@Override
					public int compare(Number p_o1, Number p_o2)
					{
						return Doubles.compare(p_o1.doubleValue(), p_o2.doubleValue());
					}
				}));
				
				if (colIndex < 0)
				{
					colIndex = -(colIndex + 1);
				}
				if (rowIndex < 0)
				{
					rowIndex = -(rowIndex + 1);
				}
				
				// Easy case.
				if (colIndex >= getXCoordinates().size())
				{
					// A point beyond the last lattice value snaps to the last column.
					colIndex = getXCoordinates().size() - 1;
				}
				else if (colIndex == 0)
				{
					// Do nothing, it can't be minus one.
				}
				else if (Math.abs(((Double) getXCoordinates().get(colIndex - 1)).doubleValue() - p_CCAI.getCoordinate().x) < Math.abs(((Double) getXCoordinates().get(colIndex)).doubleValue() - p_CCAI.getCoordinate().x))
				{
					// The insertion point is the first larger value, so the neighbour below is
					// taken when it is strictly closer. Example: X lattice 0, 10, 20 and x = 12
					// give insertion point 2; |10-12| = 2 is less than |20-12| = 8, so column 1.
					// Ties keep the higher index.
					colIndex--;
				}
				
				if (rowIndex >= getYCoordinates().size())
				{
					rowIndex = getYCoordinates().size() - 1;
				}
				else if (rowIndex == 0)
				{
					// Do nothing, it can't be minus one.
				}
				else if (Math.abs(((Double) getYCoordinates().get(rowIndex - 1)).doubleValue() - p_CCAI.getCoordinate().y) < Math.abs(((Double) getYCoordinates().get(rowIndex)).doubleValue() - p_CCAI.getCoordinate().y))
				{
					// Same choice on the descending Y lattice. Example: 20, 10, 0 and y = 12 give
					// insertion point 1; |20-12| = 8 is not less than |10-12| = 2, so row 1.
					rowIndex--;
				}

				return DimSpec.xy(colIndex, rowIndex);
			}
			default:
			{
				throw new IllegalStateException("Unknown data access type.");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#getTableIndices(gov.pelvovio.jem.everview.dataviewer.util.classes.IdentifyObject)
	 */
	@Override
	public List<DimSpec> getTableIndices(IdentifyObject p_IdentifyObject)
	{
		// Uses the identify result's snapped indices and coordinates as the native indices and
		// their interpolated points.
		return getTableIndices(p_IdentifyObject.getSnappedIndices(), p_IdentifyObject.getSnappedCoordinates());
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#getTableIndices(java.util.List, java.util.List)
	 */
	@Override
	public List<DimSpec> getTableIndices(List<DimSpec> p_ClosestNativeIndices, List<Coordinate> p_ClosestInterpolatedCoords)
	{
		if (p_ClosestNativeIndices == null)
		{
			// A null index list gives a new empty list rather than null.
			return Lists.newArrayList();
		}
		
		switch(m_DataAccessType)
		{
			// Go from native indices for structured grid dataset to flipped indices for table coordinates.
			case STRUCTURED_GRID:
			{
				if (m_DataAccess.hasYCoordsAscending())
				{
					// Just flip the Y, so we are in X,Y order
					return Lists.transform(p_ClosestNativeIndices, p_XY -> DimSpec.xy(p_XY.x(), m_DataAccess.getYCoordinates().size() - p_XY.y() - 1));
				}
				else
				{
					return p_ClosestNativeIndices;
				}
			}
			
			case UNSTRUCTURED_GRID:
			{
				List<DimSpec> indices = Lists.newArrayListWithExpectedSize(p_ClosestNativeIndices.size());
				
				// The loop runs over the coordinate list, so the index list must be at least as
				// long. Each pair goes through the single-pair method, which may fill in a missing
				// centroid.
				for (int i = 0; i < p_ClosestInterpolatedCoords.size(); i++)
				{
					CoordinateIndexPair ccai = new CoordinateIndexPair();
					ccai.setCoordinate(p_ClosestInterpolatedCoords.get(i));
					ccai.setIndex(p_ClosestNativeIndices.get(i));
					indices.add(getTableIndices(ccai));
				}
				
				return indices;
			}
			default:
			{
				throw new IllegalStateException("Unknown data access type.");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#getXCoordinates()
	 */
	@Override
	public List<Number> getXCoordinates()
	{
		if (m_XCoordinates != null)
		{
			return m_XCoordinates;
		}
		
		switch(m_DataAccessType)
		{
			case STRUCTURED_GRID:
			{
				m_XCoordinates = ImmutableList.copyOf(((StructuredGridDataAccess) m_DataAccess).getXCoordinates());
				break;
			}
			case UNSTRUCTURED_GRID:
			{
				// Example: an envelope from 0 to 100 with 5 divisions gives a step of 25 and
				// columns 0, 25, 50, 75, 100.
				int horizontalDivisions = Pref.UNSTRUCTURED_GRID_TABLEVIEW_HORIZONTAL_DIVISIONS.getInteger();
				
				ImmutableList.Builder<Number> xCoords = ImmutableList.builder();
				
				Envelope2D envelope = m_DataAccess.getBoundingEnvelopeNative();
				
				// Values come from repeated addition, so the last one can differ from the envelope
				// maximum by rounding. They are cached, so the same exact values always serve as
				// cache keys.
				Double x = envelope.getMinX();
				Double xDelta = (envelope.getMaxX() - envelope.getMinX()) / (horizontalDivisions - 1);
				
				for(int i = 0; i < horizontalDivisions; i++)
				{
					xCoords.add(x);
					x += xDelta;
				}
				m_XCoordinates = xCoords.build();
				break;
			}
			default:
			{
				throw new IllegalStateException("Unknown data access type.");
			}
		}
		
		return m_XCoordinates;
	}
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#getYCoordinates()
	 */
	@Override
	public List<Number> getYCoordinates()
	{
		if (m_YCoordinates != null)
		{
			return m_YCoordinates;
		}
		
		switch(m_DataAccessType)
		{
			case STRUCTURED_GRID:
			{
				m_YCoordinates = ImmutableList.copyOf(((StructuredGridDataAccess) m_DataAccess).getYCoordinates());
				break;
			}
			case UNSTRUCTURED_GRID:
			{
				int verticalDivisions = Pref.UNSTRUCTURED_GRID_TABLEVIEW_VERTICAL_DIVISIONS.getInteger();
				
				ImmutableList.Builder<Number> yCoords = ImmutableList.builder();
				
				Envelope2D envelope = m_DataAccess.getBoundingEnvelopeNative();
				
				Double y = envelope.getMaxY();
				// The Y lattice runs from the maximum down to the minimum, so row 0 is the top,
				// matching the flipped structured-grid rows.
				Double yDelta = -(envelope.getMaxY() - envelope.getMinY()) / (verticalDivisions - 1);
				
				for(int i = 0; i < verticalDivisions; i++)
				{
					yCoords.add(y);
					y += yDelta;
				}
				m_YCoordinates = yCoords.build();
				break;
			}
			default:
			{
				throw new IllegalStateException("Unknown data access type.");
			}
		}
		
		return m_YCoordinates;
	}
	
	
	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#init(gov.pelvovio.jem.spatial.model.DataAccess, gov.pelvovio.jem.spatial.model.DataAccessType, gov.pelvovio.everview.dataviewer.models.interfaces.IDateIndexModel)
	 */
	@Override
	public void init(DataAccess p_DataAccess, DataAccessType p_DataAccessType, IDateIndexModel p_DateIndexModel)
	{
		if (m_Init)
		{
			// A proxy is bound to one data access for its whole life.
			throw new IllegalStateException("Proxy was already initialized.");
		}
		
		m_DataAccess = p_DataAccess;
		m_DataAccessType = p_DataAccessType;
		m_DateIndexModel = p_DateIndexModel;
		
		switch(m_DataAccessType)
		{
			case STRUCTURED_GRID:
			{
				break;
			}
			case UNSTRUCTURED_GRID:
			{
				// Creates a fresh, empty cell cache for this data access, replacing any earlier
				// one.
				UG_DATA.put(m_DataAccess, new UGTableData());
				break;
			}
			default:
			{
				throw new IllegalStateException("Unknown data access type.");
			}
		}
		
		m_Init = true;
	}

	/* (non-Javadoc)
	 * @see gov.pelvovio.everview.dataviewer.models.dataaccess.ITableDataAccessProxy#isXY()
	 */
	@Override
	public boolean isXY()
	{
		switch (m_DataAccessType)
		{
			case STRUCTURED_GRID:
			{
				// We have to swap these X,Y because the tables order them 
				// with X first and Y second in all situations, even though it needs to be swapped
				// if Y > X, i.e. NC_UBYTE [time][z][y][x] is legal in NetCDF
				if (((StructuredGridDataAccess) m_DataAccess).getXDimensionIndex() < ((StructuredGridDataAccess) m_DataAccess).getYDimensionIndex())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			case UNSTRUCTURED_GRID:
			{
				// The lattice and the arrays built from it are always indexed X first.
				return true;
			}
			default:
			{
				throw new IllegalStateException("Unknown data access type.");
			}
		}
	}

	@Override
	public String toString()
	{
		// Shows only the date index model.
		return MoreObjects.toStringHelper(this)
			.add("model", m_DateIndexModel)
			.toString();
	}
	
	/**
	 * Maps lattice points to the mesh cell holding them, with cell -1 for no cell. Point2D.Double
	 * keys compare exact coordinate values, so lookups must reuse the cached lattice values.
	 */
	private static class UGTableData
	{
		private final Map<Point2D.Double, DimSpec> UGCoordsToCellIndex = Maps.newHashMap();
		
		public UGTableData()
		{
			
		}
		
		private void addCellIndexForCoords(Point2D.Double p_Point, DimSpec p_CellIndex)
		{
			// The first value stored for a point wins; later adds for the same point are ignored.
			if (!hasCellIndexForCoords(p_Point))
			{	
				UGCoordsToCellIndex.put(p_Point, p_CellIndex);
			}
		}
		
		private Integer getCellIndexForCoords(Point2D.Double p_Point)
		{
			// The point must already be present, since get returns null for an unknown key and
			// cell() would then fail; getDataValueArray adds the point before reading it.
			return UGCoordsToCellIndex.get(p_Point).cell();
		}
		
		private boolean hasCellIndexForCoords(Point2D.Double p_Point)
		{
			return UGCoordsToCellIndex.containsKey(p_Point);	
		}
	}
}
