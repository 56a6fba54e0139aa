// Stand-in for the app's business backend: a failure answered as HTTP httpStatus with
// {code, message, data:null}; the message is the Chinese text the client shows.
package backend;

final class ApiError extends RuntimeException {
    final int httpStatus;
    final int code;

    ApiError(int httpStatus, int code, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.code = code;
    }
}
