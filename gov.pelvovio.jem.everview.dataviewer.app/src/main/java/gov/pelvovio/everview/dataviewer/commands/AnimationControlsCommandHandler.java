/*
 * Bridges the workbench's animation menu commands to the shared animation model. The constructor
 * takes the single IAnimationModel from AnimationManager, creating and storing one if none exists
 * yet, and wires it to a private inner view through an AnimationPresenter. From then on, execute()
 * turns command IDs into events that the inner view fires toward the presenter. The presenter in
 * turn calls the view's setters, which push enabled state and radio-button mode back onto the
 * workbench commands. Every menu item shares the single m_IsEnabled flag.
 */
package gov.pelvovio.everview.dataviewer.commands;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import gov.pelvovio.everview.dataviewer.eventproperty.AnimationViewEvent;
import gov.pelvovio.everview.dataviewer.managers.AnimationManager;
import gov.pelvovio.everview.dataviewer.models.classes.AnimationModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IAnimationModel;
import gov.pelvovio.everview.dataviewer.presenters.AnimationPresenter;
import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.views.classes.AbstractEverVIEWView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IAnimationView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;
import gov.pelvovio.jem.everview.dataviewer.util.classes.ViewUtil;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.util.Arrays;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * The default animation controls view commands.
 */
public class AnimationControlsCommandHandler extends AbstractHandler implements IHandler {
	
	// Properties.
	
	protected final Logger log = Logger.getLogger(getClass());
	
	// State
	protected Boolean m_IsEnabled = true;
	/**
	 * Shared with every other handler instance through AnimationManager, so all of them drive the
	 * same animation state.
	 */
	protected final IAnimationModel m_Model;
	protected final AnimationCommandsView m_View = new AnimationCommandsView();
	
	/**
	 * Default ctor.
	 */
	public AnimationControlsCommandHandler() {
		super();
		// createView() only returns the inner view itself, so this call sets nothing up; the view
		// is ready as soon as the field initializer has run.
		m_View.createView();

		// Get the animation model from the manager, if it's not there - make a new one.
		IAnimationModel model = AnimationManager.getInstance().getAnimationModel();
		// Lazy creation: the first handler built stores its new model in the manager, and later
		// handlers reuse it instead of making a second one.
		if(model == null) {
			model = new AnimationModel();
			AnimationManager.getInstance().setAnimationModel(model);
		}
		
		// Assigned after the null check so the final field always holds a model, even when the
		// manager had none.
		m_Model = model;
		
		try {
			// The presenter is not kept in a field; the handler relies on the presenter linking
			// the model and view when it is built. A failure here is only logged, which leaves the
			// handler running with an unconnected view.
			new AnimationPresenter(m_Model, m_View);
		} catch(Exception e) {
			Logger.getLogger(getClass()).error("Unable to create animation presenter.", e);
		}
	}

