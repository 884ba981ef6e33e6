/* Stand-in for an EFM server (version 4.6 and later) as the program's 4.6+ adapter reaches it: the
 * version service, the XML-RPC login, and the REST services below /admin and /datasync, answered
 * from an in-memory model (Model) on the loopback address, plain http. Also for a 4.0-4.4 server (as
 * the 4.0-4.4 adapter reaches it): its XML-RPC unit tree and map calls, the push and replay streams
 * (PushArea, MapModel), and the devices reporting positions (DeviceArea). */
package standin.efm;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server. Each area of the HTTP interface is one handler; REST paths need HTTP Basic
 * authentication (401 with a challenge without it), the servlet paths take the credentials as
 * parameters.
 */
public final class EfmServer {

    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Model model;

    private EfmServer(HttpServer http, Model model) {
        this.http = http;
        this.model = model;
    }

    /**
     * Starts the stand-in on the loopback address.
     *
     * @param port the port, 0 for a free one
     */
    public static EfmServer start(int port, Model model) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        EfmServer server = new EfmServer(http, model);
        BasicAuthenticator basic = new BasicAuthenticator("EFM") {
            @Override
            public boolean checkCredentials(String user, String password) {
                Model.User found = model.authenticate(user, password);
                return found != null && !found.blocked;
            }
        };
        http.createContext("/admin", new AdminArea(model)).setAuthenticator(basic);
        http.createContext("/datasync", new DatasyncArea(model)).setAuthenticator(basic);
        http.createContext("/datain/simpleXML-RPC", new RpcArea(model));
        http.createContext("/standin", new StandinArea(model));
        http.createContext("/datain", new PushArea(model));
        http.createContext("/standin/device", new DeviceArea(model));
        http.createContext("/standin/tasks", new StandinTaskArea(model));
        http.setExecutor(server.threads);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public Model getModel() {
        return model;
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /**
     * Arguments: port, reported version, user, password; defaults 8080, 4.9.0, admin, admin.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String version = args.length > 1 ? args[1] : "4.9.0";
        String user = args.length > 2 ? args[2] : "admin";
        String password = args.length > 3 ? args[3] : "admin";
        EfmServer server = start(port, new Model(version, user, password));
        System.out.println("EFM server stand-in " + version + " on http://localhost:" + server.getPort()
                + " for user " + user);
        System.out.print(server.getModel().describeUnits());
    }
}
