/*
 * Holds the status code and decoded body of one HTTP response; both fields are final.
 */
package app.pairing;

public final class HttpResult {
    public final int statusCode;
    public final Object body;

    public HttpResult(int statusCode, Object body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
