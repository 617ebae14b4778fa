/*
 * Holds the map features given to its setter, keeping the list reference as passed, and reports
 * itself valid only when that list is set and non-empty.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import java.util.List;

import org.opengis.feature.simple.SimpleFeature;

public class ShapeConstraint implements SubsetConstraint
{
    private List<SimpleFeature> featureList;

    public List<SimpleFeature> getFeatureList()
    {
        return featureList;
    }

    @Override
    public boolean isValid()
    {
        if( featureList != null && featureList.size() > 0 )
        {
            return true;
        }
        else return false;
    }

    public void setFeatureList(List<SimpleFeature> theList)
    {
        featureList = theList;
    }

}
