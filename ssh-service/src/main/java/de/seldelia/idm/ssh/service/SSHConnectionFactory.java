package de.seldelia.idm.ssh.service;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.seldelia.infoman.remote.InfomanRAS;
import de.seldelia.infoman.remote.util.TempFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Utility class to build instances of {@link InfomanRAS}
 */
public final class SSHConnectionFactory {
	
	private static final Logger log = Logger.getLogger(SSHConnectionFactory.class.getName());
	/**
	 * Default timeout for file transfer process
	 */
	public static final int DEFAULT_SSH_TRANSFER_TIMEOUT = 120000; // 2 minutes
	/**
	 * Default timeout for session connects
	 */
	public static final int DEFAULT_SSH_TIMEOUT = 60000; // 1 minute
	
	/**
	 * @param	url	Connection URL
	 * @return	{@link InfomanRAS} instance
	 */
	public static InfomanRAS createDefaultInfomanRAS(String url) {
		// Each call builds its own user info object, so the display URL and type set below are
		// never shared between instances.
		MySSHUserInfo userInfo = new MySSHUserInfo();

		InfomanRAS ras = new InfomanRAS();
		ras.setUserInfo(userInfo);
		// Connecting uses 60000 ms (one minute); the general and transfer timeouts use 120000 ms
		// (two minutes).
		ras.setConnectingTimeout(DEFAULT_SSH_TIMEOUT);
		ras.setTimeout(DEFAULT_SSH_TRANSFER_TIMEOUT);
		ras.setTransferTimeout(DEFAULT_SSH_TRANSFER_TIMEOUT);
		// With a null URL, neither the instance nor the user info gets a target here.
		if (url != null) {
			ras.setURL(url);
			//Also set URL in UserInfo object; it is used for display purposes only
			userInfo.setConnetingToUrl(url);
			userInfo.setType(0);
		}
		
		List<InputStream> privKeys = SSHConnection.getDefaultPrivateKeys();
		// A key that fails to load is logged and skipped, so the instance is still returned with
		// the remaining keys.
		for (InputStream privKey : privKeys) {
			try {
				ras.addPrivateKey(privKey);
			} catch (IOException ex) {
				log.log(Level.WARNING, "Couldn't add private key file", ex);
			}
		}

		//If no default known_hosts file exists, create a new empty one
		if (!SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.exists()) {
			try {
				// createNewFile returns false if the file appeared in the meantime and throws if
				// the parent directory is missing; both cases fall through to FileUtils.touch,
				// which also creates parent directories.
				if (!SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.createNewFile()) {
					throw new IOException("Failed to create known hosts file: " + SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.getAbsolutePath());
				}
			} catch (Exception ex) {
				try {
					FileUtils.touch(SSHConnection.DEFAULT_KNOWN_HOSTS_FILE);
				} catch (Exception ex2) {
					log.log(Level.WARNING, "Couldn't create known_hosts file", ex2);
				}
			}
		}
		//If known_hosts file was there all the time or successfully created by us, we can now set the path
		if (SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.exists()) {
			try {
				ras.setKnownHosts(SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.getAbsolutePath());
			} catch (IOException ex) {
				log.log(Level.WARNING, "Couldn't set known_hosts file", ex);
			}
		}

		//Create and set temporary directory
		try {
			// A temp directory that cannot be created is only logged, and this method then sets no
			// local target directory.
			File tmpDir = TempFileUtil.createTempDir("infomanLocal");
			ras.setLocalTargetDir(tmpDir.getAbsolutePath());
		} catch (IOException ex) {
			log.log(Level.WARNING, "Could not create temporary SSH target directory", ex);
		}
		
		// Every setup failure above is only logged, so the caller always gets an instance,
		// possibly without keys, known hosts or temp directory.
		return ras;
	}
	
	/**
	 * @param	username	User name for the session
	 * @param	host	Host for the session
	 * @param	port	Port to connect to
	 * @return	{@link Session} instance
	 */
	public static Session createDefaultSession(String username, String host, int port) throws IOException {
		try {
			MySSHUserInfo userInfo = new MySSHUserInfo();
			userInfo.reInit();
			userInfo.setConnetingToUrl(username + "@" + host + ":" + port);
			userInfo.setType(2);

			JSch jsch = new JSch();
			Session session = jsch.getSession(username, host, port);

			// "ask" makes JSch consult the user info object for unknown or changed host keys
			// instead of deciding on its own.
			session.setConfig("StrictHostKeyChecking", "ask");
			session.setUserInfo(userInfo);
			session.setPassword(userInfo.getPassword());
			
			List<InputStream> privKeys = SSHConnection.getDefaultPrivateKeys();
			for (InputStream privKey : privKeys) {
				try {
					SSHConnectionFactory.addPrivateKey(jsch, new InputStreamReader(privKey));
				} catch (IOException ex) {
					log.log(Level.WARNING, "Couldn't add private key file", ex);
				}
			}

			//If no default known_hosts file exists, create a new empty one
			if (!SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.exists()) {
				try {
					if (!SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.createNewFile()) {
						throw new IOException("Failed to create known hosts file: " + SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.getAbsolutePath());
					}
				} catch (Exception ex) {
					try {
						FileUtils.touch(SSHConnection.DEFAULT_KNOWN_HOSTS_FILE);
					} catch (Exception ex2) {
						log.log(Level.WARNING, "Couldn't create known_hosts file", ex2);
					}
				}
			}
			//If known_hosts file was there all the time or successfully created by us, we can now set the path
			if (SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.exists()) {
				try {
					// The session already exists, but JSch reads the known hosts of its JSch
					// instance only at connect, so setting them here still takes effect.
					jsch.setKnownHosts(SSHConnection.DEFAULT_KNOWN_HOSTS_FILE.getAbsolutePath());
				} catch (JSchException ex) {
					log.log(Level.WARNING, "Couldn't set known_hosts file", ex);
				}
			}
			
			session.connect(DEFAULT_SSH_TIMEOUT);
			return session;
		} catch (Exception ex) {
			// Every failure, including JSchException, runtime exceptions and a rejected host key,
			// reaches the caller as one IOException with the cause kept.
			throw new IOException(ex);
		}
	}
	
	/**
	 * Reads the whole key text line by line, joins the lines with "\n" and registers the result
	 * with JSch; read errors are rethrown as IOException.
	 */
	private static void addPrivateKey(JSch jsch, Reader reader) throws IOException {
		BufferedReader br = null;
		String privateKey = "";
		try {
			br = new BufferedReader(reader);
				while (br.ready()) {
				privateKey += br.readLine() + "\n";
			}
		} catch (IOException ex) {
			privateKey = null;
			throw new IOException(ex);
		} finally {
			// Close errors are swallowed so they cannot replace the read result or the original
			// exception.
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignore) {
					//ignore
				}
			}
		}
		
		if (privateKey != null) {
			try {
					jsch.addIdentity(reader + "", privateKey.getBytes(), null, "".getBytes());
			} catch (JSchException ex) {
				// A key JSch rejects surfaces as IOException, which the caller logs before moving
				// on to the next key.
				throw new IOException(ex);
			}
		}
	}
}
