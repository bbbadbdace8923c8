/*
 * Robolectric tests of the long-press menu on MainActivity's lite station screen. Each test saves
 * a station, sets the activity up and drains its worker before driving dialogs. Items are picked
 * and buttons pressed, then the main looper is idled so the click and dismiss listeners update
 * prefs. The tests check that the menu opens only once, that overlay mode picks wait for the
 * overlay permission and apply on resume, that the corner steps round, and that changing station
 * goes back to pairing.
 */
package app.strumok.tv;

import static app.strumok.tv.StandIn.drain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import inverter.deye.akb.backup.power.strumok.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        // Saved before the activity exists, so onCreate finds a station and builds the stationView
        // that the tests long-press.
        StandIn.saveStation("Дім");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        prefs = activity.settings.prefs;
        drain(activity.worker);
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        // Idling runs the work the click leaves on the main looper before the test reads prefs or
        // the next dialog.
        idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Opens the menu with a long press and picks an item; gives the dialog that follows. */
    AlertDialog menu(int item) {
        // performLongClick returns true only when a listener consumed the press, so this also
        // checks that the listener is attached.
        assertTrue(activity.stationView.root.performLongClick());
        click(latest(), item);
        return latest();
    }

    @Test
    public void longPressOpensTheMenuOnce() {
        assertTrue(activity.stationView.root.performLongClick());
        AlertDialog menu = latest();
        assertTrue(menu.isShowing());
        assertArrayEquals(new CharSequence[]{activity.getString(R.string.menu_overlay_mode),
                activity.getString(R.string.menu_move_overlay), activity.getString(R.string.menu_change_station)},
                shadowOf(menu).getItems());
        // A second long press while menuOpen is set shows no new dialog.
        activity.stationView.root.performLongClick();
        assertSame(menu, latest());

        // Dismissing without a pick clears menuOpen and changes nothing: the station stays and no
        // corner is stored.
        menu.dismiss();
        idle();
        assertFalse(activity.menuOpen);
        assertTrue(activity.settings.hasStation());
        assertFalse(prefs.contains("overlay_corner"));
    }

    @Test
    public void overlayModeWithoutPermissionAsksForItThenReportsItMissing() {
        AlertDialog list = menu(0);
        assertArrayEquals(new CharSequence[]{activity.getString(R.string.overlay_mode_off),
                activity.getString(R.string.overlay_mode_always), activity.getString(R.string.overlay_mode_outage)},
                shadowOf(list).getItems());
        // Closed without a pick: nothing changes.
        list.dismiss();
        idle();
        assertFalse(activity.menuOpen);
        assertFalse(prefs.contains("overlay_mode"));
        assertFalse(prefs.contains("overlay_pending"));

        // Without the permission, the pick is kept only as overlay_pending, and the negative
        // button on the prompt clears it again.
        click(menu(0), 1);
        assertEquals(1, prefs.getInt("overlay_pending", -1));
        assertFalse(prefs.contains("overlay_mode"));
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.contains("overlay_pending"));

        // With no activity answering the permission action, the positive button shows a dialog
        // naming the package, clears the pending mode and starts nothing.
        click(menu(0), 1);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog missing = latest();
        assertEquals(activity.getString(R.string.overlay_permission_missing_body, activity.getPackageName()),
                shadowOf(missing).getMessage().toString());
        assertFalse(prefs.contains("overlay_pending"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void overlayModeAppliesOnceThePermissionIsGranted() {
        // Registers a settings activity for the package-specific permission action, so the
        // positive button can start it.
        Intent screen = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "OverlaySettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(screen, settingsApp);

        click(menu(0), 2);
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        assertEquals(screen.getData(), started.getData());
        assertEquals(2, prefs.getInt("overlay_pending", -1));

        ShadowSettings.setCanDrawOverlays(true);
        // pause then resume runs onResume, which moves pending 2 into overlay_mode, clears
        // pending, shows the toast and starts the service through syncService.
        controller.pause().resume();
        assertEquals(2, prefs.getInt("overlay_mode", 0));
        assertFalse(prefs.contains("overlay_pending"));
        assertEquals(activity.getString(R.string.overlay_on_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(OverlayService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        // With the permission a pick applies at once: off stops the overlay.
        ShadowToast.reset();
        // Once the permission is held, picking off writes mode 0 at once, stops the service and
        // shows no toast.
        click(menu(0), 0);
        assertEquals(0, prefs.getInt("overlay_mode", -1));
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveOverlayWalksTheCornersAndReopensTheMenu() {
        assertTrue(activity.stationView.root.performLongClick());
        // Each Move overlay pick advances the corner by one from the unset value, which reads as
        // 0, so it goes 1, 2, 3 and wraps to 0; the menu reopens each time with menuOpen still
        // set.
        for (int corner : new int[]{1, 2, 3, 0}) {
            click(latest(), 1);
            assertEquals(corner, prefs.getInt("overlay_corner", -1));
            assertTrue(latest().isShowing());
            assertTrue(activity.menuOpen);
        }
    }

    @Test
    public void changeStationAsksThenStartsAFreshPairing() throws Exception {
        // The confirmation names the saved station, and declining keeps both the station and its
        // view.
        AlertDialog confirm = menu(2);
        assertEquals(activity.getString(R.string.change_body, "Дім"), shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.settings.hasStation());
        assertNotNull(activity.stationView);

        // Confirming clears the station and drops stationView; once the worker has run the new
        // pairing fetch, codeView shows a six-character code.
        press(menu(2), DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.settings.hasStation());
        assertNull(activity.stationView);
        drain(activity.worker);
        assertEquals(6, activity.codeView.getText().length());
    }
}
