/*
 * Hands out the StartupManager held in a static field, so every Handler instance shares one
 * manager. setManager stores a manager only while none is held, so the first one stored is kept
 * and later calls are ignored.
 */
package gov.pelvovio.everview.internal.application;

import gov.pelvovio.jem.internal.manager.ManagerHandler;

public class Handler implements ManagerHandler<StartupManager> {
	private static StartupManager s_Manager = null;

	private static StartupManager getManager_s() {
		return s_Manager;
	}

	private static void setManager_s(StartupManager p_Manager) {
		s_Manager = p_Manager;
	}

	/**
	 * Constructor
	 */
	public Handler() {
		// intentionally empty
	}

	@Override
	public StartupManager getManager() {
		return getManager_s();
	}

	@Override
	public void setManager(StartupManager p_Manager) {
		if (getManager_s() == null)
			setManager_s(p_Manager);
	}
}
