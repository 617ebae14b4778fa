/*
 * Treats the inherited box as a usable constraint only when each minimum is at most its maximum; a
 * zero-size box still passes.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import gov.pelvovio.everview.netcdfsd.subset.NetCDFBox;

public class RectangularConstraint extends NetCDFBox implements SubsetConstraint
{    
    @Override
    public boolean isValid()
    {
        if( m_MinX <= m_MaxX && m_MinY <= m_MaxY )
        {
            return true;
        }
        else return false;
    }   
}
