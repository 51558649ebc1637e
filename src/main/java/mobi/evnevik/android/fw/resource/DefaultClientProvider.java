/*
 * Gives callers such as HttpHitSender a new Apache DefaultHttpClient on every createClient call,
 * so no client is shared between hits.
 */
package mobi.evnevik.android.fw.resource;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

class DefaultClientProvider implements HttpClientProvider {
	final HitDispatcher dispatcher;

	DefaultClientProvider(HitDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public HttpClient createClient() {
		return new DefaultHttpClient();
	}
}
