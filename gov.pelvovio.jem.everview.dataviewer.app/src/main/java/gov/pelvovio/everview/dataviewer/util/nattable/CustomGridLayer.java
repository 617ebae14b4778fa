/*
 * Base for grid layers built from body, column-header, row-header and corner data layers.
 * Subclasses supply those layers, the selection and viewport layers, lazy cell updating and the
 * value shown for missing data. Each subclass also acts as its own config label accumulator and
 * must be disposable.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import gov.pelvovio.jem.internal.util.IDisposable;

import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.layer.IUniqueIndexLayer;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;

public abstract class CustomGridLayer extends GridLayer
      implements IConfigLabelAccumulator, IDisposable {

   public CustomGridLayer() {
      // Passing false skips GridLayer's default configuration, so subclasses must register every
      // style and binding themselves.
      super(false);  // Skip the default grid configuration
   }

   public abstract IUniqueIndexLayer getBodyDataLayer();

   public abstract IUniqueIndexLayer getColumnHeaderDataLayer();

   public abstract IUniqueIndexLayer getCornerDataLayer();

   public abstract ILazyCellUpdater getLazyCellUpdater();

   public abstract Object getMissingDataValue();

   public abstract IUniqueIndexLayer getRowHeaderDataLayer();

   public abstract SelectionLayer getSelectionLayer();

   public abstract ViewportLayer getViewportLayer();

   public abstract Boolean isLazy();

}
