/*
 * Sends one hit as a form-encoded UTF-8 POST, using an Apache HttpClient taken fresh from the
 * provider for each hit. sendHit resolves the destination, builds the body with HitEncoder and
 * rejects oversized bodies, then wraps the status, body and elapsed time in a HitResponse. An
 * IOException becomes a HitResponse carrying an error description. A missing URL, empty or
 * oversized body, or protocol error returns null.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Locale;

import mobi.evnevik.android.fw.stat.CommonUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class HttpHitSender implements HitSender {

	private final HttpClientProvider clientProvider;
	private final String userAgent;
	private final Context context;
	private ExceptionDescriber exceptionDescriber;

	HttpHitSender(HttpClientProvider clientProvider, Context context) {
		this.context = context.getApplicationContext();
		// The user agent is built once per sender from the platform release, default locale, model
		// and build id, so a later locale change does not alter it.
		this.userAgent =
			buildUserAgent("TCUtility", "2.0", 
					Build.VERSION.RELEASE, 
					CommonUtils.formatLocale(Locale.getDefault()),
					Build.MODEL, Build.ID);
		this.clientProvider = clientProvider;

		exceptionDescriber = new ExceptionTracker(context,
				new ArrayList<String>());
	}

	@Override
	public boolean isEnabled() {
		return HitUtils.isNetworkAvailable(context);
	}

	public HttpHitSender(HitFactory dispatcher, HttpClientProvider clientProvider, Context context) {
		this(clientProvider, context);
	}

	/**
	 * Returns null for an empty body or an unsupported charset, and sendHit treats null as nothing
	 * to send.
	 */
	private HttpEntityEnclosingRequest createRequest(String params, String path) {
		HttpEntityEnclosingRequest request = null;
		if (TextUtils.isEmpty(params)) {
			DebugLog.warning("Empty hit, discarding.");
			return request;
		}
		request = new BasicHttpEntityEnclosingRequest("POST", path);

		try {
			StringEntity re = new StringEntity(params, "UTF-8");
			re.setContentType("application/x-www-form-urlencoded");
			request.setEntity(re);
		} catch (UnsupportedCharsetException e) {
			DebugLog.warning("Encoding error, discarding hit");
			return null;
		}
		request.addHeader("User-Agent", userAgent);
		return request;
	}

	/**
	 * Returns null when the hit has no URL or it cannot be parsed. When the system property is
	 * set, the hit URL's path and query are resolved against it, so only scheme, host and port
	 * change. A malformed property value leaves the parsed hit URL as it was, because the first
	 * parse already assigned it.
	 */
	private static URL parseUrl(final HitData h) {
		URL url = null;

		if (!TextUtils.isEmpty(h.getUrl())) {
			try {
				url = new URL(h.getUrl());
				// -Devnevik.server=http://host:port sends every hit there, on the same path.
				String server = System.getProperty("evnevik.server");
				if (!TextUtils.isEmpty(server)) {
					url = new URL(new URL(server), url.getFile());
				}
			} catch (MalformedURLException malformedUrl) {
				// Hit destination is left empty.
			}
		}

		return url;
	}

	String buildUserAgent(String product, String version,
			String androidVersion, String language, String model,
			String androidBuild) {
		return String.format("%s/%s (Linux; U; Android %s; %s; %s Build/%s)",
				product, version, androidVersion, language, model, androidBuild);
	}

	@Override
	public HitResult sendHit(HitData h) {
		HitResponse result = null;
		final HttpClient client = clientProvider.createClient();

		final URL url = parseUrl(h);
		if (url == null) {
			if (DebugLog.isEnabled()) {
				DebugLog.printWarning("No destination: discarding hit: " + h.getParams());
			} else {
				DebugLog.printWarning("No destination: discarding hit.");
			}
		} else {
			final HttpHost httpHost = new HttpHost(url.getHost(), url.getPort(),
					url.getProtocol());

			String path = url.getPath();
			// An empty stored query gives an empty body, which createRequest then discards.
			String params = TextUtils.isEmpty(h.getParams()) ? "" : HitEncoder.buildParams(context, h,
					System.currentTimeMillis());
			final String hitType = h.getHitType();

			final HttpEntityEnclosingRequest request = createRequest(params, path);

			if (request != null) {
				request.addHeader("Host", httpHost.toHostString());

				DebugLog.debug("Params length: " + params.length());
				HitUtils.logRequest(DebugLog.isEnabled(), request);

				// The limits count characters of the encoded body: app hits may carry up to 65536
				// and all other types up to 8192. A longer body is dropped and null is returned.
				if ("app".equals(hitType)
						&& params.length() > 65536) {
					DebugLog.warning("Hit(app) too long (> 65536 bytes)--not sent");
				} else if (!"app".equals(hitType)
						&& params.length() > 8192) {
					DebugLog.warning("Hit(other) too long (> 8192 bytes)--not sent");
				} else {
					try {
						// The timing uses the monotonic elapsedRealtime clock, so wall-clock
						// changes cannot distort it. It spans execute up to reading the status,
						// not the body read.
						long start = SystemClock.elapsedRealtime();
						HttpResponse response = client.execute(httpHost,
								request);
						int status = response.getStatusLine().getStatusCode();
						long delta = SystemClock.elapsedRealtime() - start;
						DebugLog.info("Status code: " + status);
						HttpEntity entity = response.getEntity();
						DebugLog.info("resp length: "
								+ (entity == null ? 0 : entity.getContentLength()));
						InputStream inputStream = entity == null ? null : entity.getContent();
						String responseText;
						// The stream is closed in finally so that a failed read still releases it.
						try {
							responseText = inputStream == null ? "" : CommonUtils.readStream(inputStream);
						} finally {
							CommonUtils.closeQuietly(inputStream);
						}
						result = new HitResponse(status, responseText, url.toString(), hitType);
						result.setInteractionTime(delta);
					} catch (ClientProtocolException e) {
						DebugLog.warning("ClientProtocolException sending hit; discarding hit...");
					} catch (IOException e) {
						// A network or server failure.
						DebugLog.warning("Exception sending hit: "
								+ e.getClass().getSimpleName());
						String name = Thread.currentThread().getName();
						String exception = exceptionDescriber.describeException(name, e);
						// The error constructor makes getStatusCode report -1, and the interaction
						// time is reset to -1, so this response never counts as a success.
						result = new HitResponse(exception, url.toString(), hitType);
						result.setInteractionTime(-1);
						DebugLog.warning(exception);
					}
				}
			}
		}
		return result;
	}
}
