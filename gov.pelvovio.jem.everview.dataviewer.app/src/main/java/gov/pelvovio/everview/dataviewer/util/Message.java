/*
 * Routes events whose source is the MessageEvent class from the shared event bus to the log, to
 * the active part's status line and to the Eclipse StatusManager. It then blanks the status line
 * once a message has aged. init registers the listener once. Each event is logged, then set() runs
 * on the UI thread, fetches shared images lazily, writes the message and stamps the time. A
 * one-thread scheduler, started when the class loads, checks every second and schedules a UI job
 * to clear the line. s_IsDirty and s_LastMessageTime are shared between the UI thread and that
 * scheduler thread, and both are guarded by the Message.class monitor.
 */
package gov.pelvovio.everview.dataviewer.util;

import com.google.common.base.Preconditions;

import gov.pelvovio.everview.dataviewer.eventproperty.MessageEvent;
import gov.pelvovio.everview.dataviewer.managers.WorkbenchManager;
import gov.pelvovio.jem.internal.events.classes.Events;
import gov.pelvovio.jem.internal.util.RunnableChecked;
import gov.pelvovio.jem.internal.view.util.classes.ViewUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Manages a message line for the application. Only supports one at a time.
 * 
 */
public class Message {
  /**
   * These are filled lazily by initImages on the UI thread. They are workbench shared images, so
   * this class only references them and never disposes them.
   */
  private static Image ERROR_IMAGE;
  private static Image INFO_IMAGE;

  // Our timeout. Msgs set to auto-clear after this duration.
  private static final long MESSAGE_TIMEOUT = 5000;
  // How often we run to clear the status panel.
  private static final long MESSAGE_TIMEOUT_INTERVAL = 1000;
  /**
   * Set only at the end of init, so later calls return early and do not register a second
   * listener.
   */
  private static boolean s_Initialized;
  // Tracking our message state.
  static boolean s_IsDirty = false;
  // Time the last message was set.
  static long s_LastMessageTime = 0L;
  static final Logger s_Log = Logger.getLogger(Message.class);

  /**
   * A single thread is enough because it only runs the periodic clear check. The static block
   * starts it as soon as the class loads, even before init.
   */
  private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

  private static Image WARN_IMAGE;

