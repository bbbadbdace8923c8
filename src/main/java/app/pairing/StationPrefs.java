/*
 * Wraps the private "station" preferences, which hold the station link (token, url, data_url,
 * station), a pairing in progress under p_ keys, and overlay_pending. hasStation needs both url
 * and data_url; clear removes the link and pairing keys but leaves overlay_pending. Every write
 * uses commit, so it is done before the method returns.
 */
package app.pairing;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

public final class StationPrefs {
    public final SharedPreferences prefs;

    public StationPrefs(ContextWrapper context) {
        this.prefs = context.getSharedPreferences("station", Context.MODE_PRIVATE);
    }

    public final boolean hasStation() {
        // A saved url without data_url, or the reverse, counts as no station.
        return prefs.getString("url", null) != null && prefs.getString("data_url", null) != null;
    }

    public final void clear() {
        prefs.edit()
                .remove("token")
                .remove("url")
                .remove("data_url")
                .remove("station")
                .remove("p_code")
                .remove("p_url")
                .remove("p_token")
                .remove("p_expires")
                .commit();
    }

    // Returns code, url and token of a saved pairing that is still valid for more than 30 seconds.
    public final String[] getPairing(long now) {
        String token = prefs.getString("p_token", null);
        // 30 seconds of margin: with p_expires 600000 and now 580000, 580000 < 570000 is false, so
        // null is returned. A missing p_expires reads as 0, which also gives null for any positive
        // now.
        if (token != null && now < prefs.getLong("p_expires", 0L) - 30000L) {
            return new String[]{
                    prefs.getString("p_code", ""),
                    prefs.getString("p_url", ""),
                    token
            };
        }
        return null;
    }

    public final void setOverlayPending(int mode) {
        // Any negative mode removes the key; any other mode is stored through ModeCodec.encode, so
        // readers get the encoded value.
        if (mode < 0) {
            prefs.edit().remove("overlay_pending").commit();
        } else {
            prefs.edit().putInt("overlay_pending", ModeCodec.encode(mode)).commit();
        }
    }
}
