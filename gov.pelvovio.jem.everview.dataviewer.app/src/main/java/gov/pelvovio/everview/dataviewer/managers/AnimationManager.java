/*
 * Drives the time animation of the Data Viewer's featured data models from one shared
 * IAnimationModel that holds each model's AnimationData, a sequence of date indices. Model and
 * animation events arrive through propertyChange and either rebuild a model's AnimationData (data
 * ready, reset, date sync channel) or switch the animation mode. A mode change starts, cancels or
 * clears one AnimationJob. While it plays, the job steps every animating model to its next date
 * index and then reschedules itself after a delay taken from the speed preference.
 * setAnimationModel must be called before any other instance method, because they all read
 * m_Model.
 */
package gov.pelvovio.everview.dataviewer.managers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import gov.pelvovio.everview.dataviewer.eventproperty.AnimationModelEvent;
import gov.pelvovio.everview.dataviewer.eventproperty.DataModelEvent;
import gov.pelvovio.everview.dataviewer.models.interfaces.IAnimationModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IDataModel;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.internal.preferences.Pref;
import gov.pelvovio.jem.everview.dataviewer.api.util.JobFamily;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationData;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.DateSyncChannel;
import gov.pelvovio.jem.everview.dataviewer.util.classes.FeaturedDataMode;

import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.UIJob;

/**
 * This class manages state changes for the animation of the features within
 * the Data Viewer.
 */
public class AnimationManager extends AbstractManager
{
	// ------------------------------------------------------------------
	// Private class.
	// ------------------------------------------------------------------
	
	/**
	 * This class controls the animation events asynchronously.
	 * 
	 *
	 */
	private class AnimationJob extends Job
	{
		// ------------------------------------------------------------------
		// Private data.
		// ------------------------------------------------------------------
		
		/**
		 * The manager that handles all jobs.
		 */
		private final IJobManager m_Manager = Job.getJobManager();

		// ------------------------------------------------------------------
		// Public methods.
		// ------------------------------------------------------------------
		
		/**
		 * Constructor.
		 * 
		 * @param p_Name The name of the job.
		 */
		public AnimationJob( String p_Name )
		{
			// When no valid model with valid data is already in ANIMATE mode, every valid model
			// with valid data is switched to ANIMATE. If any one qualifies, the others keep their
			// modes. A job is built on PLAY and also on STOP, so this runs in both cases.
			super( p_Name );
			
			// Check to see if there are any featured layers already
			// set to animate.
			boolean found = false;
			for( Map.Entry< IDataModel, AnimationData > entry : m_Model.getAnimationData().entrySet() )
			{
				final IDataModel model = entry.getKey();
				final AnimationData data = entry.getValue();
				
				// One qualifying model is enough, so the search stops at the first match.
				if( model.isValid() && Objects.equal( model.getMode(), FeaturedDataMode.ANIMATE ) && data.isValid() )
				{
					found = true;
					break;
				}
			}
			
			if( !found )
			{
				// Set all valid layers to animate.
				
				for( Map.Entry< IDataModel, AnimationData > entry : m_Model.getAnimationData().entrySet() )
				{
					final IDataModel model = entry.getKey();
					final AnimationData data = entry.getValue();
					
					if( !model.isValid() || !data.isValid() )
					{
						continue;
					}
					
					model.setMode( FeaturedDataMode.ANIMATE );
				}
			}
		}
		
		// ------------------------------------------------------------------
		// Inherited public methods.
		// ------------------------------------------------------------------

