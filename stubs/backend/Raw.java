// Stand-in for the app's business backend: a response sent without the JSON envelope (image bytes).
package backend;

final class Raw {
    final int status;
    final String contentType;
    final byte[] body;

    Raw(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }
}
