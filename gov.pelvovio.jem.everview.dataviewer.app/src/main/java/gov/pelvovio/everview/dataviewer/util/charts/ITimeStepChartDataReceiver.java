package gov.pelvovio.everview.dataviewer.util.charts;

import ucar.ma2.Array;

public interface ITimeStepChartDataReceiver
{
    public void addData(Array p_Data);

    public void finish();

}
