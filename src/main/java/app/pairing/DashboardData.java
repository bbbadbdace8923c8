/*
 * Stateless helpers that turn fields of the dashboard JSON into small codes and display strings
 * for DashboardView.
 */
package app.pairing;

import java.util.Locale;

import org.json.JSONObject;

public abstract class DashboardData {
    // 0 idle, 1 charging, 2 discharging
    public static int batteryDirection(Double batteryPower) {
        // Readings under 50 W either way count as idle: -49 gives 0, 120 gives 1 and -300 gives 2.
        if (batteryPower == null || Math.abs(batteryPower) < 50.0) {
            return 0;
        }
        return batteryPower > 0.0 ? 1 : 2;
    }

    public static Double optDouble(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        // A present but non-numeric value yields NaN here and so also maps to null.
        double value = object.optDouble(key, Double.NaN);
        return Double.isNaN(value) ? null : value;
    }

    // 0 unknown, 1 grid present, 2 grid absent
    public static int gridStatus(JSONObject current) {
        if (current == null || !current.has("grid_present") || current.isNull("grid_present")) {
            return 0;
        }
        // Any value that optBoolean cannot read as true counts as an absent grid.
        return current.optBoolean("grid_present", false) ? 1 : 2;
    }

    // Returns the unit ("W" or "KW") and the formatted value
    public static String[] formatPower(double watts) {
        double absolute = Math.abs(watts);
        // The sign is dropped, and rounding happens after this test, so 999.6 W prints as "1000"
        // W. From 1000 W up, 2340 becomes "2,3" KW with the Ukrainian decimal comma.
        if (absolute < 1000.0) {
            return new String[]{"W", String.valueOf((int) Math.round(absolute))};
        }
        Double kilowatts = absolute / 1000.0;
        return new String[]{"KW", String.format(ukLocale, "%.1f", kilowatts)};
    }

    public static final Locale ukLocale = new Locale("uk", "UA");
}
