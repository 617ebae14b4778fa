package gov.pelvovio.jem.everview.dataviewer.api.events;

/**
 * Property names of the events a globe section API handle fires to its listeners.
 */
public enum GlobeSectionEvent {

	/** The handle was disposed and may no longer be used. */
	API_DISPOSE,

	/** Featured data was loaded into the section. */
	DATA_LOADED,

	/** The featured data mode changed. */
	DATA_MODE,

	/** The loaded data is ready to be shown. */
	DATA_READY,

	/** Tiling of the featured data was switched on or off. */
	DATA_TILING,

	/** The selected date index changed. */
	DATE,

	/** The date synchronization channel changed. */
	DATE_SYNC_CHANNEL,

	/** The section gained or lost valid data. */
	HAS_VALID_DATA,

	/** The identify mode changed. */
	IDENTIFY_MODE,

	/** An identify object was added. */
	IDENTIFY_OBJECT_ADD,

	/** The identify object list changed. */
	IDENTIFY_OBJECT_LIST,

	/** An indicator was added or removed. */
	INDICATOR,

	/** The indicator list changed. */
	INDICATOR_LIST,

	/** The handle's validity changed. */
	IS_VALID,

	/** The view synchronization channel changed. */
	SYNC_CHANNEL,

	/** A view part was added to or removed from the section. */
	VIEW_PARTS,
}
