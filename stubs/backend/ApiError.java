// Stand-in for the app's business backend: a failure answered as HTTP httpStatus with
// {code, message, data} (data null unless given); the message is the Chinese text the client shows.
package backend;

final class ApiError extends RuntimeException {
    final int httpStatus;
    final int code;
    final Object data;

    ApiError(int httpStatus, int code, String message) {
        this(httpStatus, code, message, null);
    }

    /** A failure whose envelope carries data (the second-factor challenge). */
    ApiError(int httpStatus, int code, String message, Object data) {
        super(message);
        this.httpStatus = httpStatus;
        this.code = code;
        this.data = data;
    }
}
