/*
 * Maps overlay modes and corners between the values the code works with and the values kept in
 * prefs. Both are kept as they are, so each method returns its argument: code gives 1 for always,
 * 2 for outage and anything else means off; flip turns a stored corner into 0 top left, 1 top
 * right, 2 bottom right, 3 bottom left; encode is how a pending mode is stored.
 */
package app.pairing;

public abstract class ModeCodec {
    public static int code(int mode) {
        return mode;
    }

    public static int encode(int mode) {
        return mode;
    }

    public static int flip(int corner) {
        return corner;
    }
}
