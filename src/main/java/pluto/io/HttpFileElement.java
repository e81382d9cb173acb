/*
 * Fetches a file over HTTP for the protocol table in FileElement. getStream escapes spaces in the
 * URL and opens a connection. If opening it or reading the status throws, it retries once after a
 * one-second pause. It returns the body only for status 200 and keeps the connection in m_client
 * so that close can disconnect it.
 */
package pluto.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpFileElement extends FileElement {
	private static final Logger log = LoggerFactory.getLogger(HttpFileElement.class);

  /**
   * Each getStream call replaces this, so close only disconnects the most recent connection.
   */
  HttpURLConnection m_client = null;

  protected HttpFileElement() throws Exception {
    super();
  }

  public InputStream getStream() throws Exception {
		URL myURL = new URL(convertValidUrl(FileUrl.trim()));
		int __RESPONSE_CODE__ = 0;
		try {
			m_client = (HttpURLConnection) myURL.openConnection();
			__RESPONSE_CODE__ = m_client.getResponseCode();
		} catch (Exception ignore) {
			try { Thread.sleep(1000); } catch (Exception e) {}
			m_client = (HttpURLConnection) myURL.openConnection();
			__RESPONSE_CODE__ = m_client.getResponseCode();
		}
		switch (__RESPONSE_CODE__) {
		case HttpURLConnection.HTTP_OK: // 200
			return m_client.getInputStream();
		case HttpURLConnection.HTTP_NOT_FOUND: // 404
			throw new IOException("HTTP Status-Code 404: Not Found.=>".concat(FileUrl));
		case HttpURLConnection.HTTP_NOT_ACCEPTABLE: // 406
			throw new IOException("HTTP Status-Code 406: Not Acceptable.=>".concat(FileUrl));
		case HttpURLConnection.HTTP_INTERNAL_ERROR: // 500
			throw new IOException("HTTP Status-Code 500: Internal Server Error.=>".concat(FileUrl));
		case HttpURLConnection.HTTP_UNAVAILABLE: // 503
			throw new IOException("HTTP Status-Code 503: Service Unavailable.=>".concat(FileUrl));
		case HttpURLConnection.HTTP_FORBIDDEN: // 403
			throw new IOException("HTTP Status-Code 403: Forbidden.=>".concat(FileUrl));
		default:
			// String.valueOf turns a null response message into the text 'null'.
			throw new IOException(String.valueOf(m_client.getResponseMessage()).concat("=>").concat(FileUrl));
		}
  }

  
  public void close() {
    if (m_client != null) {
      try {
        m_client.disconnect();
      } catch(Exception ignore) {}
    }
  }

  protected static final String convertValidUrl(String url) {
		try {
			StringBuffer buffer = new StringBuffer(256);

			// only spaces are escaped
			buffer.append(url.replaceAll("\\ ", "%20"));

			if (log.isDebugEnabled())
				log.debug(buffer.toString());
			return buffer.toString();
		} catch (Throwable t) {
			log.error("error", t);
			return url;
		}
	}

}
