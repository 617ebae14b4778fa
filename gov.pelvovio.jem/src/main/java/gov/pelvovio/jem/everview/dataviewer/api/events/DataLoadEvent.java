package gov.pelvovio.jem.everview.dataviewer.api.events;

/**
 * Property names of the events the featured data load API fires while a data set is opened, a
 * variable chosen and a color ramp built.
 */
public enum DataLoadEvent {

	/** The color items of the ramp changed. */
	COLORRAMP,

	/** The list of dates of the selected variable changed. */
	DATELIST,

	/** An error message for the user. */
	MESSAGEERROR,

	/** An informative message for the user. */
	MESSAGEINFO,

	/** The minimum and maximum of the selected variable were calculated. */
	MINMAX,

	/** Whether the selected variable has a time dimension. */
	TEMPORALVARIABLE,

	/** The list of variables of the opened file changed. */
	VARIABLELIST,
}
