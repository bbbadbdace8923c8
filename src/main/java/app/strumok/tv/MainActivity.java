/*
 * The launcher screen. Without a saved station it shows the pairing screen and runs the pairing
 * through FetchTask and ResponseHandler; with one it shows the station, as the service's page in a
 * WebView where a Chrome WebView exists, else as the lite DashboardView. A long press opens the
 * menu. Every result reaches this thread through PostedTask and is dropped once generation has
 * moved on, which happens whenever the screen is rebuilt and in onDestroy.
 */
package app.strumok.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.pairing.AppWebViewClient;
import app.pairing.DashboardView;
import app.pairing.DialogClickListener;
import app.pairing.DismissListener;
import app.pairing.FetchTask;
import app.pairing.LongClickListener;
import app.pairing.ModeCodec;
import app.pairing.PostedTask;
import app.pairing.RetryTask;
import app.pairing.StationPrefs;
import app.pairing.UserAgentPatterns;

import inverter.deye.akb.backup.power.strumok.tv.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Off, always and outage, in the order the overlay mode list shows them.
     */
    public static int[] modes = {0, 1, 2};

    public int generation;
    public StationPrefs settings;
    public ExecutorService worker;
    public Handler uiHandler;
    public WebView webView;
    public DashboardView stationView;
    public TextView statusView;
    public TextView codeView;
    public TextView urlView;
    /**
     * The poll token while a pairing runs.
     */
    public String pollToken;
    public String pairUrl;
    public String pairCode;
    public long refreshIntervalMs;
    public long expiresAt;
    public JSONObject lastData;
    public String lastDataTime;
    /**
     * The menu item picked, for DismissListener 0.
     */
    public int menuChoice;
    /**
     * The overlay mode picked, for DismissListener 1; -1 when none was.
     */
    public int pickedMode = -1;
    public boolean menuOpen;
    /**
     * The WebView's default user agent, read once in onCreate; null where no WebView exists.
     */
    public String userAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new StationPrefs(this);
        worker = Executors.newSingleThreadExecutor();
        uiHandler = new Handler(Looper.getMainLooper());
        try {
            userAgent = WebSettings.getDefaultUserAgent(this);
        } catch (RuntimeException e) {
            userAgent = null;
        }
        hideSystemUi();
        if (settings.hasStation()) {
            loadStation();
        } else {
            showLoading();
        }
        OverlayService.syncService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A mode picked before the overlay permission was granted is applied once it is.
        int pending = settings.prefs.getInt("overlay_pending", -1);
        if (pending >= 0 && OverlayService.canDrawOverlay(this)) {
            settings.setOverlayPending(-1);
            settings.prefs.edit().putInt("overlay_mode", ModeCodec.code(pending)).commit();
            OverlayService.syncService(this);
            Toast.makeText(this, R.string.overlay_on_toast, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        ++generation;
        worker.shutdownNow();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public void runDelayed(int generation, long delayMs, Runnable action) {
        uiHandler.postDelayed(new PostedTask(this, generation, action, 1), delayMs);
    }

    public void fetchFresh(int generation) {
        worker.execute(new FetchTask(this, userAgent, generation, 0));
    }

    public void fetchCached(int generation) {
        if (System.currentTimeMillis() > expiresAt) {
            fetchFresh(generation);
        } else {
            worker.execute(new FetchTask(this, pollToken, generation, 1));
        }
    }

    public void showLoading() {
        ++generation;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        stationView = null;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView hint = new TextView(this);
        hint.setText(R.string.pair_hint);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        urlView = new TextView(this);
        urlView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        codeView = new TextView(this);
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 72);
        statusView = new TextView(this);
        statusView.setText(R.string.pair_loading);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        for (TextView view : new TextView[]{hint, urlView, codeView, statusView}) {
            view.setGravity(Gravity.CENTER);
            root.addView(view);
        }
        setContentView(root);

        String[] pairing = settings.getPairing(System.currentTimeMillis());
        if (pairing != null) {
            pairCode = pairing[0];
            pairUrl = pairing[1];
            pollToken = pairing[2];
            expiresAt = settings.prefs.getLong("p_expires", 0L);
            refreshIntervalMs = 3000L;
            showPairing(pairUrl, pairCode);
            fetchCached(generation);
        } else {
            fetchFresh(generation);
        }
    }

    public void showPairing(String url, String code) {
        urlView.setText(url);
        codeView.setText(code);
        statusView.setText(R.string.pair_waiting);
    }

    public void loadStation() {
        ++generation;
        if (userAgent != null && UserAgentPatterns.chromeVersionPattern.matcher(userAgent).find()) {
            webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new AppWebViewClient(this));
            webView.setOnLongClickListener(new LongClickListener(this, 1));
            setContentView(webView);
            webView.loadUrl(settings.prefs.getString("url", null));
            runDelayed(generation, 60000L, new RetryTask(this, generation, 0));
        } else {
            stationView = new DashboardView(this, settings.prefs.getString("station", ""));
            stationView.root.setOnLongClickListener(new LongClickListener(this, 0));
            // Focusable so that a held OK on the remote reaches the root as a long press.
            stationView.root.setFocusable(true);
            setContentView(stationView.root);
            if (lastData != null) {
                stationView.render(lastData, lastDataTime);
            }
            worker.execute(new FetchTask(this, settings.prefs.getString("data_url", null), generation, 3));
        }
    }

    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void showMenu() {
        if (menuOpen) {
            return;
        }
        menuOpen = true;
        String[] items = {getString(R.string.menu_overlay_mode), getString(R.string.menu_move_overlay),
                getString(R.string.menu_change_station)};
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.menu_title)
                .setItems(items, new DialogClickListener(this, 0))
                .setOnDismissListener(new DismissListener(this, 0)).show();
    }
}
