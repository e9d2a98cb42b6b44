package com.valsalia.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Makes HTTP clients that several threads may share.
 */
public class HttpClientFactory {

    /**
     * Returns a new DefaultHttpClient on a pooling connection manager, so the page threads of one
     * source can run their requests through it at the same time.
     */
    public static DefaultHttpClient getClient() {
        // Each call builds a new client with its own pool; threads share connections only by using
        // one returned client.
        return new DefaultHttpClient(new PoolingClientConnectionManager());
    }
}