  static {
    // Kick off a timer to clear the message board after some time.
    SCHEDULER.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        // The decision is made under the lock but acted on outside it, so the UI job is never
        // scheduled while the monitor is held.
        boolean clear = false;
        synchronized (Message.class) {
          // For example, a message set at t=10000 is still shown at the t=15000 tick, because the
          // difference is not above 5000. It is cleared at the next tick after that, so a message
          // stays between five and six seconds. Resetting s_IsDirty here means each message
          // produces at most one clear job.
          if (s_IsDirty && System.currentTimeMillis() - s_LastMessageTime > MESSAGE_TIMEOUT) {
            s_IsDirty = false;
            clear = true;
          }
        }

        if (!clear) {
          return;
        }

        // The status line is an SWT widget, so the clearing has to happen in a UI job rather than
        // on the scheduler thread.
        new UIJob("...") {
          @Override
          public IStatus runInUIThread(IProgressMonitor p_monitor) {
            try {
              synchronized (Message.class) {
                // A message set after the clear was decided is left for a later tick to clear.
                if (s_IsDirty) {
                  return org.eclipse.core.runtime.Status.OK_STATUS;
                }
              }
              Optional<IStatusLineManager> statusLineManager = getStatusLineManager();

              if (statusLineManager.isPresent()) {
                statusLineManager.get().setMessage("");
              }
            } catch (Throwable t) {
              s_Log.error("Unable to clear message.", t); //$NON-NLS-1$
            }

            // The job always reports OK, so a failed clear is only visible in the log.
            return org.eclipse.core.runtime.Status.OK_STATUS;
          }
        }.schedule();
      }
    }, MESSAGE_TIMEOUT_INTERVAL, MESSAGE_TIMEOUT_INTERVAL, TimeUnit.MILLISECONDS);
  }

  /**
   * Get the status line manager.
   * 
   * @return the status line manager.
   */
  static Optional<IStatusLineManager> getStatusLineManager() {
    // Find our active editor.
    IStatusLineManager statusLineManager = null;
    // Views and editors expose their action bars through different site types, so each is handled
    // separately. Any other part type, or a missing page, leaves the result empty, and callers
    // then skip the status line.
    IWorkbenchPage activePage = WorkbenchManager.getInstance().getWorkbenchWindow().getActivePage();
    if (activePage != null) {
      IWorkbenchPart activePart = activePage.getActivePart();
      if (activePart instanceof IViewPart) {
        statusLineManager = ((IViewPart) activePart).getViewSite().getActionBars().getStatusLineManager();
      } else if (activePart instanceof IEditorPart) {
        statusLineManager = ((IEditorPart) activePart).getEditorSite().getActionBars().getStatusLineManager();
      }
    }

    return Optional.ofNullable(statusLineManager);
  }

  /**
   * Initialize the messages. Should be called once.
   */
  public static void init() {
    // Check if we've been initialized.
    if (s_Initialized) {
      return;
    }

    // The bus delivers every property change, so the listener first filters on the source being
    // the MessageEvent class object itself.
    Events.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent p_Event) {
        Object s = p_Event.getSource();
        if (s == MessageEvent.class) {
          MessageEvent event = null;
          try {
            // The property name must exactly match a constant name. valueOf throws
            // IllegalArgumentException for any other name, and those events are dropped silently.
            event = MessageEvent.valueOf(p_Event.getPropertyName());
          } catch (IllegalArgumentException e) {
            // Allow event to remain null.
          }
          if (event != null) {
            Object newValue = p_Event.getNewValue();
            // String.valueOf turns a null value into "null" and a Throwable into its toString, so
            // message is never null when it reaches set.
            String message = String.valueOf(newValue);
            Optional<Throwable> t = Optional.empty();
            if (newValue instanceof Throwable) {
              // The Throwable is kept separately so the log and StatusManager receive the stack
              // trace and not just the text.
              t = Optional.of(Throwable.class.cast(newValue));
            }

            switch (event) {
              case ERROR:
                // Update the log.
                s_Log.error(message, t.orElse(null));
                // Trigger an update to the swt displays on the UI thread.
                set(event, message, t);
                break;
              case FATAL:
                // Update the log.
                s_Log.fatal(message, t.orElse(null));
                // Trigger an update to the swt displays on the UI thread.
                set(event, message, t);
                // This runs after set has handed the message to the UI thread, so the fatal
                // message is logged and displayed before the workbench closes.
                PlatformUI.getWorkbench().close();
                break;
              case INFO:
                // Update the log.
                s_Log.info(message);
                // Trigger an update to the swt displays on the UI thread.
                set(event, message, t);
                break;
              case WARN:
                // Update the log.
                s_Log.warn(message, t.orElse(null));
                // Trigger an update to the swt displays on the UI thread.
                set(event, message, t);
                break;
              default:
                break;
            }
          }
        }
      }
    });

    // This is reached only after the listener is registered.
    s_Initialized = true;
  }

  /**
   * Initialize the images.
   */
  private static void initImages() {
    // Init our images if required. UI thread required.
    if (ERROR_IMAGE == null) {
      // Each image is checked on its own, so a partial earlier initialisation is completed here.
      ERROR_IMAGE = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
    }
    if (WARN_IMAGE == null) {
      WARN_IMAGE = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);
    }
    if (INFO_IMAGE == null) {
      INFO_IMAGE = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK);
    }
  }

  /**
   * Set the message.
   * 
   * @param p_Type
   *          the type of message.
   * @param p_Message
   *          the message.
   * @param p_Throwable
   *          optional error associated with the message
   * 
   */
  private static void set(final MessageEvent p_Type, final String p_Message, final Optional<Throwable> p_Throwable) {
    // These checks turn a missing argument into an immediate NullPointerException carrying the
    // given message, instead of a failure later on the UI thread.
    Preconditions.checkNotNull(p_Type, "Type must be provided.");
    Preconditions.checkNotNull(p_Message, "Message must be provided.");

    // This hands all status-line and StatusManager work to the UI thread, which those APIs
    // require.
    ViewUtil.runInSyncUIThread(new RunnableChecked() {
      @Override
      public void runChecked() throws Exception {
        // Make sure our images are initialized.
        initImages();

        // Gather our message target.
        Optional<IStatusLineManager> statusLineManager = getStatusLineManager();
        StatusManager statusManager = StatusManager.getManager();

        String statusLineMessage = p_Message;
        String statusHandlerMessage = p_Message;
        // For example, an IOException("disk full") shows just "disk full" on the status line.
        // StatusManager gets an empty message plus the exception, which carries the text itself.
        // If getMessage() is null, a null is passed to the status line.
        if (p_Throwable.isPresent()) {
          statusLineMessage = p_Throwable.get().getMessage();
          statusHandlerMessage = "";
        }

        switch (p_Type) {
          case ERROR:
            // Set the ui error management.
            if (statusLineManager.isPresent()) {
              statusLineManager.get().setMessage(ERROR_IMAGE, statusLineMessage);
            }
            // BLOCK asks StatusManager to show the status in a blocking dialog. ERROR and FATAL
            // both report at ERROR severity.
            statusManager.handle(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.Status.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", statusHandlerMessage,
                p_Throwable.orElse(null)),
                StatusManager.BLOCK);
            break;
          case FATAL:
            // Set the ui error management.
            if (statusLineManager.isPresent()) {
              statusLineManager.get().setMessage(ERROR_IMAGE, statusLineMessage);
            }
            statusManager.handle(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.Status.ERROR, "gov.pelvovio.jem.everview.dataviewer.app", statusHandlerMessage,
                p_Throwable.orElse(null)),
                StatusManager.BLOCK);
            break;
          // INFO messages go only to the status line and never to StatusManager.
          case INFO:
            // Set the info display.
            if (statusLineManager.isPresent()) {
              statusLineManager.get().setMessage(INFO_IMAGE, statusLineMessage);
            }
            break;
          case WARN:
            // Set the ui warn management.
            if (statusLineManager.isPresent()) {
              statusLineManager.get().setMessage(WARN_IMAGE, statusLineMessage);
            }
            statusManager.handle(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.Status.WARNING, "gov.pelvovio.jem.everview.dataviewer.app", statusHandlerMessage,
                p_Throwable.orElse(null)),
                StatusManager.BLOCK);
            break;
          default:
            // Do nothing.
        }

        // The timestamp and dirty flag are written after the display has been updated, which
        // starts the five-second countdown the scheduler checks.
        synchronized (Message.class) {
          s_LastMessageTime = System.currentTimeMillis();
          s_IsDirty = true;
        }
      }
    });

  }

}
