/*
 * Covers two roles. Built with a MainActivity, it is a guard run on the UI thread: it runs the
 * wrapped Runnable only if the activity's generation still matches the one captured and the
 * activity isn't finishing. Built with an OverlayService, it has kind 2 and does the overlay's
 * fetch: it sends a GET to the data url on the thread that runs it and posts the result to the
 * service's UI handler as a ResponseHandler of kind 3.
 */
package app.pairing;

import android.content.ContextWrapper;

import app.strumok.tv.MainActivity;
import app.strumok.tv.OverlayService;

public final class PostedTask implements Runnable {
    public final int kind;
    public final ContextWrapper context;
    public final int generation;
    public final Object payload;

    public PostedTask(MainActivity activity, int generation, Runnable task, int kind) {
        this.kind = kind;
        this.context = activity;
        this.generation = generation;
        this.payload = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) context;
                // Skip results that belong to an earlier generation of the screen.
                if (generation != activity.generation || activity.isFinishing()) {
                    return;
                }
                ((Runnable) payload).run();
                return;
            // Kind 1 applies the same generation and finishing check as kind 0.
            case 1:
                MainActivity activity1 = (MainActivity) context;
                if (generation != activity1.generation || activity1.isFinishing()) {
                    return;
                }
                ((Runnable) payload).run();
                return;
            default:
                HttpResult result = null;
                try {
                    // An exception leaves result null; ResponseHandler kind 3 then keeps the
                    // previous data but still refreshes the overlay and schedules the next fetch.
                    result = ApiClient.sendRequest("GET", (String) payload, null);
                } catch (Exception ignored) {}
                ((OverlayService) context).uiHandler.post(new ResponseHandler(this, result, 3));
                return;
        }
    }

    public PostedTask(OverlayService service, String dataUrl, int sessionId) {
        this.kind = 2;
        this.context = service;
        this.payload = dataUrl;
        // Here generation holds the service's sessionId, which ResponseHandler kind 3 and
        // DeferredAction kind 5 compare to drop work from an older session.
        this.generation = sessionId;
    }
}
