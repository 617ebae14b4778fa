/*
 * Holds the subsetting state for one NetCDF grid variable. It keeps a map from each T, X, Y and Z
 * dimension the grid exposes to a CoordData entry, along with the variable's name, data type, fill
 * value and coordinate system. The constructor fills the map from a GridDatatype. Callers then
 * save coordinate subsets, bounds and each dimension's position in the variable (setDimVarIndex)
 * before asking for a spatial mask, a read origin and shape, or a reorder of read data. Those
 * later methods read getLen, getMinIndex, getVarIndex and the coordinate values back from the map,
 * so the matching entries must be filled in first. Most methods branch on 2D versus 3D, and that
 * depends only on which keys the map holds.
 */
package gov.pelvovio.everview.netcdfsd.subset;

import com.google.common.base.MoreObjects;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

import ucar.ma2.Array;
import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.ArrayLong;
import ucar.ma2.ArrayShort;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.dt.GridCoordSystem;
import ucar.nc2.dt.GridDatatype;

/**
 * Canonical order here means that dimension positions in the variable increase through T, Z, Y and
 * X, skipping absent ones. getCanonicalArray allocates that layout and transformToCanonical fills
 * it.
 */
public class SubsetData  {


    private static final Logger log = Logger.getLogger( SubsetData.class );

    /**
     * Keys of m_MapCoordData. Only a key's presence is tested by hasValidCoordDim, is2D and is3D,
     * never a value stored under it.
     */
    public enum VariableDim {
        T, X, Y, Z
    }


    /**
     * Comes from GridInfo.getFillValue or setFillValue. getFillValue converts it to the grid's
     * data type on every call rather than storing a converted copy.
     */
    private Number m_FillValue = null;
    private GridCoordSystem m_GridCS = null;
    private DataType m_GridDataType = null;
    private String m_GridName = "";
    private String m_GridVarName = "";
    /**
     * Keys are added only in the constructor and never removed, so the set of dimensions is fixed
     * after construction. Each entry's data, bounds, index range and variable position are filled
     * in later through the save and set methods.
     */
    private final Map<VariableDim, CoordData> m_MapCoordData = new HashMap<VariableDim, CoordData>();
    /**
     * Running total fed by addNumValsWritten. Nothing in this class resets it.
     */
    private int m_NumValsOutput = 0;
    /**
     * After calcSpatialMask succeeds this is a boolean[][] indexed [y][x] for 2D grids or a
     * boolean[][][] indexed [z][y][x] for 3D grids. Before that it is an empty 2D array, so
     * callers must cast according to is2D or is3D.
     */
    private Object m_SpatialMask = new boolean[0][0];
    /**
     * True only when the constructor received a grid whose getVariable() was non-null.
     */
    private boolean m_ValidVariable = false;

    /**
     * Get a full spatial mask where every cell is set to p_include
     */
    private static boolean[][] getFull2DSpatialMask( int p_yLen, int p_xLen, boolean p_include ) {
        // calcSpatialMask calls this with true when neither geometries nor points are supplied, so
        // every cell is selected. get2DSpatialMaskFromPoints calls it with false to get the blank
        // mask that it then switches on cell by cell.
        boolean[][] full2DWriteMask = new boolean[p_yLen][p_xLen];
        for ( int y = 0; y < p_yLen; y++ ){
            for ( int x = 0; x < p_xLen; x++ ){
                full2DWriteMask[y][x] = p_include;
            }//end write mask x loop
        }//end write mask y loop
        return full2DWriteMask;
    }

    /**
     * A null grid leaves every field at its default: no dimensions, empty names and an invalid
     * variable, so is2D and is3D both return false. Each axis the grid reports gets a CoordData
     * named through NetcdfUtil.getName. The variable name and data type are captured only when the
     * grid has a variable, so m_GridDataType stays null otherwise.
     */
    public SubsetData( GridDatatype p_grid ) {
        if ( p_grid != null ) {
            m_ValidVariable = p_grid.getVariable() != null;
            m_GridName = p_grid.getName();
            if ( p_grid.getXDimension() != null ) {
                m_MapCoordData.put( VariableDim.X, new CoordData( NetcdfUtil.getName( p_grid.getXDimension() ) ) );
            }
            if ( p_grid.getYDimension() != null ) {
                m_MapCoordData.put( VariableDim.Y, new CoordData( NetcdfUtil.getName( p_grid.getYDimension() ) ) );
            }
            if ( p_grid.getZDimension() != null ) {
                m_MapCoordData.put( VariableDim.Z, new CoordData( NetcdfUtil.getName( p_grid.getZDimension() ) ) );
            }
            if ( p_grid.getTimeDimension() != null ) {
                m_MapCoordData.put( VariableDim.T, new CoordData( NetcdfUtil.getName( p_grid.getTimeDimension() ) ) );
            }
            if ( p_grid.getVariable() != null ) {
                m_GridVarName = NetcdfUtil.getName( p_grid.getVariable() );
                m_GridDataType = p_grid.getVariable().getDataType();
            }
            // Kept so that areGridCoordsProjected can later test whether a projection is attached.
            // It is read nowhere else in this class.
            m_GridCS = p_grid.getCoordinateSystem();
            m_FillValue = GridInfo.getFillValue( p_grid );
        }//end grid not null check
    }

    /**
     * Accumulates across calls; for example, writing 100 and then 250 values leaves
     * getNumOutputVals at 350.
     */
    public void addNumValsWritten( int numValsWritten ) {
        m_NumValsOutput += numValsWritten;
    }

    /**
     * Returns false both when no coordinate system was captured and when the captured system has
     * no projection.
     */
    public boolean areGridCoordsProjected() {
        if ( m_GridCS != null ) {
            return m_GridCS.getProjection() != null;
        }
        return false;
    }

