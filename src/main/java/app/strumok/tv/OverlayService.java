/*
 * Keeps the station's readings on screen over other apps. It runs in the foreground while the
 * overlay mode is on, a station is saved and the overlay permission is granted (syncService). Each
 * start begins a new session whose fetch cycle runs PostedTask kind 2 -> ResponseHandler kind 3 ->
 * DeferredAction 5 every 15 seconds; results of an older session are dropped.
 */
package app.strumok.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.pairing.DashboardData;
import app.pairing.DeferredAction;
import app.pairing.ModeCodec;
import app.pairing.OverlayLayout;
import app.pairing.PostedTask;
import app.pairing.ServiceStarter;
import app.pairing.StationPrefs;

import inverter.deye.akb.backup.power.strumok.tv.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class OverlayService extends Service {
    /**
     * Counter checked against the value each queued task was created with; onStartCommand raises
     * it before queuing a new fetch, and onDestroy raises it so work still queued after teardown
     * sees a newer value.
     */
    public int sessionId;
    public StationPrefs settings;
    public ExecutorService worker;
    public Handler uiHandler;
    /**
     * Null until a reading arrives; refreshOverlay then passes a null now object, which gridStatus
     * reads as 0 (see RulesTest), so outage mode keeps the overlay hidden until data comes in.
     */
    public JSONObject lastData;
    /**
     * Treated as epoch milliseconds by refreshOverlay; 0 means no reading yet, and the updated row
     * is then left untouched.
     */
    public long lastUpdateTime;
    /**
     * The view currently added to the window manager, or null; refreshOverlay adds it on first
     * show and only updates its layout after that, while removeOverlay takes it off and clears the
     * field.
     */
    public OverlayLayout overlay;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new StationPrefs(this);
        // A single thread, so this service's fetches run one at a time and off the main thread.
        worker = Executors.newSingleThreadExecutor();
        uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel has to exist before a notification on it is posted; this runs on every
        // start, before the data_url check below.
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("overlay",
                getString(R.string.overlay_notification), NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "overlay")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.overlay_notification)).build());
        // Raised before anything is queued, so tasks left from an earlier start carry an older id
        // than the one passed below.
        ++sessionId;
        String dataUrl = settings.prefs.getString("data_url", null);
        // With no data url there is nothing to poll, so the service stops and asks not to be
        // recreated.
        if (dataUrl == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        worker.execute(new PostedTask(this, dataUrl, sessionId));
        // Redraws at once, so a changed mode or corner shows before the next reading.
        uiHandler.post(new DeferredAction(6, this));
        // The system may recreate the service after its process is killed and call this again,
        // possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Raised first, so callbacks still on the handler or worker belong to an older session.
        ++sessionId;
        removeOverlay();
        // Drops queued fetches and interrupts one that is running.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Does nothing when no overlay is shown; clearing the field makes the next refreshOverlay add
     * a new view.
     */
    public void removeOverlay() {
        if (overlay != null) {
            getSystemService(WindowManager.class).removeView(overlay);
            overlay = null;
        }
    }

    public void refreshOverlay() {
        int mode = ModeCodec.code(settings.prefs.getInt("overlay_mode", 0));
        JSONObject now = lastData == null ? null : lastData.optJSONObject("now");
        int gridStatus = DashboardData.gridStatus(now);
        // Shown only in always mode (1), or in outage mode (2) while gridStatus is 2; for example,
        // mode 2 with grid 1 or 0 removes the overlay, and any other mode counts as off.
        if (mode != 1 && !(mode == 2 && gridStatus == 2)) {
            removeOverlay();
            return;
        }
        // 0 top left, 1 top right, 2 bottom right, 3 bottom left.
        int corner = ModeCodec.flip(settings.prefs.getInt("overlay_corner", 0));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // Values out of range still place it: 5 gives BOTTOM|LEFT and -1 gives TOP|LEFT.
        params.gravity = (corner < 2 ? Gravity.TOP : Gravity.BOTTOM) | (corner == 1 || corner == 2 ? Gravity.RIGHT : Gravity.LEFT);
        WindowManager windowManager = getSystemService(WindowManager.class);
        boolean shown = overlay != null;
        // The view is created before toPixels is called on it below, but added only once params
        // are complete.
        if (!shown) {
            overlay = new OverlayLayout(this);
        }
        // With gravity set, x and y are offsets inward from the chosen edges, so the margin works
        // the same in every corner.
        params.x = params.y = overlay.toPixels(16);
        // addView on a view that is already added throws, so a shown overlay only gets its layout
        // updated.
        if (shown) {
            windowManager.updateViewLayout(overlay, params);
        } else {
            windowManager.addView(overlay, params);
        }

        Double solar = DashboardData.optDouble(now, "pv_w");
        overlay.solar.setValue(solar == null ? getString(R.string.lite_dash) : overlay.formatPower(solar), R.color.solar);
        Double home = DashboardData.optDouble(now, "house_w");
        // house_w wins, and load_w is used only when house_w gives null, as RenderTest traces with
        // house_w "?" and load_w 640.
        if (home == null) {
            home = DashboardData.optDouble(now, "load_w");
        }
        overlay.home.setValue(home == null ? getString(R.string.lite_dash) : overlay.formatPower(home), R.color.text);
        Double percent = DashboardData.optDouble(now, "soc_pct");
        int direction = DashboardData.batteryDirection(DashboardData.optDouble(now, "batt_w"));
        // Direction comes from batt_w (RulesTest: 120 gives 1, -300 gives 2); discharging below 20
        // percent is bad, so soc 19.6 with batt_w -300 tints bad even though it shows 20.
        int batteryTint = direction == 1 ? R.color.ok
                : direction == 2 ? (percent != null && percent < 20.0 ? R.color.bad : R.color.warn) : R.color.text;
        overlay.battery.setValue(percent == null ? getString(R.string.lite_dash)
                : getString(R.string.lite_percent, (int) Math.round(percent)), batteryTint);
        overlay.grid.setValue(getString(gridStatus == 1 ? R.string.lite_grid_on : gridStatus == 2 ? R.string.lite_grid_off : R.string.lite_dash),
                gridStatus == 1 ? R.color.ok : gridStatus == 2 ? R.color.bad : R.color.text_dim);
        // Once the updated row is made visible it is never hidden again here.
        if (lastUpdateTime > 0) {
            // Formats in the device's default time zone and locale.
            overlay.updated.setValue(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(lastUpdateTime)), R.color.text_dim);
            overlay.updated.container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts or stops the service to match the saved mode, station and permission.
     */
    public static void syncService(ContextWrapper context) {
        StationPrefs settings = new StationPrefs(context);
        int mode = ModeCodec.code(settings.prefs.getInt("overlay_mode", 0));
        Intent intent = new Intent(context, OverlayService.class);
        // Outage mode keeps the service running while the grid is up, since refreshOverlay decides
        // visibility from each reading.
        if ((mode == 1 || mode == 2) && settings.hasStation() && canDrawOverlay(context)) {
            ServiceStarter.startService(context, intent);
        } else {
            // Stopping a service that isn't running does nothing.
            context.stopService(intent);
        }
    }

    public static boolean canDrawOverlay(Context context) {
        // MainActivity.onResume also uses this check before it applies a pending mode.
        return Settings.canDrawOverlays(context);
    }

    /**
     * The system's overlay permission screen, for this package when withPackage is set; null when
     * no activity answers it.
     */
    public static Intent overlayPermissionIntent(Context context, boolean withPackage) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        if (withPackage) {
            // With package data, only activities registered for that data match, as MenuTest
            // registers one.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        // Returning null spares callers a startActivity call that would throw
        // ActivityNotFoundException.
        return intent.resolveActivity(context.getPackageManager()) == null ? null : intent;
    }
}
