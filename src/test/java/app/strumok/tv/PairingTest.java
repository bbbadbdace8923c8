package app.strumok.tv;

import static app.strumok.tv.StandIn.drain;
import static app.strumok.tv.StandIn.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.pairing.StationPrefs;

import inverter.deye.akb.backup.power.strumok.tv.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationService;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drain(activity.worker);
        return activity;
    }

    static String code(MainActivity activity) {
        return activity.codeView.getText().toString();
    }

    @Test
    public void showsTheCodeAndLoadsTheStationOnceLinked() throws Exception {
        StationService service = StandIn.service();
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.pair_waiting), activity.statusView.getText().toString());
        assertEquals("https://tv-portal.example/link", activity.urlView.getText().toString());
        assertEquals(3000L, activity.refreshIntervalMs);

        // Polled while nobody has linked the code yet.
        later(3000);
        drain(activity.worker);
        assertEquals(activity.getString(R.string.pair_waiting), activity.statusView.getText().toString());

        String dataUrl = service.link(code(activity), "Дім");
        service.report(dataUrl, "{\"pv_w\":2340,\"grid_present\":true,\"house_w\":800,\"soc_pct\":76}");
        later(3000);
        drain(activity.worker);
        assertEquals(dataUrl, activity.settings.prefs.getString("data_url", null));
        assertEquals("Дім", activity.settings.prefs.getString("station", null));
        assertNull(activity.settings.prefs.getString("p_token", null));
        assertEquals(activity.getString(R.string.pair_linked, "Дім"), activity.statusView.getText().toString());
        later(1000);
        assertNull(activity.stationView);

        later(500);
        assertNotNull(activity.stationView);
        drain(activity.worker);
        assertEquals("Дім", activity.stationView.titleView.getText().toString());
        assertEquals("2,3 кВт", activity.stationView.solarTile.valueView.getText().toString());
    }

    @Test
    public void noNetworkTriesAgainInFiveSeconds() throws Exception {
        StandIn.service();
        StandIn.stop();
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.pair_no_network), activity.statusView.getText().toString());
        assertEquals("", code(activity));

        StandIn.service();
        later(5000);
        drain(activity.worker);
        assertEquals(6, code(activity).length());

        // A poll without answer backs off to twice the interval; the restarted stand-in no longer
        // knows the token, so the next poll's 404 starts a fresh pairing.
        String first = code(activity);
        StandIn.stop();
        later(3000);
        drain(activity.worker);
        assertEquals(activity.getString(R.string.pair_no_network), activity.statusView.getText().toString());
        StandIn.service();
        later(5000);
        drain(activity.worker);
        assertEquals(first, code(activity));
        later(1000);
        drain(activity.worker);
        drain(activity.worker);
        assertNotEquals(first, code(activity));
        assertEquals(activity.getString(R.string.pair_waiting), activity.statusView.getText().toString());
    }

    @Test
    public void resumesASavedPairingAndRenewsAnExpiredOne() throws Exception {
        JSONObject pairing = new JSONObject(StandIn.service().startPairing());
        StationPrefs prefs = new StationPrefs(RuntimeEnvironment.getApplication());
        prefs.prefs.edit().putString("p_code", pairing.getString("code")).putString("p_url", pairing.getString("url"))
                .putString("p_token", pairing.getString("poll_token"))
                .putLong("p_expires", System.currentTimeMillis() + 300000).commit();
        MainActivity activity = start();
        assertEquals(pairing.getString("code"), code(activity));
        assertEquals(activity.getString(R.string.pair_waiting), activity.statusView.getText().toString());

        activity.expiresAt = System.currentTimeMillis() - 1;
        later(3000);
        drain(activity.worker);
        assertNotEquals(pairing.getString("code"), code(activity));
        assertNotEquals(pairing.getString("poll_token"), activity.pollToken);
    }
}
