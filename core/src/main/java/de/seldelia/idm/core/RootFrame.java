/*
 * Builds the main window as a frame whose root pane paints a top-to-bottom gray gradient with a
 * grayed-out logo centered on it. The constructor reads the undecorated flag from module
 * preferences, installs the custom root pane and icon, then lays out an empty content pane and
 * packs it. init only constructs a frame and keeps no reference to it.
 */
package de.seldelia.idm.core;

import de.seldelia.idm.core.gui.navigation.api.AppearancePreferencesProvider;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.UIManager;

import org.jdesktop.layout.GroupLayout;
import org.openide.util.ImageUtilities;
import org.openide.util.NbPreferences;

public class RootFrame extends JFrame {

	private static final Image ICON = ImageUtilities.loadImage("de/seldelia/idm/core/icon.png");
	private static final Image LOGO = ImageUtilities.loadImage("de/seldelia/idm/core/seldelia_logo.png");
	private static final Image DISABLED_LOGO = ImageUtilities.createDisabledImage(LOGO);

	// background gradient colors
	private static final Color COLOR_1 = new Color(167, 169, 172);
	private static final Color COLOR_2 = UIManager.getColor("Panel.background");

	public RootFrame() {

		Preferences prefs = NbPreferences.forModule(AppearancePreferencesProvider.class);
		// This has to run before pack() makes the frame displayable; the flag defaults to false,
		// so the frame keeps its decorations unless the preference is set.
		this.setUndecorated(prefs.getBoolean("AppearancePreferencesProvider.frameUndecorated", false));
		this.setRootPane(new CustomRootPane());
		this.setName("NbMainWindow");
		this.setIconImage(ICON);
		initComponents();
	}

	static void init() {

		new RootFrame();
	}

	private void initComponents() {

		// Closing this window exits the whole JVM.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Each axis takes minimum 0, preferred 400 or 300, and maximum Short.MAX_VALUE, so pack()
		// gives a 400x300 content area that can still grow.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(0, 400, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(0, 300, Short.MAX_VALUE));
		pack();
	}

	private class CustomRootPane extends JRootPane {

		/**
		 * The logo is centered by subtracting half its size from half the pane's size, so an
		 * 800x600 pane with a 200x100 logo draws it at (300, 250).
		 */
		@Override
		public void paintComponent(Graphics g) {

			Graphics2D g2d = (Graphics2D) g;
			// The paint is rebuilt on every repaint from the current height, so the gradient
			// stretches with the window.
			GradientPaint p = new GradientPaint(0, 0, COLOR_1, 0, getHeight(), COLOR_2);
			g2d.setPaint(p);
			// fill gradient
			g2d.fillRect(0, 0, getWidth(), getHeight());
			// draw logo
			g2d.drawImage(DISABLED_LOGO, getWidth() / 2 - DISABLED_LOGO.getWidth(null) / 2,
					getHeight() / 2 - DISABLED_LOGO.getHeight(null) / 2, null);
		}
	}
}
