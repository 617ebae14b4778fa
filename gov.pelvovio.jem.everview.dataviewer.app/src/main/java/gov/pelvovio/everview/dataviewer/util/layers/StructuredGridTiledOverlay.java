/*
 * Holds what structured-grid tile renderers share: the data access typed as a structured grid, and
 * whether a whole time slice is small enough to read at once. Both are fixed at construction and
 * consulted by subclasses for every tile.
 */
package gov.pelvovio.everview.dataviewer.util.layers;

import gov.pelvovio.jem.everview.dataviewer.colorramp.ColorRamp;
import gov.pelvovio.jem.spatial.model.StructuredGridDataAccess;

import java.awt.Dimension;

abstract class StructuredGridTiledOverlay
      extends TiledOverlay {

   private final StructuredGridDataAccess m_DataAccessSG;
   /**
    * Decided once from the grid size. For example, 4000x4000 (16,000,000 cells) qualifies, while
    * 5000x5000 (25,000,000) does not.
    */
   private final boolean m_ReadAll;
   
   protected StructuredGridTiledOverlay(String p_Name, String p_CacheName, 
         Dimension p_TileDimension, 
         StructuredGridDataAccess p_DataAccess, ColorRamp p_ColorRamp,
         Integer p_DateIndex, int p_NumLevels, 
         double p_LevelZeroDelta, double p_DetailHint) {
      
      super(p_Name, p_CacheName, p_TileDimension, p_DataAccess, p_ColorRamp, p_DateIndex, p_NumLevels, 
            p_LevelZeroDelta, p_DetailHint);
      
      m_DataAccessSG = p_DataAccess;
      // Whole slices are read at once only for grids with fewer than 2^24 cells
      m_ReadAll = ((p_DataAccess.getXCoordinates().size() * p_DataAccess.getYCoordinates().size()) < 0x1000000);
   }
   
   
   protected StructuredGridDataAccess getDataAccessSG() {
      return m_DataAccessSG;
   }
   
   
   /**
    * Subclasses use the whole-slice read only when this is true and the optimization preference is
    * also on.
    */
   protected boolean isReadAll() {
      return m_ReadAll;
   }
}
