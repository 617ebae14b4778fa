package gov.pelvovio.everview.netcdfsd.constraints;

/**
 * SubsetConstraint - A generic interface that all spatial filters must 
 * implement
 */
public interface SubsetConstraint
{
    /**
     * True when the constraint holds enough data to be applied.
     */
    public boolean isValid();
}
