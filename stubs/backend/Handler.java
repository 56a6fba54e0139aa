// Stand-in for the app's business backend: one endpoint's work. The returned value is the
// envelope's data (null, JsonElement, Map, List, String, Number, Boolean) or a Raw sent as-is.
package backend;

@FunctionalInterface
interface Handler {
    Object handle(Req req);
}
