package de.ZendeDor.Remote.daap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET requests to the library, with the headers a DACP remote sends.
 */
public class RequestHelper {

	/**
	 * Sends a GET request and returns the body.
	 *
	 * @param url the absolute url (request base, path and query)
	 * @param keepalive keep the connection open for the next request
	 * @param timeout read timeout in ms; 0 waits without limit (long polls)
	 * @return the body bytes (empty for 204)
	 * @throws IOException on connection failure or an answer other than 2xx
	 */
	public static byte[] request(String url, boolean keepalive, int timeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout > 0 ? timeout : 10000);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			connection.setRequestProperty("Viewer-Only-Client", "1");
			connection.setRequestProperty("Client-DAAP-Version", "3.10");
			connection.setRequestProperty("Accept-Encoding", "identity");
			if (!keepalive) connection.setRequestProperty("Connection", "close");
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (code != 204) {
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
				in.close();
			}
			return body.toByteArray();
		} finally {
			if (!keepalive) connection.disconnect();
		}
	}

	/** As request, parsed with ResponseParser. */
	public static Response requestParsed(String url, boolean keepalive, int timeout) throws IOException {
		return ResponseParser.performParse(request(url, keepalive, timeout));
	}
}
