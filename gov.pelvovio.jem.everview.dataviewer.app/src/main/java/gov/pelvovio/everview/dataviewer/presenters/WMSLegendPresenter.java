/*
 * Keeps a legend view in step with the WMS layers visible in a WorldWind model. A visibility
 * change event from the model starts a background job that loads each visible layer's legend
 * image. Each image comes from the WorldWind data file store, or is first downloaded into it under
 * a name built from the service host, path, layer identifier and legend size. When the job
 * succeeds, the collected images are pushed to the view on the UI thread, and the scale bar and
 * the view's visibility are adjusted. Each job uses this presenter as its scheduling rule, so
 * legend jobs never run concurrently.
 */
package gov.pelvovio.everview.dataviewer.presenters;

import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.layers.ScalebarLayer;
import gov.pelvovio.everview.dataviewer.eventproperty.WorldWindModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IWorldWindModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.interfaces.IWMSLegendView;
import gov.pelvovio.everview.internal.constants.ConstantsInternal;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;
import gov.pelvovio.jem.everview.dataviewer.api.util.BaseLayer;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.wms.IWebMapServiceLayer;
import gov.pelvovio.jem.internal.util.RunnableChecked;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.graphics.ImageData;
import org.jfree.swt.SWTUtils;

public class WMSLegendPresenter
extends
AbstractEverVIEWPresenter<IWorldWindModel, IWMSLegendView>
implements
ISchedulingRule {

    /**
     * Written by the job's completion listener and read on the UI thread; true when the last
     * successful fetch produced at least one image.
     */
    private boolean m_IsWMSLegendVisible = false;
    /**
     * Maps each layer to its file store key so the name is computed once per layer; weak keys
     * compare layers by identity and drop entries once a layer is garbage collected.
     */
    private final Cache<IWebMapServiceLayer, String> m_LegendCacheName = CacheBuilder.newBuilder().weakKeys().build();

    public WMSLegendPresenter(IWorldWindModel p_Model,IWMSLegendView p_View) throws Exception {
        super(p_Model, p_View);

        // The view starts hidden unless floating widgets are disabled, and its image list starts
        // empty until the first visibility event.
        if(!IConstants.IS_FLOATING_WIDGET_DISABLED){
	        m_View.setVisible(false);
        }
        ImmutableList<ImageData> images = ImmutableList.of();

        m_View.setWMSLegendImages(images);
    }

    /**
     * Returns true when the legend is already in the file store or was just written there; any
     * failure while fetching or writing is logged and reported as false.
     */
    private boolean cacheLegendImage(IWebMapServiceLayer p_Layer) throws ExecutionException {
        if(!p_Layer.hasLegend()) {
            return false;
        }

        if(isLegendImageCached(p_Layer)) {
            return true;
        }

        String key = getLegendCacheName(p_Layer);
        URL legendURL = p_Layer.getLegendURL();
        try {
            Dimension dim = p_Layer.getLegendSize();

            String dimensionParams = "";
            // Size parameters are appended only when the legend size is positive and the query has
            // no such parameter, case-insensitively; a 200x0 legend with no width in its query
            // gets "&width=200" and no height.
            String query = legendURL.getQuery() == null ? "" : legendURL.getQuery().toLowerCase();
            if( dim.getWidth()>0 && !query.contains("width") ) {
                dimensionParams += "&width=" + (int)dim.getWidth();
            }

            if( dim.getHeight()>0 && !query.contains("height") ) {
                dimensionParams += "&height=" + (int)dim.getHeight();
            }

            if( !dimensionParams.isEmpty() ){
                legendURL = new URL(legendURL.toString()
                    + (legendURL.getQuery() == null ? "?" + dimensionParams.substring(1) : dimensionParams));
            }

            // The file store key from getLegendCacheName decides the file location, so
            // isLegendImageCached and getLegendCacheURL later find the same file.
            File file = WorldWind.getDataFileStore().newFile(key);
            RenderedImage image = JAI.create("url", legendURL);

            // The legend is read from the URL through JAI and written to the file in the
            // configured format; a non-null result is taken as success.
            if(JAI.create("filestore", image, file.getAbsolutePath(), ConstantsInternal.WMS_IMAGE_FORMAT) != null) {
                return true;
            }

            return false;
        }catch(Exception e){
            log.error(
                MoreObjects.toStringHelper("Couldn't cache legend image. ")
                .add("layer", p_Layer)
                .add("legendURL", legendURL)
                .toString(),
                e
            );
        };



        return false;
    }

    /**
     * Any two legend presenters' rules contain and conflict with each other, so the job manager
     * runs all legend jobs one after another.
     */
    @Override
    public boolean contains(ISchedulingRule p_Rule) {
        return p_Rule instanceof WMSLegendPresenter;
    }

    private String getLegendCacheName( final IWebMapServiceLayer p_Layer ) throws ExecutionException {

        // The loader runs only on the first lookup for a layer; every caller shown checks
        // hasLegend first.
        return m_LegendCacheName.get(p_Layer, new Callable<String>() {

            @Override
            public String call() throws Exception {
                if(!p_Layer.hasLegend()) {
                    return null;
                }

                String base = "";
                try {
                    URL capabilitiesURL = new URL(p_Layer.getWebMapService().getServiceInformation().getOnlineResource().getHref());
                    String host = capabilitiesURL.getHost();
                    String path = capabilitiesURL.getPath();

                    // Slashes in the path become underscores so the service path forms one
                    // directory level, e.g. host "h" and path "/a/b" give "h/_a_b/"; on failure
                    // base stays empty and the key is just the file name.
                    base = host + "/" + path.replaceAll("/", "_") + "/";
                }catch(Exception e) {
                    log.error("Unable to get capabilities URL infomation.", e);
                }

                Dimension dim = p_Layer.getLegendSize();
                String dimensionParams = "";
                if( dim.getWidth() > 0 && dim.getHeight() > 0 ){
                    dimensionParams += (int)dim.getWidth() + "x" + (int)dim.getHeight();
                }

                // A layer with identifier "my layer" and size 200x100 yields "my_layer_200x100."
                // plus the lower-cased format; the size part is empty unless both dimensions are
                // positive.
                String name = p_Layer.getIdentifier() + "_"
                + dimensionParams + "." + ConstantsInternal.WMS_IMAGE_FORMAT.toLowerCase();

                name = name.replace(" ", "_");

                return base + name;



            }

        });

    }

    private URL getLegendCacheURL(IWebMapServiceLayer p_Layer) throws ExecutionException {
        if(!p_Layer.hasLegend()) {
            return null;
        }

        String key = getLegendCacheName(p_Layer);

        // The false argument to findFile leaves the match in the store; null means no cached file
        // exists for this key.
        URL url = WorldWind.getDataFileStore().findFile(key, false);

        return url;
    }

    @Override
    public boolean isConflicting(ISchedulingRule p_Rule) {
        return p_Rule instanceof WMSLegendPresenter;
    }

    private boolean isLegendImageCached(IWebMapServiceLayer p_Layer) throws ExecutionException {
        if(!p_Layer.hasLegend()) {
            return false;
        }

        String key = getLegendCacheName(p_Layer);

        URL url = WorldWind.getDataFileStore().findFile(key, false);

        if(url != null) {
            return true;
        }

        return false;
    }

    @Override
    public void propertyChange(PropertyChangeEvent p_Event) {

        Object source = p_Event.getSource();

        // Events are accepted from a model or from a source equal to the event enum class itself.
        if(source instanceof IWorldWindModel ||
                source.equals(WorldWindModelEvent.class)) {

            WorldWindModelEvent event = null;

            try{
                // Property names that are not enum constants throw here and are treated as
                // unhandled, logged only in debug mode.
                event = WorldWindModelEvent.valueOf(p_Event.getPropertyName());
            }catch(IllegalArgumentException e) {
                if(Debug.debug()) {
                    log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()));
                }
            }

            if(event == null) {
                return;
            }

            switch(event) {
                case WMS_ENTRIES_VISIBILITY_CHANGED:
                    updateUI();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Depending on whether there are WMS layers visible
     * will change the location of the scale bar.
     */
    private void updateScaleBarPosition(boolean p_IsWMSLegendVisible) {
        ScalebarLayer scalebarLayer = null;
        LayerList layers = m_Model.getModel().getLayers();


        // The scale bar is looked up by its label; if no layer has that name nothing changes, and
        // a matching layer is assumed to be a ScalebarLayer.
        Layer layer = layers.getLayerByName(BaseLayer.SCALE_BAR.getLabel());
        if(layer != null) {
            scalebarLayer = (ScalebarLayer)layer;

            if( p_IsWMSLegendVisible ) {
                // Put scale bar in south.
                scalebarLayer.setPosition(AVKey.SOUTH);
            }else{
                // Put scale bar as before.
                scalebarLayer.setPosition("gov.nasa.worldwind.layers.ViewControlsLayer.SouthEast");
            }
        }
    }


    /**
     * Fetches the legend images of the visible WMS layers in a job
     * and then updates the legend view in the UI thread.
     */
    private void updateUI() {
        // Shared between the job, which fills it on a worker thread, and the done listener, which
        // reads it only after the job has finished.
        final List<ImageData> imageList = Lists.newArrayList();

        Job legendFetchJob = getJob(new Function<IProgressMonitor, IStatus>(){

			@Override
			public IStatus apply(IProgressMonitor p_Monitor) {
				return updateWMSLegendImages( p_Monitor, imageList );
			}

        }, "Updating WMS Legends", JobFamily.WMS_LEGEND_UPDATE );

        legendFetchJob.setUser(true);
        legendFetchJob.setPriority(Job.SHORT);
        legendFetchJob.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent p_Event) {
                // A cancelled or failed job leaves the view and the visibility flag untouched, so
                // partial image lists are never shown.
                if(p_Event.getResult().isOK()) {
                	// An empty list, for instance when no visible layer has a legend, hides the
                	// legend and restores the scale bar position.
                	m_IsWMSLegendVisible = !imageList.isEmpty();
                	m_View.runInSyncUIThread(new RunnableChecked(){
						@Override
						public void runChecked() throws Exception {

					        if(!IConstants.IS_FLOATING_WIDGET_DISABLED) {
					        	updateScaleBarPosition(m_IsWMSLegendVisible);
					        }

				            m_View.setWMSLegendImages(ImmutableList.copyOf(imageList));

	                        if(!IConstants.IS_FLOATING_WIDGET_DISABLED) {
	    		                m_View.setVisible(m_IsWMSLegendVisible);
			                }

			                // setShown is called only when the view's shown state differs from the
			                // new visibility.
			                if(m_IsWMSLegendVisible != m_View.isShown()) {
				                m_View.setShown(m_IsWMSLegendVisible);
			                }
						}
                	});

                }
            }
        });
        // Using this presenter as the rule makes a new update wait until any running legend job
        // finishes.
        legendFetchJob.setRule(this);
        legendFetchJob.schedule();


    }

    /**
     * Fetches legend images or uses previously cached image location to construct image data
     * @param p_Monitor Progress monitor.
     * @param p_Images Images should be added here
     * @return Status.CANCEL_STATUS if cancelled, otherwise Status.OK_STATUS.
     */
    private IStatus updateWMSLegendImages(IProgressMonitor p_Monitor,
    		List<ImageData> p_Images) {

        Collection<IWebMapServiceLayer> visibleLayers =
                            m_Model.getWebMapServiceLayersVisible();

        // With exactly one layer the monitor shows indeterminate progress instead of a single
        // step; with none the loop does not run and OK is returned at once.
        int totalWork = visibleLayers.size();
        if(totalWork == 1){
            totalWork = IProgressMonitor.UNKNOWN;
        }

        beginTask(p_Monitor, "Fetching legend images...", totalWork);

        for(IWebMapServiceLayer p_Layer : visibleLayers) {
            // Layers without a legend, and layers whose legend cannot be cached, skip both the
            // cancellation check and the progress step.
            if(!p_Layer.hasLegend()) {
                continue;
            }

            URL url = null;
            try {

            	// The cache check comes first so a stored legend is never downloaded again;
            	// cacheLegendImage runs only when the file is missing.
            	if(isLegendImageCached(p_Layer)
            	|| cacheLegendImage(p_Layer)) {
            		url = getLegendCacheURL(p_Layer);
            	}else{
            		continue;
            	}

            	BufferedImage bufferedImage = ImageIO.read(url);
            	ImageData imageData = SWTUtils.convertAWTImageToSWT(bufferedImage);
        		p_Images.add(imageData);

            }catch(Throwable t) {
                log.error(
                    MoreObjects.toStringHelper("Unable to load legend image data. ")
                        .add("layer", p_Layer.getIdentifier())
                        .add("serviceURI", p_Layer.getWebMapService().getURIString())
                        .add("legendURL", url)
                        .toString(),
                    t
                );
            }

            // Cancellation is checked only after a layer is processed, so a slow download finishes
            // before the job stops.
            if(p_Monitor.isCanceled()) {
            	log.info("Cancelled.");
                return Status.CANCEL_STATUS;
            }

            p_Monitor.worked(1);
        }

        return Status.OK_STATUS;
    }

}
