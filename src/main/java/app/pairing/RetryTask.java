/*
 * Drives the activity's status-check loop for the saved data url. Kind 0 starts a check, with code
 * carrying the generation. The other kind handles the outcome of FetchTask kind 2, with code as
 * the HTTP status or -1. A 404 clears the saved keys; any other code schedules the next check a
 * minute later through DeferredAction kind 3, which builds a new FetchTask from source.
 */
package app.pairing;

import app.strumok.tv.MainActivity;
import app.strumok.tv.OverlayService;

public final class RetryTask implements Runnable {
    public final int kind;
    public final Object source;
    public final int code;

    public RetryTask(Object source, int code, int kind) {
        this.kind = kind;
        this.source = source;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) source;
                String dataUrl = activity.settings.prefs.getString("data_url", null);
                // In kind 0, code is passed on as the FetchTask's generation, not as a status.
                FetchTask fetch = new FetchTask(activity, dataUrl, code, 2);
                activity.worker.execute(fetch);
                return;

            default:
                FetchTask fetchTask = (FetchTask) source;
                MainActivity activity2 = fetchTask.activity;
                // A 404 means the station link is gone, so the saved pairing is dropped.
                if (code == 404) {
                    activity2.settings.clear();
                    OverlayService.syncService(activity2);
                    activity2.showLoading();
                    return;
                } else {
                    DeferredAction action = new DeferredAction(3, this);
                    // DeferredAction kind 3 later reads the activity and generation from this
                    // task's source, so the retry keeps the same generation.
                    activity2.runDelayed(fetchTask.generation, 60000L, action);
                    return;
                }
        }
    }
}