		/* (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
		 */
		@Override
		public IStatus run( IProgressMonitor p_Monitor )
		{
			// Stays true when no model could be animated.
			boolean cancel = true;
			try
			{
				// A cancel request that arrives before the loop leaves cancel true, so the finally
				// block cancels the family and pauses.
				if( !p_Monitor.isCanceled() )
				{
					for( Map.Entry< IDataModel, AnimationData > entry : m_Model.getAnimationData().entrySet() )
					{
						final IDataModel model = entry.getKey();
						final AnimationData data = entry.getValue();
						
						try
						{
							if( model.isValid() && Objects.equal( model.getMode(), FeaturedDataMode.ANIMATE ) && data.isValid() )
							{
								cancel = false;
								// next() is called once per frame, so the AnimationData decides
								// the order of dates and what follows the last one.
								final Integer currentDateIndex = data.next();
								model.setCurrentDateIndex( currentDateIndex );
							}
						}
						catch( Exception e )
						{
							final String message = "An error occurred while animating.";
							log.error( message, e );
							// The error status is returned at once, but the finally block still
							// runs. If no model had been animated yet, cancel is still true, so
							// the animation also pauses.
							return new Status( Status.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", message, e );
						}
					}
				}
	
				return Status.OK_STATUS;
			}
			finally
			{
				// Animate while we are not canceled for interrupts AND
				// we are not being cancelled for a property of the animation data.
				if( p_Monitor.isCanceled() || cancel )
				{
					m_Manager.cancel( JobFamily.ANIMATION );
				}
				else
				{
					// If the job wasn't canceled internally, then we have
					// work to do.
					// Wait for the jobs of the animation family to finish.
					try
					{
						// Waits for the jobs of the ANIMATION family to finish before the next
						// frame is scheduled. A failure here is only logged, and the delay is
						// still worked out.
						m_Manager.join( JobFamily.ANIMATION, p_Monitor );
					}
					catch( Throwable e )
					{
						final String message = String.format( "Couldn't join threads for job: %s", JobFamily.ANIMATION );
						log.warn( message, e );
					}
					
					// We interpolate the delay length based on the slow and fast rates and the user's
					// animation preferences.
					final Integer slowSpeedMs = Pref.SLOW_ANIMATION_SPEED_MS.getInteger();
					final Integer fastSpeedMs = 0;
					// The delay moves in a straight line from the slow preference at speed 0 down
					// to 0 ms at speed 100. With a slow speed of 1000 and a speed of 25: (0 -
					// 1000) / 100 * 25 + 1000 = 750 ms.
					Double delayMs = ( ( ( fastSpeedMs - slowSpeedMs ) / 100.0 ) * m_Model.getSpeed() ) + slowSpeedMs;
					
					if( !p_Monitor.isCanceled() )
					{
						// longValue drops the fraction, so a delay of 333.3 ms becomes 333.
						schedule( delayMs.longValue() );
					}
				}
				
				if( cancel )
				{
					// If nothing could be animated, then we need to pause.
					setAnimationMode( AnimationMode.PAUSE );
				}
			}
		}
	}
	
	// ------------------------------------------------------------------
	// Private data.
	// ------------------------------------------------------------------
	
	/**
	 * The singleton instance.
	 */
	private static final AnimationManager INSTANCE = new AnimationManager();
	
	/**
	 * The animation job.
	 */
	private Job m_AnimationJob;
	
	/**
	 * The model for this animation.
	 */
	private IAnimationModel m_Model = null;
	
	// ------------------------------------------------------------------
	// Static methods.
	// ------------------------------------------------------------------
	
	/**
	 * Get the initial dates from the data model.
	 * @param p_Model The featured model for the dates.
	 * @return The animation data.
	 */
	private static AnimationData createAnimationDataFromModelDates( IDataModel p_Model )
	{
		return new AnimationData( ContiguousSet.create( Range.closedOpen( 0, p_Model.getDataAccess().getDateIndexList().size() ), DiscreteDomain.integers() ) ).setReferenceValue( p_Model.getCurrentDateIndex() );
	}
	
	/**
	 * Get the singleton instance for the animation manager.
	 * @return The singleton instance.
	 */
	public synchronized static AnimationManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Pause a played animation.  This will do nothing to a paused or
	 * stopped animation.
	 */
	public static void pauseIfAnimating()
	{
		final AnimationManager animManager = getInstance();
		
		// Only PLAY is changed; PAUSE, STOP, ENABLED and DISABLED are left as they are.
		if( animManager.getAnimationMode() == AnimationMode.PLAY )
		{
			animManager.setAnimationMode( AnimationMode.PAUSE );
		}
	}

