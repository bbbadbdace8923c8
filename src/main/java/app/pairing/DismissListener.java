/*
 * Carries out the effect of each menu dialog once it has closed; action tells which dialog this
 * listener belongs to. Every branch first clears menuOpen and calls hideSystemUi, then may open
 * the next dialog. A follow-up dialog therefore appears only after the previous one is gone and
 * finds menuOpen false. Choices reach this class through MainActivity fields that
 * DialogClickListener sets during the click: menuChoice for the main menu and pickedMode for the
 * overlay mode list.
 */
package app.pairing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import app.strumok.tv.MainActivity;
import app.strumok.tv.OverlayService;

import inverter.deye.akb.backup.power.strumok.tv.R;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int action;

    public DismissListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        switch (action) {
            // Runs the choice stored by DialogClickListener
            case 0: {
                activity.menuOpen = false;
                activity.hideSystemUi();
                // The stored choice is consumed and reset, so closing the menu without a pick, or
                // a second dismiss, does nothing.
                int choice = activity.menuChoice;
                activity.menuChoice = 0;
                if (choice == 1) {
                    if (!activity.menuOpen) {
                        activity.menuOpen = true;
                        String[] labels = new String[3];
                        int selected = 0;
                        // MainActivity.modes must have at least three entries. Labels follow
                        // ModeCodec.code of each entry: 1 is always, 2 is outage, and anything
                        // else is off. The preselected item is the one matching the stored
                        // overlay_mode, or the first when none matches.
                        for (int i = 0; i < labels.length; ++i) {
                            final int code = ModeCodec.code(MainActivity.modes[i]);
                            labels[i] = code == 1
                                    ? activity.getString(R.string.overlay_mode_always)
                                    : code == 2
                                    ? activity.getString(R.string.overlay_mode_outage)
                                    : activity.getString(R.string.overlay_mode_off);
                            if (MainActivity.modes[i] == ModeCodec.code(activity.settings.prefs.getInt("overlay_mode", 0))) {
                                selected = i;
                            }
                        }
                        // Picking an item goes to DialogClickListener case 1, and closing the list
                        // comes back here with action 1.
                        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                .setTitle(R.string.overlay_mode_title)
                                .setSingleChoiceItems(labels, selected, new DialogClickListener(activity, 1))
                                .setOnDismissListener(new DismissListener(activity, 1)).show();
                    }
                } else if (choice == 2) {
                    // Advances the stored corner by one through ModeCodec.flip, wrapping modulo 4,
                    // so a value of 3 becomes 0. commit finishes the write before syncService
                    // runs, and showMenu reopens the menu for another press.
                    int corner = (ModeCodec.flip(ModeCodec.flip(activity.settings.prefs.getInt("overlay_corner", 0))) + 1) % 4;
                    activity.settings.prefs.edit().putInt("overlay_corner", ModeCodec.flip(corner)).commit();
                    OverlayService.syncService(activity);
                    activity.showMenu();
                } else if (choice == 3) {
                    // Offered only when a station is saved. Yes goes to the default branch of
                    // DialogClickListener, and No just closes.
                    if (!activity.menuOpen && activity.settings.hasStation()) {
                        activity.menuOpen = true;
                        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                .setTitle(R.string.change_title)
                                .setMessage(activity.getString(R.string.change_body, activity.settings.prefs.getString("station", "")))
                                .setPositiveButton(R.string.change_yes, new DialogClickListener(activity, 4))
                                .setNegativeButton(R.string.change_no, null)
                                .setOnDismissListener(new DismissListener(activity, 4)).show();
                    }
                }
                break;
            }
            // Overlay mode dialog dismissed
            case 1: {
                activity.menuOpen = false;
                activity.hideSystemUi();
                int mode = activity.pickedMode;
                // Reset so that a later dismiss without a new pick is ignored; -1 means the list
                // closed without a choice.
                activity.pickedMode = -1;
                if (mode < 0) {
                    return;
                }
                // A non-zero choice without overlay permission is saved as pending, and the
                // permission prompt is shown instead of applying it. Its buttons lead to
                // DialogClickListener cases 3 and 2.
                if (mode != 0 && !OverlayService.canDrawOverlay(activity)) {
                    activity.settings.setOverlayPending(mode);
                    activity.menuOpen = true;
                    new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                            .setTitle(R.string.overlay_permission_title)
                            .setMessage(R.string.overlay_permission_body)
                            .setPositiveButton(R.string.overlay_permission_open, new DialogClickListener(activity, 3))
                            .setNegativeButton(R.string.change_no, new DialogClickListener(activity, 2))
                            .setOnDismissListener(new DismissListener(activity, 2)).show();
                } else {
                    activity.settings.setOverlayPending(-1);
                    // commit finishes this write before OverlayService.syncService is called.
                    activity.settings.prefs.edit().putInt("overlay_mode", ModeCodec.code(mode)).commit();
                    OverlayService.syncService(activity);
                    if (mode != 0) {
                        Toast.makeText(activity, R.string.overlay_on_toast, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Overlay permission dialog dismissed
            case 2: {
                activity.menuOpen = false;
                activity.hideSystemUi();
                break;
            }
            // Overlay permission missing dialog dismissed
            case 3: {
                activity.menuOpen = false;
                activity.hideSystemUi();
                break;
            }
            // Change station dialog dismissed
            default: {
                activity.menuOpen = false;
                activity.hideSystemUi();
                break;
            }
        }
    }
}
