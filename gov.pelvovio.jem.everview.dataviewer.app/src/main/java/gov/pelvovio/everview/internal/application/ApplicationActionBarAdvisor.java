/*
 * Builds the window's actions and toolbars. makeActions creates the globe, state and perspective
 * actions, registers them, and wires the shared animation view to a presenter and model.
 * fillCoolBar then lays those actions out in two toolbars. Both methods share the action fields,
 * so fillCoolBar relies on makeActions having run first, as ActionBarAdvisor does when it fills
 * the action bars. The constructor also publishes this advisor to WorkbenchManager.
 */
package gov.pelvovio.everview.internal.application;

import gov.pelvovio.everview.dataviewer.actions.AddGlobeSectionAction;
import gov.pelvovio.everview.dataviewer.actions.MultiGlobePerspectiveAction;
import gov.pelvovio.everview.dataviewer.actions.OpenEverVIEWStateAction;
import gov.pelvovio.everview.dataviewer.actions.SaveEverVIEWStateAction;
import gov.pelvovio.everview.dataviewer.actions.SeparatorControl;
import gov.pelvovio.everview.dataviewer.managers.AnimationManager;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.dataviewer.models.classes.AnimationModel;
import gov.pelvovio.everview.dataviewer.models.interfaces.IAnimationModel;
import gov.pelvovio.everview.dataviewer.presenters.AnimationPresenter;
import gov.pelvovio.everview.dataviewer.views.classes.AnimationActionsView;
import gov.pelvovio.everview.dataviewer.views.interfaces.IAnimationView;
import gov.pelvovio.jem.everview.dataviewer.api.interfaces.IConstants;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * This class will add the Action Bar menu items and the top level menu
 * items to the application.
 *
 *
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	/** Keeps track of the CoolBarManager. */
	private ICoolBarManager m_CoolBar;

	/** Keeps track of the ActionsToolbar. */
	private IToolBarManager m_ActionsToolbar;

	/** Keeps track of the AnimationToolbar. */
	private IToolBarManager m_AnimationToolbar;

	/** Keeps track of the NewGlobe action. */
	private IAction m_NewGlobeAction;

	/** Keeps track of the MultiGlobePerspectiveAction. */
	private final IAction[] m_MultiGlobePerspectiveAction;

	/** Keeps track of the AnimationActionsView. */
	private AnimationActionsView m_AnimationActions;

	/** Keeps track of the PreferencesAction. */
	private ActionFactory.IWorkbenchAction m_PreferencesAction;

	/** Keeps track of the WelcomeAction. */
	private ActionFactory.IWorkbenchAction m_WelcomeAction;

	/** Keeps track of the OpenEverVIEWState action. */
	private IAction m_OpenEverVIEWStateAction;

	/** Keeps track of the SaveEverVIEWState action. */
	private IAction m_SaveEverVIEWStateAction;

	/**
	 * The constructor.
	 */
	ApplicationActionBarAdvisor(IActionBarConfigurer p_Configurer) {

		super(p_Configurer);

		WorkbenchManager.getInstance().setActionBarAdvisor(this);
		// Math.ceil(2) is 2.0, so the array holds two perspective actions, created in makeActions
		// with indices 0 and 1.
		m_MultiGlobePerspectiveAction = new Action[
			(int)Math.ceil(2)];
	}

	/**
	 * Fills the Cool Bar with the actions toolbar and the animation toolbar.
	 */
	@Override
	protected void fillCoolBar(ICoolBarManager p_CoolBar) {

		m_CoolBar = p_CoolBar;
		// Both toolbars take the cool bar's style; the first holds the new-globe and state actions
		// plus one action per perspective slot, and the second holds the animation items.
		m_ActionsToolbar = new ToolBarManager(p_CoolBar.getStyle());
		m_AnimationToolbar = new ToolBarManager(p_CoolBar.getStyle());
		m_ActionsToolbar.add(m_NewGlobeAction);
		m_ActionsToolbar.add(new SeparatorControl());
		m_ActionsToolbar.add(m_OpenEverVIEWStateAction);
		m_ActionsToolbar.add(m_SaveEverVIEWStateAction);
		m_ActionsToolbar.add(new SeparatorControl());

		for(IAction a : m_MultiGlobePerspectiveAction) {

			m_ActionsToolbar.add(a);
		}

		m_AnimationToolbar.add(new SeparatorControl());
		// The named group must exist before appendToGroup can place items in it.
		m_AnimationToolbar.add(new GroupMarker("animation-actions"));

		for(Action a : m_AnimationActions.getActions()) {

			m_AnimationToolbar.appendToGroup("animation-actions", a);
		}

		for(ControlContribution c : m_AnimationActions.getControlContributions()) {

			// Control contributions are appended after the animation actions, so they follow them
			// within the group.
			m_AnimationToolbar.appendToGroup("animation-actions", c);
		}

		// Adding the actions toolbar first puts it ahead of the animation toolbar on the cool bar.
		m_CoolBar.add(m_ActionsToolbar);
		m_CoolBar.add(m_AnimationToolbar);
	}

	/**
	 * Adds the menu contribution group marker to the menu bar.
	 */
	@Override
	protected void fillMenuBar(IMenuManager p_MenuBar) {

		// The marker gives contributions a named anchor, everviewMenuContribution, in an otherwise
		// empty menu bar.
		p_MenuBar.add(new GroupMarker("everviewMenuContribution"));

		boolean isMac = IConstants.IS_OS_MAC;
	}

	/**
	 * Fills the status line using the default behavior.
	 */
	@Override
	protected void fillStatusLine(IStatusLineManager p_StatusLine) {
		super.fillStatusLine(p_StatusLine);
	}

	/**
	 * Return the action bar configurer object.
	 */
	@Override
	public IActionBarConfigurer getActionBarConfigurer() {

		return super.getActionBarConfigurer();
	}

	/**
	 * Creates and registers the actions of the window.
	 */
	protected void makeActions(IWorkbenchWindow p_Window) {

		m_NewGlobeAction = new AddGlobeSectionAction();
		m_OpenEverVIEWStateAction = new OpenEverVIEWStateAction();
		m_SaveEverVIEWStateAction = new SaveEverVIEWStateAction();

		for(int i = 0; i < m_MultiGlobePerspectiveAction.length; i++) {

			// Each perspective action gets its slot index, matching its position in the array and
			// on the toolbar.
			m_MultiGlobePerspectiveAction[i] = new MultiGlobePerspectiveAction(i);
		}

		// Uses the shared AnimationActionsView instance, which also serves as the animation view
		// wired up in setupAnimationTools.
		m_AnimationActions = AnimationActionsView.getInstance();
		m_PreferencesAction = ActionFactory.PREFERENCES.create(p_Window);
		m_WelcomeAction = ActionFactory.INTRO.create(p_Window);

		// Registering lets the advisor track these actions for key bindings and disposal; only the
		// animation actions are registered, not its control contributions.
		register(m_PreferencesAction);
		register(m_WelcomeAction);
		register(m_NewGlobeAction);
		register(m_OpenEverVIEWStateAction);
		register(m_SaveEverVIEWStateAction);

		for(IAction a : m_MultiGlobePerspectiveAction) {

			register(a);
		}

		for(Action a : m_AnimationActions.getActions()) {

			register(a);
		}

		// Must follow the assignment of m_AnimationActions above, which this call uses as the
		// view.
		setupAnimationTools();
	}

	/**
	 * Connects the presentation and the view that displays the AnimationView.
	 */
	private void setupAnimationTools() {

		IAnimationView animationView = m_AnimationActions;
		IAnimationModel animationModel = AnimationManager.getInstance()
			.getAnimationModel();

		// Creates the model only when none exists and stores it in the AnimationManager, so every
		// later user sees the same model.
		if(animationModel == null) {

			animationModel = new AnimationModel();
			AnimationManager.getInstance().setAnimationModel(animationModel);
		}

		try {

			// The presenter is not kept here; a failure to build it is logged and action bar setup
			// goes on.
			new AnimationPresenter(animationModel,
				animationView);
		} catch(Exception p_Exception) {

			Logger l_Log = Logger.getLogger(getClass());
			l_Log.error("Unable to create animation presenter.", p_Exception);
		}
	}
}