	// ------------------------------------------------------------------
	// Private methods.
	// ------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	private AnimationManager()
	{
		super();
	}

	/**
	 * Add a new data model to the animation.
	 * @param p_Model The data model to add.
	 */
	synchronized void addDataModel( IDataModel p_Model )
	{
		if( !m_Model.getAnimationData().containsKey( p_Model ) )
		{
			m_Model.add( p_Model );
			startListening( p_Model );
		}
	}
	
	/**
	 * Accessor for the animation job.
	 * @return The animation job.
	 */
	private synchronized Job getAnimationJob()
	{
		return m_AnimationJob;
	}

	/**
	 * Accessor for the animation mode.
	 * @return The current animation mode.
	 */
	public AnimationMode getAnimationMode()
	{
		return m_Model.getMode();
	}

	/**
	 * Accessor for the animation model.
	 * @return The animation model.
	 */
	public IAnimationModel getAnimationModel()
	{
		return m_Model;
	}

	/**
	 * The number of featured models.
	 * @return The featured model count.
	 */
	public Integer getNumFeaturedModels()
	{
		return m_Model.getAnimationData().size();
	}
	
	/**
	 * Get the number of valid data models we have.
	 * 
	 * @return The number of valid data models.
	 */
	private Integer getValidModelCount()
	{
		Integer count = 0;
		for( Map.Entry< IDataModel, AnimationData > entry : m_Model.getAnimationData().entrySet() )
		{
			final IDataModel model = entry.getKey();
			final AnimationData data = entry.getValue();
			
			if( !model.isValid() || !data.isValid() )
			{
				continue;
			}
			
			++count;
		}
		
		return count;
	}

	/**
	 * Handle the data ready event.
	 * @param p_Event The event that was fired from the data model.
	 */
	private synchronized void handleDataReady( PropertyChangeEvent p_Event )
	{	
		final IDataModel model = IDataModel.class.cast( p_Event.getSource() );
		
		// If the model is invalid, there is nothing to do here.
		if( !model.isValid() )
		{
			return;
		}

		// Otherwise, check to see if there any dates. If there are none,
		// set the animation in this way so the featured model is
		// not included when date synchronizing.
		if( model.getDataAccess().hasTemporalData() &&
			model.getDataAccess().getDateIndexList().size() >= 1 )
		{
			m_Model.update( model, createAnimationDataFromModelDates( model ) );
		}
		else
		{
			m_Model.update( model, new AnimationData( Collections.< Integer >emptyList() ) );
		}
	}

	/**
	 * Handle the data reset for the animation.  
	 * @param p_Event The event from the model.
	 */
	private synchronized void handleDataReset( PropertyChangeEvent p_Event )
	{
		final boolean isReset = Boolean.class.cast( p_Event.getNewValue() );
		
		// Only react to resets cycling to FALSE.
		if( isReset )
		{
			return;
		}
		
		final IDataModel model = IDataModel.class.cast( p_Event.getSource() );
	
		m_Model.update( model, new AnimationData( Collections.< Integer >emptyList() ) );
		
		updateAnimationControls();
	}
	
	/**
	 * Handle a model date changing event.
	 * @param p_Model The model that has changed dates.
	 * @param p_NewIndex The new date index for the model.
	 */
	private void handleModelDateIndexChanged( IDataModel p_Model, Integer p_NewIndex )
	{
		final Job animationJob = getAnimationJob();
		
		if( animationJob == null )
		{
			try
			{
				final AnimationData animData = m_Model.getAnimationData().get( p_Model );
				if( animData.isValid() )
				{
					animData.setReferenceValue( p_NewIndex );
				}
			}
			catch( Exception e )
			{
				// Any failure, such as a missing or broken AnimationData, is logged and reported
				// to the user instead of being thrown to the event source.
				log.error( MoreObjects.toStringHelper( "Unable to update animation data" ).add( "model", p_Model ).toString(), e );
				fireErrorMessage( "Unable to update animation data." );
			}
		}
	}
	
