/*
 * An Eclipse view that shows three JFreeChart panels in one form-layout composite: a histogram at
 * upper left, a 3D pie chart at upper right and a time-series chart across the lower half. Each
 * panel has a placeholder label that the hide methods reveal with a message and the show methods
 * conceal again. Each show method builds a new chart, enlarges its fonts by preference deltas,
 * swaps it into its composite and lays the main composite out again. A click on the lower chart
 * becomes a date index, fired as a property change and scaled by m_MaxDateIndex, which only
 * showIdentifyTimeSeriesChart sets. createPartControl must run before any show or hide call,
 * because every widget is created there.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import gov.pelvovio.everview.dataviewer.eventproperty.DataViewEvent;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.charts.ChartColor;
import gov.pelvovio.everview.dataviewer.util.charts.CustomXYSeriesLabelGenerator;
import gov.pelvovio.everview.dataviewer.util.charts.PieChartDatasetExt;
import gov.pelvovio.everview.dataviewer.util.identifyobjects.IdentifyObjectTimeSeriesData;
import gov.pelvovio.everview.dataviewer.views.controls.DataInfoFloatingView;
import gov.pelvovio.everview.dataviewer.views.controls.GenericBottomFloatingView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IChartViewPart;
import gov.pelvovio.everview.dataviewer.views.interfaces.IFloatingCompositeInternal;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.CommonViewImageParam;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wb.swt.SWTResourceManager;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener2;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.PlotEntity;
import org.jfree.chart.labels.StandardXYSeriesLabelGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.swt.ChartComposite;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.Range;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite2;

public class ChartView extends AbstractEverVIEWViewPart
                     implements IChartViewPart
{
    private static final String ID = ChartView.class.getName();
    private static final int TITLE_FONT_SIZE = 14;

    public static String getBaseViewID()
    {
        return ID;
    }

    /**
     * Keeps the title font's family and style but forces its size to TITLE_FONT_SIZE, so every
     * chart title here is 14 points whatever the factory default is.
     */
    private static void updateTitleFont( final JFreeChart p_JFreeChart )
    {
        Font font = p_JFreeChart.getTitle().getFont();
        String family = font.getFamily();
        int style = font.getStyle();
        p_JFreeChart.getTitle().setFont( new Font( family, style, TITLE_FONT_SIZE ) );
    }

    private Composite m_MainComposite;
    private ChartComposite m_UpperLeftChartComposite;
    private ChartComposite2 m_LowerChartComposite;
    private ChartComposite m_UpperRightChartComposite;
    private Label m_UpperLeftChartLabel;
    private Label m_UpperRightChartLabel;
    private Label[] m_LowerChartLabels;

    /**
     * Last valid index into the shown time series' timestamps. It is -1 until a time series is
     * shown, and every click handler requires it to be at least 0, so date clicks do nothing until
     * then.
     */
    private Integer m_MaxDateIndex;

    /**
     * One generator shared by the histogram and time-series renderers, so legend entries use the
     * same pattern in both charts.
     */
    private final StandardXYSeriesLabelGenerator m_XYLegendItemLabelGenerator =
        new CustomXYSeriesLabelGenerator( "{0}  " );

    private TimeSeriesCollection m_IdentifyDataset;
    private IdentifyObjectTimeSeriesData m_IdentifyObjectTimeSeriesData;
    /**
     * Palette cycled by series number in showIdentifyTimeSeriesChart. It is filled once in the
     * constructor.
     */
    private final List<Color> m_IdentifyObjectSeriesColors;

    public ChartView()
    {
        super();
        m_IdentifyObjectSeriesColors = ChartColor.getDefaults();
    }


    @Override
    public void createPartControl( final Composite parent )
    {
        super.createPartControl( parent );

        // Every chart, label and floating view is a child of this composite. Its FormLayout places
        // them by percentages of its size.
        m_MainComposite = new Composite( parent, SWT.NONE );
        m_MainComposite.setBackground(
                           PlatformUI.getWorkbench().getDisplay().getSystemColor( SWT.COLOR_WHITE ) );

        m_MainComposite.setLayout( new FormLayout() );

        // The floating views are made before the labels and charts. getFloatingComposites and
        // partClosed depend on these fields being set.
        m_DataComposite = new DataInfoFloatingView( m_MainComposite, this );
        m_BottomFloatingView = new GenericBottomFloatingView( m_MainComposite, this );

        m_UpperLeftChartLabel = new Label( m_MainComposite, SWT.CENTER );
        m_UpperLeftChartLabel.setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE ) );
        m_UpperLeftChartLabel.setText( "Load a dataset to see charts for the selected day." );
        FormData upperLeftLabelData = new FormData();
        // The upper labels cover 20% to 50% of the height, below the strip where the chart title
        // would sit. The upper chart composites span 0% to 50% and are hidden when a label is
        // shown.
        upperLeftLabelData.top = new FormAttachment( 20, 5 );
        upperLeftLabelData.left = new FormAttachment( 0, 5 );
        upperLeftLabelData.bottom = new FormAttachment( 50, -5 );
        upperLeftLabelData.right = new FormAttachment( 50, -5 );

        m_UpperLeftChartLabel.setLayoutData( upperLeftLabelData );
        m_UpperLeftChartLabel.setVisible( false );

        m_UpperRightChartLabel = new Label( m_MainComposite, SWT.CENTER );
        m_UpperRightChartLabel.setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE ) );
        m_UpperRightChartLabel.setText( "Load a dataset to see charts for the selected day." );
        FormData upperRightLabelData = new FormData();
        upperRightLabelData.top = new FormAttachment( 20, 5 );
        upperRightLabelData.left = new FormAttachment( 50, 5 );
        upperRightLabelData.bottom = new FormAttachment( 50, -5 );
        upperRightLabelData.right = new FormAttachment( 100, -5 );

        m_UpperRightChartLabel.setLayoutData( upperRightLabelData );
        m_UpperRightChartLabel.setVisible( false );

        // The lower half uses two labels, 50% to 75% and 75% to 100%. Only the second one carries
        // the message passed to hideIdentifyTimeSeriesChart.
        m_LowerChartLabels = new Label[ 2 ];

        m_LowerChartLabels[ 0 ] = new Label( m_MainComposite, SWT.CENTER );
        m_LowerChartLabels[ 0 ].setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE ) );
        FormData lowerFirstLabelData = new FormData();
        lowerFirstLabelData.top = new FormAttachment( 50, 0 );
        lowerFirstLabelData.left = new FormAttachment( 0, 5 );
        lowerFirstLabelData.bottom = new FormAttachment( 75, 0 );
        lowerFirstLabelData.right = new FormAttachment( 100, -5 );
        m_LowerChartLabels[ 0 ].setLayoutData( lowerFirstLabelData );

        m_LowerChartLabels[1] = new Label( m_MainComposite, SWT.CENTER );
        m_LowerChartLabels[1].setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE ) );
        m_LowerChartLabels[1].setText(
            "Choose identify objects to see XY line plots over time." );
        FormData lowerSecondLabelData = new FormData();
        lowerSecondLabelData.top = new FormAttachment( 75, 0 );
        lowerSecondLabelData.left = new FormAttachment( 0, 5 );
        lowerSecondLabelData.bottom = new FormAttachment( 100, -5 );
        lowerSecondLabelData.right = new FormAttachment( 100, -5 );
        m_LowerChartLabels[1].setLayoutData( lowerSecondLabelData );

        // The lower chart fills the whole 50% to 100% band that the two labels share, so they are
        // shown and hidden together as a pair opposite it.
        m_LowerChartComposite = new ChartComposite2( m_MainComposite, SWT.NONE );
        m_LowerChartComposite.setBackground( SWTResourceManager.getColor( SWT.COLOR_WHITE ) );
        FormData lowerChartData = new FormData();
        lowerChartData.top = new FormAttachment( 50, 5 );
        lowerChartData.left = new FormAttachment( 0, 5 );
        lowerChartData.bottom = new FormAttachment( 100, -5 );
        lowerChartData.right = new FormAttachment( 100, -5 );
        m_LowerChartComposite.setLayoutData( lowerChartData );
        // A date change fires only on a left-button press whose release lands at the same x pixel.
        // A drag, such as a zoom rectangle, therefore never moves the date.
        m_LowerChartComposite.addChartMouseListener( new ChartMouseListener2() {
            // Press event saved until the matching release, then cleared whatever the outcome.
            private ChartMouseEvent m_ClickEvent;

            public void chartMouseClicked( final ChartMouseEvent p_Event )
            {
                ChartEntity entity = p_Event.getEntity();
                // The button is checked only here, so a right-button press is never stored and its
                // release fires nothing.
                if (    entity != null
                     && m_MaxDateIndex >= 0
                     && entity instanceof PlotEntity
                     && p_Event.getTrigger().getButton() == MouseEvent.BUTTON1 )
                {
                    m_ClickEvent = p_Event;
                }
            }

            public void chartMouseMoved( final ChartMouseEvent p_Event )
            {
                // Do nothing.
            }

            @Override
            public void chartMouseReleased( final ChartMouseEvent p_Event )
            {
                ChartEntity entity = p_Event.getEntity();
                if (    entity != null
                        && m_MaxDateIndex >= 0
                        && entity instanceof PlotEntity
                        && m_ClickEvent != null
                        && m_ClickEvent.getTrigger().getX() == p_Event.getTrigger().getX() )
                {
                    handleDateChange( m_ClickEvent );
                }

                // Cleared even when no date change fires, so a stale press never pairs with a
                // later release.
                m_ClickEvent = null;
            }

            // Maps the click's x pixel to a fraction of the data's time span, then to a timestamp
            // index. Example: plot area at x 50, width 400, click at 250 gives 0.5. With an axis
            // range of 0..1000 that is 500. With a data range of 100..900 the fraction is
            // (500-100)/800 = 0.5, and with m_MaxDateIndex 10 the index is round(5.0) = 5.
            private void handleDateChange( final ChartMouseEvent p_Event )
            {
                ChartEntity entity = p_Event.getEntity();
                if (    entity != null
                        && m_MaxDateIndex >= 0
                        && entity instanceof PlotEntity )
                {
                    int clickX = p_Event.getTrigger().getX();
                    double plotInsetX = entity.getArea().getBounds().getX();
                    double plotWidth = entity.getArea().getBounds().getWidth();
                    // Fraction across the drawn plot area, so the axis insets do not count.
                    double clickPercentX = ( clickX - plotInsetX ) / plotWidth;

                    XYPlot xyplot = p_Event.getChart().getXYPlot();
                    DateAxis domainAxis = (DateAxis )xyplot.getDomainAxis();
                    Range domainDataRange = xyplot.getDataRange( domainAxis );
                    Range domainAxisRange = domainAxis.getRange();

                    Double domainDataLowerBound = domainDataRange.getLowerBound();
                    Double domainDataUpperBound = domainDataRange.getUpperBound();
                    Double domainAxisLowerBound = domainAxisRange.getLowerBound();
                    Double domainAxisUpperBound = domainAxisRange.getUpperBound();

                    // The axis range can differ from the data range once the user zooms or the
                    // axis margins apply, so the click is turned into an axis value first.
                    Double domainAxisClicked =
                        domainAxisLowerBound +
                        ( ( domainAxisUpperBound - domainAxisLowerBound ) * clickPercentX );

                    Double domainDataPercent =
                            ( domainAxisClicked - domainDataLowerBound ) /
                            ( domainDataUpperBound - domainDataLowerBound );

                    // Clamping maps clicks left of the first data point to index 0. A click at or
                    // past the last data point clamps to 1, and the check below then fires
                    // nothing. If the data range has zero width the fraction is NaN, which the
                    // clamps keep, and the comparison rejects it.
                    domainDataPercent = Math.max( domainDataPercent, 0 );
                    domainDataPercent = Math.min( domainDataPercent, 1 );

                    if (    domainDataPercent >= 0
                            && domainDataPercent < 1
                        )
                    {
                        Long dateIndex = Math.round( domainDataPercent * m_MaxDateIndex );
                        int newValue = dateIndex.intValue();

                        // Listeners receive the new index under the DATE_INDEX property name.
                        m_This.firePropertyChange( String.valueOf( DataViewEvent.DATE_INDEX ),
                            newValue );
                    }
                }
            }
        });

        m_UpperLeftChartComposite = new ChartComposite( m_MainComposite, SWT.NONE );
        FormData upperLeftChartData = new FormData();
        upperLeftChartData.top = new FormAttachment( 0,  5 );
        upperLeftChartData.left = new FormAttachment( 0, 5 );
        upperLeftChartData.bottom = new FormAttachment( 50, -5 );
        upperLeftChartData.right = new FormAttachment( 50, -5 );

        m_UpperLeftChartComposite.setLayoutData( upperLeftChartData );

        m_UpperRightChartComposite = new ChartComposite( m_MainComposite, SWT.NONE );

        FormData upperRightChartData = new FormData();
        upperRightChartData.top = new FormAttachment( 0,  5 );
        upperRightChartData.left = new FormAttachment( 50, 5 );
        upperRightChartData.bottom = new FormAttachment( 50, -5 );
        upperRightChartData.right = new FormAttachment( 100, -5 );
        m_UpperRightChartComposite.setLayoutData( upperRightChartData );

        // Actions must exist before the toolbar and menu ask for their buttons.
        createActions();
        initializeToolBar();
        initializeMenu();

        setPartName( "Charting" );

        // Disables date clicks until showIdentifyTimeSeriesChart supplies real timestamps.
        m_MaxDateIndex = -1;
    }


    @Override
    public IFloatingCompositeInternal[] getFloatingComposites()
    {
        // partClosed disposes exactly these two views.
        return new IFloatingCompositeInternal[]
                {
                    m_DataComposite, m_BottomFloatingView
                };
    }

    @Override
    public Composite getFloatingWidgetComposite()
    {
        return m_MainComposite;
    }

    @Override
    public String getID()
    {
        return getBaseViewID();
    }

    @Override
    public IdentifyObjectTimeSeriesData getIdentifyTimeSeriesData()
    {
        return m_IdentifyObjectTimeSeriesData;
    }

    public Image getImage()
    {
        return getImage( ImmutableSet.<CommonViewImageParam>of() );
    }

    /**
     * The parameter set is not consulted. The capture is always the whole main composite, so all
     * three panels and the floating views are included.
     */
    public Image getImage( final Set<CommonViewImageParam> p_Params )
    {
        return getImage( m_MainComposite );
    }

    @Override
    public void hideCurrentDateOnIdentifyChart( )
    {
        // Before the first time series is shown the lower composite has no chart. Without this
        // guard the call would fail.
        if ( m_LowerChartComposite.getChart() != null ) {
            XYPlot xyPlot = m_LowerChartComposite.getChart().getXYPlot();

            xyPlot.clearDomainMarkers();

            m_LowerChartComposite.redraw();
        }
    }

    @Override
    public void hideHistogram( final String p_Message )
    {
        // The label is updated even when the composite is absent or disposed. The layout call
        // makes the now-visible label take the space.
        if ( m_UpperLeftChartComposite != null &&
             m_UpperLeftChartComposite.isDisposed() == false )
        {
            m_UpperLeftChartComposite.setVisible( false );
        }

        m_UpperLeftChartLabel.setText( p_Message );
        m_UpperLeftChartLabel.setVisible( true );
        m_MainComposite.layout( true, true );
    }

    @Override
    public void hideIdentifyTimeSeriesChart( final String p_Message )
    {
        if (    m_LowerChartComposite != null &&
                m_LowerChartComposite.isDisposed() == false )
        {
            m_LowerChartComposite.setVisible( false );
            // Only the dataset reference is dropped. m_IdentifyObjectTimeSeriesData stays
            // available through getIdentifyTimeSeriesData.
            m_IdentifyDataset = null;
            m_MainComposite.layout( true, true );
        }

        // The first lower label keeps whatever text it has and is shown only to fill its half of
        // the band.
        m_LowerChartLabels[1].setText( p_Message );

        for ( Label label : m_LowerChartLabels ) {
            label.setVisible( true );
        }
    }

    @Override
    public void hidePieChart( final String p_Message )
    {
        if (
            m_UpperRightChartComposite != null &&
            m_UpperRightChartComposite.isDisposed() == false
           )
        {
            m_UpperRightChartComposite.setVisible( false );
        }

        m_UpperRightChartLabel.setText( p_Message );
        m_UpperRightChartLabel.setVisible( true );
        m_MainComposite.layout( true, true );
    }


    @Override
    protected void initializeToolBar()
    {
        super.initializeToolBar();

        // These buttons come after whatever the superclass already placed on the toolbar:
        // animation, a separator, then the two sync channels and the date sync channel.
        IToolBarManager toolbarManager = this.getViewSite().getActionBars().getToolBarManager();

        toolbarManager.add(
            getActionButton( AbstractEverVIEWViewPart.ActionButtonType.ANIMATE ) );
        toolbarManager.add(
            new Separator() );
        toolbarManager.add(
            getActionButton( AbstractEverVIEWViewPart.ActionButtonType.SYNC_CHANNEL_A ) );
        toolbarManager.add(
            getActionButton( AbstractEverVIEWViewPart.ActionButtonType.SYNC_CHANNEL_B ) );
        toolbarManager.add(
            getActionButton( AbstractEverVIEWViewPart.ActionButtonType.DATE_SYNC_CHANNEL_A ) );
    }


    @Override
    public void partClosed( final IWorkbenchPart p_Part )
    {
        super.partClosed( p_Part );

        if ( Debug.debug() ) {
            log.debug( "Disposing of floating composites." );
        }

        // Skips composites already disposed, so closing more than once does no harm.
        for ( IFloatingCompositeInternal fComp : this.getFloatingComposites() ) {
            if ( !fComp.getComposite().isDisposed() ) {
                fComp.getComposite().dispose();
            }
        }
    }


    @Override
    public void showCurrentDateOnIdentifyChart( final Long p_TimeInMs )
    {
        if ( m_LowerChartComposite.getChart() != null ) {
            XYPlot xyPlot = m_LowerChartComposite.getChart().getXYPlot();

            // Clearing first keeps a single date line. Each call replaces the previous marker
            // instead of adding to it.
            xyPlot.clearDomainMarkers();

            // A translucent red vertical line at the given time. The domain axis uses
            // milliseconds, so the value is placed directly.
            Marker marker = new ValueMarker( p_TimeInMs );
            marker.setAlpha( 0.35f );
            marker.setPaint( Color.RED );

            xyPlot.addDomainMarker( marker );

            m_LowerChartComposite.redraw();
        }
    }

    @Override
    public void showHistogramForDay( final String p_Title,
                                     final String p_XLabel,
                                     final String p_YLabel,
                                     final HistogramDataset p_HistogramDataset )
    {
        // Vertical histogram with legend, tooltips and URLs turned on. The legend entry itself is
        // hidden below.
        final JFreeChart jfc =
                ChartFactory.createHistogram(
                    p_Title,
                    p_XLabel,
                    p_YLabel,
                    p_HistogramDataset,
                    PlotOrientation.VERTICAL,
                    true,
                    true,
                    true
                );

        updateTitleFont( jfc );
        jfc.getTitle().setHorizontalAlignment( HorizontalAlignment.CENTER );

        XYPlot xyplot = jfc.getXYPlot();

        // A null background with 0.5 alpha lets the white composite show through, and gray
        // gridlines stay readable on it.
        xyplot.setBackgroundPaint( null );
        xyplot.setDomainGridlinePaint( Color.GRAY );
        xyplot.setRangeGridlinePaint( Color.GRAY );
        xyplot.setBackgroundAlpha( 0.5f );

        xyplot.getRenderer().setSeriesPaint( 0, Color.BLUE );
        xyplot.getRenderer().setLegendItemLabelGenerator( m_XYLegendItemLabelGenerator );
        // Series default to hidden in the legend. Only series 0 is given a color, so other series
        // keep the renderer's default paint.
        xyplot.getRenderer().setDefaultSeriesVisibleInLegend( false );

        ValueAxis domainAxis = xyplot.getDomainAxis();
        Font domainFont = domainAxis.getLabelFont();
        // Each axis font grows by a preference delta, one for axis labels and one for tick labels.
        // A negative delta shrinks it.
        domainAxis.setLabelFont(
            new Font(
                     domainFont.getFontName(),
                     domainFont.getStyle(),
                     domainFont.getSize() + Pref.CHART_VIEW_LABEL_FONT_DELTA.getInteger() ) );
        domainFont = domainAxis.getTickLabelFont();
        domainAxis.setTickLabelFont(
            new Font(
                     domainFont.getFontName(),
                     domainFont.getStyle(),
                     domainFont.getSize() + Pref.CHART_VIEW_TICK_LABEL_FONT_DELTA.getInteger() ) );

        ValueAxis rangeAxis = xyplot.getRangeAxis();
        Font rangeFont = rangeAxis.getLabelFont();
        rangeAxis.setLabelFont(
            new Font(
                     rangeFont.getFontName(),
                     rangeFont.getStyle(),
                     rangeFont.getSize() + Pref.CHART_VIEW_LABEL_FONT_DELTA.getInteger() ) );
        rangeFont = rangeAxis.getTickLabelFont();
        rangeAxis.setTickLabelFont(
            new Font(
                     rangeFont.getFontName(),
                     rangeFont.getStyle(),
                     rangeFont.getSize() + Pref.CHART_VIEW_TICK_LABEL_FONT_DELTA.getInteger() ) );

        // The label is hidden before the chart is attached and shown, so the two never both take
        // the panel.
        m_UpperLeftChartLabel.setVisible( false );
        m_UpperLeftChartComposite.setChart( jfc );
        m_UpperLeftChartComposite.redraw();
        m_UpperLeftChartComposite.setVisible( true );
        m_MainComposite.layout( true, true );
    }

    @Override
    public void showIdentifyTimeSeriesChart( final IdentifyObjectTimeSeriesData p_Data )
    {
        // Kept so callers can read back the data behind the current chart.
        m_IdentifyObjectTimeSeriesData = p_Data;

        // The current zoom is captured before the chart is replaced, then reapplied to the new
        // chart, so reloading data keeps the user's view.
        Rectangle zoomRect = m_LowerChartComposite.getZoomRectangle();

        m_IdentifyDataset = p_Data.getTimeSeriesCollection();
        // Missing range bounds fall back to 0 and 0 plus or minus the buffer. Those values are
        // used only when bounds exist, since the axis auto-ranges otherwise.
        boolean hasRange = p_Data.getRangeBounds() != null;
        double rangeMin = ( hasRange ? p_Data.getRangeBounds().min : 0 );
        double rangeMax = ( hasRange ? p_Data.getRangeBounds().max : 0 );

        // Padding both ends keeps lines off the plot edges. Bounds 2..8 with a buffer of 1 show
        // 1..9.
        rangeMin -= p_Data.getRangeBuffer();
        rangeMax += p_Data.getRangeBuffer();

        SimpleDateFormat dateFormat = p_Data.getDateFormatter();

        final JFreeChart jfc =
                ChartFactory.createTimeSeriesChart(
                        p_Data.getTitle(),
                        p_Data.getXLabel(),
                        p_Data.getYLabel(),
                        m_IdentifyDataset,
                        true,
                        true,
                        true
                );

        updateTitleFont( jfc );

        XYPlot xyplot = jfc.getXYPlot();

        DateAxis domainAxis = (DateAxis )xyplot.getDomainAxis();
        ValueAxis rangeAxis = xyplot.getRangeAxis();

        // Timestamps are shown in UTC with the data's own formatter, so tick text does not change
        // with the machine's time zone.
        domainAxis.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        domainAxis.setDateFormatOverride( dateFormat );
        domainAxis.setAutoRange( true );
        domainAxis.setAutoTickUnitSelection( true );
        domainAxis.setMinorTickCount( 1 );
        domainAxis.setMinorTickMarksVisible( true );

        Font domainFont = domainAxis.getTickLabelFont();
        domainAxis.setTickLabelFont(
            new Font( domainFont.getFontName(),
                      domainFont.getStyle(),
                      domainFont.getSize()
                        + Pref.CHART_VIEW_TICK_LABEL_FONT_DELTA.getInteger() ) );

        if ( hasRange ) {
            rangeAxis.setAutoRange( false );
            rangeAxis.setLowerBound( rangeMin );
            rangeAxis.setUpperBound( rangeMax );
        } else {
            rangeAxis.setAutoRange( true );
        }

        Font rangeFont = rangeAxis.getLabelFont();
        rangeAxis.setLabelFont(
            new Font(
                     rangeFont.getFontName(),
                     rangeFont.getStyle(),
                     rangeFont.getSize() + Pref.CHART_VIEW_LABEL_FONT_DELTA.getInteger() ) );
        rangeFont = rangeAxis.getTickLabelFont();
        rangeAxis.setTickLabelFont(
            new Font(
                     rangeFont.getFontName(),
                     rangeFont.getStyle(),
                     rangeFont.getSize() + Pref.CHART_VIEW_TICK_LABEL_FONT_DELTA.getInteger() ) );

        xyplot.setBackgroundPaint( null );
        xyplot.setDomainGridlinePaint( Color.GRAY );
        xyplot.setRangeGridlinePaint( Color.GRAY );
        xyplot.setBackgroundAlpha( 0.5f );
        LegendTitle legend = jfc.getLegend();
        legend.setBorder( 1, 1, 1, 1 );
        Font itemFont = legend.getItemFont();
        legend.setItemFont(
            new Font( itemFont.getFontName(),
                      itemFont.getStyle(),
                      itemFont.getSize()
                        + Pref.CHART_VIEW_TICK_LABEL_FONT_DELTA.getInteger() ) );

        // An empty timestamp list gives -1, which keeps date clicks disabled. Five timestamps give
        // 4, so a click maps to indices 0 to 4.
        m_MaxDateIndex = p_Data.getTimeStamps().size() - 1;

        // Every series gets the same stroke width from the data. The legend generator is reset on
        // each pass, though one call would cover them all.
        for ( int i = 0; i < xyplot.getSeriesCount(); i++ ) {
            xyplot.getRenderer().setSeriesStroke( i, new BasicStroke( p_Data.getSeriesStrokeSize() ) );
            xyplot.getRenderer().setLegendItemLabelGenerator( m_XYLegendItemLabelGenerator );
        }

        for ( Label chartLabel : m_LowerChartLabels ) {
            chartLabel.setVisible( false );
        }

        XYItemRenderer renderer = xyplot.getRenderer();

        // Colors repeat once the palette runs out. With 10 colors, series 12 uses color 2.
        for ( int seriesNum = 0; seriesNum < xyplot.getSeriesCount(); seriesNum++ ) {
            renderer.setSeriesPaint(
                seriesNum,
                m_IdentifyObjectSeriesColors.get(
                    seriesNum % m_IdentifyObjectSeriesColors.size() ) );
        }

        // Leave some room on the right side of the chart.
        jfc.setPadding(
                new RectangleInsets( 0D,0D,0D, m_LowerChartComposite.getSize().x * 0.025 ) );

        m_LowerChartComposite.setChart( jfc );

        // Applied after setChart because the zoom acts on the chart now attached.
        if ( zoomRect != null ) {
            m_LowerChartComposite.zoom( zoomRect );
        }

        m_LowerChartComposite.redraw();
        m_LowerChartComposite.setVisible( true );
        // Redraw, show and then layout, so the chart replaces the two labels hidden above.
        m_MainComposite.layout( true, true );
    }

    @Override
    public void showPieChartForDay( final String p_Title, final PieChartDatasetExt p_Dataset)
    {
        // A null title or dataset fails here with these messages, before any chart is built.
        Preconditions.checkNotNull( p_Title, "Invalid title provided." );
        Preconditions.checkNotNull( p_Dataset, "Invalid dataset provided." );

        // 3D pie with no legend, tooltips and URLs on.
        final JFreeChart jfc = ChartFactory.createPieChart3D(
            p_Title, p_Dataset, false, true, true );

        updateTitleFont( jfc );

        PiePlot3D plot = (PiePlot3D )jfc.getPlot();

        // A null label generator removes the per-slice labels.
        plot.setLabelGenerator( null );

        plot.setBackgroundPaint( Color.WHITE );
        plot.setOutlineVisible( false );
        // A white background at zero alpha with no outline blends the pie into the white panel.
        plot.setBackgroundAlpha( 0 );

        // Slice colors come from the dataset, which sets them on the plot itself.
        p_Dataset.setSectionPaints( plot );

        m_UpperRightChartLabel.setVisible( false );
        m_UpperRightChartComposite.setChart( jfc );
        m_UpperRightChartComposite.redraw();
        m_UpperRightChartComposite.setVisible( true );
        m_MainComposite.layout( true, true );
    }
}
