package app.strumok.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start against the stand-in: mvn -q test -Dtest=Launch [-Dminutes=30]. Builds
 * MainActivity under Robolectric, runs its main looper in real time and prints the screen's text
 * each time it changes. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        StandIn.service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("minutes", 30) * 60000;
        long last = System.currentTimeMillis();
        String shown = "";
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            String screen = activity.webView != null ? "WebView " + activity.webView.getUrl() + "\n"
                    : text(activity.findViewById(android.R.id.content));
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("---- " + new java.util.Date(now) + "\n" + screen);
            }
        }
    }

    /** The texts of all TextViews under view, a line each. */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(text(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
