package com.solrotix.radio.util;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * The app's HTTP client: a user agent, timeouts, and no redirect following, because callers read
 * 302 answers themselves. Only plain http is registered.
 */
@SuppressWarnings("deprecation")
public class EspnHttpClient extends CloseableHttpClient {

	private static final int TIMEOUT_MS = 20 * 1000;

	private final CloseableHttpClient mClient;

	private EspnHttpClient(CloseableHttpClient client) {
		mClient = client;
	}

	public static EspnHttpClient newInstance(String userAgent) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
				.setSocketTimeout(TIMEOUT_MS).setRedirectsEnabled(false).build();
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		return new EspnHttpClient(HttpClients.custom().setConnectionManager(manager)
				.setDefaultRequestConfig(config).setUserAgent(userAgent).disableRedirectHandling()
				.disableContentCompression().build());
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException {
		return mClient.execute(target, request, context);
	}

	@Override
	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
			// Nothing left to release
		}
	}

	@Override
	public HttpParams getParams() {
		return mClient.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return mClient.getConnectionManager();
	}
}