	/**
	 * Handle a model changing data synchronization channels.
	 * @param p_Model The model that has changed channels.
	 * @param p_Channel The channel the model has joined.
	 */
	private synchronized void handleModelDateSyncChannel( IDataModel p_Model, DateSyncChannel p_Channel )
	{
		final Multimap< DateSyncChannel, IDataModel > modelsForChannel = HashMultimap.create();
		
		// Skip invalid models when grouping by channel.
		for( Map.Entry< IDataModel, AnimationData > entry : m_Model.getAnimationData().entrySet() )
		{
			final IDataModel model = entry.getKey();
			
			// Invalid, non-temporal and single-date models are left out of every channel's date
			// intersection and keep their current AnimationData.
			if( !model.isValid() || !model.getDataAccess().hasTemporalData() || model.getDataAccess().getDateIndexList().size() == 1 )
			{
				continue;
			}

			modelsForChannel.put( model.getDateSyncChannel(), model );
		}
		
		// We want to indicate the date synchronization for the models, so
		// sync on each channel.
		for( DateSyncChannel channel : DateSyncChannel.values() )
		{
			final Collection< IDataModel > modelsOnChannel = modelsForChannel.get( channel );
			
			if( !Objects.equal( channel, DateSyncChannel.NO_CHANNEL ) )
			{
				// The channel's first model seeds the set and each later model trims it, so the
				// set ends up holding only dates found on every model. A channel with no models
				// gives an empty set.
				final SortedSet< String > commonDates = Sets.newTreeSet();	// Common dates, sorted.
				boolean bFirst = true;
				for( IDataModel model : modelsOnChannel )
				{
					final ImmutableList< String > dateListAsStrings = model.getDataAccess().getDateListAsStrings();
					
					if( bFirst )
					{
						commonDates.addAll( dateListAsStrings );
						bFirst = false;
					}
					else
					{
						commonDates.retainAll( dateListAsStrings );
					}
				}
				
				for( IDataModel model : modelsOnChannel )
				{
					// No shared dates means the model can't animate on this channel, so it gets
					// empty data.
					if( commonDates.isEmpty() )
					{
						m_Model.update( model, new AnimationData( Collections.< Integer >emptyList() ) );
						continue;
					}
					
					final List< Integer > indices = Lists.newArrayList();
					
					for( String dateString : commonDates )
					{
						// Each shared date is mapped to its position in this model's own list, in
						// the TreeSet's string order. For example, if A has [d1, d2, d3] and B has
						// [d2, d3, d4], the shared dates {d2, d3} give A the indices [1, 2] and B
						// the indices [0, 1]. binarySearch needs that list sorted in the same
						// string order.
						indices.add( Collections.< String >binarySearch( model.getDataAccess().getDateListAsStrings(), dateString ) );
					}
					
					m_Model.update( model, new AnimationData( indices ) );
				}
			}
			else if( Objects.equal( p_Channel, DateSyncChannel.NO_CHANNEL ) )
			{
				// Runs once per call, because NO_CHANNEL appears once in values(), and only when
				// the changed model itself left syncing. That model gets its full date range back,
				// or empty data when it is invalid. Other models on NO_CHANNEL are not touched.
				if( p_Model.isValid() )
				{
					m_Model.update( p_Model, createAnimationDataFromModelDates( p_Model ) );
				}
				else
				{
					m_Model.update( p_Model, new AnimationData( Collections.< Integer >emptyList() ) );
				}
			}
		}
		
		updateAnimationControls();
	}
	
	/**
	 * Create the animation job if it needs to exist.
	 */
	private void makeAnimationJob()
	{
		final Job animationJob = getAnimationJob();
		
		if( animationJob == null )
		{
			setAnimationJob( newAnimationJob() );
		}
	}
	
