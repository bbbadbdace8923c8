/*
 * Does the network work for the activity on the worker thread, with kind choosing the request: 0
 * starts a pairing, 1 polls it, 2 checks the status of a url, and any other kind fetches dashboard
 * data. Every branch swallows exceptions, leaving a null result or a status of -1. It then posts
 * the outcome to the UI handler inside a PostedTask of kind 0, which drops it if the activity's
 * generation has changed. The result is handled on the main thread by ResponseHandler or
 * RetryTask.
 */
package app.pairing;

import app.strumok.tv.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FetchTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String url;
    public final int generation;

    public FetchTask(MainActivity activity, String url, int generation, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
        this.generation = generation;
    }

    @Override
    public final void run() {
        HttpResult result = null;

        switch (kind) {
            case 0:
                try {
                    String version = null;
                    if (url != null) {
                        // Takes the first match of the pattern from the url field; for "X
                        // Chrome/1.2.3 Y" version becomes "Chrome/1.2.3". With no match or a null
                        // url, postPairing gets null.
                        Matcher matcher = Pattern.compile("Chrome/[0-9.]+").matcher(url);
                        if (matcher.find()) {
                            version = matcher.group();
                        }
                    }
                    result = ApiClient.postPairing(version);
                } catch (Exception ignored) {}
                ResponseHandler handler = new ResponseHandler(this, result, 0);
                activity.uiHandler.post(new PostedTask(activity, generation, handler, 0));
                return;

            case 1:
                try {
                    // The url field is appended as the last path segment of the pairings endpoint.
                    result = ApiClient.sendRequest("GET", "https://tv-portal.example/api/public/tv/pairings/" + url, null);
                } catch (Exception ignored) {}
                ResponseHandler handler1 = new ResponseHandler(this, result, 1);
                activity.uiHandler.post(new PostedTask(activity, generation, handler1, 0));
                return;

            case 2:
                int statusCode = -1;
                try {
                    // Any exception leaves statusCode at -1, which RetryTask kind 1 treats like
                    // every other code except 404 and retries after 60 seconds.
                    statusCode = ApiClient.sendRequest("GET", url, null).statusCode;
                } catch (Exception ignored) {}
                RetryTask retry = new RetryTask(this, statusCode, 1);
                activity.uiHandler.post(new PostedTask(activity, generation, retry, 0));
                return;

            default:
                try {
                    // A null result still goes to ResponseHandler kind 2, which then keeps any
                    // data already on screen and shows the no-network text.
                    result = ApiClient.sendRequest("GET", url, null);
                } catch (Exception ignored) {}
                ResponseHandler handler2 = new ResponseHandler(this, result, 2);
                activity.uiHandler.post(new PostedTask(activity, generation, handler2, 0));
                return;
        }
    }
}
