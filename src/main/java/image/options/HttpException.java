/*
 * Carries an HTTP status code in an IOException. Every constructor ends in the three-argument one,
 * which appends the code to the message, so 404 gives "Http request failed, status code: 404".
 */
package image.options;

import java.io.IOException;

/**
 * An {@link IOException} that represents a non-successful http statuscode.
 */
public final class HttpException extends IOException {
    private final int statusCode;

    public HttpException(int statusCode) {
        this("Http request failed", statusCode);
    }

    public HttpException(String message, int statusCode) {
        this(message, statusCode, null);
    }

    public HttpException(String message, int statusCode, Throwable cause) {
        super(message + ", status code: " + statusCode, cause);
        this.statusCode = statusCode;
    }

}
