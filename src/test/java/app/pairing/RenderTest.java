/*
 * Robolectric tests of what DashboardView.render puts into its backup, online, home and battery
 * views, and of the expiry rule in StationPrefs.getPairing. The view sits on an activity that is
 * built but never taken through onCreate. render feeds it JSON with the time 12:00 and joins the
 * backup and online texts with a bar, so one string checks both. Expected texts are built from the
 * app's string resources.
 */
package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.strumok.tv.MainActivity;

import inverter.deye.akb.backup.power.strumok.tv.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and view.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
    final DashboardView view = new DashboardView(activity, "Дім");

    String render(String json) throws Exception {
        view.render(new JSONObject(json), "12:00");
        return view.backupView.getText() + "|" + view.onlineView.getText();
    }

    @Test
    public void renderSpellsBackupTimeAndOfflineAge() throws Exception {
        String online = activity.getString(R.string.lite_online) + " · " + activity.getString(R.string.lite_updated, "12:00");
        // With no station object the station counts as online, and 1.5 hours is spelled as 1 hour
        // 30 minutes.
        assertEquals(activity.getString(R.string.lite_backup, activity.getString(R.string.lite_hours_minutes, 1, 30)) + "|" + online,
                render("{\"now\":{\"backup\":{\"h\":1.5}}}"));
        // 30.2 hours splits into 1 day and 6 hours, and the remaining 0.2 hour is not shown.
        assertEquals(activity.getString(R.string.lite_backup, activity.getString(R.string.lite_days_hours, 1, 6)) + "|" + online,
                render("{\"now\":{\"backup\":{\"h\":30.2}}}"));
        // Offline leaves the backup text empty even with h 0, and an age of 30 seconds shows as 1
        // minute.
        assertEquals("|" + activity.getString(R.string.lite_offline, activity.getString(R.string.age_minutes, 1)),
                render("{\"station\":{\"online\":false,\"age_seconds\":30},\"now\":{\"backup\":{\"h\":0}}}"));
        // 5400 seconds, which is 90 minutes, shows as 1 hour.
        assertEquals("|" + activity.getString(R.string.lite_offline, activity.getString(R.string.age_hours, 1)),
                render("{\"station\":{\"online\":false,\"age_seconds\":5400}}"));
        // With no age_seconds the offline text takes an empty age and is trimmed.
        assertEquals("|" + activity.getString(R.string.lite_offline, "").trim(), render("{\"station\":{\"online\":false}}"));
        assertEquals("|" + activity.getString(R.string.lite_delayed), render("{\"station\":{\"online\":true,\"delayed\":true}}"));
    }

    @Test
    public void renderPicksHomeFallbackAndBatteryTint() throws Exception {
        // house_w "?" is not a number, so home falls back to load_w; soc 20.4 rounds to 20, and
        // discharging at 20 percent or more tints warn.
        render("{\"now\":{\"house_w\":\"?\",\"load_w\":640,\"soc_pct\":20.4,\"batt_w\":-1500}}");
        assertEquals("640 Вт", view.homeTile.valueView.getText().toString());
        assertEquals("20%", view.batteryTile.valueView.getText().toString());
        assertEquals(activity.getColor(R.color.warn), view.batteryTile.valueView.getCurrentTextColor());
        assertEquals("1,5 кВт · " + activity.getString(R.string.lite_discharging), view.batteryTile.subtitleView.getText().toString());
        // -60 W already counts as discharging, and 19 percent is below 20, so the tint is bad;
        // with neither house_w nor load_w present, home shows the dash.
        render("{\"now\":{\"soc_pct\":19,\"batt_w\":-60}}");
        assertEquals(activity.getColor(R.color.bad), view.batteryTile.valueView.getCurrentTextColor());
        assertEquals(activity.getString(R.string.lite_dash), view.homeTile.valueView.getText().toString());
    }

    @Test
    public void aSavedPairingResumesOnlyWithMoreThan30SecondsLeft() {
        StationPrefs settings = new StationPrefs(activity);
        // The pairing expires at 100000 and is returned only while at least 30 seconds remain:
        // 69999 returns it, 70000 does not.
        settings.prefs.edit().putString("p_code", "ABC123").putString("p_url", "u").putString("p_token", "t")
                .putLong("p_expires", 100000L).commit();
        assertEquals("ABC123", settings.getPairing(69999L)[0]);
        assertNull(settings.getPairing(70000L));
        // With no stored expiry, nothing is returned even at time 0.
        settings.prefs.edit().remove("p_expires").commit();
        assertNull(settings.getPairing(0L));
    }
}
