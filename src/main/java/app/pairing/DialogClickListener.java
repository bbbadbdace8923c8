/*
 * Handles item and button clicks in the menu dialogs, again chosen by action. List clicks only
 * record the choice on MainActivity, and DismissListener acts on it after the dialog closes.
 * Button clicks for the permission prompt and the station change act at once.
 */
package app.pairing;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import app.strumok.tv.MainActivity;
import app.strumok.tv.OverlayService;

import inverter.deye.akb.backup.power.strumok.tv.R;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public DialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The default of 3 maps any item past the second to choice 3, while index 0 gives 1 and
        // index 1 gives 2.
        int choice = 3;
        switch (this.action) {
            // Stores the picked item for DismissListener
            case 0: {
                if (which == 0) {
                    choice = 1;
                } else if (which == 1) {
                    choice = 2;
                }
                activity.menuChoice = choice;
                break;
            }
            // Overlay mode item picked
            case 1: {
                // which indexes MainActivity.modes directly. Dismissing right away lets
                // DismissListener case 1 apply the mode.
                activity.pickedMode = MainActivity.modes[which];
                dialog.dismiss();
                break;
            }
            // Overlay permission dialog declined
            case 2: {
                activity.settings.setOverlayPending(-1);
                break;
            }
            // Opens the overlay permission settings, if any screen handles it
            case 3: {
                // The intent built with true is tried first, then the one built with false. The
                // first that starts returns early and leaves the pending overlay mode saved.
                for (Intent intent : new Intent[]{ OverlayService.overlayPermissionIntent(activity, true), OverlayService.overlayPermissionIntent(activity, false) }) {
                    if (intent != null) {
                        try {
                            activity.startActivity(intent);
                            return;
                        } catch (ActivityNotFoundException | SecurityException ignored) {
                        }
                    }
                }
                // Reached only when both intents are null or fail to start.
                activity.settings.setOverlayPending(-1);
                activity.menuOpen = true;
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                        .setTitle(R.string.overlay_permission_missing_title)
                        .setMessage(activity.getString(R.string.overlay_permission_missing_body, activity.getPackageName()))
                        .setPositiveButton(R.string.overlay_ok, null)
                        .setOnDismissListener(new DismissListener(activity, 3)).show();
                break;
            }
            // Change station confirmed
            default: {
                // Settings are cleared before syncService and showLoading run, so both act on the
                // emptied settings.
                activity.settings.clear();
                OverlayService.syncService(activity);
                activity.pollToken = null;
                activity.showLoading();
                break;
            }
        }
    }
}
