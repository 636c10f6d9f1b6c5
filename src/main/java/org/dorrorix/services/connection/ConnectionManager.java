package org.dorrorix.services.connection;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The program's pool of HTTP connections to the repositories and other outside servers: one
 * shared client, closed by the shutdown listeners.
 */
public final class ConnectionManager {

    private static final Log logger = LogFactory.getLog(ConnectionManager.class);
    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private static final int MAX_CONNECTIONS = 50;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

    private CloseableHttpClient httpClient;

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /** The shared client; a new pool is made when the last one was shut down. */
    public synchronized CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
            pool.setMaxTotal(MAX_CONNECTIONS);
            pool.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
            httpClient = HttpClients.custom().setConnectionManager(pool).build();
        }
        return httpClient;
    }

    /** Closes the pool's connections. */
    public synchronized void shutDown() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                logger.warn("Error closing the HTTP connections", e);
            }
            httpClient = null;
        }
    }
}