	/**
	 * Execute this command.
	 */
	@Override
	public Object execute(ExecutionEvent p_Event) throws ExecutionException {
		Command command = p_Event.getCommand();
		if(command == null) {
			return(null);
		}
		
		try {
			String cID = command.getId();
			// IDs that are not among the four AnimationCommand constants give an empty Optional,
			// and the command is then ignored without an error.
			AnimationCommand animationCommand = AnimationCommand.parse(cID).orElse(null);
			if(animationCommand == null) {
				return(null);
			}

			switch (animationCommand) {
				case CONFIGURE:
					logInfo(cID, p_Event);
					m_View.showConfiguration();
					break;

				case FASTER:
					// Sends a change of +10 rather than a new absolute speed, because speedChanged
					// fires SPEED_CHANGED_DELTA; SLOWER sends -10 the same way.
					logInfo(cID, p_Event);
					// TODO: lots of magic number with no comments...
					m_View.speedChanged(10.0f);
					break;

				case SLOWER:
					logInfo(cID, p_Event);
					// TODO: lots of magic number with no comments...
					m_View.speedChanged(-10.0f);
					break;

				case STATE:
					// matchesRadioState is true when the chosen radio value already equals the
					// command's current state, so picking the mode that is already active does
					// nothing.
					if(!HandlerUtil.matchesRadioState(p_Event)) {
						logInfo(cID, p_Event);
						String stateParam = p_Event.getParameter("org.eclipse.ui.commands.radioStateParameter");
						// The radio parameter is lower-case (updateButtonStates writes
						// lower-case), so it is upper-cased to match the enum constant names. An
						// unknown or missing value throws, and the outer catch turns that into an
						// error dialog.
						AnimationMode mode = AnimationMode.valueOf(stateParam.toUpperCase());
						if(Debug.debug()) {
							log.debug(MoreObjects.toStringHelper("Animation mode changed ")
									.add("mode", mode)
									.toString());
						}
						
						// The radio state is updated before the event is fired, so the menu
						// already shows the new mode when listeners react.
						HandlerUtil.updateRadioState(command, stateParam);
						m_View.firePropertyChange(AnimationViewEvent.MODE_CHANGED, mode);
					}
					
					break;

				default:
					break;
			}
		} catch(Exception e) {
			// Any failure in a command, including a bad mode string, is logged and shown to the
			// user rather than thrown back to the workbench.
			String message = "Unable to execute animation command.";
			log.error(message, e);
			ViewUtil.showErrorDialog(message);
		}
		
		return(null);
	}
	
	/**
	 * Gets whether or not the handler is presently enabled.
	 * @return true if enabled, false otherwise
	 */
	@Override
	public boolean isEnabled() {
		// One flag covers every animation command, so the last play, pause, stop or speed setter
		// that the presenter calls decides this for all of them.
		return(m_IsEnabled);
	}

	/**
	 * Log basic information about a command.
	 * @param p_CommandID a String representing the command
	 * @param p_Event the ExecutionEvent that triggered the command
	 */
	private void logInfo(String p_CommandID, ExecutionEvent p_Event) {
		if(Debug.debug()) {
			log.debug(MoreObjects.toStringHelper("Animation menu ")
					.add("id", p_CommandID)
					.add("parameters", Arrays.toString(p_Event.getParameters().values().toArray()))
					.toString());
		}
	}
	
	/**
	 * Update command state.
	 * @param p_Mode the command state
	 */
	protected void updateButtonStates(AnimationMode p_Mode) {
		// The STATE command is looked up through the workbench command service, because the
		// presenter's mode change does not come with an ExecutionEvent.
		ICommandService service = PlatformUI.getWorkbench().getService(
				ICommandService.class);
		
		// Update the radio button manually.
		String state = "";
		String stateCommandID = AnimationCommand.STATE.getID();
		
		try {
			Command command = service.getCommand(stateCommandID);
			// Lower-casing mirrors the upper-casing in execute(), so an AnimationMode value
			// survives the round trip through the radio state.
			state = p_Mode.toString().toLowerCase();
			HandlerUtil.updateRadioState(command, state);
		} catch(ExecutionException e) {
			log.error(MoreObjects.toStringHelper("Unable to update radio state ")
					.add("command", stateCommandID)
					.add("state", state)
					.toString(),
					e);
		}
	}
	
	/**
	 * Enable or diable the menu item.
	 * @param p_Enabled a Boolean indicating whether or not this item should be enabled
	 */
	protected void updateEnabled(Boolean p_Enabled) {
		// Only a real change fires an event, which avoids repeated refreshes when several setters
		// pass the same value. A null p_Enabled would throw here.
		if(!p_Enabled.equals(m_IsEnabled)) {
			m_IsEnabled = p_Enabled;
			// The arguments mark the enabled state as changed and the handled state as unchanged,
			// so the workbench asks isEnabled() again.
			fireHandlerChanged(new HandlerEvent(this, true, false));
		}
	}
	
	/**
	 * The dummy view class used by this handler.
	 */
	private class AnimationCommandsView extends AbstractEverVIEWView implements IAnimationView {
		
		// Constructor.
		
		/**
		 * Default ctor.
		 */
		public AnimationCommandsView() {
			super();
		}

		// Methods.
		
		@Override
		public IView createView() {
			// The handler is itself the view, so there is no separate UI to build.
			return(this);
		}