    /**
     * Builds m_SpatialMask from the X and Y coordinate data, which must already be saved in the
     * map. Geometries take precedence over points, and when both are null every cell is selected.
     * On any failure a false SubsetResult is returned and m_SpatialMask keeps its previous value,
     * because the new mask is assigned only after it is fully built.
     */
    public SubsetResult calcSpatialMask( Object[] p_featureGeom, List<Coordinate> list ){


        if ( !m_MapCoordData.containsKey( VariableDim.Y ) ) {
            return new SubsetResult( false, "No Y Data, cannot calculate spatial mask." );
        }
        if ( !m_MapCoordData.containsKey( VariableDim.X ) ) {
            return new SubsetResult( false, "No X Data, cannot calculate spatial mask." );
        }

        // Mask sizes come from the saved X and Y entries. The geometry path indexes the coordinate
        // arrays up to these lengths, so each array must hold at least that many values.
        final int yLen = m_MapCoordData.get( VariableDim.Y ).getLen();
        final int xLen = m_MapCoordData.get( VariableDim.X ).getLen();
        // is3D is tested first because a 3D grid also has X and Y, while is2D requires Z to be
        // absent.
        if ( is3D() ) {
            // A Z entry whose length is 0 is handled like a missing one and produces a failure
            // result.
            if ( m_MapCoordData.containsKey( VariableDim.Z ) && m_MapCoordData.get( VariableDim.Z ).getLen() > 0 ) {
                final int zLen = m_MapCoordData.get( VariableDim.Z ).getLen();
                final boolean[][][] full3DWriteMask = new boolean[zLen][yLen][xLen];

                //Determine whether geoms or points were provided
                for ( int z = 0; z < zLen; z++ ) {
                	if(p_featureGeom != null) {
                		full3DWriteMask[z] = get2DSpatialMaskFromGeom( yLen, xLen, p_featureGeom );
                	}
                	else if(list != null) {
                		// A point that cannot be placed on the grid aborts the whole mask. The log
                		// entry records the grid sizes and the level being built when the
                		// exception arrived.
                		try {
                			full3DWriteMask[z] = get2DSpatialMaskFromPoints( yLen, xLen, list );
                		} catch (Exception e) {
                			log.error( MoreObjects.toStringHelper( "Unable to get spatial mask from points." )
                                    .add( "xSize", xLen )
                                    .add( "ySize", yLen )
                                    .add( "zIndex", z )
                                    .toString(), e );
                            return new SubsetResult( false, e.getMessage() );
						}
                	}
                	else {
                		full3DWriteMask[z] = getFull2DSpatialMask( yLen, xLen, true );
                	}
                }//end 2d mask z loop
                // Assigned only after every level is built, so a failure inside the loop leaves
                // the old mask in place.
                m_SpatialMask = full3DWriteMask;
            } else {
                return new SubsetResult( false, "3D grid, but no Z Data. Cannot create spatial mask." );
            }
        } else if ( is2D() ) {
        	// Uses the same precedence as the 3D branch: geometries first, then points, then an
        	// all-true mask.
        	if(p_featureGeom != null) {
        		m_SpatialMask = get2DSpatialMaskFromGeom( yLen, xLen, p_featureGeom );
        	}
        	else if(list != null) {
        		try {
        			m_SpatialMask = get2DSpatialMaskFromPoints( yLen, xLen, list );
        		} catch (Exception e) {
        			log.error( MoreObjects.toStringHelper( "Unable to get spatial mask from points." )
                            .add( "xSize", xLen )
                            .add( "ySize", yLen )
                            .toString(), e );
                    return new SubsetResult( false, e.getMessage() );
        		}
        	}
        	else {
        		m_SpatialMask = getFull2DSpatialMask( yLen, xLen, true );
        	}
        } else {
            return new SubsetResult( false, "Not prepared to create a non 2D (X,Y) or 3D (X,Y,Z) spatial mask" );
        }
        return new SubsetResult( true, "Spatial mask generated successfully" );
    }


    /**
     * Returns false for an absent dimension instead of calling into a missing map entry.
     */
    public boolean coordDimHasBounds( VariableDim p_dim ) {
        if ( m_MapCoordData.containsKey( p_dim ) ) {
            return m_MapCoordData.get( p_dim ).hasBounds();
        }
        return false;
    }


    /**
     * Marks cell (y, x) true when any feature geometry contains the point (xData[x], yData[y]).
     * JTS contains is strict, so a point lying only on a polygon's boundary is not selected. Every
     * element of p_featureGeom must be a JTS Geometry, because each one is cast without a check.
     */
    private boolean[][] get2DSpatialMaskFromGeom( int p_yLen, int p_xLen, Object[] p_featureGeom ) {
        final GeometryFactory geomFact = new GeometryFactory();
        final double[] yData = m_MapCoordData.get( VariableDim.Y ).getDataAsDouble();
        final double[] xData = m_MapCoordData.get( VariableDim.X ).getDataAsDouble();
        final boolean[][] full2DWriteMask = new boolean[p_yLen][p_xLen];
        // Stays 0 unless both coordinate arrays hold more than two values.
        double gridSize = 0;
        //Try to calc the grid projected cell size based on other points in the data.
        if(yData.length > 2 && xData.length > 2) {
        	double ySize = yData[1] - yData[0];
        	double xSize = xData[1] - xData[0];
        	gridSize = Math.max(ySize, xSize);
        }
        for ( int y = 0; y < p_yLen; y++ ) {
            Double projY = yData[y];
            for ( int x = 0; x < p_xLen; x++ ) {
                Double projX = xData[x];
                // A JTS Coordinate takes x first, so the X coordinate value goes first and the Y
                // value second.
                final Geometry pos = geomFact.createPoint( new Coordinate( projX, projY ) );
                Boolean contains = false;
                // The labelled break stops at the first geometry that contains the point, so later
                // features are not tested for that cell.
                buffLoop:for ( final Object geomObject : p_featureGeom ) {
                	Geometry g = (Geometry) geomObject;
                	String type = g.getGeometryType().toLowerCase();
                	//If the underlying geometry is a line or point, the area will be 0 and won't contain anything
                	//we will automatically buffer these here to allow for points to grab the cell they are in.
                	if(type.equals("multilinestring") || type.equals("linestring") ||
                	   type.equals("point") || type.equals("multipoint")) {
                		// g is reassigned from the array element on each pass, so the buffer is
                		// rebuilt for every cell and every feature rather than once per feature.
                		g = g.buffer(gridSize/2);
                	}	
                    if ( g.contains( pos ) ) {
                        contains = true;
                        break buffLoop;
                    }
                }
                full2DWriteMask[y][x] = contains;
            }
        }
        return full2DWriteMask;
    }
    
