/*
 * Checks that the default URL displayer is the program's ExternalURLDisplayer, and then asks it to
 * show a page served on loopback. The test passes once any browser requests the page within 20
 * seconds.
 */
package de.seldelia.idm.core;

import com.sun.net.httpserver.HttpServer;

import de.seldelia.idm.core.gui.util.ExternalURLDisplayer;

import java.awt.EventQueue;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.openide.awt.HtmlBrowser;

import static org.junit.Assert.assertTrue;

/**
 * Shows a web page the way help links and the server actions do.
 */
public class URLDisplayerTest {

    @Test
    public void theProgramsDisplayerShowsThePage() throws Exception {
        HtmlBrowser.URLDisplayer displayer = HtmlBrowser.URLDisplayer.getDefault();
        assertTrue("supersedes the platform's", displayer instanceof ExternalURLDisplayer);

        CountDownLatch asked = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A fresh server on a free loopback port, so the request can only come from the displayer.
        server.createContext("/page.html", exchange -> {
            byte[] page = "<html><body>IDM</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            // Counts down after the reply is sent, marking that the page was requested.
            asked.countDown();
        });
        server.start();
        try {
            URL page = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html");
            // showURL is called on the EDT and may return before any browser has loaded the page,
            // hence the latch.
            EventQueue.invokeAndWait(() -> displayer.showURL(page));
            assertTrue("a browser, the system's or the internal one, loaded the page", asked.await(20, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
