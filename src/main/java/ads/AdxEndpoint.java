package ads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds a base path with "ps.adx" appended to it
 */
public final class AdxEndpoint {

    public String baseUrl;

    public AdxEndpoint(String baseUrl) {
        // A null base throws NullPointerException when its trailing slash is checked.
        this.baseUrl = baseUrl;
        // enforce trailing slash
        if (this.baseUrl.lastIndexOf("/") != this.baseUrl.length() - 1) {
            this.baseUrl += "/";
        }

        // A base with or without a trailing slash gives the same result, e.g. "a/b" and "a/b/"
        // both become "a/b/ps.adx".
        this.baseUrl += "ps.adx";

        new AtomicInteger(0);
        Executors.newFixedThreadPool(1);
    }
}
