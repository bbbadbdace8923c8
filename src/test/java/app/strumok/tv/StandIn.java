package app.strumok.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.pairing.StationPrefs;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import station.StationService;

/** Test helpers: the in-process stand-in of stubs/ and the main looper. */
final class StandIn {
    static StationService service;

    static StationService service() throws Exception {
        if (service == null) {
            service = StationService.start(System.getProperty("javax.net.ssl.trustStore"),
                    System.getProperty("javax.net.ssl.trustStorePassword"));
        }
        return service;
    }

    static void stop() {
        service.stop();
        service = null;
    }

    /** Links a new station on the stand-in, as a person does, and saves it as the app does; gives its data_url. */
    static String saveStation(String name) throws Exception {
        JSONObject pairing = new JSONObject(service().startPairing());
        service.link(pairing.getString("code"), name);
        JSONObject widget = new JSONObject(service.poll(pairing.getString("poll_token"))).getJSONObject("widget");
        new StationPrefs(RuntimeEnvironment.getApplication()).prefs.edit().putString("token", widget.getString("token"))
                .putString("url", widget.getString("url")).putString("data_url", widget.getString("data_url"))
                .putString("station", name).commit();
        return widget.getString("data_url");
    }

    /** Waits for what the worker has queued, then runs the results it posted to the main looper. */
    static void drain(ExecutorService worker) throws Exception {
        worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
