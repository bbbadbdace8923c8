/*
 * Sends JSON requests over HttpURLConnection and decodes JSON replies. postPairing builds a small
 * device description and passes it to sendRequest. sendRequest configures the connection, streams
 * the UTF-8 body, picks the success or error stream by status code, and has readJson turn it into
 * a JSONObject wrapped in HttpResult. HTTPS connections use a socket factory built once from
 * TvApp.conscryptProvider and cached in a static field. When that provider is absent, the platform
 * default factory is kept.
 */
package app.pairing;

import android.os.Build;

import app.strumok.tv.TvApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.Provider;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiClient {
    /**
     * Used both to encode request bodies and to decode responses, so both directions are UTF-8.
     */
    public static final Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Filled lazily by getSslSocketFactory and then reused by every later HTTPS request.
     */
    public static SSLSocketFactory sslSocketFactory;

    /**
     * Synchronized so that concurrent first requests build only one context. Returns null when
     * there is no provider or when SSLContext setup throws. A failure is not cached, so the next
     * call tries again. Passing nulls to init selects the default key managers, trust managers and
     * random source.
     */
    public static synchronized SSLSocketFactory getSslSocketFactory() {
        Provider provider = TvApp.conscryptProvider;
        if (provider == null) {
            return null;
        } else if (sslSocketFactory != null) {
            return sslSocketFactory;
        } else {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS", provider);
                sslContext.init(null, null, null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch(Exception e) {
                return null;
            }
            return sslSocketFactory;
        }
    }

    public static HttpResult postPairing(String webViewVersion) throws IOException {
        JSONObject payload = new JSONObject();
        try {
            payload.put("app_version", "1.0.4");
            payload.put("sdk", Build.VERSION.SDK_INT);
            String model = Build.MODEL;
            // A null model becomes an empty string, and long values are cut to 80 characters. The
            // WebView version gets the same cap and is left out entirely when null.
            if (model == null) {
                model = "";
            } else if (model.length() > 80) {
                model = model.substring(0, 80);
            }
            payload.put("model", model);
            if (webViewVersion != null) {
                payload.put("webview", webViewVersion.length() > 80 ? webViewVersion.substring(0, 80) : webViewVersion);
            }
        } catch (JSONException e) {
            // payload never throws with these values
        }

        return sendRequest("POST", "https://service.example/api/public/tv/pairings", payload);
    }

    /**
     * Null arrives when getErrorStream has nothing to read and maps to an empty object, as do an
     * empty body and any text that is not a JSON object. The stream is always closed, and read
     * errors still propagate as IOException.
     */
    public static JSONObject readJson(InputStream in) throws IOException {
        if (in == null) {
            return new JSONObject();
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;

            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }

            return new JSONObject(new String(buffer.toByteArray(), utf8Charset));
        } catch (JSONException e) {
            return new JSONObject();
        } finally {
            in.close();
        }
    }

    public static HttpResult sendRequest(String method, String urlValue, JSONObject payload) throws IOException {
        URL url = new URL(urlValue);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            if (connection instanceof HttpsURLConnection) {
                SSLSocketFactory socketFactory = getSslSocketFactory();
                if (socketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                }
            }

            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "HomePowerTV/" + "1.0.4" + " (Android "
                    + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");

            if (payload != null) {
                byte[] body = payload.toString().getBytes(utf8Charset);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The declared length is the byte count of the UTF-8 encoding, not the character
                // count, so non-ASCII text in the payload still matches Content-Length.
                connection.setFixedLengthStreamingMode(body.length);

                OutputStream out = connection.getOutputStream();

                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int statusCode = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, because
            // getInputStream throws for them.
            InputStream body = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();

            return new HttpResult(statusCode, readJson(body));
        } finally {
            connection.disconnect();
        }
    }
}
