/*
 * Shows or hides an action's button by taking its contribution item out of a toolbar and putting
 * it back. Locating the item is deferred: each constructor queues an init task in a shared static
 * queue, and every setVisible call drains that queue before acting, because the item only exists
 * once the action has been added to a manager. A manager is either a view's toolbar or the
 * application coolbar, whose toolbars are searched in turn. The item's index in a snapshot of the
 * toolbar is recorded so that re-showing restores its place. register links visibility to a
 * source-provider state value.
 */
package gov.pelvovio.everview.dataviewer.actions;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.everview.internal.application.ApplicationActionBarAdvisor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.ui.ISourceProvider;
import org.eclipse.ui.ISourceProviderListener;
import org.eclipse.ui.IViewPart;

/**
 * Instances of this class can control whether an {@link IAction} instance is shown in the toolbar or
 * hidden. The action is removed from the toolbar entirely while hidden.
 */
class ActionVisibility
{

    // PRIVATE STATIC FIELDS

    /*
     * Pending initializations; they are run on the next call to setVisible. Some of the contribution
     * managers come from the coolbar and some come from the view. After the action has been added to
     * one of these managers, we can actually retrieve an ActionContributionItem.
     */
    private static final Queue<Callable<Optional<Boolean>>> INIT_QUEUE = Queues.newConcurrentLinkedQueue ();


    // PRIVATE FIELDS

    // Logger
    private final Logger log = Logger.getLogger ( this.getClass () );
    // The action whose button is shown or hidden.
    private final IAction m_Action;
    // Action button belonging to this action
    private ActionContributionItem m_ActionItem;
    // All action items
    private List<IContributionItem> m_ActionItems;
    // Holds all the action items.
    private final IContributionManager m_ContributionManager;
    // Index belonging to action
    private Integer m_Index;
    // Holds all action items and knows what is hidden.
    private IToolBarManager m_ToolbarManager;


    // PRIVATE STATIC METHODS

    /*
     * Called by register; uses the coolbar manager.
     */
    private static ActionVisibility create ( IAction p_Action )
    {
        // The coolbar comes from the application's action bar advisor, so that advisor must be an
        // ApplicationActionBarAdvisor and must already be configured when register is called.
        return new ActionVisibility ( p_Action, ( ( ApplicationActionBarAdvisor ) WorkbenchManager
                .getInstance ().getActionBarAdvisor () )
                .getActionBarConfigurer ().getCoolBarManager () );
    }


    // PACKAGE STATIC METHODS

    /**
     * Create a visibility manager for the given action belonging to the given view.
     * 
     * @param p_Action
     *            The action for which we'll show or hide the associated button.
     * @param p_View
     *            The view which should hold the given action.
     * @return See above.
     */
    static ActionVisibility create ( IAction p_Action, IViewPart p_View )
    {
        // View actions are searched only in that view's own toolbar.
        return new ActionVisibility ( p_Action, p_View.getViewSite ().getActionBars ().getToolBarManager () );
    }


    /**
     * Runs and removes every pending init task of every instance, not just the caller's. A failing
     * task is logged and dropped, so it is not tried again.
     */
    private static void initAll ()
    {

        Callable<Optional<Boolean>> init = null;
        while ( ( init = INIT_QUEUE.poll () ) != null )
        {
            try
            {
                init.call ();
            }
            catch ( Exception e )
            {
                Logger.getLogger ( ActionVisibility.class ).warn (
                        "Unable to initialize action visibility manager.", e );
            }
        }

    }


