/*
 * Toolbar action whose presenter is a panel with a label and a combo box of java.util.logging
 * levels; picking a level sets it on every logger the LogManager knows at that moment. The
 * constructor builds the panel, preselects the current level of this class's logger and then
 * attaches the listener. The toolbar shows the panel returned by getToolbarPresenter instead of
 * calling performAction.
 */
package de.seldelia.idm.core.gui.toolbars;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * With lazy = false the platform creates a real instance of this class, so its own toolbar
 * presenter is the one that gets shown.
 */
@ActionID(category = "View", id = "de.seldelia.idm.core.gui.toolbars.ChangeLogLevelAction")
@ActionRegistration(displayName = "#ChangeLogLevelAction.name", lazy = false)
@ActionReference(path = "Toolbars/LogLevel", position = 100)
public class ChangeLogLevelAction extends CallableSystemAction {
	private static final Logger log = Logger.getLogger(ChangeLogLevelAction.class.getName());

	private final JPanel toolbarComponent = new JPanel(new BorderLayout());
	private final JLabel logLabel = new JLabel(NbBundle.getMessage(ChangeLogLevelAction.class,
			"ChangeLogLevelAction.logLevel"));
	private final JComboBox cmbBoxLogLevel;

	public ChangeLogLevelAction() {
		toolbarComponent.setOpaque(false);
		logLabel.setOpaque(false);

		// Each item is a Level object, so the selected item can be turned back into a Level
		// through its name.
		cmbBoxLogLevel = new JComboBox(new Level[] { Level.ALL, Level.FINE, Level.FINER, Level.FINEST, Level.CONFIG,
				Level.INFO, Level.WARNING, Level.SEVERE, Level.OFF });
		cmbBoxLogLevel.setPreferredSize(new Dimension(cmbBoxLogLevel.getPreferredSize().width, 20));
		// getLevel returns null when the level is inherited from a parent logger; INFO is then
		// preselected.
		Level currentLevel = log.getLevel();
		// The item is selected before the listener is attached, so building the action changes no
		// logger levels.
		cmbBoxLogLevel.setSelectedItem(currentLevel == null ? Level.INFO : currentLevel);
		cmbBoxLogLevel.setToolTipText(NbBundle.getMessage(ChangeLogLevelAction.class,
				"ChangeLogLevelAction.logLevel.tooltip"));

		cmbBoxLogLevel.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A change of selection fires DESELECTED for the old item and SELECTED for the new
				// one; acting only on SELECTED applies each change once.
				if (ItemEvent.SELECTED == e.getStateChange()) {
					Object selectedItem = cmbBoxLogLevel.getSelectedItem();
					if (selectedItem != null) {
						Level previousLevel = log.getLevel();
						Level selectedLevel = Level.parse(selectedItem.toString());
						// Only this class's logger is compared: a null previous level counts as
						// different, and if this logger already has the chosen level, no other
						// logger is touched.
						if (!selectedLevel.equals(previousLevel)) {
							log.log(Level.INFO, "Switching log level from ''{0}'' to ''{1}''", new Object[] { previousLevel, selectedLevel });
							LogManager logManager = LogManager.getLogManager();
							// Only loggers that exist now are changed; loggers created later keep
							// their configured or inherited level.
							Enumeration<String> loggerNames = logManager.getLoggerNames();
							while (loggerNames.hasMoreElements()) {
								String loggerName = loggerNames.nextElement();
								java.util.logging.Logger logger = logManager.getLogger(loggerName);
								// getLogger can return null for a name whose logger no longer
								// exists, so such names are skipped.
								if (logger != null) {
									logger.setLevel(selectedLevel);
								}
							}
						}
					}
				}
			}
		});
		
		toolbarComponent.add(logLabel, BorderLayout.WEST);
		toolbarComponent.add(cmbBoxLogLevel, BorderLayout.CENTER);
	}

	@Override
	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(ChangeLogLevelAction.class, "ChangeLogLevelAction.name");
	}

	@Override
	public Component getToolbarPresenter() {
		return toolbarComponent;
	}

	@Override
	public void performAction() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
