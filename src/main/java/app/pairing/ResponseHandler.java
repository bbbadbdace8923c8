/*
 * Applies each HTTP result on the UI thread and schedules the next step, so each branch either
 * ends its loop or re-arms it. A started pairing is kept both in activity fields and in the p_
 * preferences, then shown and polled. Once a poll reports linked, the p_ keys are swapped for the
 * station keys and the station is loaded. The dashboard and overlay branches keep fresh data,
 * leave old data in place on failure, wipe the saved keys on 404, and refresh again every 15
 * seconds. Every body that is read is cast to JSONObject.
 */
package app.pairing;

import app.strumok.tv.MainActivity;
import app.strumok.tv.OverlayService;

import inverter.deye.akb.backup.power.strumok.tv.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Handles an HTTP result on the UI thread. The kind selects the request it answers:
 * 0 pairing start, 1 pairing poll, 2 dashboard data, 3 overlay data.
 */
public final class ResponseHandler implements Runnable {
    public final int kind;
    public final Runnable task;
    public final HttpResult response;

    public ResponseHandler(Runnable task, HttpResult response, int kind) {
        this.kind = kind;
        this.task = task;
        this.response = response;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = ((FetchTask) task).activity;
                int generation = ((FetchTask) task).generation;
                if (this.response != null && this.response.statusCode == 201) {
                    JSONObject json = (JSONObject) this.response.body;
                    activity.pollToken = json.optString("poll_token", "");
                    // The poll interval has a floor of 2 seconds: poll_s 1 gives 2000 ms, and a
                    // missing poll_s gives 3000 ms.
                    activity.refreshIntervalMs = Math.max(2, json.optInt("poll_s", 3)) * 1000L;
                    // The expiry is absolute epoch milliseconds; a missing expires_in counts as
                    // 600 seconds, ten minutes from now.
                    activity.expiresAt = System.currentTimeMillis() + json.optInt("expires_in", 600) * 1000L;
                    activity.pairUrl = json.optString("url", "");
                    activity.pairCode = json.optString("code", "");
                    // These are the keys StationPrefs.getPairing reads back; commit writes them
                    // before the pairing is shown.
                    activity.settings.prefs.edit().putString("p_code", activity.pairCode).putString("p_url", activity.pairUrl)
                            .putString("p_token", activity.pollToken).putLong("p_expires", activity.expiresAt).commit();
                    activity.showPairing(activity.pairUrl, activity.pairCode);
                    activity.runDelayed(generation, activity.refreshIntervalMs, new DelayedAction(this, 1));
                } else {
                    activity.statusView.setText(R.string.pair_no_network);
                    // A failed start shows the no-network text and tries the next step again in 5
                    // seconds under the same generation.
                    activity.runDelayed(generation, 5000L, new DelayedAction(this, 0));
                }
                return;
            case 1:
                MainActivity activity1 = ((FetchTask) task).activity;
                int generation1 = ((FetchTask) task).generation;
                if (response != null && response.statusCode == 200) {
                    JSONObject json1 = (JSONObject) response.body;
                    if ("linked".equals(json1.optString("state"))) {
                        JSONObject widget = json1.optJSONObject("widget");
                        // A linked state counts only if the widget has both url and data_url, the
                        // two keys hasStation requires; otherwise fetchFresh is called with the
                        // same generation.
                        if (widget == null || widget.optString("url", "").isEmpty() || widget.optString("data_url", "").isEmpty()) {
                            activity1.fetchFresh(generation1);
                            return;
                        }
                        String station = widget.optString("station", "");
                        // Clearing the poll token ends polling for this pairing.
                        activity1.pollToken = null;
                        activity1.settings.prefs.edit().remove("p_code").remove("p_url").remove("p_token").remove("p_expires").commit();
                        // The pairing keys are removed in an earlier commit than the one that
                        // writes the station keys, so at no point are both sets saved together.
                        activity1.settings.prefs.edit().putString("token", widget.optString("token", "")).putString("url", widget.optString("url")).putString("data_url", widget.optString("data_url")).putString("station", station).commit();
                        // Called after both commits, so anything it reads from the preferences
                        // already holds the new station.
                        OverlayService.syncService(activity1);
                        activity1.statusView.setText(activity1.getString(R.string.pair_linked, station));
                        // After 1.5 seconds, DeferredAction kind 1 calls loadStation.
                        activity1.runDelayed(generation1, 1500L, new DeferredAction(1, activity1));
                        return;
                    }
                }
                // Three outcomes remain. No response shows the no-network text, and a reply that
                // is neither 404 nor linked, such as a 200 still waiting, shows the waiting text;
                // both poll again. A 404 goes to fetchFresh. With a 3000 ms interval, no response
                // waits 6000 ms.
                if (response == null || response.statusCode != 404) {
                    activity1.statusView.setText(response == null ? R.string.pair_no_network : R.string.pair_waiting);
                    // Without a response the poll backs off to twice the interval.
                    long delay1 = response == null ? activity1.refreshIntervalMs * 2 : activity1.refreshIntervalMs;
                    activity1.runDelayed(generation1, delay1, new DeferredAction(0, this));
                    return;
                }
                activity1.fetchFresh(generation1);
                return;
            case 2:
                MainActivity activity2 = ((FetchTask) task).activity;
                int generation2 = ((FetchTask) task).generation;
                // A 404 on data clears both station and pairing keys and returns without
                // rescheduling, which ends the dashboard loop.
                if (this.response != null && this.response.statusCode == 404) {
                    activity2.settings.clear();
                    OverlayService.syncService(activity2);
                    activity2.showLoading();
                    return;
                }
                // With no stationView nothing is drawn, but the 15 second refresh below is still
                // scheduled.
                if (activity2.stationView != null) {
                    // Only a 200 whose body has ok true counts as fresh; the time is stamped as
                    // local HH:mm, for example 14:05.
                    if (this.response != null && this.response.statusCode == 200 && ((JSONObject) this.response.body).optBoolean("ok", false)) {
                        activity2.lastData = (JSONObject) this.response.body;
                        activity2.lastDataTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                        activity2.stationView.render(activity2.lastData, activity2.lastDataTime);
                    } else {
                        DashboardView dashboard = activity2.stationView;
                        // If data was shown before, it stays and only the online line switches to
                        // the warning color; otherwise the no-network text appears.
                        if (dashboard.hasData) {
                            dashboard.onlineView.setText(R.string.lite_no_network);
                            dashboard.onlineView.setTextColor(dashboard.resources.getColor(R.color.warn));
                        } else {
                            dashboard.onlineView.setText(R.string.pair_no_network);
                        }
                    }
                }
                // DeferredAction kind 4 issues FetchTask kind 3, whose result comes back to this
                // branch.
                activity2.runDelayed(generation2, 15000L, new DeferredAction(4, this));
                return;
            default:
                PostedTask task2 = (PostedTask) task;
                OverlayService service = (OverlayService) task2.context;
                // A result from an older session is dropped without rescheduling, so only the
                // chain of the current session keeps running.
                if (task2.generation != service.sessionId) {
                    return;
                }
                if (this.response != null && this.response.statusCode == 404) {
                    service.settings.clear();
                    service.stopSelf();
                    return;
                }
                // A failed or non-ok response leaves lastData and lastUpdateTime as they were
                // before refreshOverlay runs.
                if (this.response != null && this.response.statusCode == 200) {
                    JSONObject json2 = (JSONObject) this.response.body;
                    if (json2.optBoolean("ok", false)) {
                        service.lastData = json2;
                        service.lastUpdateTime = System.currentTimeMillis();
                    }
                }
                service.refreshOverlay();
                // DeferredAction kind 5 checks the session and data url again, then starts a new
                // PostedTask fetch that ends back in this branch.
                service.uiHandler.postDelayed(new DeferredAction(5, this), 15000L);
                return;
        }
    }
}
