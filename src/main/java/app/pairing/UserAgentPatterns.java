/*
 * Holds one compiled pattern whose group 1 captures the digits right after "Chrome/".
 */
package app.pairing;

import java.util.regex.Pattern;

public abstract class UserAgentPatterns {
    public static final Pattern chromeVersionPattern = Pattern.compile("Chrome/(\\d+)");
}
