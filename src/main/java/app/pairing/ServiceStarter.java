/*
 * Starts the intent with Context.startForegroundService, so the started service must call
 * startForeground soon after.
 */
package app.pairing;

import android.content.Context;
import android.content.Intent;

public abstract class ServiceStarter {

    public static void startService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