	/**
	 * Handle a change in the animation mode.
	 * @param p_Mode The mode that need to take place.
	 */
	private synchronized void modeChanged( AnimationMode p_Mode )
	{
		switch( p_Mode )
		{
			case PAUSE:
				{
					final Job animationJob = getAnimationJob();
					
					// Cancel the current job, if any.
					if( animationJob != null )
					{
						animationJob.cancel();
					}
					
					setAnimationJob( null );
					break;
				}
				
			case PLAY:
				{
					makeAnimationJob();
					final Job animationJob = getAnimationJob();
					animationJob.schedule();
					break;
				}
				
			case STOP:
				{
					// A job is created first so that the cancel below always has a target, even
					// when nothing was playing.
					makeAnimationJob();
					
					final Job animationJob = getAnimationJob();
					animationJob.cancel();
					setAnimationJob( null );
					resetAnimationData();
					break;
				}
				
			// ENABLED and DISABLED fall through to a plain break and leave any running job alone.
			case ENABLED:
				// Do nothing.
			case DISABLED:
				// Do nothing.
			default:
				break;
		}
	}

	/**
	 * Get a new animation job.
	 * @return The animation job.
	 */
	private Job newAnimationJob()
	{
		final Job animationJob = new AnimationJob( "Animating..." );
		
		// LONG priority puts frame updates behind shorter interactive jobs.
		animationJob.setPriority( Job.LONG );
		
		return animationJob;
	}

	// ------------------------------------------------------------------
	// Inherited public methods.
	// ------------------------------------------------------------------
	
	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange( PropertyChangeEvent p_Event )
	{
		final Object s = p_Event.getSource();
		
		if( s instanceof IDataModel )
		{
			DataModelEvent event = null;
	
			try
			{
				event = DataModelEvent.valueOf( p_Event.getPropertyName() );
			}
			catch( IllegalArgumentException e )
			{
				if( Debug.debug() )
				{
					log.debug( String.format( "%s is not a handled property.", p_Event.getPropertyName() ) );
				}
			}
			
			if( event != null )
			{
				switch( event )
				{
					// Data model events that don't affect animation are ignored on purpose. Any
					// other constant added to the enum reaches the default branch and is logged as
					// unhandled.
					case IDENTIFY_OBJECT_TEMP_CHANGED:
					case IDENTIFY_LIST_CHANGED:
					case IDENTIFY_LIST_SYNC:
					case IDENTIFY_OBJECTS_ADDED:
					case IDENTIFY_OBJECTS_SET:
					case INDICATOR_ADDED:
					case INDICATOR_LIST_CHANGED:
					case INDICATOR_REMOVED:
					case VIEW_SYNC_CHANNEL_CHANGED:
					case DATA_TILING_CHANGED:
					case DATA_LOADED:
					case CACHE_OVERRIDE:
					case MODE_CHANGED:
					case LOCATION_CENTERED:
					case SHAPEFILE_MODELS_ADDED:
					case SHAPEFILE_MODELS_REMOVED:
					case SHAPEFILE_MODEL_SELECTED:
						break;
						
					case DATA_RESET:
						handleDataReset( p_Event );
						break;
						
					case DATA_READY:
						handleDataReady( p_Event );
						break;
						
					case DATE_INDEX_CHANGED:
						handleModelDateIndexChanged( IDataModel.class.cast( s ), Integer.class.cast( p_Event.getNewValue() ) );
						break;
						
					case DATE_SYNC_CHANNEL:
						handleModelDateSyncChannel( IDataModel.class.cast( s ), DateSyncChannel.class.cast( p_Event.getNewValue() ) );
						break;
	
					default:
						log.warn( String.format( "Unhandled event type: %s", event ) );
						break;
				}
			}
		}
		else if( s instanceof IAnimationModel )
		{
			AnimationModelEvent event = null;
			
			try
			{
				event = AnimationModelEvent.valueOf( p_Event.getPropertyName() );
			}
			catch( IllegalArgumentException e )
			{
				if( Debug.debug() )
				{
					log.debug( String.format( "%s is not a handled property.", p_Event.getPropertyName() ) );
				}
			}
			
			if( event != null )
			{
				switch( event )
				{
					case MODE_CHANGED:
						// The mode is read from the source model, not from the event's new value,
						// so the current mode is used.
						modeChanged( IAnimationModel.class.cast( p_Event.getSource() ).getMode() );
						break;
			
					default:
						break;
				}
			}
		}
	}

