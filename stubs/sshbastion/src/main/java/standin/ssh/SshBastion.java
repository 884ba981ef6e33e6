/* Stand-in for an SSH bastion host: an Apache MINA SSHD server on the loopback address that accepts one
 * user and password (optionally also keys) and allows TCP port forwarding, so that the program can reach
 * a server through it. */
package standin.ssh;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public final class SshBastion {

    private SshBastion() {
    }

    /**
     * Starts the bastion.
     *
     * @param port the loopback port, 0 for a free one
     * @param user the user allowed to log in
     * @param password his password
     * @param hostKey the file holding the host key (made when missing)
     * @return the running server; {@code getPort()} tells its port
     */
    public static SshServer start(int port, String user, String password, Path hostKey) throws IOException {
        return start(port, user, password, hostKey, null);
    }

    /**
     * Starts the bastion; the user may also log in with a key of the given file.
     *
     * @param authorizedKeys an OpenSSH authorized_keys file, or null for password login only
     */
    public static SshServer start(int port, String user, String password, Path hostKey, Path authorizedKeys)
            throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        if (authorizedKeys != null) {
            AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(authorizedKeys);
            server.setPublickeyAuthenticator((name, key, session) -> user.equals(name) && keys.authenticate(name, key, session));
        }
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
        server.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
        return server;
    }

    /**
     * Arguments: port, user, password, host key file, authorized_keys file; defaults 2222, efm, efm,
     * ssh-bastion-hostkey.ser, none.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2222;
        String user = args.length > 1 ? args[1] : "efm";
        String password = args.length > 2 ? args[2] : "efm";
        Path hostKey = Paths.get(args.length > 3 ? args[3] : "ssh-bastion-hostkey.ser");
        SshServer server = start(port, user, password, hostKey, args.length > 4 ? Paths.get(args[4]) : null);
        System.out.println("SSH bastion listening on 127.0.0.1:" + server.getPort() + " for user " + user);
        Thread.currentThread().join();
    }
}
