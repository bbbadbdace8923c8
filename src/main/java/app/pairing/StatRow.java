/*
 * One labelled column of the overlay: a small dim label above a bold value, stacked vertically and
 * appended to the owning OverlayLayout when it is constructed. The value shows the lite_dash
 * placeholder until setValue replaces its text and color. Colors come from the owner's resources.
 */
package app.pairing;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import inverter.deye.akb.backup.power.strumok.tv.R;

public final class StatRow {
    public final OverlayLayout owner;
    public final LinearLayout container;
    public final TextView valueView;

    public StatRow(final OverlayLayout layout, int labelRes) {
        this.owner = layout;
        this.container = new LinearLayout(layout.getContext());
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setGravity(Gravity.CENTER_HORIZONTAL);
        // 8 dp of side padding only separates neighbouring columns; the vertical spacing comes
        // from the OverlayLayout's own padding.
        int padding = layout.toPixels(8);
        this.container.setPadding(padding, 0, padding, 0);

        TextView label = new TextView(layout.getContext());
        label.setText(labelRes);
        // Sizes are in sp, so text follows the user's font scale.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        label.setTextColor(layout.resources.getColor(R.color.text_dim));
        // Single-line label and value keep every column at the same two-line height.
        label.setSingleLine(true);

        this.valueView = new TextView(layout.getContext());
        this.valueView.setText(R.string.lite_dash);
        this.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        this.valueView.setTypeface(Typeface.DEFAULT_BOLD);
        this.valueView.setTextColor(layout.resources.getColor(R.color.text));
        this.valueView.setSingleLine(true);

        this.container.addView(label);
        this.container.addView(this.valueView);
        layout.addView(this.container);
    }

    public final void setValue(String text, int colorRes) {
        valueView.setText(text);
        // colorRes is a color resource id, not a color value; it is resolved through the owner's
        // resources.
        valueView.setTextColor(owner.resources.getColor(colorRes));
    }
}
