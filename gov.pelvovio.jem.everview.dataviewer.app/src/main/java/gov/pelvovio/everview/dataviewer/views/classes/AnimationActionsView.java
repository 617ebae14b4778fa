/*
 * A single shared instance holds the animation toolbar's configure, stop, play and pause actions
 * plus a speed control, all built once by createView when the class loads. Callers fetch the
 * actions and the control contribution to place them, then drive their state through the
 * IAnimationView setters. setMode keeps exactly one of play, pause and stop checked and reports
 * the new mode as a MODE_CHANGED property change. Speed changes coming from the control go out as
 * SPEED_CHANGED, while setSpeed pushes a speed back into the control.
 */
package gov.pelvovio.everview.dataviewer.views.classes;

import gov.pelvovio.everview.dataviewer.actions.AnimationConfigureAction;
import gov.pelvovio.everview.dataviewer.actions.AnimationPauseAction;
import gov.pelvovio.everview.dataviewer.actions.AnimationPlayAction;
import gov.pelvovio.everview.dataviewer.actions.AnimationSpeedControl;
import gov.pelvovio.everview.dataviewer.actions.AnimationStopAction;
import gov.pelvovio.everview.dataviewer.eventproperty.AnimationViewEvent;
import gov.pelvovio.everview.dataviewer.util.Images;
import gov.pelvovio.everview.dataviewer.views.interfaces.IAnimationView;
import gov.pelvovio.jem.everview.dataviewer.util.classes.AnimationMode;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;

/**
 * Class <code>AnimationActionsView</code>.
 * Contains the animation actions and the speed control.
 */
public class AnimationActionsView extends AbstractEverVIEWView
	implements IAnimationView {

	/**
	 * Created eagerly at class load; the private constructor runs createView, so every action
	 * field is set before getInstance can return it.
	 */
	private static final AnimationActionsView INSTANCE = new AnimationActionsView();

	public static synchronized AnimationActionsView getInstance() {
		return INSTANCE;
	}

	private Action m_ConfigureAction;
	private Action m_StopAction;
	private Action m_PlayAction;
	private Action m_PauseAction;

	private AnimationSpeedControl m_SpeedContribution;

	private AnimationActionsView() {
		createView();
	}

	@Override
	public IView createView() {
		m_ConfigureAction = new AnimationConfigureAction(this,
											"Configure Animation Properties",
											Images.ANIMATION_CONFIG);
		m_StopAction = new AnimationStopAction(this, "Stop", Images.STOP);
		m_PlayAction = new AnimationPlayAction(this, "Play", Images.PLAY);
		m_PauseAction = new AnimationPauseAction(this, "Pause", Images.PAUSE);
		
		// Each action and the speed control receive this view, which is how they reach methods
		// such as speedChanged and setMode.
		m_SpeedContribution = new AnimationSpeedControl(this, AnimationSpeedControl.class.getName());
		
		// Initialize button states.
		this.setMode(AnimationMode.STOP);
		
		return this;
	}
	
	/**
	 * Builds a new list on every call in the fixed order configure, stop, play, pause, so a caller
	 * can change the list without touching the view's fields.
	 */
	public List<Action> getActions() {
		List<Action> actions = new ArrayList<Action>();
		
		actions.add(m_ConfigureAction);
		actions.add(m_StopAction);
		actions.add(m_PlayAction);
		actions.add(m_PauseAction);
		
		return actions;
	}
	
	public List<ControlContribution> getControlContributions() {
		List<ControlContribution> controlContributions = new ArrayList<ControlContribution>();
		
		controlContributions.add(m_SpeedContribution);
		
		return controlContributions;
	}

	/**
	 * Only enabled states change here; the checked play/pause/stop state set by setMode is left as
	 * it was.
	 */
	@Override
	public void setEnabled(Boolean p_Enabled) {
		m_ConfigureAction.setEnabled(p_Enabled);
		
		this.setPlayEnabled(p_Enabled);
		this.setPauseEnabled(p_Enabled);
		this.setStopEnabled(p_Enabled);
		this.setSpeedEnabled(p_Enabled);
	}

	@Override
	public void setMode(AnimationMode p_Mode) {		
		// Button states are updated before the MODE_CHANGED event is fired.
		updateButtonStates(p_Mode);
	    this.firePropertyChange(AnimationViewEvent.MODE_CHANGED, p_Mode);
	}

	@Override
	public void setPauseEnabled(Boolean p_Enabled) {
		m_PauseAction.setEnabled(p_Enabled);
	}

	@Override
	public void setPlayEnabled(Boolean p_Enabled) {
		m_PlayAction.setEnabled(p_Enabled);	
	}

	/**
	 * Compares and stores only the integer part, truncated toward zero, and skips the update when
	 * it matches: with the control at 2, a speed of 2.7 leaves it alone, while 3.2 sets it to 3.
	 * p_Speed must be non-null because it is unboxed.
	 */
	@Override
	public void setSpeed(Float p_Speed) {
		if (p_Speed.intValue() != m_SpeedContribution.getSelection().intValue()) {
			m_SpeedContribution.setSelection(p_Speed.intValue());
		}
	}

	@Override
	public void setSpeedEnabled(Boolean p_Enabled) {
		m_SpeedContribution.setEnabled(p_Enabled);
	}

	@Override
	public void setStopEnabled(Boolean p_Enabled) {
		m_StopAction.setEnabled(p_Enabled);
	}
	
	@Override
	public void speedChanged(Float p_NewSpeed) {
		// Forwards the new speed to listeners only; the control itself is not changed here.
		this.firePropertyChange(AnimationViewEvent.SPEED_CHANGED, p_NewSpeed);		
	}

	/**
	 * For STOP, PLAY and PAUSE exactly one of the three buttons ends up checked; any other mode
	 * leaves the current checked states unchanged.
	 */
	private void updateButtonStates(AnimationMode p_Mode) {
		switch (p_Mode) {
			case STOP:
				m_PlayAction.setChecked(false);
				m_PauseAction.setChecked(false);
				m_StopAction.setChecked(true);
				break;
				
			case PLAY:
				m_PlayAction.setChecked(true);
				m_PauseAction.setChecked(false);
				m_StopAction.setChecked(false);
				break;
				
			case PAUSE:
				m_PlayAction.setChecked(false);
				m_PauseAction.setChecked(true);
				m_StopAction.setChecked(false);
				break;

			default:
				break;
		}
	}

}
