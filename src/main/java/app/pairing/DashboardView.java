/*
 * Builds the whole dashboard screen in code and fills it from a JSON snapshot. The constructor
 * lays out a header with title and status, four MetricTiles, a backup-time line, a connection line
 * and a hint. It puts the tiles in one row on wide screens and two rows otherwise. render reads
 * the station and now objects through DashboardData and picks texts and colour resources. It
 * rewrites the tiles, backup line and connection line on every call, so a field that disappears
 * returns its view to the placeholder instead of keeping an old value.
 */
package app.pairing;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.strumok.tv.MainActivity;

import inverter.deye.akb.backup.power.strumok.tv.R;

import org.json.JSONObject;

public final class DashboardView {
    public final MainActivity activity;
    public final Resources resources;
    public final LinearLayout root;
    public final TextView titleView;
    public final TextView statusView;
    public final TextView onlineView;
    public final AutoSizeTextView backupView;
    public final MetricTile solarTile;
    public final MetricTile gridTile;
    public final MetricTile homeTile;
    public final MetricTile batteryTile;
    /**
     * Set by render and never cleared in this class.
     */
    public boolean hasData;

    public DashboardView(MainActivity activity, String fallbackTitle) {
        this.activity = activity;
        resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // A square display counts as wide and gets the single row of four tiles.
        boolean wideScreen = metrics.widthPixels >= metrics.heightPixels;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Accepts long presses; no listener is attached here.
        root.setLongClickable(true);
        int padding = dp(28);
        root.setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        titleView = createText(fallbackTitle, 30, R.color.text, true);
        statusView = createText("", 30, R.color.text_dim, true);
        // Width 0 with weight 1 lets the title take whatever space the status text leaves.
        header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(statusView);
        root.addView(header);

        LinearLayout tilesContainer = new LinearLayout(activity);
        tilesContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout firstRow = new LinearLayout(activity);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout secondRow = new LinearLayout(activity);
        secondRow.setOrientation(LinearLayout.HORIZONTAL);
        solarTile = new MetricTile(this, resources.getString(R.string.lite_solar));
        gridTile = new MetricTile(this, resources.getString(R.string.lite_grid));
        homeTile = new MetricTile(this, resources.getString(R.string.lite_home));
        batteryTile = new MetricTile(this, resources.getString(R.string.lite_battery));
        if (wideScreen) {
            addTile(firstRow, solarTile);
            addTile(firstRow, gridTile);
            addTile(firstRow, homeTile);
            addTile(firstRow, batteryTile);
            // Rows and the tile block all use height 0 with weight 1. In the two-row layout the
            // rows split the height equally, and the block fills what the header and footer leave.
            tilesContainer.addView(firstRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            addTile(firstRow, solarTile);
            addTile(firstRow, gridTile);
            addTile(secondRow, homeTile);
            addTile(secondRow, batteryTile);
            tilesContainer.addView(firstRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            tilesContainer.addView(secondRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        LinearLayout.LayoutParams metricsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        metricsParams.topMargin = dp(20);
        metricsParams.bottomMargin = dp(20);
        root.addView(tilesContainer, metricsParams);

        backupView = new AutoSizeTextView(activity, 26);
        backupView.setTextColor(resources.getColor(R.color.text));
        backupView.setTypeface(Typeface.DEFAULT_BOLD);
        backupView.setGravity(Gravity.CENTER);
        root.addView(backupView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        onlineView = createText(resources.getString(R.string.pair_loading), 18, R.color.text_dim, false);
        onlineView.setGravity(Gravity.CENTER);
        root.addView(onlineView);

        AutoSizeTextView hint = new AutoSizeTextView(activity, 14, 10);
        hint.setText(R.string.hint_change);
        hint.setTextColor(resources.getColor(R.color.text_dim));
        hint.setGravity(Gravity.CENTER);
        hint.setAlpha(.6f);
        root.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void addTile(LinearLayout row, MetricTile tile) {
        // Width 0, weight 1 and full height make every tile in a row equally wide.
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        int margin = dp(8);
        tileParams.setMargins(margin, margin, margin, margin);
        row.addView(tile.container, tileParams);
    }

    /**
     * data must be non-null, but now and station may be missing because the DashboardData helpers
     * accept null objects.
     */
    public void render(JSONObject data, String generatedText) {
        hasData = true;
        statusView.setText(generatedText);
        JSONObject station = data.optJSONObject("station");
        // An absent or empty name keeps the previous title, which is fallbackTitle at first.
        if (station != null && !station.optString("name", "").isEmpty()) {
            titleView.setText(station.optString("name"));
        }
        JSONObject now = data.optJSONObject("now");
        Double solar = DashboardData.optDouble(now, "pv_w");
        String solarText = solar == null ? resources.getString(R.string.lite_dash) : formatWatts(solar);
        solarTile.update(solarText, R.color.solar, "");
        int gridStatus = DashboardData.gridStatus(now);
        Double grid = DashboardData.optDouble(now, "grid_w");
        // Power is shown only while the grid is present. An unknown status shows the placeholder
        // in the dim colour.
        String gridText = gridStatus == 1 ? resources.getString(R.string.lite_grid_on)
                : gridStatus == 2 ? resources.getString(R.string.lite_grid_off) : resources.getString(R.string.lite_dash);
        String gridDetails = gridStatus == 1 && grid != null ? formatWatts(grid) : "";
        int gridTint = gridStatus == 1 ? R.color.ok : gridStatus == 2 ? R.color.bad : R.color.text_dim;
        gridTile.update(gridText, gridTint, gridDetails);
        Double home = DashboardData.optDouble(now, "house_w");
        // house_w takes priority; load_w is used only when house_w is missing or non-numeric.
        if (home == null) {
            home = DashboardData.optDouble(now, "load_w");
        }
        String homeText = home == null ? resources.getString(R.string.lite_dash) : formatWatts(home);
        homeTile.update(homeText, R.color.text, "");
        Double batteryPercent = DashboardData.optDouble(now, "soc_pct");
        Double batteryPower = DashboardData.optDouble(now, "batt_w");
        int batteryDirection = DashboardData.batteryDirection(batteryPower);
        String batteryDetail = batteryDirection == 1 ? resources.getString(R.string.lite_charging)
                : batteryDirection == 2 ? resources.getString(R.string.lite_discharging) : resources.getString(R.string.lite_idle);
        // formatWatts drops the sign, so the direction word carries it: -1500 W becomes the
        // kilowatt text for 1,5 followed by the discharging label.
        if (batteryPower != null && batteryDirection != 0) {
            batteryDetail = formatWatts(batteryPower) + " · " + batteryDetail;
        }
        // While discharging, the tint turns from warn to bad below 20 % charge, and an unknown
        // percentage stays warn.
        int batteryTint = batteryDirection == 1 ? R.color.ok
                : batteryDirection == 2 ? (batteryPercent != null && batteryPercent < 20.0 ? R.color.bad : R.color.warn) : R.color.text;
        String batteryText = batteryPercent == null ? resources.getString(R.string.lite_dash)
                : resources.getString(R.string.lite_percent, (int) Math.round(batteryPercent));
        batteryTile.update(batteryText, batteryTint, batteryDetail);
        JSONObject backup = now == null ? null : now.optJSONObject("backup");
        Double hours = DashboardData.optDouble(backup, "h");
        String backupText = "";
        // Whole minutes are rounded first and then split. 1.5 h gives 90 min, shown as 1 h 30 min.
        // 30.2 h gives 1812 min, shown as 1 day 6 h, because minutes are dropped once a full day
        // is reached.
        if (hours != null && hours > 0.0) {
            long totalMinutes = Math.round(hours * 60.0);
            int days;
            int hourPart;
            int minutePart;
            if (totalMinutes >= 1440) {
                days = (int) (totalMinutes / 1440);
                hourPart = (int) ((totalMinutes % 1440) / 60);
                minutePart = 0;
            } else {
                days = 0;
                hourPart = (int) (totalMinutes / 60);
                minutePart = (int) (totalMinutes % 60);
            }
            String time = days > 0 ? resources.getString(R.string.lite_days_hours, days, hourPart)
                    : resources.getString(R.string.lite_hours_minutes, hourPart, minutePart);
            backupText = resources.getString(R.string.lite_backup, time);
        }
        backupView.setText(backupText);

        // A missing station object counts as online, so station is non-null inside the offline
        // branch below.
        boolean stationOnline = station == null || station.optBoolean("online", false);
        boolean stationDelayed = station != null && station.optBoolean("delayed", false);
        if (!stationOnline) {
            int ageSeconds = station.optInt("age_seconds", -1);
            String age = "";
            // A missing age reads as -1 and leaves age empty, and the formatted text is then
            // trimmed. Under an hour, minutes are floored with a minimum of 1, so 30 s shows 1
            // minute. 5400 s shows 1 hour through integer division.
            if (ageSeconds >= 0) {
                age = ageSeconds < 3600
                        ? resources.getString(R.string.age_minutes, Math.max(1, ageSeconds / 60))
                        : resources.getString(R.string.age_hours, ageSeconds / 3600);
            }
            onlineView.setText(resources.getString(R.string.lite_offline, age).trim());
            onlineView.setTextColor(resources.getColor(R.color.warn));
        } else if (stationDelayed) {
            onlineView.setText(R.string.lite_delayed);
            onlineView.setTextColor(resources.getColor(R.color.text_dim));
        } else {
            onlineView.setText(resources.getString(R.string.lite_online) + " · "
                    + resources.getString(R.string.lite_updated, generatedText));
            onlineView.setTextColor(resources.getColor(R.color.text_dim));
        }
    }

    public int dp(int value) {
        // The int cast truncates, so fractional pixel values round down.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
    }

    public TextView createText(String text, int sizeSp, int colorId, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(resources.getColor(colorId));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    /**
     * formatPower returns a unit and a text. Whole watts are parsed back to an int for lite_watts,
     * while the kilowatt text is passed already formatted.
     */
    public String formatWatts(double value) {
        String[] parts = DashboardData.formatPower(value);
        return "W".equals(parts[0])
                ? resources.getString(R.string.lite_watts, Integer.parseInt(parts[1]))
                : resources.getString(R.string.lite_kilowatts, parts[1]);
    }
}
