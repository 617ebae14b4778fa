/*
 * Intro action that opens the workbench preference dialog; the intro site and parameters are
 * ignored.
 */
package gov.pelvovio.everview.dataviewer.commands;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

/**
 * Opens up the EverVIEW preferences
 */
public class PreferencesIntroCommand implements IIntroAction {
    /** Class logger */
    private static final Logger log = Logger.getLogger(PreferencesIntroCommand.class);

    @Override
    public void run(final IIntroSite site, final Properties params) {
        // Show the preference dialog
        log.info("Opening preferences...");
        PreferenceDialog preferenceDialog = null;
        // All arguments are null, so no parent shell, preselected page, page filter or data is
        // given.
        preferenceDialog = PreferencesUtil.createPreferenceDialogOn(null, null, null, null);
        preferenceDialog.open();
    }
}
