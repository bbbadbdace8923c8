/*
 * Builds the overlay as one horizontal strip: a rounded card background holding five StatRow
 * columns for solar, home, battery, grid and an updated row, with the last one hidden at first.
 * Each StatRow adds itself to this layout when it is constructed, so the order of the fields here
 * is the order on screen from left to right. toPixels converts dp for the whole view tree.
 * formatPower turns a watt value into localized text for callers that fill in the rows.
 */
package app.pairing;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.strumok.tv.OverlayService;

import inverter.deye.akb.backup.power.strumok.tv.R;

public final class OverlayLayout extends LinearLayout {
    public final Resources resources;
    public final StatRow solar;
    public final StatRow home;
    public final StatRow battery;
    public final StatRow grid;
    public final StatRow updated;

    public OverlayLayout(OverlayService service) {
        super(service);
        this.resources = service.getResources();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        GradientDrawable background = new GradientDrawable();
        background.setColor(resources.getColor(R.color.overlay_bg));
        // All sizes pass through toPixels, so the corner radius, stroke and padding scale with
        // screen density.
        background.setCornerRadius(toPixels(14));
        background.setStroke(toPixels(1), resources.getColor(R.color.card));
        setBackgroundDrawable(background);

        int h = toPixels(10);
        int v = toPixels(6);
        setPadding(h, v, h, v);

        // The StatRow constructor calls addView on this layout, so these five lines fix the
        // left-to-right order of the columns.
        solar = new StatRow(this, R.string.lite_solar);
        home = new StatRow(this, R.string.lite_home);
        battery = new StatRow(this, R.string.overlay_battery);
        grid = new StatRow(this, R.string.lite_grid);
        updated = new StatRow(this, R.string.overlay_updated);
        // GONE rather than INVISIBLE, so the hidden row takes no width until it is shown.
        updated.container.setVisibility(GONE);
    }

    public final int toPixels(int dp) {
        // The result is truncated. 14 dp at density 1.5 gives 21 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public final String formatPower(double watts) {
        String[] parts = DashboardData.formatPower(watts);
        // DashboardData.formatPower returns the unit first and the number second. For "W" the
        // number is parsed into the integer argument of lite_watts; any other unit passes the
        // number as text to lite_kilowatts.
        if ("W".equals(parts[0])) {
            return resources.getString(R.string.lite_watts, Integer.parseInt(parts[1]));
        }
        return resources.getString(R.string.lite_kilowatts, parts[1]);
    }
}
