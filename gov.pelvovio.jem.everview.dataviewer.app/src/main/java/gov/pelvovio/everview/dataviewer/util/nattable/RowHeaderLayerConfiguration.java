/*
 * Groups the row header's style configuration with the default row resize bindings, so both reach
 * the row header layer as one configuration.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import org.eclipse.nebula.widgets.nattable.config.AggregateConfiguration;
import org.eclipse.nebula.widgets.nattable.resize.config.DefaultRowResizeBindings;

class RowHeaderLayerConfiguration extends AggregateConfiguration {

	public RowHeaderLayerConfiguration() {
		addRowHeaderStyleConfig();
		addRowHeaderUIBindings();
	}

	/**
	 * Specifies which RowHeaderStyleConfiguration to use.
	 */
	private void addRowHeaderStyleConfig() {
		addConfiguration(new RowHeaderStyleConfiguration());
	}

	/**
	 * Adds the ability for a user to resize rows in the row header of the table.
	 */
	private void addRowHeaderUIBindings() {
		addConfiguration(new DefaultRowResizeBindings());
	}
}
