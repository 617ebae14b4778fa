/*
 * Floating panel that combines the layer list with model state open and save controls.
 */
package gov.pelvovio.everview.dataviewer.views.interfaces;

public interface ILayerListModelStateView 
  extends ILayersView, IModelStateIOView, IFloatingCompositeInternal {

}