	/**
	 * Remove a data model from animation.
	 * @param p_Model The data model to remove.
	 */
	synchronized void removeDataModel( IDataModel p_Model )
	{
		// Remove only data models that are part of the animation.
		if( m_Model.getAnimationData().containsKey( p_Model ) )
		{
			m_Model.remove( p_Model );
			stopListening( p_Model );
			
			updateAnimationControls();
		}
	}
	
	/**
	 * Reset all the animation and data models in the animation.
	 */
	private void resetAnimationData()
	{
		// Reset all the animation data.
		for( AnimationData data : m_Model.getAnimationData().values() )
		{
			data.reset();
		}
		
		// Reset each model.
		new UIJob( "Resetting animation data" )
		{
			@Override
			public IStatus runInUIThread( IProgressMonitor p_Monitor )
			{
				for( Map.Entry< IDataModel, AnimationData > entry : m_Model.getAnimationData().entrySet() )
				{
					final IDataModel model = entry.getKey();
					final AnimationData data = entry.getValue();
					
					if( !model.isValid() )
					{
						continue;
					}

					model.setMode( FeaturedDataMode.NAVIGATE );
					
					if( !data.isValid() )
					{
						continue;
					}
					
					// Reset again inside the UI job so that the next() right after it returns the
					// first index, even if data was changed between the two resets.
					data.reset();
					final Integer currentDateIndex = data.next();
					if( model.getCurrentDateIndex() != currentDateIndex )
					{
						model.setCurrentDateIndex( currentDateIndex );
					}
				}

				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	/**
	 * Mutator for the animation job.
	 * @param p_AnimationJob The new animation job.
	 */
	private synchronized void setAnimationJob( Job p_AnimationJob )
	{
		m_AnimationJob = p_AnimationJob;
	}

	/**
	 * Set the animation mode to a new state.
	 * @param p_Mode The new animation mode.
	 */
	public void setAnimationMode( AnimationMode p_Mode )
	{
		final Integer numModels = getNumFeaturedModels();
		final Integer numCacheBuildJobs = JobFamily.CACHE_BUILD.getSize();
		
		if( ( p_Mode == AnimationMode.ENABLED ) &&
			( ( numModels <= 0 ) || ( numCacheBuildJobs != 0 ) ) )
		{
			return;
		}
		
		// Moving from PLAY to DISABLED goes through PAUSE first, so the PAUSE handling cancels the
		// running job before the controls are disabled.
		if( ( p_Mode == AnimationMode.DISABLED ) &&
				( m_Model.getMode() == AnimationMode.PLAY ) )
		{
			m_Model.setMode( AnimationMode.PAUSE );
		}
		
		m_Model.setMode( p_Mode );
		// The controls are recomputed after every accepted change. They set ENABLED, or STOP and
		// then DISABLED, depending on how many valid models remain.
		updateAnimationControls();
	}

	/**
	 * Set the model for animation.
	 * @param p_AnimationModel The animation model.
	 */
	public void setAnimationModel( IAnimationModel p_AnimationModel )
	{
		// Stop listening to the current model.
		if( m_Model != null )
		{
			stopListening( m_Model );
		}
		
		m_Model = p_AnimationModel;
		startListening( m_Model );
	}
	
	/**
	 * Update the animation controls based on the state of the
	 * featured models.
	 */
	private void updateAnimationControls()
	{
		// Calculate the number of valid models.
		final int validModelCount = getValidModelCount();
		
		if( validModelCount == 0 )
		{
			// We have no models we can operate on, so cancel.
			final Job animationJob = getAnimationJob();
			if( animationJob != null )
			{
				animationJob.cancel();
			}
			
			// STOP comes before DISABLED so that the stop handling, which cancels the job and
			// resets the data, runs before the controls are disabled.
			m_Model.setMode( AnimationMode.STOP );
			m_Model.setMode( AnimationMode.DISABLED );
		}
		else
		{
			m_Model.setMode( AnimationMode.ENABLED );
		}
	}
}