    static ActionVisibility register ( final IAction p_Action, ISourceProvider p_SourceProvider,
            final String p_StateID, final Object p_EnabledStateValue )
    {

        // Actions registered this way live in the coolbar rather than in a view toolbar.
        final ActionVisibility actionVisibility = ActionVisibility.create ( p_Action );

        p_SourceProvider.addSourceProviderListener ( new ISourceProviderListener ()
        {
            @SuppressWarnings ( "rawtypes" )
            @Override
            public void sourceChanged ( int p_SourcePriority, Map p_SourceValuesByName )
            {
                // The raw map is copied into a typed immutable map, and each entry is passed to
                // the single-value overload below, so both kinds of notification follow the same
                // rule.
                Map<Object, Object> map = ImmutableMap.copyOf ( p_SourceValuesByName );
                for ( Map.Entry<Object, Object> entry : map.entrySet () )
                {
                    this.sourceChanged ( p_SourcePriority, String.valueOf ( entry.getKey () ), entry.getValue () );
                }
            }


            @Override
            public void sourceChanged ( int p_SourcePriority, String p_SourceName, Object p_SourceValue )
            {

                // Changes to other state IDs are ignored.
                if ( !Objects.equal ( p_SourceName, p_StateID ) ) { return; }

                // The button is visible exactly when the new value equals the expected one; for
                // example, with an expected value of "enabled", any other value or null hides it.
                boolean isEnabled = Objects.equal ( p_EnabledStateValue, p_SourceValue );
                actionVisibility.setVisible ( isEnabled );

            }
        } );

        return actionVisibility;
    }


    // CONSTRUCTOR

    private ActionVisibility ( IAction p_Action, IContributionManager p_Manager )
    {

        m_Action = Preconditions.checkNotNull ( p_Action,
                "%s %s", "Action", "argument cannot be null." );

        m_ContributionManager = Preconditions.checkNotNull ( p_Manager,
                "%s %s", "Contribution manager", "argument cannot be null." );

        // Locating the item is queued rather than done here, because the action is usually not yet
        // in the manager at construction time.
        INIT_QUEUE.offer ( new Callable<Optional<Boolean>> ()
        {
            @Override
            public Optional<Boolean> call () throws Exception
            {
                init ();
                return Optional.empty ();
            }
        } );
    }


    // PRIVATE METHODS

    private void init ()
    {

        // Does nothing once an item has been found and a snapshot has been taken, so repeated
        // calls from initAll and setVisible are cheap.
        if ( m_ActionItems == null || m_ActionItems.size () == 0 || m_ActionItem == null )
        {
            if ( m_ContributionManager instanceof IToolBarManager )
            {
                IToolBarManager toolBarManager = IToolBarManager.class
                        .cast ( m_ContributionManager );
                initFromToolBar( toolBarManager );
            }
            else if ( m_ContributionManager instanceof ICoolBarManager )
            {
                // Each coolbar toolbar is searched in order; initFromToolBar overwrites the
                // toolbar and snapshot fields every time, so they end up on the toolbar that holds
                // the action, or else on the last toolbar searched.
                for ( IContributionItem item : m_ContributionManager.getItems () )
                {
                    if ( item instanceof ToolBarContributionItem )
                    {
                        ToolBarContributionItem toolCBarItem = ToolBarContributionItem.class
                                .cast ( item );

                        IToolBarManager toolBarManager = toolCBarItem.getToolBarManager ();

                        initFromToolBar ( toolBarManager );
                    }

                    // Stops at the first toolbar that contains the action.
                    if ( m_ActionItem != null )
                    {
                        break;
                    }
                }

            }
        }
    }


