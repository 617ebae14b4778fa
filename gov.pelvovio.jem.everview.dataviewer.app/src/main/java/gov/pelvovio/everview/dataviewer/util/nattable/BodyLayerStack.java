/*
 * Builds the table's body layer stack: the given data layer is wrapped, from bottom to top, by
 * column reordering, column hiding, selection and a viewport, and the viewport becomes this
 * transform's underlying layer. Copying of selected cells and the selection behavior are attached
 * to the selection layer. The getters expose each intermediate layer for code that must address a
 * specific one.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import org.eclipse.nebula.widgets.nattable.copy.command.CopyDataCommandHandler;
import org.eclipse.nebula.widgets.nattable.hideshow.ColumnHideShowLayer;
import org.eclipse.nebula.widgets.nattable.layer.AbstractLayerTransform;
import org.eclipse.nebula.widgets.nattable.layer.IUniqueIndexLayer;
import org.eclipse.nebula.widgets.nattable.reorder.ColumnReorderLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.util.IClientAreaProvider;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;

class BodyLayerStack extends AbstractLayerTransform {

   private final ColumnHideShowLayer m_ColumnHideShowLayer;
   private final ColumnReorderLayer m_ColumnReorderLayer;
   private final SelectionLayer m_SelectionLayer;
   private final ViewportLayer m_ViewportLayer;

   BodyLayerStack(IUniqueIndexLayer p_UnderlyingLayer) {

      // The order matters: each layer wraps the one before, so hiding acts on reordered columns,
      // and selection and scrolling see only the visible columns.
      m_ColumnReorderLayer = new ColumnReorderLayer(p_UnderlyingLayer);
      m_ColumnHideShowLayer = new ColumnHideShowLayer(m_ColumnReorderLayer);
      m_SelectionLayer = new CustomSelectionLayer(m_ColumnHideShowLayer);
      m_ViewportLayer = new ViewportLayer(m_SelectionLayer);
      // Commands and queries reaching this stack enter at the viewport and pass downward.
      setUnderlyingLayer(m_ViewportLayer);

      // add ability to copy selected values
      registerCommandHandler(new CopyDataCommandHandler(m_SelectionLayer));

      // configure selection behavior
      m_SelectionLayer.addConfiguration(new SelectionLayerConfiguration());
   }

   public ColumnHideShowLayer getColumnHideShowLayer() {
      return m_ColumnHideShowLayer;
   }

   public ColumnReorderLayer getColumnReorderLayer() {
      return m_ColumnReorderLayer;
   }

   public SelectionLayer getSelectionLayer() {
      return m_SelectionLayer;
   }

   public ViewportLayer getViewportLayer() {
      return m_ViewportLayer;
   }

   @Override
   public void setClientAreaProvider(IClientAreaProvider p_ClientAreaProvider) {
      // Delegates to the superclass without change.
      super.setClientAreaProvider(p_ClientAreaProvider);
   }

}
