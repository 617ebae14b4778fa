package gov.pelvovio.jem.internal.constants;

/**
 * The sides of a rectangle, used to say which edges of a control something is aligned or drawn to.
 */
public enum Align {
    BOTTOM,
    LEFT,
    RIGHT,
    TOP
}
