package app.strumok.tv;

import static app.strumok.tv.StandIn.drain;
import static app.strumok.tv.StandIn.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import app.pairing.DashboardView;

import inverter.deye.akb.backup.power.strumok.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

import station.StationService;

@RunWith(RobolectricTestRunner.class)
public class StationTest {
    @Test
    public void liteDashboardRefreshesKeepsOldValuesOfflineAndUnlinksOn404() throws Exception {
        StationService service = StandIn.service();
        String dataUrl = StandIn.saveStation("Дача");
        service.report(dataUrl, "{\"pv_w\":640,\"grid_present\":true,\"grid_w\":120,\"house_w\":900,\"soc_pct\":81,\"batt_w\":300}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.webView);
        DashboardView view = activity.stationView;
        drain(activity.worker);
        assertEquals("Дача", view.titleView.getText().toString());
        assertEquals("640 Вт", view.solarTile.valueView.getText().toString());
        assertEquals(activity.getString(R.string.lite_grid_on), view.gridTile.valueView.getText().toString());

        service.report(dataUrl, "{\"pv_w\":1500,\"grid_present\":false,\"house_w\":900,\"soc_pct\":80,\"batt_w\":-900}");
        later(14000);
        drain(activity.worker);
        assertEquals("640 Вт", view.solarTile.valueView.getText().toString());
        later(1000);
        drain(activity.worker);
        assertEquals("1,5 кВт", view.solarTile.valueView.getText().toString());
        assertEquals(activity.getString(R.string.lite_grid_off), view.gridTile.valueView.getText().toString());

        // No answer: the old values stay, with lite_no_network in the warn colour.
        StandIn.stop();
        later(15000);
        drain(activity.worker);
        assertEquals(activity.getString(R.string.lite_no_network), view.onlineView.getText().toString());
        assertEquals(activity.getColor(R.color.warn), view.onlineView.getCurrentTextColor());
        assertEquals("1,5 кВт", view.solarTile.valueView.getText().toString());

        // The station is unlinked: its 404 drops it and pairing starts afresh.
        StandIn.service().unlink(dataUrl);
        later(15000);
        drain(activity.worker);
        drain(activity.worker);
        assertNull(activity.stationView);
        assertFalse(activity.settings.hasStation());
        assertEquals(6, activity.codeView.getText().length());
    }

    @Test
    public void webPageReloadsAfterAnErrorAndItsStatusCheckUnlinksOn404() throws Exception {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 14; TV) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/120.0.6099.230 Safari/537.36");
        StationService service = StandIn.service();
        String dataUrl = StandIn.saveStation("Дім");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.stationView);
        assertNotNull(activity.webView);
        String url = activity.settings.prefs.getString("url", null);
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(url, web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, url));

        activity.webView.loadUrl("about:blank");
        client.onReceivedError(activity.webView, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        later(29000);
        assertEquals("about:blank", web.getLastLoadedUrl());
        later(1000);
        assertEquals(url, web.getLastLoadedUrl());

        // The check at 60 s finds the station linked and keeps the page; the next one, 60 s on,
        // gets the 404 of the unlinked station and goes back to pairing.
        later(30000);
        drain(activity.worker);
        assertNotNull(activity.webView);
        assertNotNull(activity.settings.prefs.getString("data_url", null));
        service.unlink(dataUrl);
        later(60000);
        drain(activity.worker);
        drain(activity.worker);
        assertNull(activity.webView);
        assertFalse(activity.settings.hasStation());
        assertEquals(6, activity.codeView.getText().length());
    }
}