		@Override
		public void setEnabled(Boolean p_Enabled) {
			// Every enable setter collapses into the same shared flag.
			updateEnabled(p_Enabled);
		}

		@Override
		public void setMode(AnimationMode p_Mode) {
			// Called when the model's mode changes: the radio menu is synced first, then the
			// change is passed on as an event.
			updateButtonStates(p_Mode);
			firePropertyChange(AnimationViewEvent.MODE_CHANGED, p_Mode);
		}
		
		/**
		 * Within reason, no-op!
		 */
		@Override
		public void setSpeed(Float p_Speed) {
		}

		@Override
		public void setPauseEnabled(Boolean p_Enabled) {
			updateEnabled(p_Enabled);
		}

		@Override
		public void setPlayEnabled(Boolean p_Enabled) {
			updateEnabled(p_Enabled);
		}

		@Override
		public void setSpeedEnabled(Boolean p_Enabled) {
			updateEnabled(p_Enabled);
		}
		
		@Override
		public void setStopEnabled(Boolean p_Enabled) {
			updateEnabled(p_Enabled);
		}
		
		private void showConfiguration() {
			// Fires CONFIGURE with no value; execute() reaches this only through the CONFIGURE
			// command.
			firePropertyChange(AnimationViewEvent.CONFIGURE);
		}

		@Override
		public void speedChanged(Float p_NewSpeed) {
			// Refers to the outer m_View field, which is this same object, so this fires the delta
			// on itself.
			m_View.firePropertyChange(AnimationViewEvent.SPEED_CHANGED_DELTA, p_NewSpeed);
		}
	}
	
	/**
	 * The commands known to animation.
	 */
	private enum AnimationCommand {
		/**
		 * Each constant registers its command ID with the static map as it is built; two constants
		 * with the same ID would make class initialization fail.
		 */
		CONFIGURE("gov.pelvovio.jem.everview.dataviewer.app.animationconfigurecommand"),
		FASTER("gov.pelvovio.jem.everview.dataviewer.app.animationfastercommand"),
		SLOWER("gov.pelvovio.jem.everview.dataviewer.app.animationslowercommand"),
		STATE("gov.pelvovio.jem.everview.dataviewer.app.animationstatecommand");
		
		// Static.
		
		/**
		 * Map between the command ID to a specific instance of this class.
		 */
		private static BiMap<String, AnimationCommand> s_CommandIDs;
		
		// Properties.
		
		private final String m_ID;

		/**
		 * Look up an AnimationCommand by its ID. 
		 * @param p_ID a String
		 * @return an Optional<AnimationCommand>
		 */
		public static Optional<AnimationCommand> parse(String p_ID) {
			// containsKey is checked first because Optional.of would throw if the map returned
			// null.
			if(!s_CommandIDs.containsKey(p_ID)) {
				return(Optional.empty());
			}
			
			return(Optional.of(s_CommandIDs.get(p_ID)));
		}

		// Constructor.
		
		/**
		 * Private, internal ctor for the AnimationCommand enum.
		 * @param p_ID a String representing the command ID
		 */
		AnimationCommand(String p_ID) {
			m_ID = p_ID;
			// init runs inside the enum constructor, before the static fields are initialized.
			// s_CommandIDs has no initializer, so the map created here survives; an initializer
			// would run after the constants are built and replace the filled map.
			init(m_ID);
		}

		// Methods.

		/**
		 * Get the identifier associated with this instance.
		 * @return a String
		 */
		public String getID() {
			return(m_ID);
		}
		
		/**
		 * Put this class into the Map to track its instances.
		 * @param p_ID a String
		 */
		private void init(String p_ID) {
			if(s_CommandIDs == null) {
				s_CommandIDs = HashBiMap.create();
			}
			
			// A repeated ID throws IllegalArgumentException while the enum class is being
			// initialized.
			Preconditions.checkArgument(!s_CommandIDs.containsKey(p_ID),
					"Command ID already exists: " + p_ID);
			
			s_CommandIDs.put(p_ID, this);
		}
	}
}
