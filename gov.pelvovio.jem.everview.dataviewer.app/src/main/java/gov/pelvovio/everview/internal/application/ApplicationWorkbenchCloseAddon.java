package gov.pelvovio.everview.internal.application;

import gov.pelvovio.everview.dataviewer.util.Debug;
import gov.pelvovio.everview.dataviewer.util.Extensions;
import gov.pelvovio.everview.internal.constants.SignalType;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.osgi.service.event.Event;

import ucar.nc2.dataset.NetcdfDataset;

/**
 * Installs a close handler on every top-level window of the e4 application model once the
 * application signals that startup is complete. Each handler signals PRE_SHUTDOWN to extensions,
 * shuts down NetcdfDataset, then asks the workbench to close and returns that result as whether
 * the window may close. The three injected fields are optional, so registration is skipped unless
 * all of them were injected by the time the event arrives. Only windows present at that moment
 * receive a handler.
 */
public class ApplicationWorkbenchCloseAddon
{

	private static final Logger log = Logger.getLogger(ApplicationWorkbenchCloseAddon.class);
	
	@Inject
	@Optional
	MApplication m_Application;

	@Inject
	@Optional
	EPartService m_PartService;

	@Inject
	@Optional
	IWorkbench m_Workbench;

	private static void registerCloseHandler(
		final EPartService partService,
		final IWorkbench workbench,
		final MApplication app)
	{
		for(MWindow window : app.getChildren()) {

			IWindowCloseHandler closeHandler = new IWindowCloseHandler() {

				public boolean close(MWindow window) {

					if(Debug.debug()) {
						log.info("EverVIEW preShutdown.");
					}

					Extensions.notify(SignalType.PRE_SHUTDOWN);
					NetcdfDataset.shutdown();

					return (workbench).close();
				}
			};

			window.getContext().set(IWindowCloseHandler.class, closeHandler);
		}
	}

	@Inject
	@Optional
	private void subscribeApplicationCompleted(@UIEventTopic("org/eclipse/e4/ui/LifeCycle/appStartupComplete") Event event)
	{
		if(m_Application != null
			&& m_PartService != null
			&& m_Workbench != null)
		{
			registerCloseHandler(m_PartService, m_Workbench, m_Application);
		}
	}
}
