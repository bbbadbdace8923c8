/*
 * Runnable that asks the activity of the FetchTask held by a ResponseHandler to fetch data. Action
 * 0 calls fetchFresh and any other value calls fetchCached, each with the task's generation passed
 * unchanged.
 */
package app.pairing;

import app.strumok.tv.MainActivity;

public final class DelayedAction implements Runnable {
    public final ResponseHandler target;
    public final int action;

    public DelayedAction(ResponseHandler target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override public void run() {
        ResponseHandler handler = this.target;
        switch (action) {
            case 0: {
                // handler.task must be a FetchTask; the cast throws otherwise.
                FetchTask task = (FetchTask) handler.task;
                MainActivity activity = task.activity;
                int generation = task.generation;
                activity.fetchFresh(generation);
                break;
            }
            default: {
                FetchTask task = (FetchTask) handler.task;
                MainActivity activity = task.activity;
                int generation = task.generation;
                activity.fetchCached(generation);
                break;
            }
        }
    }
}
