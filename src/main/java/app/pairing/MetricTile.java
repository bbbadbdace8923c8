/*
 * Builds one dashboard card and keeps handles to its changing parts: a fixed title, a large bold
 * value that starts as the lite_dash placeholder, and a dim subtitle. The owning DashboardView
 * supplies the activity, resources, dp conversion and createText. update rewrites the value text,
 * its colour and the subtitle in one call.
 */
package app.pairing;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import inverter.deye.akb.backup.power.strumok.tv.R;

public final class MetricTile {
        public final DashboardView owner;
        public final LinearLayout container;
        public final AutoSizeTextView valueView;
        public final AutoSizeTextView subtitleView;

        public MetricTile(DashboardView owner, String label) {
            this.owner = owner;
            this.container = new LinearLayout(owner.activity);
            this.container.setOrientation(LinearLayout.VERTICAL);
            this.container.setGravity(Gravity.CENTER);
            GradientDrawable tileBackground = new GradientDrawable();
            tileBackground.setColor(owner.resources.getColor(R.color.card));
            tileBackground.setCornerRadius(owner.dp(20));
            this.container.setBackgroundDrawable(tileBackground);
            int padding = owner.dp(16);
            this.container.setPadding(padding, padding, padding, padding);
            TextView title = owner.createText(label, 20, R.color.text_dim, false);
            title.setGravity(Gravity.CENTER);
            // Fits between 44 sp and the default 12 sp minimum, while the subtitle below uses 18
            // to 11 sp.
            this.valueView = new AutoSizeTextView(owner.activity, 44);
            this.valueView.setText(R.string.lite_dash);
            this.valueView.setTextColor(owner.resources.getColor(R.color.text));
            this.valueView.setTypeface(Typeface.DEFAULT_BOLD);
            this.valueView.setGravity(Gravity.CENTER);
            this.subtitleView = new AutoSizeTextView(owner.activity, 18, 11);
            this.subtitleView.setTextColor(owner.resources.getColor(R.color.text_dim));
            this.subtitleView.setGravity(Gravity.CENTER);
            this.container.addView(title);
            // Full width with wrap-content height gives each AutoSizeTextView a bounded width to
            // shrink into.
            this.container.addView(this.valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.container.addView(this.subtitleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * tint is a colour resource id, resolved on every call, not a colour value.
         */
        public void update(String value, int tint, String subtitle) {
            this.valueView.setText(value);
            this.valueView.setTextColor(owner.resources.getColor(tint));
            this.subtitleView.setText(subtitle);
        }
    }
