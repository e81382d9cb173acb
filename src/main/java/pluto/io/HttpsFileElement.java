/*
 * Fetches a file over HTTPS with the same flow as the HTTP element. getStream escapes spaces and
 * opens an HttpsURLConnection, retrying once after a one-second pause if connecting or reading the
 * status throws. It returns the body only for status 200 and turns other statuses into
 * IOExceptions that carry the URL. close disconnects the connection kept in m_client.
 */
package pluto.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsFileElement extends FileElement {
	private static final Logger log = LoggerFactory.getLogger(HttpsFileElement.class);
	private static final boolean INNER_DEBUG = false;

	/**
	 * The cast at each open throws ClassCastException when the URL does not yield an HTTPS
	 * connection.
	 */
	HttpsURLConnection m_client = null;

	protected HttpsFileElement() throws Exception {
		super();
	}

	public InputStream getStream() throws Exception {
		URL myURL = new URL(convertValidUrl(FileUrl.trim()));
		int __RESPONSE_CODE__ = 0;
		try {
			m_client = (HttpsURLConnection) myURL.openConnection();
			__RESPONSE_CODE__ = m_client.getResponseCode();
		} catch (Exception ignore) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			m_client = (HttpsURLConnection) myURL.openConnection();
			__RESPONSE_CODE__ = m_client.getResponseCode();
		}

		switch (__RESPONSE_CODE__) {
		case HttpURLConnection.HTTP_OK: // 200
			return m_client.getInputStream();
		case HttpURLConnection.HTTP_NOT_FOUND: // 404
			throw new IOException("HTTPS Status-Code 404: Not Found.=>".concat(FileUrl));
		case HttpURLConnection.HTTP_NOT_ACCEPTABLE: // 406
			throw new IOException("HTTPS Status-Code 406: Not Acceptable.=>".concat(FileUrl));
		case HttpURLConnection.HTTP_INTERNAL_ERROR: // 500
			throw new IOException("HTTPS Status-Code 500: Internal Server Error.=>".concat(FileUrl));
		case HttpURLConnection.HTTP_UNAVAILABLE: // 503
			throw new IOException("HTTPS Status-Code 503: Service Unavailable.=>".concat(FileUrl));
		case HttpURLConnection.HTTP_FORBIDDEN: // 403
			throw new IOException("HTTPS Status-Code 403: Forbidden.=>".concat(FileUrl));
		default:
			// Other statuses report the server's response message followed by the URL.
			throw new IOException(m_client.getResponseMessage().concat("=>").concat(FileUrl));
		}
	}

	public void close() {
		if (m_client != null) {
			try {
				m_client.disconnect();
			} catch (Exception ignore) {
			}
		}
	}

	protected static final String convertValidUrl(String url) {
		try {
			StringBuffer buffer = new StringBuffer(256);

			// only spaces are escaped
			buffer.append(url.replaceAll("\\ ", "%20"));

			// INNER_DEBUG is a false constant, so the converted URL is never logged here.
			if (INNER_DEBUG)
				if (log.isDebugEnabled())
					log.debug(buffer.toString());
			return buffer.toString();
		} catch (Throwable t) {
			log.error("Exception", t);
			return url;
		}
	}

}
