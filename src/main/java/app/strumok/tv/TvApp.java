/*
 * The application. It makes the Conscrypt provider once, for ApiClient's HTTPS connections; where
 * Conscrypt cannot load, the provider stays null and ApiClient keeps the default socket factory.
 */
package app.strumok.tv;

import android.app.Application;

import java.security.Provider;

import org.conscrypt.Conscrypt;

public class TvApp extends Application {
    public static Provider conscryptProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            conscryptProvider = Conscrypt.newProvider();
        } catch (Throwable ignored) {
            conscryptProvider = null;
        }
    }
}
