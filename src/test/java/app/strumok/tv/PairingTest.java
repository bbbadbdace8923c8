package app.strumok.tv;

import static app.strumok.tv.StandIn.await;
import static app.strumok.tv.StandIn.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import inverter.deye.akb.backup.power.strumok.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import station.StationService;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Test
    public void showsTheCodeAndLoadsTheStationOnceLinked() throws Exception {
        StationService service = StandIn.service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.codeView.getText().length() > 0);
        assertEquals(activity.getString(R.string.pair_waiting), activity.statusView.getText().toString());
        assertEquals("https://tv-portal.example/link", activity.urlView.getText().toString());

        String dataUrl = service.link(activity.codeView.getText().toString(), "Дім");
        service.report(dataUrl, "{\"pv_w\":2340,\"grid_present\":true,\"grid_w\":120,\"house_w\":800,\"soc_pct\":76,\"batt_w\":0}");
        later(activity.refreshIntervalMs);
        await(() -> dataUrl.equals(activity.settings.prefs.getString("data_url", null)));
        assertEquals(activity.getString(R.string.pair_linked, "Дім"), activity.statusView.getText().toString());
        assertNull(activity.stationView);

        later(1500);
        assertNotNull(activity.stationView);
        await(() -> activity.stationView.hasData);
        assertEquals("Дім", activity.stationView.titleView.getText().toString());
        assertEquals("2,3 кВт", activity.stationView.solarTile.valueView.getText().toString());
    }
}
