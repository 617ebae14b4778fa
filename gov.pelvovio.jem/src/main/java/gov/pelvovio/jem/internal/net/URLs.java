package gov.pelvovio.jem.internal.net;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

/**
 * URL helpers.
 */
public final class URLs {

    /**
     * Connect and read timeout of an accessibility check, in milliseconds.
     */
    public static final int TIMEOUT_MILLIS = 10000;

    private static final Logger s_Log = Logger.getLogger(URLs.class);

    private URLs() {
    }

    /**
     * Whether the resource can be reached: an HTTP(S) URL must answer with a status below 400, any
     * other URL must open for reading. Network failures and timeouts give false.
     */
    public static boolean isAccessible(URL p_URL) {
        checkNotNull(p_URL, "URL cannot be null.");
        URLConnection connection = null;
        try {
            connection = p_URL.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                int code = http.getResponseCode();
                return code > 0 && code < 400;
            }
            try (InputStream stream = connection.getInputStream()) {
                return stream != null;
            }
        } catch (IOException | RuntimeException e) {
            s_Log.debug(String.format("%s is not accessible: %s", p_URL, e.getMessage()));
            return false;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Whether the resource named by the URL text can be reached.
     *
     * @throws MalformedURLException when the text is not a URL
     */
    public static boolean isAccessible(String p_URL) throws IOException {
        checkNotNull(p_URL, "URL cannot be null.");
        return isAccessible(new URL(p_URL));
    }
}
