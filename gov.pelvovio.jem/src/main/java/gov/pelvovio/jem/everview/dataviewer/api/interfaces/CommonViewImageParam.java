package gov.pelvovio.jem.everview.dataviewer.api.interfaces;

/**
 * Parts of a view that can be left out of an image taken with ICommonViewPart.getImage.
 */
public enum CommonViewImageParam {

	/** Leave out the globe view's bottom floating panel. */
	GLOBE_NO_BOTTOM_FLOATING_CONTROL,

	/** Leave out the globe view's data information panel. */
	GLOBE_NO_DATA_INFO_CONTROL,

	/** Leave out the globe view's layer list panel. */
	GLOBE_NO_LAYER_LIST_CONTROL,

	/** Leave out the globe view's status bar. */
	GLOBE_NO_STATUS_BAR,

	/** Leave out the globe view's WMS legend panel. */
	GLOBE_NO_WMS_LEGEND_CONTROL,
}
