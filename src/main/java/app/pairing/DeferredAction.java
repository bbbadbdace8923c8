/*
 * Runs one deferred step of the pairing, dashboard or overlay loops, with kind choosing the step
 * and source holding the object that scheduled it. The kind fixes the type source must have: a
 * ResponseHandler wrapping a FetchTask for 0 and 4, the activity for 1, the web client for 2, a
 * RetryTask for 3, a ResponseHandler wrapping a PostedTask for 5, and the overlay service for any
 * other kind. A source of the wrong type fails with ClassCastException when run.
 */
package app.pairing;

import app.strumok.tv.MainActivity;
import app.strumok.tv.OverlayService;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object source;

    public DeferredAction(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 re-enters pairing through fetchCached, reusing the generation carried by
                // the FetchTask whose poll produced the response.
                MainActivity activity = ((FetchTask) ((ResponseHandler) source).task).activity;
                int generation = ((FetchTask) ((ResponseHandler) source).task).generation;
                activity.fetchCached(generation);
                return;

            case 1:
                ((MainActivity) source).loadStation();
                return;

            case 2:
                MainActivity webActivity = ((AppWebViewClient) source).activity;
                // The WebView can be null by the time the delay ends; the reload is then skipped
                // and nothing is rescheduled.
                if (webActivity.webView != null) {
                    webActivity.webView.loadUrl(webActivity.settings.prefs.getString("url", null));
                }
                return;

            case 3:
                RetryTask retry = (RetryTask) source;
                MainActivity activity2 = ((FetchTask) retry.source).activity;
                String dataUrl = activity2.settings.prefs.getString("data_url", null);
                // Kind 3 repeats the status check, a FetchTask of kind 2 against the saved data
                // url, with the same generation as the check before it.
                FetchTask fetch = new FetchTask(activity2, dataUrl, ((FetchTask) retry.source).generation, 2);
                activity2.worker.execute(fetch);
                return;

            case 4:
                MainActivity activity3 = ((FetchTask) ((ResponseHandler) source).task).activity;
                int generation1 = ((FetchTask) ((ResponseHandler) source).task).generation;
                String dataUrl1 = activity3.settings.prefs.getString("data_url", null);
                // Kind 4 issues the next dashboard fetch, a FetchTask of kind 3, whose result
                // returns to ResponseHandler kind 2 and is rescheduled from there.
                FetchTask fetch1 = new FetchTask(activity3, dataUrl1, generation1, 3);
                activity3.worker.execute(fetch1);
                return;

            case 5:
                PostedTask posted = (PostedTask) ((ResponseHandler) source).task;
                OverlayService service = (OverlayService) posted.context;
                // A different sessionId means the service has moved to a new session since this
                // was scheduled, so this chain ends here.
                if (posted.generation != service.sessionId) {
                    return;
                }
                String dataUrl2 = service.settings.prefs.getString("data_url", null);
                // Without a saved data url there is nothing to fetch, so the service stops itself
                // instead of polling.
                if (dataUrl2 == null) {
                    service.stopSelf();
                    return;
                }
                service.worker.execute(new PostedTask(service, dataUrl2, posted.generation));
                return;

            default:
                ((OverlayService) source).refreshOverlay();
                return;
        }
    }
}
