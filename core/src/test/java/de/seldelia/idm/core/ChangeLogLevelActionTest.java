/*
 * Checks that picking a level in the toolbar's log-level combo box sets that level on a named
 * logger and on the root logger. The action is looked up through its toolbar shadow entry in the
 * configuration filesystem. The selection is made on the event thread through onEdt.
 */
package de.seldelia.idm.core;

import java.awt.Container;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;

import org.junit.Test;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.Presenter;

import static de.seldelia.idm.core.TestPlatform.onEdt;
import static org.junit.Assert.assertEquals;

/**
 * Picks a level in the log-level box of the toolbar.
 */
public class ChangeLogLevelActionTest {

    @Test
    public void choosingALevelSetsItOnTheLoggers() throws Exception {
        // Kept in a local variable so the logger whose level is checked stays reachable, since
        // LogManager holds loggers only weakly.
        Logger logger = Logger.getLogger("de.seldelia.idm.some.Caller");
        Presenter.Toolbar action = FileUtil.getConfigObject(
                "Toolbars/LogLevel/de-seldelia-idm-core-gui-toolbars-ChangeLogLevelAction.shadow", Presenter.Toolbar.class);
        // Finds the first JComboBox inside the toolbar presenter.
        JComboBox<?> levels = TestPlatform.find((Container) action.getToolbarPresenter(), JComboBox.class, null);
        onEdt(() -> {
            levels.setSelectedItem(Level.FINE);
            return null;
        });
        assertEquals(Level.FINE, logger.getLevel());
        assertEquals(Level.FINE, Logger.getLogger("").getLevel());
    }
}
