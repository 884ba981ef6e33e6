/*
 * Hands URLs to the desktop instead of the platform's built-in displayer. nbdocs URLs are copied
 * into a temporary file that is opened with the system's default application, mailto URLs go to
 * the mail client, and any other URL goes to the browser. When no desktop is available, when no
 * matching desktop action is supported, or when a step throws, it logs and shows the URL in an
 * HtmlBrowser inside a new frame.
 */
package de.seldelia.idm.core.gui.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.openide.awt.HtmlBrowser;
import org.openide.util.lookup.ServiceProvider;

/**
 * supersedes makes the lookup return this displayer in place of the named default registration.
 */
@ServiceProvider(service = HtmlBrowser.URLDisplayer.class, supersedes = "org.netbeans.core.NbURLDisplayer")
public class ExternalURLDisplayer extends HtmlBrowser.URLDisplayer {
	private static final Logger log = Logger.getLogger(ExternalURLDisplayer.class.getName());

	@Override
	public void showURL(URL url) {
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop desktop = Desktop.getDesktop();
				String protocol = url.getProtocol();
				// nbdocs content can only be reached through the platform's URL handler, so it is
				// copied to a real file that an outside application can open.
				if (protocol.equalsIgnoreCase("nbdocs") && desktop.isSupported(Desktop.Action.OPEN)) {
					String ext = "";
					String urlFilePart = url.getFile();
					int start = StringUtils.lastIndexOf(urlFilePart, "/");
					if (start == -1) {
						start = 0;
					}
					int end = StringUtils.lastIndexOf(urlFilePart, ".");
					if (end == -1) {
						end = urlFilePart.length() - 1;
					}
					String filename = StringUtils.substring(urlFilePart, start, end);
					// The part from the last dot to the end, for example ".pdf", becomes the temp
					// file's suffix, so the opened file keeps its type.
					if (end != urlFilePart.length() - 1) {
						start = end;
						end = urlFilePart.length();
						ext = StringUtils.substring(urlFilePart, start, end);
					}
					File file = File.createTempFile(filename + "_", ext);
					// The copy is deleted only when the JVM exits, not when the outside
					// application closes it.
					file.deleteOnExit();
					FileUtils.copyURLToFile(url, file);
					log.log(Level.INFO, "File path: {0}", file.getAbsolutePath());
					desktop.open(file);
					return;
				}
				if (protocol.equalsIgnoreCase("mailto") && desktop.isSupported(Desktop.Action.MAIL)) {
					desktop.mail(url.toURI());
					return;
				}
				// Every other protocol ends up here, including nbdocs and mailto URLs whose
				// desktop action is unsupported.
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
					desktop.browse(url.toURI());
					return;
				}
			} catch (Exception ex) {
				// Exceptions are only logged; control then falls through to the built-in browser.
				log.log(Level.WARNING, "Showing URL '" + url.toString() + "' runs into", ex);
			}
		}
		log.log(Level.WARNING, "Failed to open URL ''{0}'', will try fallback implementation ...", url.toString());
		// fallback
		HtmlBrowser browser = new HtmlBrowser();
		browser.setURL(url);
		JFrame frame = new JFrame();
		// DISPOSE_ON_CLOSE frees only this window when it is closed and leaves the application
		// running.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(browser);
		frame.pack();
		frame.setVisible(true);
	}

}
