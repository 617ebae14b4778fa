/*
 * Builds the NatTable selection setup as one aggregate. The constructor adds, in order, a
 * selection style, selection key and mouse bindings without drag selection, search bindings, tick
 * update, and move-selection settings. Each added configuration is applied when the table that
 * owns this aggregate is configured.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import org.eclipse.nebula.widgets.nattable.config.AggregateConfiguration;
import org.eclipse.nebula.widgets.nattable.search.config.DefaultSearchBindings;
import org.eclipse.nebula.widgets.nattable.selection.config.DefaultMoveSelectionConfiguration;
import org.eclipse.nebula.widgets.nattable.selection.config.DefaultSelectionBindings;
import org.eclipse.nebula.widgets.nattable.tickupdate.config.DefaultTickUpdateConfiguration;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.ui.PlatformUI;

/**
 * SelectionLayerConfiguration is the configuration for nattable
 */
class SelectionLayerConfiguration extends AggregateConfiguration {

    /**
     * Constructor adds the configuration styles to nattable
     */
    public SelectionLayerConfiguration() {
        this.addSelectionStyleConfig();
        this.addSelectionUIBindings();
        this.addSearchUIBindings();
        this.addTickUpdateConfig();
        this.addMoveSelectionConfig();
    }

    private void addMoveSelectionConfig() {
        this.addConfiguration(new DefaultMoveSelectionConfiguration());
    }

    private void addSearchUIBindings() {
        this.addConfiguration(new DefaultSearchBindings());
    }

    private void addSelectionStyleConfig() {
        // syncExec runs the addition on the workbench display's UI thread and blocks until it
        // finishes, so the style is already added when the constructor moves on; the workbench
        // must be running.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            public void run() {
                SelectionLayerConfiguration.this
                        .addConfiguration(new SelectionStyleConfiguration());
            }
        });
    }

    private void addSelectionUIBindings() {
        this.addConfiguration(new DefaultSelectionBindings() {
            // Overriding this hook with an empty body keeps every other default selection binding
            // and registers no body drag binding.
            @Override
            protected void configureBodyMouseDragMode(UiBindingRegistry uiBindingRegistry) {
                // Mouse drag selection is deliberately not registered.
            }
        });
    }

    private void addTickUpdateConfig() {
        this.addConfiguration(new DefaultTickUpdateConfiguration());
    }

}
