/*
 * Builds a SelectionLayer over the given layer with its default configuration turned off by the
 * false argument, then replaces its painter with a SelectionLayerPainter.
 */
package gov.pelvovio.everview.dataviewer.util.nattable;

import org.eclipse.nebula.widgets.nattable.layer.IUniqueIndexLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayerPainter;

/**
 * A SelectionLayer created without the default configuration that paints its
 * selection with a SelectionLayerPainter.
 * 
 * 
 */
class CustomSelectionLayer extends SelectionLayer {
	CustomSelectionLayer(IUniqueIndexLayer p_UnderlyingLayer) {
		super(p_UnderlyingLayer, false);
		setLayerPainter(new SelectionLayerPainter());
	}
}
