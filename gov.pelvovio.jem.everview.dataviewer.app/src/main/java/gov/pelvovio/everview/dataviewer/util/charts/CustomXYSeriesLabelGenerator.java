/*
 * Label generator for XY series: for an XYSeriesCollection it fills the format's first argument
 * with the series description instead of its key, and for any other dataset it uses the
 * superclass's items.
 */
package gov.pelvovio.everview.dataviewer.util.charts;

import org.jfree.chart.labels.StandardXYSeriesLabelGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

@SuppressWarnings("ucd")
public class CustomXYSeriesLabelGenerator
    extends StandardXYSeriesLabelGenerator
{
    private static final long serialVersionUID = -7235604911102472521L;


    public CustomXYSeriesLabelGenerator(String p_Format)
    {
        super (p_Format);
    }


    @Override
    protected Object[] createItemArray(
        @SuppressWarnings("rawtypes") XYDataset dataset,
        int series)
    {
        if (dataset instanceof XYSeriesCollection)
        {
            // Only one item is supplied, so a format such as {0} shows the description and higher
            // placeholders have nothing to fill them.
            Object [] result = new Object [1];
            XYSeriesCollection datasetCollection = (XYSeriesCollection) dataset;
            result[0] = datasetCollection.getSeries(series).getDescription();

            return result;
        }
        else
        {
            return super.createItemArray(dataset, series);
        }
    }
}