    /**
     * Starts from an all-false mask and sets the single cell that each coordinate resolves to
     * through SubsetFunction.getCoordinateIndex with CLOSEST. A negative index on either axis
     * makes the method throw, and calcSpatialMask turns that exception into a failed SubsetResult.
     */
    private boolean[][] get2DSpatialMaskFromPoints(int p_yLen, int p_xLen, List<Coordinate> list) throws Exception {
    	double[] yData_old = m_MapCoordData.get( VariableDim.Y ).getDataAsDouble();
        double[] xData_old = m_MapCoordData.get( VariableDim.X ).getDataAsDouble();
       
        // Boxed copies of the saved coordinate values, passed to getCoordinateIndex in place of
        // the double arrays.
        Number[] yNum = new Number[yData_old.length];
        Number[] xNum = new Number[xData_old.length];
        for(int i = 0; i < yData_old.length; i++) {
        	yNum[i] = yData_old[i];
        }
        for(int i = 0; i < xData_old.length; i++) {
        	xNum[i] = xData_old[i];
        }
        final boolean[][] full2DWriteMask = getFull2DSpatialMask( p_yLen, p_xLen, false); //init all to false
        // Counts points that land on a cell an earlier point already set. If two points resolve to
        // the same (y, x) cell, the second raises the count to 1.
        int alreadySet = 0;
        for(Coordinate pt : list) {
        	  
        	  int xIndex = SubsetFunction.getCoordinateIndex(xNum, pt.x, SubsetFunction.CoordinateIndexType.CLOSEST);
        	  int yIndex = SubsetFunction.getCoordinateIndex(yNum, pt.y, SubsetFunction.CoordinateIndexType.CLOSEST);
        	  
              if ( xIndex >= 0 && yIndex >= 0 ) {
            	  if(full2DWriteMask[yIndex][xIndex]) {
                      alreadySet++;
                  }
                  // Setting an already-true cell again changes nothing in the mask, so duplicate
                  // points affect only the count.
                  full2DWriteMask[yIndex][xIndex] = true;
              } else {
                  throw new Exception( "Point not found," + " spatial mask creation failed." );
              }
             
        }
    	System.out.println(alreadySet + " new Points from point list are overlapped.");
    	return full2DWriteMask;
    }   
    
   

    /**
     * Returns which of Z, Y and X sits at position index (0, 1 or 2) when those three are ranked
     * by their saved variable indices. It needs Z, Y and X entries in the map. Any other index
     * falls to the default case and returns null.
     */
    private VariableDim get3dDimByIndex( int index ) {
        VariableDim dimToRet = null;
        final int yIndex = m_MapCoordData.get( VariableDim.Y ).getVarIndex();
        final int xIndex = m_MapCoordData.get( VariableDim.X ).getVarIndex();
        final int zIndex = m_MapCoordData.get( VariableDim.Z ).getVarIndex();
        switch ( index ) {
            case 0:
                // Position 0 is the dimension with the smallest variable index. For example,
                // zIndex 2, yIndex 0 and xIndex 1 return Y.
                if ( zIndex < yIndex && zIndex < xIndex ) {
                    dimToRet = VariableDim.Z;
                } else if ( yIndex < zIndex && yIndex < xIndex ) {
                    dimToRet = VariableDim.Y;
                } else {
                    dimToRet = VariableDim.X;
                }
                break;
            case 1:
                if ( ( zIndex < yIndex && zIndex > xIndex ) || ( zIndex > yIndex && zIndex < xIndex ) ) {
                    dimToRet = VariableDim.Z;
                } else if ( ( yIndex < zIndex && yIndex > xIndex ) || ( yIndex > zIndex && yIndex < xIndex ) ) {
                    dimToRet = VariableDim.Y;
                } else {
                    dimToRet = VariableDim.X;
                }
                dimToRet = VariableDim.Y;
                break;
            case 2:
                // Position 2 is the dimension with the largest variable index; with zIndex 2,
                // yIndex 0 and xIndex 1 that is Z.
                if ( zIndex > yIndex && zIndex > xIndex ) {
                    dimToRet = VariableDim.Z;
                } else if ( yIndex > zIndex && yIndex > xIndex ) {
                    dimToRet = VariableDim.Y;
                } else {
                    dimToRet = VariableDim.X;
                }
                break;
            default:
                break;
        }
        return dimToRet;
    }


    /**
     * Allocates an empty array in canonical layout for the grid's data type. It is y by x for 2D
     * and z by y by x otherwise, with a leading time axis of length 1 when T exists. CHAR shares
     * the byte array and any unlisted type falls back to float. For example, a FLOAT 3D grid with
     * T and lengths z 5, y 10, x 20 gets shape 1 x 5 x 10 x 20.
     */
    private Array getCanonicalArray() {
        Array arrayToRet = null;
        if ( is2D() ) {
            final int yLen = getCoordLen( VariableDim.Y );
            final int xLen = getCoordLen( VariableDim.X );
            switch ( getGridVarDatatype() ) {
                case BYTE:
                case CHAR:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayByte.D3( 1, yLen, xLen )
                        : new ArrayByte.D2( yLen, xLen );
                    break;
                case SHORT:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayShort.D3( 1, yLen, xLen )
                        : new ArrayShort.D2( yLen, xLen );
                    break;
                case INT:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayInt.D3( 1, yLen, xLen )
                        : new ArrayInt.D2( yLen, xLen );
                    break;
                case LONG:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayLong.D3( 1, yLen, xLen )
                        : new ArrayLong.D2( yLen, xLen );
                    break;
                case FLOAT:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayFloat.D3( 1, yLen, xLen )
                        : new ArrayFloat.D2( yLen, xLen );
                    break;
                case DOUBLE:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayDouble.D3( 1, yLen, xLen )
                        : new ArrayDouble.D2( yLen, xLen );
                    break;
                default:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayFloat.D3( 1, yLen, xLen )
                        : new ArrayFloat.D2( yLen, xLen );
                    break;
            }
        } else {
            final int zLen = m_MapCoordData.get( VariableDim.Z ).getLen();
            final int yLen = m_MapCoordData.get( VariableDim.Y ).getLen();
            final int xLen = m_MapCoordData.get( VariableDim.X ).getLen();
            switch ( getGridVarDatatype() ) {
                case BYTE:
                case CHAR:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayByte.D4( 1, zLen, yLen, xLen )
                        : new ArrayByte.D3( zLen, yLen, xLen );
                    break;
                case SHORT:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayShort.D4( 1, zLen, yLen, xLen )
                        : new ArrayShort.D3( zLen, yLen, xLen );
                    break;
                case INT:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayInt.D4( 1, zLen, yLen, xLen )
                        : new ArrayInt.D3( zLen, yLen, xLen );
                    break;
                case LONG:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayLong.D4( 1, zLen, yLen, xLen )
                        : new ArrayLong.D3( zLen, yLen, xLen );
                    break;
                case FLOAT:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayFloat.D4( 1, zLen, yLen, xLen )
                        : new ArrayFloat.D3( zLen, yLen, xLen );
                    break;
                case DOUBLE:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayDouble.D4( 1, zLen, yLen, xLen )
                        : new ArrayDouble.D3( zLen, yLen, xLen );
                    break;
                default:
                    arrayToRet = hasValidCoordDim( VariableDim.T ) ? new ArrayFloat.D4( 1, zLen, yLen, xLen )
                        : new ArrayFloat.D3( zLen, yLen, xLen );
                    break;
            }
        }
        return arrayToRet;
    }

    /**
     * Each per-dimension getter from here on assumes the dimension is present. The map returns
     * null for an absent key, and the delegated call then throws NullPointerException.
     */
    public Array getCoordBoundsData( VariableDim p_dim ) {
        return m_MapCoordData.get( p_dim ).getBoundsAsArray();
    }

