/*
 * Tests run without Robolectric that cover DashboardData's battery direction, grid status, number
 * reading and power formatting. They also check that ApiClient.readJson falls back to an empty
 * object and closes its stream, and that AppWebViewClient keeps only portal pages inside the
 * WebView.
 */
package app.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {
    @Test
    public void dashboardDataReadsDirectionGridAndPower() throws Exception {
        assertEquals(0, DashboardData.batteryDirection(null));
        // -49 W still counts as idle (0), 120 as charging (1) and -300 as discharging (2).
        assertEquals(0, DashboardData.batteryDirection(-49.0));
        assertEquals(1, DashboardData.batteryDirection(120.0));
        assertEquals(2, DashboardData.batteryDirection(-300.0));

        assertEquals(0, DashboardData.gridStatus(null));
        // JSON null gives 0, true gives 1, and even the string "no" gives 2.
        assertEquals(0, DashboardData.gridStatus(new JSONObject("{\"grid_present\":null}")));
        assertEquals(1, DashboardData.gridStatus(new JSONObject("{\"grid_present\":true}")));
        assertEquals(2, DashboardData.gridStatus(new JSONObject("{\"grid_present\":\"no\"}")));

        assertNull(DashboardData.optDouble(new JSONObject("{\"pv_w\":\"n/a\"}"), "pv_w"));
        assertEquals(12.5, DashboardData.optDouble(new JSONObject("{\"pv_w\":12.5}"), "pv_w"), 0);

        // 999.6 rounds to 1000 yet stays in watts, so the unit is picked from the raw value;
        // values use a decimal comma, and negative power is shown by its size.
        assertArrayEquals(new String[]{"W", "1000"}, DashboardData.formatPower(999.6));
        assertArrayEquals(new String[]{"KW", "2,3"}, DashboardData.formatPower(2340));
        assertArrayEquals(new String[]{"KW", "1,5"}, DashboardData.formatPower(-1500));
    }

    @Test
    public void readJsonGivesAnEmptyObjectForNothingOrNoObject() throws Exception {
        // A null stream, a JSON array and an empty body each give an empty object.
        assertEquals(0, ApiClient.readJson(null).length());
        assertEquals(0, ApiClient.readJson(stream("[1,2]")).length());
        assertEquals(0, ApiClient.readJson(stream("")).length());
        boolean[] closed = {false};
        // The overridden close records that readJson closes the stream, after reading a non-ASCII
        // UTF-8 body intact.
        ByteArrayInputStream body = new ByteArrayInputStream("{\"state\":\"ліnked\"}".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
            }
        };
        assertEquals("ліnked", ApiClient.readJson(body).getString("state"));
        assertTrue(closed[0]);
    }

    @Test
    public void onlyPortalPagesLoadInsideTheWebView() {
        // A null activity is enough here. Only an https URL on the exact portal host loads in
        // place (false); other hosts, a longer host that merely starts with the portal name, and
        // plain http are all overridden.
        AppWebViewClient client = new AppWebViewClient(null);
        assertFalse(client.shouldOverrideUrlLoading(null, "https://tv-portal.example/tv/abc"));
        assertTrue(client.shouldOverrideUrlLoading(null, "https://service.example/api/public/tv/widgets/abc"));
        assertTrue(client.shouldOverrideUrlLoading(null, "https://tv-portal.example.other/"));
        assertTrue(client.shouldOverrideUrlLoading(null, "http://tv-portal.example/tv/abc"));
    }

    static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
