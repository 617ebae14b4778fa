package gov.pelvovio.jem.everview.dataviewer.api.events;

/**
 * Property names of the events the global API passes on to extensions. Global events are fired
 * with the GlobalEvent class as their source and the constant's name as the property name.
 */
public enum GlobalEvent {

	/** The image cache build of a data set has finished. */
	CACHE_BUILD_COMPLETED,

	/** A globe section was added or removed. */
	GLOBE_SECTION,

	/** The identify lists of the globe sections were synchronized. */
	IDENTIFY_OBJECT_SYNC,
}
