package mobi.evnevik.android.fw.resource;

import org.apache.http.client.HttpClient;

/**
 * Provides an HTTP client.
 */
public interface HttpClientProvider {

    /**
     * Create an HTTP client.
     */
    HttpClient createClient();

}