    private void initFromToolBar ( IToolBarManager p_ToolBarManager )
    {

        m_ToolbarManager = p_ToolBarManager;

        // The snapshot keeps the toolbar's order as it was at init, including this action's item,
        // and is never refreshed once an item is found; it is used later to find neighbours.
        m_ActionItems = Lists.newArrayList ( m_ToolbarManager.getItems () );

        ActionContributionItem actionItem = null;
        int actionIndex = -1;
        int i = 0;
        for ( IContributionItem item : m_ActionItems )
        {
            try
            {
                // Items match on ID, so the action needs an ID that equals its contribution item's
                // ID; only ActionContributionItem entries qualify.
                if ( Objects.equal ( item.getId (), m_Action.getId () )
                        && item instanceof ActionContributionItem )
                {

                    actionItem = ( ActionContributionItem ) item;
                    actionIndex = i;
                    break;
                }
            }
            catch ( NullPointerException npe )
            {
                // An item whose ID check throws is logged and skipped, and the index still
                // advances so it stays in line with the snapshot.
                log.warn ( String.format (
                        "Unable to check given item's ID against the action's ID: %s vs. %s", item, m_Action ),
                        npe );
            }

            i++;
        }

        m_ActionItem = actionItem;
        // Index -1 means not found; setVisible treats that as not initialized.
        m_Index = actionIndex;

    }


    /**
     * Set visibility of associated toolbar item. A visible item is added to the tool bar. An invisible
     * item is removed from the toolbar.
     * 
     * @param p_Visible
     *            Whether the item should be visible in the tool bar.
     */
    public void setVisible ( boolean p_Visible )
    {
        // Pending inits of all instances are run first, so every queued item lookup is tried
        // before this one acts.
        initAll ();

        boolean initialized = false;
        boolean retried = false;
        while ( true )
        {
            if ( !initialized )
            {
                // The action may not be registered yet when the callback asks to show the button
                try
                {
                    // The null and index checks below turn "not found" into an exception, which
                    // the catch handles the same way as any other init failure.
                    init ();
                    Preconditions
                            .checkNotNull (
                                    m_ActionItem,
                                    "Unable to find the given action item %s among the contribution manager's action items %s",
                                    m_Action, Arrays.toString ( m_ActionItems.toArray () ) );
                    Preconditions
                            .checkState (
                                    m_Index.intValue () >= 0,
                                    "Unable to find the index of the action item %s among the contribution manager's action items.",
                                    m_Action );
                }
                catch ( Throwable t )
                {
                    // On failure the thread waits 50 ms and tries once more; if that also fails,
                    // nothing is shown or hidden.
                    log.warn ( String.format ( "Not initialized (%s).", m_Action ) );
                    try
                    {
                        Thread.sleep ( 50 );
                    }
                    catch ( InterruptedException e )
                    {}
                    if ( retried )
                    {
                        return;
                    }
                    retried = true;
                    continue;
                }
                initialized = true;
                continue;
            }

            if ( p_Visible )
            {
                // Already shown; inserting again would duplicate the button.
                if ( m_ToolbarManager.find ( m_ActionItem.getId () ) != null )
                {
                    break;
                }

                Boolean inserted = false;
                // Searches the snapshot for the first item after this action that is still present
                // and inserts before it. Example: snapshot [A, B, C, D] with B at index 1 and C
                // hidden; C is not found, D is, so the result is A, B, D.
                for ( int i = m_Index + 1; i < m_ActionItems.size (); i++ )
                {
                    IContributionItem item = m_ToolbarManager.find ( m_ActionItems.get ( i ).getId () );
                    if ( item != null )
                    {
                        m_ToolbarManager.insertBefore ( item.getId (), m_ActionItem );
                        inserted = true;
                        break;
                    }
                }
                // If no later item is still present, the button goes to the end of the toolbar.
                if ( !inserted )
                {
                    m_ToolbarManager.add ( m_ActionItem );
                }

                // update(true) forces the toolbar to rebuild its widgets so that the insertion
                // becomes visible.
                m_ToolbarManager.update ( true );
            }
            else
            {
                // The item object is kept in m_ActionItem, so the same instance can be inserted
                // again later.
                m_ToolbarManager.remove ( m_ActionItem );
                m_ToolbarManager.update ( true );
            }
            break;
        }
    }


    @Override
    public String toString ()
    {
        return MoreObjects.toStringHelper ( this )
                .add ( "action", m_Action.getId () )
                .toString ();
    }
}
