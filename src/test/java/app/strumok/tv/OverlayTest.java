package app.strumok.tv;

import static app.strumok.tv.StandIn.drain;
import static app.strumok.tv.StandIn.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.pairing.OverlayLayout;
import app.pairing.StationPrefs;

import inverter.deye.akb.backup.power.strumok.tv.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import station.StationService;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = new StationPrefs(app).prefs;

    OverlayService start() throws Exception {
        OverlayService service = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        drain(service.worker);
        return service;
    }

    static List<View> overlays(OverlayService service) {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        return windows.getViews();
    }

    @Test
    public void overlayShowsTheReadingsInTheSavedCornerAndStopsOn404() throws Exception {
        StationService stand = StandIn.service();
        String dataUrl = StandIn.saveStation("Дім");
        stand.report(dataUrl, "{\"pv_w\":2340,\"grid_present\":true,\"house_w\":800,\"soc_pct\":15,\"batt_w\":-500}");
        prefs.edit().putInt("overlay_mode", 1).putInt("overlay_corner", 2).commit();
        OverlayService service = start();

        OverlayLayout overlay = (OverlayLayout) overlays(service).get(0);
        assertEquals("2,3 кВт", overlay.solar.valueView.getText().toString());
        assertEquals("800 Вт", overlay.home.valueView.getText().toString());
        assertEquals("15%", overlay.battery.valueView.getText().toString());
        assertEquals(app.getColor(R.color.bad), overlay.battery.valueView.getCurrentTextColor());
        assertEquals(app.getString(R.string.lite_grid_on), overlay.grid.valueView.getText().toString());
        assertEquals(View.VISIBLE, overlay.updated.container.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);

        stand.unlink(dataUrl);
        later(15000);
        drain(service.worker);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(new StationPrefs(app).hasStation());
    }

    @Test
    public void outageModeShowsTheOverlayOnlyWhileTheGridIsAbsent() throws Exception {
        StationService stand = StandIn.service();
        String dataUrl = StandIn.saveStation("Дім");
        stand.report(dataUrl, "{\"pv_w\":0,\"grid_present\":true,\"house_w\":500,\"soc_pct\":90}");
        prefs.edit().putInt("overlay_mode", 2).commit();
        OverlayService service = start();
        assertTrue(overlays(service).isEmpty());

        stand.report(dataUrl, "{\"pv_w\":0,\"grid_present\":false,\"house_w\":500,\"soc_pct\":88}");
        later(15000);
        drain(service.worker);
        OverlayLayout overlay = (OverlayLayout) overlays(service).get(0);
        assertEquals(app.getString(R.string.lite_grid_off), overlay.grid.valueView.getText().toString());
        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);

        // No answer keeps the last good reading on screen.
        StandIn.stop();
        later(15000);
        drain(service.worker);
        assertEquals("88%", overlay.battery.valueView.getText().toString());
        assertEquals(1, overlays(service).size());
        StandIn.service();
    }

    @Test
    public void syncStartsTheServiceOnlyWithModeStationAndPermission() throws Exception {
        prefs.edit().putInt("overlay_mode", 1).commit();
        ShadowSettings.setCanDrawOverlays(true);
        OverlayService.syncService(app);
        assertNull(shadowOf(app).getNextStartedService());

        StandIn.saveStation("Дім");
        ShadowSettings.setCanDrawOverlays(false);
        OverlayService.syncService(app);
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        drain(Robolectric.buildActivity(MainActivity.class).setup().get().worker);
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(app).clearStartedServices();
        prefs.edit().putInt("overlay_mode", 0).commit();
        OverlayService.syncService(app);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutADataUrlTheServiceStops() throws Exception {
        OverlayService service = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
