/*
 * Bundles the column header's setup: the header style configuration and the default column-resize
 * bindings, both added in the constructor so registering this aggregate applies them together.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import org.eclipse.nebula.widgets.nattable.config.AggregateConfiguration;
import org.eclipse.nebula.widgets.nattable.resize.config.DefaultColumnResizeBindings;

class ColumnHeaderLayerConfiguration extends AggregateConfiguration {

   public ColumnHeaderLayerConfiguration() {
      addColumnHeaderStyleConfig();
      addColumnHeaderUIBindings();
   }

   private void addColumnHeaderStyleConfig() {
      addConfiguration(new ColumnHeaderStyleConfiguration());
   }

   private void addColumnHeaderUIBindings() {
      addConfiguration(new DefaultColumnResizeBindings());
   }

}
