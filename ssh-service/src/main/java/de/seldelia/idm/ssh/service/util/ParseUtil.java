package de.seldelia.idm.ssh.service.util;

/** This class parses the addresses of the SSH tunnels.
 * 
 * The string is assumed to be in the format: username:password@host:port
 *
 */
public class ParseUtil {

    /**
     * Fields persist between calls; each parse sets all of them.
     */
    private String user;
    private String password;
    private String host;
    private int port;

    /** Get the parts in an URL.
     * 
     * @param url String in the format user:password@host:port
     * @throws IllegalArgumentException The string does not describe an URL.
     */
    public void parseURLElements(String url) throws IllegalArgumentException {
        String tokens[];
        String[] userPart;
        String[] hostPart;
        String[] connectionParts;

        if (url.isEmpty() || !url.contains("@") || isProtocolURL(url)) {
            // Without a user part only http(s) URLs are accepted
            if (!isProtocolURL(url)) {
                throw new IllegalArgumentException("Neither a SSH-Connection- or HTTP(S)-URL: " + url);
            }
            tokens = url.split("//");
            user = null;
            password = null;
            port = 0;

            // for a http(s) url only host and port are taken; user info, a path or trailing '/' is left out
            connectionParts = tokens[1].split("/")[0].replaceFirst(".*@", "").split(":");
            host = connectionParts[0];
            // port does not need to be defined
            if (connectionParts.length > 1) {
                port = Integer.parseInt(connectionParts[1]);
            }
        } else {
            // For example, "u:p@h:2222" gives user u, password p, host h and port 2222, and "u@h"
            // gives password null and port 22. A user part with two or more colons also gives
            // password null. The host follows the last "@", so a password may contain one.
            tokens = url.split("@(?=[^@]*$)");
            userPart = tokens[0].split(":");
            hostPart = tokens[1].split(":");

            user = userPart[0];
            // Password does not need to be defined
            password = (userPart.length == 2)?userPart[1]:null;

            host = hostPart[0];
            // port does not need to be defined
            port = (hostPart.length == 2)?Integer.parseInt(hostPart[1]):22;
        }
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        // Always returns null whatever was parsed. Only getAsURL uses the stored password.
        return null;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }
    
    /**
     * Returns null without a host. A password appears only after a user, and the port is always
     * appended, e.g. "u:p@h:22" or "h:22".
     */
    public String getAsURL() {
        StringBuilder builder = new StringBuilder();
        
        if(!isValidURLPart(host)) {
            return null;
        }
        
        if(isValidURLPart(user)) {
            builder.append(user);
        }
        
        if(builder.length() > 0 && isValidURLPart(password)) {
            builder.append(":");
            builder.append(password);
        }
        
        if(builder.length() > 0) {
            builder.append("@");
        }
        
        builder.append(host);
        
        builder.append(":");
        builder.append(port);
        
        return builder.toString();
    }

    private static boolean isValidURLPart(String part) {
        return part!=null&&!part.isEmpty();
    }

    private static boolean isProtocolURL(String url) {
        return url != null && (url.contains("http://") || url.contains("https://"));
    }
}