    public double[] getCoordData( VariableDim p_dim ) {
        return m_MapCoordData.get( p_dim ).getDataAsDouble();
    }

    /**
     * Mask sizes, empty write arrays, canonical arrays and read shapes in this class are all built
     * from this length.
     */
    public int getCoordLen( VariableDim p_dim ) {
        return m_MapCoordData.get( p_dim ).getLen();
    }

    public int getCoordMaxIndex( VariableDim p_dim ) {
        return m_MapCoordData.get( p_dim ).getMaxIndex();
    }

    public int getCoordMinIndex( VariableDim p_dim ) {
        return m_MapCoordData.get( p_dim ).getMinIndex();
    }

    /**
     * Maps a position in the stored variable's dimension order to the dimension occupying it. When
     * the order is canonical the answer is fixed: T, then Z, Y and X, skipping absent ones.
     * Otherwise positions are resolved by comparing the variable indices saved through
     * setDimVarIndex.
     */
    private VariableDim getCoordVarByIndex( int p_order ) {
        VariableDim dimToRet = null;
        if ( varsAreCanonical() ) {
            if ( is2D() ) {
                // For a 2D canonical grid with T, position 0 is T, 1 is Y and 2 is X; without T, 0
                // is Y and 1 is X.
                switch ( p_order ) {
                    case 0:
                        if ( hasValidCoordDim( VariableDim.T ) ) {
                            dimToRet = VariableDim.T;
                        } else {
                            dimToRet = VariableDim.Y;
                        }
                        break;
                    case 1:
                        if ( hasValidCoordDim( VariableDim.T ) ) {
                            dimToRet = VariableDim.Y;
                        } else {
                            dimToRet = VariableDim.X;
                        }
                        break;
                    case 2:
                        dimToRet = VariableDim.X;
                        break;
                    default:
                        break;
                }
            } else if ( is3D() ) {
                // For a 3D canonical grid with T the positions are T, Z, Y and X; without T they
                // shift down one place to Z, Y and X.
                switch ( p_order ) {
                    case 0:
                        if ( hasValidCoordDim( VariableDim.T ) ) {
                            dimToRet = VariableDim.T;
                        } else {
                            dimToRet = VariableDim.Z;
                        }
                        break;
                    case 1:
                        if ( hasValidCoordDim( VariableDim.T ) ) {
                            dimToRet = VariableDim.Z;
                        } else {
                            dimToRet = VariableDim.Y;
                        }
                        break;
                    case 2:
                        if ( hasValidCoordDim( VariableDim.T ) ) {
                            dimToRet = VariableDim.Y;
                        } else {
                            dimToRet = VariableDim.X;
                        }
                        break;
                    case 3:
                        dimToRet = VariableDim.X;
                        break;
                    default:
                        break;
                }
            }
        } else {
            if ( is2D() ) {
                if ( hasValidCoordDim( VariableDim.T ) ) {
                    final int tIndex = m_MapCoordData.get( VariableDim.T ).getVarIndex();
                    final int yIndex = m_MapCoordData.get( VariableDim.Y ).getVarIndex();
                    final int xIndex = m_MapCoordData.get( VariableDim.X ).getVarIndex();
                    // Ranks T, Y and X by variable index. For example, tIndex 2, yIndex 0 and
                    // xIndex 1 give Y at position 0, X at position 1 and T at position 2.
                    switch ( p_order ) {
                        case 0:
                            if ( tIndex < yIndex && tIndex < xIndex ) {
                                dimToRet = VariableDim.T;
                            } else if ( yIndex < tIndex && yIndex < xIndex ) {
                                dimToRet = VariableDim.Y;
                            } else {
                                dimToRet = VariableDim.X;
                            }
                            break;
                        case 1:
                            if ( ( tIndex < yIndex && tIndex > xIndex ) || ( tIndex > yIndex && tIndex < xIndex ) ) {
                                dimToRet = VariableDim.T;
                            } else if ( ( yIndex < tIndex && yIndex > xIndex )
                                    || ( yIndex > tIndex && yIndex < xIndex ) ) {
                                dimToRet = VariableDim.Y;
                            } else {
                                dimToRet = VariableDim.X;
                            }
                            break;
                        case 2:
                            if ( tIndex > yIndex && tIndex > xIndex ) {
                                dimToRet = VariableDim.T;
                            } else if ( yIndex > tIndex && yIndex > xIndex ) {
                                dimToRet = VariableDim.Y;
                            } else {
                                dimToRet = VariableDim.X;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // varsAreCanonical is true for a 2D grid without T whenever yIndex is below
                    // xIndex. So in this branch X comes before Y, and position 0 is X while
                    // position 1 is Y.
                    switch ( p_order ) {
                        case 0:
                            dimToRet = VariableDim.X;
                            break;
                        case 1:
                            dimToRet = VariableDim.Y;
                            break;
                        default:
                            break;
                    }
                }

            } else if ( is3D() ) {
                final int yIndex = m_MapCoordData.get( VariableDim.Y ).getVarIndex();
                final int xIndex = m_MapCoordData.get( VariableDim.X ).getVarIndex();
                final int zIndex = m_MapCoordData.get( VariableDim.Z ).getVarIndex();
                if ( hasValidCoordDim( VariableDim.T ) ) {
                    final int tIndex = m_MapCoordData.get( VariableDim.T ).getVarIndex();
                    // T is chosen when its rank among the four variable indices equals p_order.
                    // Otherwise the position is passed unchanged to get3dDimByIndex.
                    switch ( p_order ) {
                        case 0:
                            if ( tIndex < zIndex && tIndex < yIndex && tIndex < xIndex ) {
                                dimToRet = VariableDim.T;
                            } else {
                                dimToRet = get3dDimByIndex( 0 );
                            }
                            break;
                        case 1:
                            if ( ( tIndex > zIndex && tIndex < yIndex && tIndex < xIndex )
                                    || ( tIndex < zIndex && tIndex > yIndex && tIndex < xIndex )
                                    || ( tIndex < zIndex && tIndex < yIndex && tIndex > xIndex ) ) {
                                dimToRet = VariableDim.T;
                            } else {
                                dimToRet = get3dDimByIndex( 1 );
                            }
                            break;
                        case 2:
                            if ( ( tIndex > zIndex && tIndex > yIndex && tIndex < xIndex )
                                    || ( tIndex > zIndex && tIndex < yIndex && tIndex > xIndex )
                                    || ( tIndex > zIndex && tIndex > yIndex && tIndex > xIndex ) ) {
                                dimToRet = VariableDim.T;
                            } else {
                                dimToRet = get3dDimByIndex( 2 );
                            }
                            break;
                        case 3:
                            if ( tIndex > zIndex && tIndex > yIndex && tIndex > xIndex ) {
                                dimToRet = VariableDim.T;
                            } else {
                                dimToRet = get3dDimByIndex( 3 );
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Without T the three spatial dimensions are ranked directly by
                    // get3dDimByIndex.
                    dimToRet = get3dDimByIndex( p_order );
                }
            }
        }
        return dimToRet;
    }

    /**
     * Gives the saved minimum index of whichever dimension fills position p_order; getReadOrigin
     * uses it for every non-time slot.
     */
    private int getCoordVarMinIndex( int p_order ) {
        return m_MapCoordData.get( getCoordVarByIndex( p_order ) ).getMinIndex();
    }

    /**
     * Allocates a boxed y-by-x array for the primitive class given, for example Float for
     * float.class. Its elements start as null. Any class other than the six handled returns null
     * instead of an array.
     */
    private Number[][] getEmpty2dWriteArray( Class dataType ) {
        Number[][] writeData = null;
        final int yLen = getCoordLen( VariableDim.Y );
        final int xLen = getCoordLen( VariableDim.X );
        if ( dataType == double.class ) {
            writeData = new Double[yLen][xLen];
        } else if ( dataType == float.class ) {
            writeData = new Float[yLen][xLen];
        } else if ( dataType == int.class ) {
            writeData = new Integer[yLen][xLen];
        } else if ( dataType == long.class ) {
            writeData = new Long[yLen][xLen];
        } else if ( dataType == short.class ) {
            writeData = new Short[yLen][xLen];
        } else if ( dataType == byte.class ) {
            writeData = new Byte[yLen][xLen];
        }
        return writeData;
    }

    /**
     * Builds the 3D counterpart, sized z by y by x, with the same six classes and the same null
     * result for any other class.
     */
    private Number[][][] getEmpty3dWriteArray( Class dataType ) {
        Number[][][] writeData = null;
        final int zLen = m_MapCoordData.get( VariableDim.Z ).getLen();
        final int yLen = m_MapCoordData.get( VariableDim.Y ).getLen();
        final int xLen = m_MapCoordData.get( VariableDim.X ).getLen();
        if ( dataType == double.class ) {
            writeData = new Double[zLen][yLen][xLen];
        } else if ( dataType == float.class ) {
            writeData = new Float[zLen][yLen][xLen];
        } else if ( dataType == int.class ) {
            writeData = new Integer[zLen][yLen][xLen];
        } else if ( dataType == long.class ) {
            writeData = new Long[zLen][yLen][xLen];
        } else if ( dataType == short.class ) {
            writeData = new Short[zLen][yLen][xLen];
        } else if ( dataType == byte.class ) {
            writeData = new Byte[zLen][yLen][xLen];
        }
        return writeData;
    }


    /**
     * is3D is checked first because a 3D grid also has X and Y. A grid lacking X or Y fits neither
     * case and throws.
     */
    public Object getEmptyWriteArray( Class dataType ) throws Exception {
        if ( is3D() ) {
            return getEmpty3dWriteArray( dataType );
        } else if ( is2D() ) {
            return getEmpty2dWriteArray( dataType );
        } else {
            throw new Exception( "only 2D (X,Y) or 3D (X,Y,Z) arrays supported." );
        }
    }

    /**
     * Converts the stored fill to the Java type matching the grid's data type. For example, a
     * Double -9999.0 on a SHORT grid comes back as Short -9999. For a data type outside the six
     * handled, including a null type, the stored value is returned unchanged.
     */
    public Number getFillValue() {
        if ( m_GridDataType == DataType.DOUBLE ) {
            return m_FillValue.doubleValue();
        } else if ( m_GridDataType == DataType.FLOAT ) {
            return m_FillValue.floatValue();
        } else if ( m_GridDataType == DataType.LONG ) {
            return m_FillValue.longValue();
        } else if ( m_GridDataType == DataType.INT ) {
            return m_FillValue.intValue();
        } else if ( m_GridDataType == DataType.SHORT ) {
            return m_FillValue.shortValue();
        } else if ( m_GridDataType == DataType.BYTE ) {
            return m_FillValue.byteValue();
        }
        return m_FillValue;
    }

    public String getGridName() {
        return m_GridName;
    }


    public DataType getGridVarDatatype() {
        return m_GridDataType;
    }


    public String getGridVarName() {
        return m_GridVarName;
    }

    public int getNumOutputVals() {
        return m_NumValsOutput;
    }

    /**
     * Gives the start indices for reading one time step, in the variable's own dimension order.
     * The time slot gets index and every other slot gets the saved minimum index of the dimension
     * at that position. For example, a 2D canonical grid with T, index 5, Y minimum 10 and X
     * minimum 20 gives {5, 10, 20}.
     */
    public int[] getReadOrigin(int index) {
        int[] arrToRet = null;
        if ( is2D() ) {
            if ( hasValidCoordDim( VariableDim.T ) ) {
                arrToRet = new int[3];
                for ( int i = 0; i < 3; i++ ) {
                    if ( getCoordVarByIndex( i ).equals( VariableDim.T ) ) {
                        arrToRet[i] = index;
                    } else {
                        arrToRet[i] = getCoordVarMinIndex( i );
                    }
                }
                return arrToRet;
            }
            // Without T both positions are resolved through getCoordVarByIndex, so a non-canonical
            // grid gets the X minimum first.
            arrToRet = new int[2];
            arrToRet[0] = getCoordVarMinIndex( 0 );
            arrToRet[1] = getCoordVarMinIndex( 1 );
        } else {
            if ( hasValidCoordDim( VariableDim.T ) ) {
                arrToRet = new int[4];
                for ( int i = 0; i < 4; i++ ) {
                    if ( getCoordVarByIndex( i ).equals( VariableDim.T ) ) {
                        arrToRet[i] = index;
                    } else {
                        arrToRet[i] = getCoordVarMinIndex( i );
                    }
                }
                return arrToRet;
            }
            arrToRet = new int[3];
            arrToRet[0] = getCoordVarMinIndex( 0 );
            arrToRet[1] = getCoordVarMinIndex( 1 );
            arrToRet[2] = getCoordVarMinIndex( 2 );
        }
        return arrToRet;
    }

    /**
     * Gives the counts to read alongside getReadOrigin: 1 in the time slot, so each read covers
     * one time step, and the saved length of the dimension at each other position. For example, a
     * 3D canonical grid with T and lengths z 5, y 10, x 20 yields {1, 5, 10, 20}. Returns null
     * when the grid is neither 2D nor 3D.
     */
    public int[] getReadShape() {
        int[] sizeRead = null;
        if ( is2D() ) {
            if ( hasValidCoordDim( VariableDim.T ) ) {
                sizeRead = new int[3];
                if ( !varsAreCanonical() ) {
                    for ( int i = 0; i < 3; i++ ) {
                        if ( getCoordVarByIndex( i ).equals( VariableDim.T ) ) {
                            sizeRead[i] = 1;
                        } else {
                            sizeRead[i] = getCoordLen( getCoordVarByIndex( i ) );
                        }
                    }
                    return sizeRead;
                }
                sizeRead[0] = 1;
                sizeRead[1] = getCoordLen( VariableDim.Y );
                sizeRead[2] = getCoordLen( VariableDim.X );
            } else {
                sizeRead = new int[2];
                if ( varsAreCanonical() ) {
                    sizeRead[0] = getCoordLen( VariableDim.Y );
                    sizeRead[1] = getCoordLen( VariableDim.X );
                } else {
                    // A non-canonical 2D grid without T has X before Y in the variable, which
                    // matches getCoordVarByIndex positions 0 and 1.
                    sizeRead[0] = getCoordLen( VariableDim.X );
                    sizeRead[1] = getCoordLen( VariableDim.Y );
                }
            }
        } else if ( is3D() ) {
            if ( hasValidCoordDim( VariableDim.T ) ) {
                sizeRead = new int[4];
                if ( !varsAreCanonical() ) {
                    for ( int i = 0; i < 4; i++ ) {
                        if ( getCoordVarByIndex( i ).equals( VariableDim.T ) ) {
                            sizeRead[i] = 1;
                        } else {
                            sizeRead[i] = getCoordLen( getCoordVarByIndex( i ) );
                        }
                    }
                    return sizeRead;
                }
                sizeRead[0] = 1;
                sizeRead[1] = getCoordLen( VariableDim.Z );
                sizeRead[2] = getCoordLen( VariableDim.Y );
                sizeRead[3] = getCoordLen( VariableDim.X );
            } else {
                sizeRead = new int[3];
                if ( varsAreCanonical() ) {
                    sizeRead[0] = getCoordLen( VariableDim.Z );
                    sizeRead[1] = getCoordLen( VariableDim.Y );
                    sizeRead[2] = getCoordLen( VariableDim.X );
                } else {
                    sizeRead[0] = getCoordLen( getCoordVarByIndex( 0 ) );
                    sizeRead[1] = getCoordLen( getCoordVarByIndex( 1 ) );
                    sizeRead[2] = getCoordLen( getCoordVarByIndex( 2 ) );
                }
            }
        }
        return sizeRead;
    }


    /**
     * Returns the field itself, not a copy. It is a boolean[][] or boolean[][][] by
     * dimensionality, or the initial empty 2D array if calcSpatialMask has not yet succeeded.
     */
    public Object getSpatialMask() {
        return m_SpatialMask;
    }


    /**
     * Requires a T entry, since the map lookup is used without a presence check; the work is
     * delegated to that entry's getSortedDataAsInt.
     */
    public int[] getTimeSubset() {
        return m_MapCoordData.get( VariableDim.T ).getSortedDataAsInt();
    }


    public Set<Integer> getTimeSubsetIndices() {
        return m_MapCoordData.get( VariableDim.T ).getKeys();
    }


    /**
     * Returns null when the dimension is absent; the shape and name getters below follow the same
     * rule.
     */
    public String getVariableDimBoundsName(VariableDim p_dim) {
        if(m_MapCoordData.containsKey(p_dim)) {
            return m_MapCoordData.get(p_dim).getBoundsName();
        }
        return null;
    }


    public int[] getVariableDimBoundsShape(VariableDim p_dim) {
        if(m_MapCoordData.containsKey(p_dim)) {
            return m_MapCoordData.get(p_dim).getBoundsShape();
        }
        return null;
    }


    public String getVariableDimName( VariableDim p_dim ) {
        if ( m_MapCoordData.containsKey( p_dim ) ) {
            return m_MapCoordData.get( p_dim ).getName();
        }
        return null;
    }

    /**
     * Builds an origin whose optional first slot holds the time index and whose spatial slots are
     * all -1. For example, a 3D grid with T and index 4 gives {4, -1, -1, -1}, and a 2D grid
     * without T gives {-1, -1}. Unlike getReadOrigin, the time slot here is always first, whatever
     * the variable's dimension order.
     */
    public int[] getWriteOrigin(int index) {
        int[] arrToRet = null;
        int arrIndex = 0;
        if ( is2D() ) {
            if ( hasValidCoordDim( VariableDim.T ) ) {
                arrToRet = new int[3];
                arrToRet[arrIndex++] = index;
            } else {
                arrToRet = new int[2];
            }
            // arrIndex already points past the time slot when one was written, so these
            // assignments fill only spatial slots.
            arrToRet[arrIndex++] = -1;
            arrToRet[arrIndex] = -1;
        } else {
            if ( hasValidCoordDim( VariableDim.T ) ) {
                arrToRet = new int[4];
                arrToRet[arrIndex++] = index;
            } else {
                arrToRet = new int[3];
            }
            arrToRet[arrIndex++] = -1;
            arrToRet[arrIndex++] = -1;
            arrToRet[arrIndex] = -1;
        }
        return arrToRet;
    }

    /**
     * Map presence is the only test, and keys are fixed after construction, so the answer never
     * changes for a given dimension.
     */
    public boolean hasValidCoordDim( VariableDim p_dim ) {
        return m_MapCoordData.containsKey( p_dim );
    }


    public boolean hasValidVariable() {
        return m_ValidVariable;
    }

    /**
     * Requires X and Y without Z; T may or may not be present.
     */
    public boolean is2D() {
        if ( hasValidCoordDim( VariableDim.X ) && hasValidCoordDim( VariableDim.Y ) && !hasValidCoordDim( VariableDim.Z ) ) {
            return true;
        }
        return false;
    }


    /**
     * Any grid with Z, Y and X counts, with or without T. Because is2D requires Z to be absent,
     * the two can never both be true.
     */
    public boolean is3D() {
        if ( hasValidCoordDim( VariableDim.Z ) && hasValidCoordDim( VariableDim.Y ) && hasValidCoordDim( VariableDim.X ) ) {
            return true;
        }
        return false;
    }


    /**
     * Delegates to the dimension's CoordData; the dimension must be present, or the map lookup
     * returns null.
     */
    public void saveCoordBounds(VariableDim dim, String p_name, int[] p_shape, int p_dimToSubset,  Number[][] p_boundsOrig) throws Exception {
        m_MapCoordData.get(dim).saveBoundsSubset(p_name, p_shape, p_dimToSubset, p_boundsOrig);
    }


    /**
     * Stores the coordinate values with their index range on the dimension's entry. The spatial
     * mask, read origin and read shape later read these back.
     */
    public void saveSubset( VariableDim p_dim, Number[] p_data, int p_minIndex, int p_maxIndex ) {
        m_MapCoordData.get( p_dim ).saveSubset( p_data, p_minIndex, p_maxIndex );
    }


    /**
     * Overrides the type taken from the grid variable. That type drives getFillValue's conversion
     * and the element type chosen by getCanonicalArray.
     */
    public void setDataType( DataType p_type ) {
        m_GridDataType = p_type;
    }

    /**
     * Records where the dimension sits in the stored variable. varsAreCanonical,
     * getCoordVarByIndex and transformToCanonical compare these indices, so every present
     * dimension needs one before those methods are used.
     */
    public void setDimVarIndex( VariableDim p_dim, int p_index ) {
        m_MapCoordData.get( p_dim ).setVarIndex( p_index );
    }

    public void setFillValue( Number p_fill ) {
        m_FillValue = p_fill;
    }

    /**
     * Sets the T range from 0 to size minus 1; for example, a map of 12 entries gives 0 to 11, and
     * an empty map gives a maximum of -1. A T entry must exist.
     */
    public void setTimeSubset( Map<Integer, Number> p_timeSubset ) {
        m_MapCoordData.get( VariableDim.T ).setMinIndex( 0 );
        m_MapCoordData.get( VariableDim.T ).setMaxIndex( p_timeSubset.size() - 1 );
        m_MapCoordData.get( VariableDim.T ).setSubset( p_timeSubset );
    }

    /**
     * Follows the same range rule as the map form: 12 values are saved with indices 0 through 11.
     */
    public void setTimeSubset( Number[] p_filteredTimeValues ) {
        final int max = p_filteredTimeValues.length - 1;
        m_MapCoordData.get( VariableDim.T ).saveSubset( p_filteredTimeValues, 0, max );
    }


    /**
     * Copies a read block into a new array from getCanonicalArray, moving each element from its
     * place in the variable's order to canonical order. Values are read with getDouble and written
     * with setObject, so integer data passes through double. When T is present the input must have
     * a time axis, and the time slot is always addressed at 0, matching the length 1 in
     * getReadShape.
     */
    public Array transformToCanonical( Array p_nonCanonicalData ) {
        final Array transformedArray = getCanonicalArray();
        Index indexOrig = null;
        Index indexNew = null;
        if ( is2D() ) {
            final int yLen = getCoordLen( VariableDim.Y );
            final int xLen = getCoordLen( VariableDim.X );
            for ( int y = 0; y < yLen; y++ ) {
                for ( int x = 0; x < xLen; x++ ) {
                    // The time slot is fixed at 0 in both arrays. The branches differ only in
                    // which source slot holds time and in the order of the y and x counters in the
                    // others.
                    if ( hasValidCoordDim( VariableDim.T ) ) {
                        final int tIndex = m_MapCoordData.get( VariableDim.T ).getVarIndex();
                        final int yIndex = m_MapCoordData.get( VariableDim.Y ).getVarIndex();
                        final int xIndex = m_MapCoordData.get( VariableDim.X ).getVarIndex();
                        if ( tIndex < xIndex && tIndex < yIndex ) {
                            indexOrig = p_nonCanonicalData.getIndex().set( 0, x, y );
                            indexNew = transformedArray.getIndex().set( 0, y, x );
                        } else if ( tIndex > xIndex && tIndex < yIndex ) {
                            indexOrig = p_nonCanonicalData.getIndex().set( x, 0, y );
                            indexNew = transformedArray.getIndex().set( 0, y, x );
                        } else if ( tIndex < xIndex && tIndex > yIndex ) {
                            indexOrig = p_nonCanonicalData.getIndex().set( y, 0, x );
                            indexNew = transformedArray.getIndex().set( 0, y, x );
                        } else if ( xIndex < tIndex && xIndex > yIndex ) {
                            indexOrig = p_nonCanonicalData.getIndex().set( y, x, 0 );
                            indexNew = transformedArray.getIndex().set( 0, y, x );
                        } else {
                            indexOrig = p_nonCanonicalData.getIndex().set( x, y, 0 );
                            indexNew = transformedArray.getIndex().set( 0, y, x );
                        }
                    } else {
                        // Without T a 2D source is addressed as (x, y), which is the layout
                        // getReadShape describes for a non-canonical 2D grid.
                        indexOrig = p_nonCanonicalData.getIndex().set( x, y );
                        indexNew = transformedArray.getIndex().set( y, x );
                    }
                    transformedArray.setObject( indexNew, p_nonCanonicalData.getDouble( indexOrig ) );
                }
            }
        } else {
            //Reorders each input dimension permutation into the canonical (t,) z, y, x output order.
            final int zLen = getCoordLen( VariableDim.Z );
            final int yLen = getCoordLen( VariableDim.Y );
            final int xLen = getCoordLen( VariableDim.X );
            final int tIndex = m_MapCoordData.get( VariableDim.T ).getVarIndex();
            final int zIndex = m_MapCoordData.get( VariableDim.Z ).getVarIndex();
            final int yIndex = m_MapCoordData.get( VariableDim.Y ).getVarIndex();
            final int xIndex = m_MapCoordData.get( VariableDim.X ).getVarIndex();
            // Z has the smallest index here and the source is addressed as z, x, y. When T exists,
            // the four branches put the time slot first, after z, after x, or last, by comparing
            // tIndex with each spatial index in source order.
            if ( zIndex < yIndex && zIndex < xIndex ) {
                for ( int z = 0; z < zLen; z++ ) {
                    for ( int y = 0; y < yLen; y++ ) {
                        for ( int x = 0; x < xLen; x++ ) {
                            if ( hasValidCoordDim( VariableDim.T ) ) {
                                if ( tIndex < zIndex ) {
                                    indexOrig = p_nonCanonicalData.getIndex().set( 0, z, x, y );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                } else if ( tIndex < xIndex ) {
                                    indexOrig = p_nonCanonicalData.getIndex().set( z, 0, x, y );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                } else if ( tIndex < yIndex ) {
                                    indexOrig = p_nonCanonicalData.getIndex().set( z, x, 0, y );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                } else {
                                    indexOrig = p_nonCanonicalData.getIndex().set( z, x, y, 0 );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                }
                            } else {
                                indexOrig = p_nonCanonicalData.getIndex().set( z, x, y );
                                indexNew = transformedArray.getIndex().set( z, y, x );
                            }
                            transformedArray.setObject( indexNew, p_nonCanonicalData.getDouble( indexOrig ) );
                        }
                    }
                }
            } else if ( yIndex < zIndex && yIndex < xIndex ) { //yzx or yxz
                if ( zIndex < xIndex ) { //yzx
                    for ( int z = 0; z < zLen; z++ ) {
                        for ( int y = 0; y < yLen; y++ ) {
                            for ( int x = 0; x < xLen; x++ ) {
                                if ( hasValidCoordDim( VariableDim.T ) ) {
                                    // Each successive comparison moves the time slot one place
                                    // further right in the y, z, x source order.
                                    if ( tIndex < yIndex ) {
                                        indexOrig = p_nonCanonicalData.getIndex().set( 0, y, z, x );
                                        indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                    } else if ( tIndex < zIndex ) {
                                        indexOrig = p_nonCanonicalData.getIndex().set( y, 0, z, x );
                                        indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                    } else if ( tIndex < xIndex ) {
                                        indexOrig = p_nonCanonicalData.getIndex().set( y, z, 0, x );
                                        indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                    } else { //t is last
                                        indexOrig = p_nonCanonicalData.getIndex().set( y, z, x, 0 );
                                        indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                    }
                                } else {
                                    indexOrig = p_nonCanonicalData.getIndex().set( y, z, x );
                                    indexNew = transformedArray.getIndex().set( z, y, x );
                                }
                                transformedArray.setObject( indexNew, p_nonCanonicalData.getDouble( indexOrig ) );
                            }
                        }
                    }
                } else { //yxz
                    for ( int z = 0; z < zLen; z++ ) {
                        for ( int y = 0; y < yLen; y++ ) {
                            for ( int x = 0; x < xLen; x++ ) {
                                if ( hasValidCoordDim( VariableDim.T ) ) {
                                    // In the y, x, z source order the time slot is likewise placed
                                    // by comparing against y, then x, then z.
                                    if ( tIndex < yIndex ) {
                                        indexOrig = p_nonCanonicalData.getIndex().set( 0, y, x, z );
                                        indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                    } else if ( tIndex < xIndex ) {
                                        indexOrig = p_nonCanonicalData.getIndex().set( y, 0, x, z );
                                        indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                    } else if ( tIndex < zIndex ) {
                                        indexOrig = p_nonCanonicalData.getIndex().set( y, x, 0, z );
                                        indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                    } else { //t is last
                                        indexOrig = p_nonCanonicalData.getIndex().set( y, x, z, 0 );
                                        indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                    }
                                } else {
                                    indexOrig = p_nonCanonicalData.getIndex().set( y, x, z );
                                    indexNew = transformedArray.getIndex().set( z, y, x );
                                }
                                transformedArray.setObject( indexNew, p_nonCanonicalData.getDouble( indexOrig ) );
                            }
                        }
                    }
                }
            } else if ( zIndex < yIndex ) { //xzy
                for ( int z = 0; z < zLen; z++ ) {
                    for ( int y = 0; y < yLen; y++ ) {
                        for ( int x = 0; x < xLen; x++ ) {
                            if ( hasValidCoordDim( VariableDim.T ) ) {
                                // X has the smallest index and Z precedes Y, so the time slot is
                                // placed by comparing against x, then z, then y.
                                if ( tIndex < xIndex ) {
                                    indexOrig = p_nonCanonicalData.getIndex().set( 0, x, z, y );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                } else if ( tIndex < zIndex ) {
                                    indexOrig = p_nonCanonicalData.getIndex().set( x, 0, z, y );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                } else if ( tIndex < yIndex ) {
                                    indexOrig = p_nonCanonicalData.getIndex().set( x, z, 0, y );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                } else { //t is last
                                    indexOrig = p_nonCanonicalData.getIndex().set( x, z, y, 0 );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                }
                            } else {
                                indexOrig = p_nonCanonicalData.getIndex().set( x, z, y );
                                indexNew = transformedArray.getIndex().set( z, y, x );
                            }
                            transformedArray.setObject( indexNew, p_nonCanonicalData.getDouble( indexOrig ) );
                        }
                    }
                }
            } else { //xyz
                // Reached when X has the smallest index and Y precedes Z, giving an x, y, z
                // source.
                for ( int z = 0; z < zLen; z++ ) {
                    for ( int y = 0; y < yLen; y++ ) {
                        for ( int x = 0; x < xLen; x++ ) {
                            if ( hasValidCoordDim( VariableDim.T ) ) {
                                if ( tIndex < xIndex ) {
                                    indexOrig = p_nonCanonicalData.getIndex().set( 0, x, y, z );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                } else if ( tIndex < yIndex ) {
                                    indexOrig = p_nonCanonicalData.getIndex().set( x, 0, y, z );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                } else if ( tIndex < zIndex ) {
                                    indexOrig = p_nonCanonicalData.getIndex().set( x, y, 0, z );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                } else { //t is last
                                    indexOrig = p_nonCanonicalData.getIndex().set( x, y, z, 0 );
                                    indexNew = transformedArray.getIndex().set( 0, z, y, x );
                                }
                            } else {
                                // Without T the source is a plain x, y, z block, read with the
                                // counters in that order.
                                indexOrig = p_nonCanonicalData.getIndex().set( x, y, z );
                                indexNew = transformedArray.getIndex().set( z, y, x );
                            }
                            transformedArray.setObject( indexNew, p_nonCanonicalData.getDouble( indexOrig ) );
                        }
                    }
                }
            }
        }
        return transformedArray;
    }

    /**
     * Returns true only when the saved variable indices strictly increase through T (if present),
     * Z (if 3D), Y and X. For example, T 0, Z 1, Y 2, X 3 is canonical, while swapping Y and X to
     * 3 and 2 is not. Any grid that is not 3D is checked with only T, Y and X.
     */
    public boolean varsAreCanonical() {
        if ( is3D() ) {
            final int zIndex = m_MapCoordData.get( VariableDim.Z ).getVarIndex();
            final int yIndex = m_MapCoordData.get( VariableDim.Y ).getVarIndex();
            final int xIndex = m_MapCoordData.get( VariableDim.X ).getVarIndex();
            if ( hasValidCoordDim( VariableDim.T ) ) {
                final int tIndex = m_MapCoordData.get( VariableDim.T ).getVarIndex();
                if ( tIndex < zIndex && tIndex < yIndex && tIndex < xIndex ) {
                    if ( zIndex < yIndex && zIndex < xIndex ) {
                        if ( yIndex < xIndex ) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            } else {
                if ( zIndex < yIndex && zIndex < xIndex ) {
                    if ( yIndex < xIndex ) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
        } else { //2D: only Y, X and an optional T
            final int yIndex = m_MapCoordData.get( VariableDim.Y ).getVarIndex();
            final int xIndex = m_MapCoordData.get( VariableDim.X ).getVarIndex();
            if ( hasValidCoordDim( VariableDim.T ) ) {
                final int tIndex = m_MapCoordData.get( VariableDim.T ).getVarIndex();
                if ( tIndex < yIndex && tIndex < xIndex ) {
                    if ( yIndex < xIndex ) {
                        return true;
                    }
                    return false;
                }
                return false;
            } else {
                if ( yIndex < xIndex ) {
                    return true;
                }
                return false;
            }
        }
    }

}
