package gov.pelvovio.everview.dataviewer.views.interfaces;

/**
 * Floating variant of the Data Info view.
 *
 */
public interface IDataInfoFloatingView extends IDataInfoView, IFloatingCompositeInternal {

}
