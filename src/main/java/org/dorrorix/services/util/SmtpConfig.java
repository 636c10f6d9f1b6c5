package org.dorrorix.services.util;

/**
 * Where and how to send mail: the SMTP host and port, SSL, and the user and password (none when
 * the user is empty).
 */
public class SmtpConfig {

    private final String host;
    private final int port;
    private final boolean ssl;
    private final String user;
    private final String password;

    public SmtpConfig(String host, int port, boolean ssl, String user, String password) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean hasUser() {
        return user != null && user.length() > 0;
    }
}
