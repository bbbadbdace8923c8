/*
 * Opens the activity's menu on a long press, and both action values behave the same. Returning
 * true marks the press as handled, so no click follows it.
 */
package app.pairing;

import android.view.View;

import app.strumok.tv.MainActivity;

public final class LongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final int action;

    public LongClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public boolean onLongClick(View view) {
        switch (action) {
            case 0: {
                activity.showMenu();
                return true;
            }
            default: {
                activity.showMenu();
                return true;
            }
        }
    }
}
